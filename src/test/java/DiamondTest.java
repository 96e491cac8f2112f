/*
 * Runs DiamondMIDlet headless in MicroEmulator and checks what it shows and how it reacts. start
 * waits for the app's PuzzleCanvas to become the current display, and every helper works on that
 * canvas, so start or startGallery must run first. Key events go straight into the canvas. Frames
 * are painted on demand into one 128 by 128 image, and results are read back from its pixels or,
 * by reflection, from the canvas's private fields. The static lastCanvas carries over from test to
 * test, so each test waits for a canvas it has not seen before.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * What Diamond does, through the real DiamondMIDlet as MicroEmulator starts it: keys are pressed with the
 * device's key codes, frames are painted into an off-screen image and its pixels are read.
 */
public class DiamondTest {

    // the key codes of MicroEmulator's default device
    private static final int UP = -1;
    private static final int DOWN = -2;
    private static final int LEFT = -3;
    private static final int RIGHT = -4;
    private static final int FIRE = -5;
    private static final int LEFT_SOFT = -6;
    private static final int RIGHT_SOFT = -7;

    // the colours of the six placeholder pictures in /g
    private static final int[] PICTURES = {0xCC3333, 0x33CC33, 0x3333CC, 0xCCCC33, 0xCC33CC, 0x33CCCC};

    // the toolbar's tools, and where each is drawn
    private static final int PREVIOUS = 0, PLAY = 1, NEXT = 2, ZOOM = 3, PAN = 4, EFFECT = 5, HIDE = 6;
    /**
     * Indexed by the tool constants above; flashes samples 7 pixels right of each x, on row 119.
     */
    private static final int[] TOOL_X = {2, 19, 36, 61, 78, 95, 112};

    /**
     * Static so that start can skip a canvas an earlier test left current and wait for this run's
     * own one.
     */
    private static PuzzleCanvas lastCanvas;
    private PuzzleCanvas canvas;
    private Image screen;

    /**
     * Polls up to 500 times at 10 ms, about five seconds, for a new current PuzzleCanvas; if none
     * appears, canvas stays null and the first press or frames call fails.
     */
    private void start() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "DiamondMIDlet"});
        for (int i = 0; i < 500 && canvas == null; i++) {
            MIDlet midlet = (MIDlet) MIDletBridge.getCurrentMIDlet();
            Object current = midlet == null ? null : Display.getDisplay(midlet).getCurrent();
            if (current instanceof PuzzleCanvas && current != lastCanvas) {
                canvas = lastCanvas = (PuzzleCanvas) current;
            }
            Thread.sleep(10);
        }
        // Every frame the tests paint lands in this one image.
        screen = Image.createImage(128, 128);
    }

    /** Starts the MIDlet, takes the frames over from the host's timer, and skips the intro with a key. */
    private void startGallery() throws Exception {
        start();
        canvas.hideNotify();
        Thread.sleep(100);
        // Any key leaves the intro; eight frames later the first picture must fill the centre.
        press(FIRE, 8);
        assertEquals(0, picture());
    }

    private void frames(int count) {
        for (int i = 0; i < count; i++) {
            canvas.paint(screen.getGraphics());
        }
    }

    private void press(int key, int framesAfter) {
        // One frame is painted while the key is down, so the canvas gets a paint between press and
        // release.
        canvas.keyPressed(key);
        frames(1);
        canvas.keyReleased(key);
        frames(framesAfter);
    }

    private void hold(int key, int count) {
        // Keeps the key down across count frames, which lets the canvas act on a held key.
        canvas.keyPressed(key);
        frames(count);
        canvas.keyReleased(key);
    }

    private int pixel(int x, int y) {
        int[] argb = new int[1];
        screen.getRGB(argb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte, so results compare directly with the 24-bit colours in PICTURES
        // and with 0xFFFFFF.
        return argb[0] & 0xFFFFFF;
    }

    /** Which of the six pictures shows at (x, y), or -1. */
    private int picture(int x, int y) {
        // Only an exact match counts: a blended or overdrawn pixel gives -1. For example 0x33CC33
        // gives 1.
        int colour = pixel(x, y);
        for (int i = 0; i < PICTURES.length; i++) {
            if (PICTURES[i] == colour) {
                return i;
            }
        }
        return -1;
    }

    private int picture() {
        // The centre of the 128 by 128 image.
        return picture(64, 64);
    }

    private int state(String name) throws Exception {
        Field field = PuzzleCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        // Going through Number accepts int, short or byte fields alike; a renamed field throws
        // NoSuchFieldException.
        return ((Number) field.get(canvas)).intValue();
    }

    private void select(int tool) throws Exception {
        // The tool constants double as slot numbers; each Right press paints one frame before the
        // slot is read again.
        while (state("selectedSlot") != tool) {
            press(RIGHT, 1);
        }
    }

    /** Whether the tool, on the open toolbar, flashes red within the next frames. */
    private boolean flashes(int tool) {
        for (int i = 0; i < 5; i++) {
            int colour = pixel(TOOL_X[tool] + 7, 119);
            // Red here means a red byte of at least 0xC0 with green and blue at most 0x40;
            // 0xCC3333, for example, counts.
            if ((colour >> 16) >= 0xC0 && (colour >> 8 & 0xFF) <= 0x40 && (colour & 0xFF) <= 0x40) {
                return true;
            }
            frames(1);
        }
        return false;
    }

    private boolean midletRuns() {
        // Once the MIDlet has ended, the current MIDlet is no longer a DiamondMIDlet, and this
        // turns false.
        return MIDletBridge.getCurrentMIDlet() instanceof DiamondMIDlet;
    }

    @Test
    public void startPlaysTheIntroThenShowsTheGallery() throws Exception {
        start();
        // the host's timer runs the frames; a look every 250 ms alone could not get through the intro
        for (int i = 0; i < 60 && !(picture() == 0 && pixel(64, 120) != PICTURES[0]); i++) {
            Thread.sleep(250);
            frames(1);
        }
        assertEquals(0, picture());
        assertNotEquals("the toolbar", PICTURES[0], pixel(64, 120));
    }

    @Test
    public void anyKeySkipsTheIntro() throws Exception {
        start();
        canvas.hideNotify();
        Thread.sleep(100);
        frames(3);
        // Three frames into the intro, the centre shows none of the six colours.
        assertEquals(-1, picture());
        press(UP, 2);
        assertEquals(0, picture());
    }

    @Test
    public void keysOneAndThreeBrowseThePictures() throws Exception {
        startGallery();
        // 51 is the key code of '3'; 30 frames let the change of picture finish.
        press(51, 30);
        assertEquals(1, picture());
        press(51, 30);
        assertEquals(2, picture());
        // 49 is the key code of '1', which goes back one picture.
        press(49, 30);
        assertEquals(1, picture());
    }

    @Test
    public void thePicturesWrapRoundBothWaysAndAHeldKeyGoesOn() throws Exception {
        startGallery();
        select(PREVIOUS);
        // Previous from picture 0 wraps to 5, and Next from 5 wraps back to 0.
        press(FIRE, 30);
        assertEquals(5, picture());
        select(NEXT);
        press(FIRE, 30);
        assertEquals(0, picture());
        // Thirty frames with '3' held, then thirty more, must leave picture 2 or later, so the
        // held key went on past one step.
        hold(51, 30);
        frames(30);
        assertTrue(picture() >= 2);
    }

    @Test
    public void theEffectToolChoosesTheNextTransition() throws Exception {
        startGallery();
        select(EFFECT);
        // doors, blinds, tiles, then scroll again; three frames into each change of picture
        int[][] samples = {{64, 64}, {10, 64}, {118, 64}, {64, 10}, {64, 100}, {10, 10}};
        // Each string gives the picture index at each sample. In the first, the centre, top and
        // lower middle already show 1 while both sides and the corner still show 0.
        String[] expected = {"1,0,0,1,1,0", "1,1,1,2,1,2", "2,2,2,3,2,3", "3,3,4,3,3,3"};
        for (int i = 0; i < expected.length; i++) {
            // Fire on the effect tool picks the next transition; '3' then starts the change, and
            // the frame painted while it is held plus two after make three.
            press(FIRE, 2);
            press(51, 2);
            String seen = "";
            for (int[] sample : samples) {
                seen += (seen.isEmpty() ? "" : ",") + picture(sample[0], sample[1]);
            }
            assertEquals(expected[i], seen);
            // Forty frames let each transition end before the next round.
            frames(40);
        }
    }

    @Test
    public void playRunsTheSlideshowUntilFireStopsIt() throws Exception {
        startGallery();
        // No tool has been selected, so fire acts on the one the gallery starts on; picture 1
        // after 20 frames shows the slideshow advancing.
        press(FIRE, 20);
        assertEquals(1, picture());
        frames(60);
        assertEquals(2, picture());
        // After fire stops it, 100 frames pass with picture 2 still shown.
        press(FIRE, 100);
        assertEquals(2, picture());
    }

    @Test
    public void leftOrRightStopsTheSlideshow() throws Exception {
        startGallery();
        press(FIRE, 20);
        // Right stops the slideshow, so picture 1 stays after 100 frames.
        press(RIGHT, 100);
        assertEquals(1, picture());
    }

    @Test
    public void zoomToolAndKeysZoomInAndOut() throws Exception {
        startGallery();
        select(ZOOM);
        press(FIRE, 0);
        // Scale starts at 10000, which the reset entry below restores as 1:1; one zoom in takes it
        // to 9000.
        assertEquals(9000, state("scale"));
        // the scaled picture is rebuilt in four passes, one a frame
        frames(3);
        // State 6 holds while the passes run; after the fourth it is 3, the same state pan returns
        // to.
        assertEquals(6, state("screenState"));
        frames(1);
        assertEquals(3, state("screenState"));
        // 55 is '7', which zooms in, and 57 is '9', which zooms out.
        press(55, 6);
        assertEquals(8000, state("scale"));
        press(57, 6);
        assertEquals(9000, state("scale"));
        // the list: up opens it, up again picks zoom out, fire applies it and the tool keeps it
        press(UP, 1);
        press(UP, 1);
        press(FIRE, 6);
        assertEquals(10000, state("scale"));
        press(FIRE, 6);
        // 10936 is where the next test finds zoom out stops.
        assertEquals(10936, state("scale"));
    }

    @Test
    public void zoomStopsAtATenthAndWhereThePictureFitsAndFlashesInsteadOfActing() throws Exception {
        startGallery();
        select(ZOOM);
        for (int i = 0; i < 12; i++) {
            press(55, 6);
        }
        assertEquals(1000, state("scale"));
        // No frames after the press, so flashes sees the first frames of the flash.
        press(FIRE, 0);
        assertTrue("zoom in at its limit", flashes(ZOOM));
        assertEquals(1000, state("scale"));
        for (int i = 0; i < 12; i++) {
            press(57, 6);
        }
        assertEquals(10936, state("scale"));
        // reset, the list's last entry, back to 1:1; there it flashes
        press(UP, 1);
        press(DOWN, 1);
        press(FIRE, 6);
        assertEquals(10000, state("scale"));
        press(UP, 1);
        press(DOWN, 1);
        press(FIRE, 0);
        assertTrue("reset at 1:1", flashes(ZOOM));
        assertEquals(10000, state("scale"));
    }

    @Test
    public void panMovesTheViewWithBlinkingArrowsAndFireLeaves() throws Exception {
        startGallery();
        select(PAN);
        press(FIRE, 0);
        assertEquals(7, state("screenState"));
        // The left and right arrows are drawn white at these points.
        assertEquals(0xFFFFFF, pixel(2 + 3, 55 + 3));
        assertEquals(0xFFFFFF, pixel(119 + 3, 55 + 3));
        press(LEFT, 1);
        // 70 is the centred position, as the re-centre check below shows.
        assertTrue(state("cursorX") < 70);
        press(FIRE, 6);
        assertEquals(3, state("screenState"));
    }

    @Test
    public void panStopsAtThePicturesEdgesAndFlashesInsteadOfActing() throws Exception {
        startGallery();
        select(PAN);
        press(FIRE, 0);
        // Twenty frames of each key are enough to reach the limits, 64 across and 75 down.
        hold(LEFT, 20);
        hold(DOWN, 20);
        assertEquals(64, state("cursorX"));
        assertEquals(75, state("cursorY"));
        // no arrow where no more picture lies: find a frame with the arrows on
        for (int i = 0; i < 16 && pixel(119 + 3, 55 + 3) != 0xFFFFFF; i++) {
            frames(1);
        }
        assertEquals(0xFFFFFF, pixel(119 + 3, 55 + 3));
        assertNotEquals(0xFFFFFF, pixel(2 + 3, 55 + 3));
        // No arrow on the left or at the bottom, since the view already stands at those edges.
        assertNotEquals(0xFFFFFF, pixel(60 + 3, 101 + 3));
        press(FIRE, 6);
        // re-centre, the list's second entry, then again when centred
        press(UP, 1);
        press(UP, 1);
        press(FIRE, 6);
        assertEquals(70, state("cursorX"));
        assertEquals(70, state("cursorY"));
        press(UP, 1);
        press(UP, 1);
        press(FIRE, 0);
        assertTrue("re-centre when centred", flashes(PAN));
        // pan when the whole picture fits
        press(57, 6);
        press(FIRE, 0);
        assertTrue("pan when the picture fits", flashes(PAN));
        assertEquals(3, state("screenState"));
    }

    @Test
    public void hashOrTheLastToolHidesAndShowsTheToolbar() throws Exception {
        startGallery();
        // Kept to check that the toolbar comes back unchanged; 35 is the key code of '#'.
        int toolbar = pixel(64, 120);
        press(35, 6);
        assertEquals(0, picture(64, 120));
        // With the toolbar hidden, the mini icon at the bottom left shows the selected tool.
        assertNotEquals("the mini icon", PICTURES[0], pixel(5, 117));
        press(35, 6);
        assertEquals(toolbar, pixel(64, 120));
        select(HIDE);
        press(FIRE, 6);
        assertEquals(0, picture(64, 120));
    }

    @Test
    public void theMiniIconFollowsTheToolFadesAndComesBackOnAKey() throws Exception {
        startGallery();
        press(35, 6);
        int play = pixel(5, 117);
        press(RIGHT, 1);
        int next = pixel(5, 117);
        assertNotEquals(play, next);
        // The fade is timed by the clock rather than by frames, so the test waits five seconds and
        // then paints.
        Thread.sleep(5100);
        frames(15);
        assertNotEquals(next, pixel(5, 117));
        press(LEFT, 1);
        assertEquals(play, pixel(5, 117));
    }

    @Test
    public void theExitBoxsFirstChoiceGoesBackAndItsSecondEndsTheMidlet() throws Exception {
        startGallery();
        // The right soft key opens the exit box over the centre; fire on its first choice goes
        // back.
        press(RIGHT_SOFT, 6);
        assertEquals(-1, picture());
        press(FIRE, 6);
        assertEquals(0, picture());
        press(RIGHT_SOFT, 6);
        press(RIGHT, 1);
        press(LEFT, 1);
        // Right then Left returns to the first choice, and the left soft key confirms it.
        press(LEFT_SOFT, 6);
        assertEquals(0, picture());
        assertTrue(midletRuns());
        press(RIGHT_SOFT, 6);
        press(RIGHT, 1);
        // Fire on the second choice ends the MIDlet, so no frames follow.
        press(FIRE, 0);
        assertFalse(midletRuns());
    }

    @Test
    public void theRightSoftKeyInTheExitBoxPicksTheSecondChoiceThenEnds() throws Exception {
        startGallery();
        press(RIGHT_SOFT, 6);
        // The first right soft press only moves to the second choice; the second press ends the
        // MIDlet.
        press(RIGHT_SOFT, 1);
        assertTrue(midletRuns());
        press(RIGHT_SOFT, 0);
        assertFalse(midletRuns());
    }
}

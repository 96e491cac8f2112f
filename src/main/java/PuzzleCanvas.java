/*
 * Runs a full-screen 128x128 picture viewer. It plays an intro of fading splash images, then shows
 * six pictures under a seven-cell toolbar: previous, play/pause, next, zoom, pan, transition
 * effect and toolbar hide. It also animates transitions, software zoom and panning, and an exit
 * dialog. A Timer started in showNotify asks for a repaint every 45 ms, and paint is the only
 * driver: it first handles any key recorded by keyPressed, then dispatches on screenState to
 * drawIntro, updateGameState, updateScene, drawScaled, drawPan or drawDialog, each of which
 * advances its animation by one frame per call. These methods pass control to each other through
 * shared fields such as screenState, nextScreen, subState, stage, scaleStage, transitionDone, idle
 * and pendingToolbarToggle. Toolbar cells and popup lists live in the cellState and slotTable
 * tables, whose (kind, state) entries index tileMap to choose one of the 41 loaded images.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws only into a fixed 128x128 area; every coordinate below assumes that size, and images[32]
 * is the toolbar strip blitted at y = 110 (128 - 18).
 */
class PuzzleCanvas extends FullCanvas {

    /**
     * Highlighted toolbar cell, 0 to 6. Cell s maps to cellState row s, or row s+1 when s > 1,
     * because rows 1 and 2 are two alternative faces of cell 1.
     */
    private int selectedSlot;
    private int previousSlot;

    private Timer timer;
    /**
     * Index 0 to 5 into imageData of the picture on screen; previousPicture keeps the one being
     * left while a transition runs.
     */
    private int pictureIndex;
    private int previousPicture;

    /**
     * Chooses what paint draws each frame: 2 intro, 3 gallery with toolbar, 4 quit, 5 transition,
     * 6 zoom redraw, 7 pan, 8 dialog.
     */
    private int screenState;
    /**
     * Draws into images[32], so cells painted by drawCell stay in that image and appear wherever
     * it is blitted.
     */
    private Graphics toolbarGraphics;
    private Image[] images;

    /**
     * Undecoded bytes of the six pictures; only the current and previous ones are turned into
     * Images, in updateScene and updateGameState.
     */
    private byte[][] imageData;
    private boolean transitionDone;
    /**
     * 1 when moving to the previous picture, -1 for the next; each transition routine mirrors its
     * animation on it.
     */
    private int direction;

    private DiamondMIDlet midlet;
    private DirectGraphics toolbarDirectGraphics;

    /**
     * True while the toolbar is on screen; when false, a 14x14 mini icon of the highlighted
     * control is drawn in the bottom-left corner instead.
     */
    private boolean isOpen;
    /**
     * paint skips all drawing while this is false and sets it at the end, so the first paint only
     * flushes the buffer.
     */
    private boolean hasPainted;
    /**
     * Asks updateScene to toggle the toolbar once the running transition has finished.
     */
    private boolean pendingToolbarToggle;
    /**
     * Slideshow flag: while set, updateGameState advances to the next picture every 40 steady
     * frames.
     */
    private boolean autoPlay;
    private int frameCounter;
    private Image pictureImage;
    private Image previousImage;

    /**
     * Sixteen particles of four ints each for updateParticles: delay, life, x and y.
     */
    private int sparkles[] = new int[64];

    /**
     * Frames of the play/pause press animation; when it passes 4 the play state actually switches.
     */
    private int counter;
    private int delayCounter;
    /**
     * slotTable row of the open popup list, or 3 when no list is open.
     */
    private int activeTarget = 3;
    /**
     * updateScene step: 1 decodes both pictures, 2 animates.
     */
    private int stage;

    /**
     * Row is an icon kind (cellState column 0 or an even slotTable entry), column is its state;
     * the value is an index into images. State 1 marks the highlighted entry and state 2 is set
     * while a cell's action runs.
     */
    public static final int[][] tileMap = {
        {0, 1, 2, 0},
        {38, 39, 40, 38},
        {3, 4, 5, 3},
        {6, 6, 7, 6},
        {19, 20, 21, 19},
        {8, 9, 9, 8},
        {10, 11, 11, 10},
        {12, 13, 13, 12},
        {14, 15, 15, 14},
        {16, 17, 18, 16},
        {22, 23, 24, 22},
        {25, 26, 27, 25},
        {28, 29, 30, 28}
    };

    /**
     * Indexed by cellState row: the icon kinds a cell can take. Its length sets how many entries
     * drawList draws and advanceCursor cycles through, and assignSlot uses the order to rebuild a
     * list.
     */
    public static final int[][] listIcons = {
        {1},
        {2},
        {3},
        {0},
        {10, 11, 9},
        {4, 9},
        {5, 6, 7, 8},
        {12}
    };

    /**
     * Popup lists as (kind, state) pairs: row 0 transition effects, row 1 pan, row 2 zoom. State 1
     * marks the list cursor, and assignSlot reorders a row so the chosen kind comes first.
     */
    private int[][] slotTable;

    /**
     * One row per toolbar face: kind, state, a flag in column 2 that picks between rows 1 and 2,
     * then x and y inside the toolbar image and the drawImage manipulation.
     */
    public int[][] cellState;

    /**
     * (mode, kind) pairs tying transition modes 0 to 3 to the effect icon kinds 5 to 8.
     */
    public static final int[] effectIcons = {0, 5, 1, 6, 2, 7, 3, 8};

    private Image backImage;
    private Graphics backGraphics;
    /**
     * When false, paint draws straight to the screen Graphics instead of backGraphics.
     */
    private boolean useBuffer;
    private int blendIndex;
    /**
     * Frame index of the flash pulse, 0 to 4.
     */
    private int flashStep;
    public boolean flashPending;

    /**
     * Translucent red ARGB values with rising alpha, chosen by blendIndex.
     */
    public static final int flashColors[] = {
        0x55FF0000,
        0x99FF0000,
        0xCCFF0000
    };

    /**
     * Pixels of the highlighted icon, 196 of them used (14x14), captured by applyTint and blended
     * by drawMiniIcon.
     */
    private short miniIconPixels[];

    /**
     * Transition style used by updateScene: 0 scroll, 1 centre slide, 2 band slide, 3 tile sweep.
     */
    private int mode;
    private int slideCounter;

    /**
     * Half-gap widths for drawSlideTransition; they are read back to front when direction is 1.
     */
    private static final int slideOffsets[] = {
        0, 7, 15, 25, 40, 50, 60, 64, 80
    };

    public static final int slideSteps = slideOffsets.length;

    /**
     * Horizontal shift per frame for drawScrollFrame. The values pass 128, reach 135 and return to
     * 128, so the incoming picture overshoots by 7 pixels and settles.
     */
    public static final int scrollOffsets[] = {
        0, 5, 15, 30, 50, 75, 100, 115,
        128, 133, 135, 132, 128
    };

    public static final int scrollSteps = scrollOffsets.length;

    /**
     * Starts at 1, so entry 0 is never drawn; drawScrollFrame resets it to 1 when a scroll ends.
     */
    private int scrollIndex = 1;

    /**
     * The 4x4 grid of 32-pixel tiles in a clockwise spiral: top row, right column, bottom row,
     * left column, then the inner four.
     */
    public static final int sweepOrder[] = {
        0, 1, 2, 3, 7, 11, 15, 14,
        13, 12, 8, 4, 5, 6, 10, 9
    };

    private static final int sweepCount = sweepOrder.length;

    private boolean sweepDone[];
    private int sweepIndex;
    private boolean finished;
    int currentTile;

    /**
     * Upward source shifts for the 11 one-pixel rows that form the smeared edge in drawBandSlide.
     */
    private static final int dropOffsets[] = {
        1, 3, 5, 7, 8, 10, 12, 14, 15, 20, 30
    };

    private int dropCount;
    /**
     * Frame number of a band slide; the -7 key sets it to 100000 to push the band out of range and
     * end the slide.
     */
    private int slideProgress;
    private int slideLength;
    private int slidePos;

    private boolean stopped;
    /**
     * Zero means unseeded; nextRandom then seeds it from the clock.
     */
    private static int randomSeed;
    /**
     * Frame 1 to 5 of the toolbar slide animation.
     */
    private int toolbarStep;
    /**
     * 2 when no play/pause press is being animated, 0 while starting play, 1 while stopping it.
     */
    private int playPhase;
    /**
     * Gallery sub-step for updateGameState: 0 toolbar sliding in, 1 steady, 2 sliding out, 4
     * decode picture and build toolbar.
     */
    private int subState;
    private int toolbarY;
    /**
     * Cleared after 5 seconds without keys while the toolbar is hidden; drawFrame then also frames
     * the bottom-left corner.
     */
    private boolean miniIconShown = true;
    private int fadeStep;
    private long startTime;
    private long elapsedTime;

    /**
     * Width and height pairs of the intro images, used to centre them.
     */
    private int imageSizes[] = {
        96, 65,
        128, 128,
        96, 65
    };

    /**
     * Four x values followed by four y values of a full-screen quad for fillPolygon.
     */
    public static final int quadCoords[] = {
        0, 128, 128, 0, 0, 0, 128, 128
    };

    /**
     * Frame counts for the intro, three per intro image: fade in, hold, fade out.
     */
    public static final int durations[] = {
        8, 15, 8, 8, 60, 8, 8, 10000,
        8
    };

    private int introIndex;
    private Image introImage;
    private int introState;
    private int alphaColor;
    /**
     * Zoom in units of 1/10000. At 10000 the 140-pixel picture is shown 1:1 and smaller values
     * magnify; screen pixel x maps to source pixel left + x * scale / 10000.
     */
    private int scale = 10000;
    /**
     * Pass p fills rows from p/2 and columns from p%2: 0 gives (0,0), 2 gives (1,0), 1 gives
     * (0,1), 3 gives (1,1). After the first two passes every row already has its even columns.
     */
    private int passOrder[] = {0, 2, 1, 3};
    private int passIndex;
    private int scaleStage;
    /**
     * 140x140 copy of the current picture in 444 format; the array has one spare row.
     */
    public short picturePixels[];
    /**
     * 128x128 output of the resampler in 4444 format; once non-null, drawRegion shows the picture
     * from this buffer.
     */
    private short scaledPixels[];
    /**
     * Screen to enter after the current one: 5 makes drawScaled start a transition, 7 makes the
     * toolbar animation return to panning, and the dialog restores it on close.
     */
    private int nextScreen;
    private int blinkCount;
    /**
     * Picture point shown at the screen centre, in source pixels; 70 is the middle of the
     * 140-pixel picture.
     */
    private int cursorX = 70;
    private int cursorY = 70;
    /**
     * Upper pan limits in on-screen units, cursor * 10000 / scale, the same units drawPan tests
     * against.
     */
    private int maxX;
    private int maxY;
    /**
     * Pan distance per key repeat, grown by drawPan while a key is held and reset to 1 on release.
     */
    private int moveStep = 1;
    private int moveCount;
    /**
     * Lower pan limits; 64 keeps half the screen's width of picture on each side of the centre.
     */
    int minX = 64;
    int minY = 64;
    private short miniIconBackground[];
    /**
     * Highlighted entry in the open popup list; -1 just after opening it with the toolbar shown.
     */
    int cursorSlot;
    int prevSlot;
    /**
     * True once zoom-out has snapped the picture to 128 pixels; it blocks further zoom-out and
     * panning.
     */
    private boolean fitsScreen;
    /**
     * Dialog choice: 0 closes the dialog, 1 quits.
     */
    private int optionIndex;
    /**
     * Dialog size step, 0 to 5.
     */
    private int fadeCount;
    private boolean fadeIn;
    /**
     * Image indices of the two dialog icons, one row per optionIndex.
     */
    private int optionImages[][] = {
        {35, 36},
        {34, 37}
    };
    /**
     * Set when a number key starts a picture change, so drawScaled goes on to the transition even
     * with cell 1 highlighted.
     */
    private boolean queuedMove;
    private int slotIndex;
    /**
     * A press seen since the last paint; paint handles it once and then clears it.
     */
    private boolean keyDown;
    private int keyCode;
    private int gameAction;
    private int keyCodeReleased;
    /**
     * True when no key is held; the held-key repeats in updateScene, drawScaled and drawPan stop
     * once it is set.
     */
    private boolean idle;

    /**
     * Sets the starting state, creates the back buffer if memory allows, loads every resource and
     * only then makes itself current. aScreenState picks the first screen; 2 runs the intro.
     */
    public PuzzleCanvas(int aScreenState, Display aDisplay, DiamondMIDlet aMidlet) {
        dropCount = dropOffsets.length;
        fadeIn = true;
        scaleStage = 0;
        toolbarStep = 0;
        playPhase = 2;
        subState = 4;
        introIndex = 0;
        introState = 0;
        stage = 1;
        sweepDone = new boolean[sweepCount];
        miniIconBackground = new short[210];
        slotTable = new int[][]{
            {5, 1, 6, 0, 7, 0, 8, 0},
            {4, 1, 9, 0},
            {10, 1, 11, 3, 9, 3}
        };
        cellState = new int[][]{
            {1, 0, 1, 0, 2, 2, 0},
            {2, 1, 1, 0, 19, 2, 0},
            {3, 0, 0, 0, 19, 2, 0},
            {0, 0, 1, 0, 36, 2, 0},
            {10, 0, 1, 0, 61, 2, 0},
            {4, 3, 1, 0, 78, 2, 0},
            {5, 0, 1, 0, 95, 2, 0},
            {12, 0, 1, 0, 112, 2, 0}
        };
        optionIndex = 0;
        // 1400000 / 10000 = 140, the on-screen picture size at 1:1, so the first limit is 140 - 65
        // = 75.
        maxX = 1400000 / scale - 64 - 1;
        maxY = 1400000 / scale - 64 - 1;
        miniIconPixels = new short[210];

        int i;
        // Finds the first row whose state is 1 and converts it to a cell number. Row 0 has state
        // 0, so the body runs once with i = 1 and sets selectedSlot to 1; row 1 then stops the
        // loop.
        for (i = 0; cellState[i++][1] != 1; selectedSlot = i - (i > 1 ? 1 : 0));
        isOpen = true;
        midlet = aMidlet;
        screenState = aScreenState;
        createBackBuffer();
        loadResources();
        // Made current last, because paint reads images and imageData.
        aDisplay.setCurrent(this);
    }

    // Off-screen buffering is only used when enough memory is available.
    private void createBackBuffer() {
        if (useBuffer = Runtime.getRuntime().totalMemory() >= 252768L) {
            backImage = Image.createImage(128, 128);
            backGraphics = backImage.getGraphics();
        }
    }

    /**
     * paint then draws the pulse over the cell at slotIndex for the next five frames.
     */
    public final void startFlash() {
        flashPending = true;
    }

    /**
     * Fills a 14x14 square with translucent red over the current cell, or over the mini icon at
     * (1, 113) when the toolbar is hidden.
     */
    public final void drawFlash(DirectGraphics aDirectGraphics, int aSlotIndex) {
        int y = isOpen ? toolbarY + 1 + 1 : 127 - 14;
        int x = isOpen ? cellState[aSlotIndex][4] : 1;
        // fillPolygon takes the x values from offset 0 and the y values from offset 4 of the same
        // array.
        int polygon[] = {
            x, x + 14 - 1, x + 14 - 1, x, y, y, y + 14 - 1, y + 14 - 1
        };

        // flashStep 0 to 4 gives blendIndex 0, 1, 2, 1, 0, so the red rises and falls.
        blendIndex = 2 - Math.abs(flashStep % 4 - 2);
        aDirectGraphics.fillPolygon(polygon, 0, polygon, 4, 4, flashColors[blendIndex]);

        // Post-increment: the frame drawn with step 4 is the last one, then the flag drops.
        if (flashStep++ >= 4) {
            flashStep = 0;
            flashPending = false;
        }
    }

    /**
     * Draws a toolbar cell into the Graphics behind aDirectGraphics, at the row's x and y with its
     * manipulation; the image comes from tileMap by the row's kind and state.
     */
    public final void drawCell(Graphics aGraphics, DirectGraphics aDirectGraphics, int aSlotIndex) {
        // Cell to row: cell 2 becomes row 3, and so on.
        int index = aSlotIndex > 1 ? aSlotIndex + 1 : aSlotIndex;
        // A row whose flag is not 1 hands over to the next row; for cell 1 this shows row 2 after
        // switchPlayIcon made it the visible face.
        index += cellState[index][2] == 1 ? 0 : 1;
        int imageIdx = tileMap[cellState[index][0]][cellState[index][1]];
        aDirectGraphics.drawImage(images[imageIdx], cellState[index][4], cellState[index][5], 0,
                cellState[index][6]);
        // The mini icon mirrors the highlighted cell, so its pixels are captured again at the base
        // alpha 0x8000.
        if (selectedSlot == aSlotIndex) {
            applyTint(activeTarget, 0x8000);
        }
    }

    /**
     * The clip ends up exactly the given rectangle; any earlier clip is replaced, not intersected.
     */
    public final void setClipRect(Graphics aGraphics, int x, int y, int w, int h) {
        aGraphics.setClip(x, y, w, h);
        aGraphics.clipRect(x, y, w, h);
    }

    /**
     * Runs a picture change over several frames. stage 1 frees the old buffers and decodes both
     * pictures, then the style chosen by mode draws one frame per call until it sets
     * transitionDone. Then the view returns to the gallery at scale 1.0, centred.
     */
    public final void updateScene(Graphics aGraphics, DirectGraphics aDirectGraphics) {
        switch (stage) {
            case 1:
                // Large buffers are dropped and collected before two pictures are decoded at once.
                scaledPixels = null;
                picturePixels = null;
                pictureImage = null;
                previousImage = null;
                System.gc();
                previousImage = DirectUtils.createImage(imageData[previousPicture], 0, imageData[previousPicture].length);
                pictureImage = DirectUtils.createImage(imageData[pictureIndex], 0, imageData[pictureIndex].length);
                // No break: decoding and the first animation frame happen in the same call.
                stage = 2;
            case 2:
                switch (mode) {
                    case 0:
                        drawScrollFrame(aGraphics);
                        break;

                    case 1:
                        drawSlideTransition(aGraphics, aDirectGraphics);
                        break;

                    case 2:
                        drawBandSlide(aGraphics, aDirectGraphics, 8, 1);
                        break;

                    case 3:
                        drawTileSweep(aGraphics, aDirectGraphics, finished);
                        break;
                }
                // Transitions leave a narrower clip, so it is reset before the frame and toolbar
                // are drawn.
                setClipRect(aGraphics, 0, 0, 128, 128);
                drawFrame(aGraphics, aDirectGraphics);

                if (isOpen) {
                    aGraphics.drawImage(images[32], 0, 128 - 18, 0);
                }
                if (transitionDone) {
                    cursorY = 70;
                    cursorX = 70;
                    transitionDone = false;
                    stage = 1;
                    subState = 1;
                    scale = 10000;
                    screenState = 3;

                    if (pendingToolbarToggle) {
                        toggleToolbar(aGraphics, aDirectGraphics);
                        pendingToolbarToggle = false;
                        idle = true;
                    }

                    // The else branch runs while a key is still held and that key is FIRE,
                    // KEY_NUM1 with direction 1, or KEY_NUM3 with direction -1. handleKeyAction
                    // then starts the next change at once, so holding the key keeps stepping
                    // through the pictures.
                    if (idle || gameAction != 8
                            && (keyCode != 49 || direction != 1)
                            && (keyCode != 51 || direction != -1)) {
                        // Cells 0 and 2 were left in state 2 by the press; state 1 restores their
                        // highlight.
                        if (selectedSlot == 2 || selectedSlot == 0) {
                            cellState[slotIndex][1] = 1;
                            drawCell(toolbarGraphics, toolbarDirectGraphics, selectedSlot);
                        }
                    } else {
                        handleKeyAction(keyCode, gameAction, aGraphics, aDirectGraphics);
                    }
                }
                break;
        }
    }

    /**
     * New picture closes in from both edges when direction is 1, or the old picture opens outward
     * from the centre when it is -1, with a 3-pixel shadow strip at each moving edge.
     */
    public final void drawSlideTransition(Graphics aGraphics, DirectGraphics aDirectGraphics) {
        // slideCounter is pre-incremented, so the frames use 1 to 8 and the call that reaches 9
        // ends the transition.
        if (++slideCounter < slideSteps) {
            int offset = 0;
            if (direction == 1) {
                // With direction 1, slideCounter 1 gives slideOffsets[7] = 64, the new picture's
                // halves have zero width, and by slideCounter 8 the offset is 0 and they meet.
                offset = slideOffsets[slideOffsets.length - 1 - direction * slideCounter];
                setClipRect(aGraphics, 0, 0, 128, 128);
                // The old picture keeps its pan position (64 - cursorX) while the new one is drawn
                // centred at -6, which is 64 - 70.
                aGraphics.drawImage(previousImage, 0 - cursorX + 64, 0 - cursorY + 64, 0);

                setClipRect(aGraphics, 0, 0, 128 / 2 - offset, 128);
                aGraphics.drawImage(pictureImage, -6, -6, 0);

                setClipRect(aGraphics, 128 / 2 + offset, 0, 128 / 2 - offset, 128);
                aGraphics.drawImage(pictureImage, -6, -6, 0);
            } else {
                // With direction -1 the offsets grow 7, 15, ... 80; past 64 the old halves have no
                // width left.
                offset = slideOffsets[0 - direction * slideCounter];
                setClipRect(aGraphics, 0, 0, 128, 128);
                aGraphics.drawImage(pictureImage, -6, -6, 0);

                setClipRect(aGraphics, 0, 0, 128 / 2 - offset, 128);
                aGraphics.drawImage(previousImage, 0 - cursorX + 64, 0 - cursorY + 64, 0);

                setClipRect(aGraphics, 128 / 2 + offset, 0, 128 / 2 - offset, 128);
                aGraphics.drawImage(previousImage, 0 - cursorX + 64, 0 - cursorY + 64, 0);
            }

            // The shadows are skipped on the last closing frame, where the halves have met.
            if (slideCounter < slideSteps && (slideCounter < slideSteps - 1 || direction == -1)) {
                int left = 128 / 2 - offset;
                setClipRect(aGraphics, 0, 0, 128, 128);
                int polygon[] = {
                    left, left + 3, left + 3, left, 0, 0, 128, 128
                };
                aDirectGraphics.fillPolygon(polygon, 0, polygon, 4, 4, 0x77000000);

                int right = 128 / 2 + offset;
                int rightPolygon[] = {
                    right - 3, right, right, right - 3, 0, 0, 128, 128
                };
                aDirectGraphics.fillPolygon(rightPolygon, 0, rightPolygon, 4, 4, 0x77000000);
            }
        } else {
            slideCounter = 0;
            transitionDone = true;
        }
    }

    /**
     * Scrolls the old picture out and the new one in horizontally, one scrollOffsets entry per
     * call.
     */
    public final void drawScrollFrame(Graphics aGraphics) {
        int i = direction * scrollOffsets[scrollIndex];
        aGraphics.setColor(0);
        aGraphics.fillRect(0, 0, 128, 128);
        aGraphics.drawImage(previousImage, i + 0 - cursorX + 64, 0 - cursorY + 64, 0);
        // With direction 1 the new picture sits at shift - 134, for example 128 - 134 = -6, its
        // centred position, and at 135 it is 7 pixels past it.
        aGraphics.drawImage(pictureImage, i - direction * 128 - 70 + 64 + 0, -6, 0);
        if (++scrollIndex >= scrollSteps) {
            scrollIndex = 1;
            transitionDone = true;
        }
    }

    /**
     * Reveals the new picture one 32x32 tile per call in sweepOrder, inward when direction is -1
     * and outward when it is 1; 16 tiles, then one call to finish.
     */
    public final void drawTileSweep(Graphics aGraphics, DirectGraphics aDirectGraphics, boolean aFlag) {
        if (sweepIndex < sweepCount) {
            currentTile = direction == 1 ? sweepOrder[sweepCount - sweepIndex++ - 1]
                    : sweepOrder[sweepIndex++];
            setClipRect(aGraphics, 0 + currentTile % 4 * 32, 0
                    + currentTile / 4 * 32, 32, 32);

            // Nothing is cleared, so earlier tiles keep the new picture and the rest still show
            // the old one.
            aGraphics.drawImage(pictureImage, -6, -6, 0);
        } else {
            transitionDone = true;
            currentTile = 0;
            sweepIndex = 0;
        }
    }

    /**
     * Moves a horizontal band down the screen (direction -1) or up it (direction 1), with the new
     * picture on the side it has passed. aSpeed pixels per frame; slideLength is 140 for either
     * aStartY.
     */
    public final void drawBandSlide(Graphics aGraphics, DirectGraphics aDirectGraphics, int aSpeed, int aStartY) {
        slideLength = aStartY == 0 ? 128 + 12 : 140;
        // With aSpeed 8 and direction -1, slidePos runs 0, 8, ... 136; with direction 1 it runs
        // 132, 124, ... down to -12.
        slidePos = direction == -1 ? slideProgress++ * aSpeed : slideLength - ++slideProgress * aSpeed;
        // The slide ends when the band passes 140 going down or drops below -2 * aSpeed going up.
        if (slidePos <= slideLength && direction == -1 || slidePos >= -2 * aSpeed
                && direction == 1) {
            // A 4-pixel-high shadow across the full width, from slidePos + 10 to slidePos + 14
            // with the 11 band rows.
            int polygon[] = {
                0, 140, 140, 0, 0 + slidePos
                + dropCount - 1, 0 + slidePos + dropCount - 1, 0 + slidePos + dropCount + 3, 0
                + slidePos + dropCount + 3
            };
            switch (direction) {
                case -1:
                    // Each band row copies the picture shifted up by dropOffsets[i], smearing the
                    // edge.
                    for (int i = 0; i < dropCount; i++) {
                        setClipRect(aGraphics, 0, 0 + slidePos + i, 140, 1);
                        aGraphics.drawImage(pictureImage, 0 - cursorX + 64, 0 - dropOffsets[i]
                                - cursorY + 64, 0);
                    }

                    // Going down, the new picture fills everything above the band.
                    setClipRect(aGraphics, 0, 0, 140, 0 + slidePos);
                    break;
                case 1:
                    for (int i = 0; i < dropCount; i++) {
                        setClipRect(aGraphics, 0, 0 + slidePos + i, 140, 1);
                        aGraphics.drawImage(previousImage, 0 - cursorX + 64, 0 - dropOffsets[i]
                                - cursorY + 64, 0);
                    }
                    // Going up, the new picture fills everything below the band.
                    setClipRect(aGraphics, 0, 0 + slidePos + dropCount, 140, 0 + slideLength
                            + slidePos);
                    break;
            }

            aGraphics.drawImage(pictureImage, -6, -6, 0);
            setClipRect(aGraphics, 0, 0, 128, 128);
            aDirectGraphics.fillPolygon(polygon, 0, polygon, 4, 4, 0x77000000);
        } else {
            transitionDone = true;
            slideProgress = 0;
        }
    }

    /**
     * Reads 41 entries, each a big-endian short length followed by that many image bytes. Any
     * exception ends loading and leaves the remaining entries null.
     */
    public final void loadImages(DataInputStream aStream) {
        try {
            images = new Image[41];
            for (int i = 0; i < 41; i++) {
                byte data[] = new byte[aStream.readShort()];
                aStream.readFully(data);
                images[i] = DirectUtils.createImage(data, 0, data.length);
            }
            // Cells are drawn into images[32] itself through these Graphics, which needs a mutable
            // image from DirectUtils.createImage.
            toolbarGraphics = images[32].getGraphics();
            toolbarDirectGraphics = DirectUtils.getDirectGraphics(toolbarGraphics);
        } catch (Exception e) {
        }
    }

    /**
     * Repaints part of the screen from scaledPixels with alpha, or the whole picture if nothing is
     * resampled yet, then the frame. clearArrows and list closing use it to erase overlays.
     */
    public final void drawRegion(Graphics aGraphics, DirectGraphics aDirectGraphics, int aOffset, int aStride, int aX, int aY, int aWidth, int aHeight) {
        if (scaledPixels != null) {
            // aOffset indexes scaledPixels row by row with stride 128; for example 2 * 128 + 2
            // starts at row 2, column 2.
            aDirectGraphics.drawPixels(scaledPixels, true, aOffset, aStride, aX, aY, aWidth, aHeight, 0, 4444);
        } else if (pictureImage != null) {
            // Before any resampling the whole picture is drawn at the pan position, and the region
            // arguments are not used.
            aGraphics.drawImage(pictureImage, 0 - cursorX + 64, 0 - cursorY + 64, 0);
        }

        drawFrame(aGraphics, aDirectGraphics);
    }

    /**
     * Software zoom in two steps: scaleStage 0 captures the picture's pixels once, and scaleStage
     * 1 fills a quarter of the 128x128 buffer each frame around the cursor. After four passes it
     * returns to the gallery, starts a pending transition, or repeats a held action.
     */
    public final void drawScaled(Graphics aGraphics, DirectGraphics aDirectGraphics, int aScale) {
        switch (scaleStage) {
            case 0:
                if (scaledPixels == null || picturePixels == null) {
                    passIndex = 0;
                    previousImage = null;
                    DirectGraphics pictureGraphics = DirectUtils.getDirectGraphics(pictureImage.getGraphics());
                    picturePixels = new short[19740];
                    // 140x140 pixels in 444 format, the picture's size at 1:1.
                    pictureGraphics.getPixels(picturePixels, 0, 140, 0, 0, 140, 140, 444);
                    // The Image is released once its pixels are copied; updateScene decodes the
                    // picture again for the next transition.
                    pictureImage = null;
                    scaledPixels = new short[16512];
                }
                scaleStage = 1;
            case 1:
                // the scaled picture is built in four interleaved passes, one per frame
                if (passIndex < 4) {
                    // passIndex counts 0 to 3 here; the value 4 is what sends the next call to the
                    // else branch.
                    int startRow = passOrder[passIndex++ % 4];
                    int startCol = startRow % 2;
                    startRow /= 2;

                    // Top-left source pixel of the view: at scale 5000 the view spans 64 source
                    // pixels, so cursorX 70 gives left = 70 - 32 = 38.
                    int left = cursorX - (128 * aScale / 10000 >> 1);
                    int top = cursorY - (128 * aScale / 10000 >> 1);
                    // An exception from an index outside the captured picture ends the pass early;
                    // the frame is still drawn.
                    try {
                        for (int y = startRow; y < 128; y += 2) {
                            int rowOffset = (top + aScale * y / 10000) * 140;
                            // Source step per screen pixel in 8.8 fixed point: scale 5000 gives
                            // 128, so screen x = 10 reads source left + 5.
                            int scaledStep = (aScale << 8) / 10000;
                            int cacheOffset = y * 128;
                            for (int x = startCol; x < 128; x += 2) {
                                // 444 pixels have a zero top nibble, and 0xF000 sets it so they
                                // draw opaque as 4444.
                                scaledPixels[cacheOffset + x] = (short) (picturePixels[left + (scaledStep * x >> 8) + rowOffset] | 0xF000);
                            }
                        }
                    } catch (Exception e) {
                    }

                    drawRegion(aGraphics, aDirectGraphics, 0, 128, 0, 0, 128, 128);
                    if (isOpen) {
                        aGraphics.drawImage(images[32], 0, 128 - 18, 0);
                    }
                } else {
                    // FIRE still held on cell 3 repeats the zoom action after every full redraw;
                    // any other case finishes here.
                    if (idle || gameAction != 8 || selectedSlot != 3) {
                        if (screenState != 7) {
                            if (nextScreen == 5) {
                                // A zoom reset done before a picture change now starts the
                                // transition, except for the play cell when no number key queued
                                // the move.
                                screenState = selectedSlot != 1 || queuedMove ? 5 : 3;
                                queuedMove = false;
                                counter = 4;
                                nextScreen = 3;
                                subState = 1;
                                resetZoom();
                            } else {
                                screenState = 3;
                            }
                            // In pan mode scaleStage stays 1 and only passIndex resets, so the
                            // view is rebuilt every four frames as the cursor moves.
                            scaleStage = 0;
                        }
                        passIndex = 0;
                        // Cell 3 was left in state 2 by its action; state 1 restores its
                        // highlight.
                        if (selectedSlot == 3) {
                            cellState[slotIndex][1] = 1;
                            drawCell(toolbarGraphics, toolbarDirectGraphics, selectedSlot);
                        }
                    } else {
                        passIndex = 0;
                        handleKeyAction(keyCode, gameAction, aGraphics, aDirectGraphics);
                    }
                }
                break;
        }
    }

    /**
     * Draws the popup list for rowIndex upward from the selected cell, 14 pixels per entry. The
     * entry count comes from listIcons of the selected row, slotIndex.
     */
    public final void drawList(Graphics aGraphics, DirectGraphics aDirectGraphics, int rowIndex) {
        for (int i = 0; i < listIcons[slotIndex].length; i++) {
            aGraphics.drawImage(images[tileMap[slotTable[rowIndex][(i << 1)]][slotTable[rowIndex][(i << 1) + 1]]], cellState[slotIndex][4],
                    (128 - 18) - 14 * i + cellState[slotIndex][5], 0);
        }
    }

    /**
     * Starts hiding or showing the toolbar. In the gallery it acts only when steady (subState 1):
     * it picks slide-out (2) when open or slide-in (0) when closed and flips isOpen at once.
     * During a transition it defers the toggle; while panning it erases the arrows, leaves panning
     * and sets nextScreen 7 so updateGameState returns to it.
     */
    public final void toggleToolbar(Graphics aGraphics, DirectGraphics aDirectGraphics) {
        switch (screenState) {
            case 3:
                if (subState == 1) {
                    subState = isOpen ? 2 : 0;
                    isOpen = !isOpen;
                    if (activeTarget != 3) {
                        // Erases the open list by redrawing the picture above the toolbar: offset
                        // 258 is row 2, column 2, over 124x108 pixels.
                        drawRegion(aGraphics, aDirectGraphics, 128 * 2 + 2, 128, 2, 2, 128 - 4, 128 - 20);
                        releaseSlot(cursorSlot);
                    }
                }
                break;
            case 5:
                pendingToolbarToggle = true;
                break;
            case 7:
                clearArrows(aGraphics, aDirectGraphics);
                blinkCount = 10;
                pendingToolbarToggle = false;
                nextScreen = 7;
                screenState = 3;
                subState = isOpen ? 2 : 0;
                isOpen = !isOpen;
                break;
        }
        // With the toolbar now hidden, the idle timer restarts and the mini icon is captured,
        // except during a transition.
        if (!isOpen) {
            resetTimer();
            if (screenState != 5) {
                applyTint(activeTarget, 0x8000);
            }
        } else {
            // Row 7, the hide cell's face, shows state 2 while the toolbar slides in.
            cellState[7][1] = 2;
        }
    }

    // redraws the picture under the four scroll arrows
    public final void clearArrows(Graphics aGraphics, DirectGraphics aDirectGraphics) {
        // Same positions drawPan uses: the side arrows at y 55 with the toolbar open or 64
        // without, and the bottom arrow at 101 or 119.
        int y = isOpen ? 64 - 9 : 64;
        int i = isOpen ? 64 + 37 : 128 - 9;
        drawRegion(aGraphics, aDirectGraphics, y * 128 + 2, 128, 2, y, 7, 7);
        drawRegion(aGraphics, aDirectGraphics, y * 128 + 128 - 2 - 7, 128, 128 - 9, y, 7, 7);
        drawRegion(aGraphics, aDirectGraphics, i * 128 + 64 - 4, 128, 64 - 4, i, 7, 7);
        drawRegion(aGraphics, aDirectGraphics, 2 * 128 + 64 - 4, 128, 64 - 4, 2, 7, 7);
    }

    /**
     * One pan frame: redraws the zoomed view around the cursor, blinks an arrow toward each side
     * that can still scroll, and repeats the held direction with growing speed.
     */
    public final void drawPan(Graphics aGraphics, DirectGraphics aDirectGraphics) {
        // Cursor in on-screen units (cursor * 10000 / scale), the units of minX to maxY.
        int x = 10000 * cursorX << 8;
        x /= scale;
        x >>= 8;

        int y = 10000 * cursorY << 8;
        y /= scale;
        y >>= 8;

        drawScaled(aGraphics, aDirectGraphics, scale);

        // the scroll arrows blink
        if ((blinkCount++ & 0x0F) < 8) {
            // Arrows are on for 8 frames and off for 8 (blinkCount & 15 < 8). Each is drawn only
            // while its limit is not reached, using images[33] turned 0, 90, 180 or 270 degrees.
            if (x < maxX) {
                int j = isOpen ? 64 - 9 : 64;
                aDirectGraphics.drawImage(images[33], 128 - 9, j, 0, 0);
            }
            if (y > minY) {
                aDirectGraphics.drawImage(images[33], 64 - 4, 2, 0, 90);
            }
            if (x > minX) {
                int i = isOpen ? 64 - 9 : 64;
                aDirectGraphics.drawImage(images[33], 2, i, 0, 180);
            }
            if (y < maxY) {
                int k = isOpen ? 64 + 37 : 128 - 9;
                aDirectGraphics.drawImage(images[33], 64 - 4, k, 0, 270);
            }
        }

        // No repeat for KEY_POUND or FIRE; the first press of a direction was already handled by
        // paint.
        if (idle || keyCode == 35 || gameAction == 8) {
            return;
        } else {
            // moveCount 0 to 2 gives step 2, 3 to 5 gives 3, and from 12 on it stays at 6.
            moveStep = Math.min(Math.abs(moveCount++ / 3) + 2, 6);
            handleKeyAction(keyCode, gameAction, aGraphics, aDirectGraphics);
            return;
        }
    }

    /**
     * Draws the two-colour screen border and images[31] in the corners, turned by DirectGraphics
     * rotations.
     */
    public final void drawFrame(Graphics aGraphics, DirectGraphics aDirectGraphics) {
        aGraphics.setColor(0);
        // With the mini icon shown, the left black line stops at 112 and the bottom one starts at
        // x 15, leaving the corner to the icon.
        int j = !miniIconShown ? 127 + 1 : 127 - 14;
        int k = !miniIconShown ? 0 : 15;
        aGraphics.drawLine(1, 1 + 9, 1, j - 1);
        aGraphics.drawLine(126, 0, 126, 127 + 1);
        aGraphics.drawLine(2, 1, 126, 1);
        aGraphics.drawLine(k, 126, 128, 126);
        aGraphics.setColor(0xB7BFFF);
        aGraphics.drawLine(0, 0, 0, 127 + 1);
        aGraphics.drawLine(127, 0, 127, 127 + 1);
        aGraphics.drawLine(0, 0, 127 + 1, 0);
        aGraphics.drawLine(0, 127, 127 + 1, 127);

        aDirectGraphics.drawImage(images[31], 1, 1, 0, 0);
        aDirectGraphics.drawImage(images[31], 1, 1, 0, 90);
        aDirectGraphics.drawImage(images[31], 126, 1, 0, 0);
        aDirectGraphics.drawImage(images[31], 126 - 9, 1, 0, 270);

        // The two bottom-left corner pieces are drawn only when that corner is not holding the
        // mini icon.
        if (!miniIconShown) {
            aDirectGraphics.drawImage(images[31], 1, 113 + 4, 0, 180);
            aDirectGraphics.drawImage(images[31], 1, 126, 0, 90);
        }

        aDirectGraphics.drawImage(images[31], 126, 113 + 4, 0, 180);
        aDirectGraphics.drawImage(images[31], 126 - 9, 126, 0, 270);
    }

    /**
     * Swaps cell 1 between its two faces: 0 makes row 2 visible and highlighted, 1 brings back row
     * 1. It also ends the press animation.
     */
    public final void switchPlayIcon(int aIndex) {
        switch (aIndex) {
            case 0:
                cellState[2][1] = 1;
                cellState[2][2] = 1;
                cellState[1][2] = 0;
                break;
            case 1:
                cellState[1][1] = 1;
                cellState[2][2] = 0;
                cellState[1][2] = 1;
                break;
        }
        playPhase = 2;
        counter = 0;
    }

    /**
     * One gallery frame: repaints the picture, then runs subState. This can be the steady toolbar
     * with the play press animation and slideshow timing, a first-frame build, or the toolbar
     * sliding in or out.
     */
    public final void updateGameState(Graphics aGraphics, DirectGraphics aDirectGraphics) {
        // The full repaint each frame wipes any list or arrows left from before.
        drawRegion(aGraphics, aDirectGraphics, 0, 128, 0, 0, 128, 128);

        switch (subState) {
            case 0:
                break;
            case 1:
                if (isOpen) {
                    aGraphics.drawImage(images[32], 0, 128 - 18, 0);
                    if (activeTarget != 3) {
                        drawList(aGraphics, aDirectGraphics, activeTarget);
                    }
                }
                // A play/pause press shows the pressed face for 4 frames, then switches; a start
                // press also turns autoPlay on.
                if (playPhase != 2) {
                    int i = playPhase == 0 ? 1 : 2;
                    if (counter++ < 4) {
                        cellState[i][1] = 2;
                    } else {
                        autoPlay = playPhase == 0;
                        switchPlayIcon(playPhase);
                    }
                    drawCell(toolbarGraphics, toolbarDirectGraphics, selectedSlot);
                } else if (autoPlay && ++delayCounter >= 40) {
                    // The press sets delayCounter to 40, so the first picture change comes on the
                    // next frame and then every 40 frames.
                    previousPicture = pictureIndex;
                    screenState = 5;
                    // Wraps 5 to 0.
                    pictureIndex = ++pictureIndex % 6;
                    direction = -1;
                    delayCounter = 0;
                }
                return;
            case 4:
                pictureImage = DirectUtils.createImage(imageData[pictureIndex], 0, imageData[pictureIndex].length);
                drawRegion(aGraphics, aDirectGraphics, 0, 128, 0, 0, 128, 128);

                // All seven cells are drawn into the toolbar image before it first appears.
                for (int j = 0; j < 7; j++) {
                    drawCell(toolbarGraphics, toolbarDirectGraphics, j);
                }
                // break, not return, falls through to the slide-in code below, so the toolbar
                // starts opening in this frame.
                subState = 0;
                break;
            case 2:
                cellState[7][1] = 2;
                drawCell(toolbarGraphics, toolbarDirectGraphics, 6);
                // Slide-out: steps 1 to 5 give y 114, 118, 121, 125 and 128, fully off screen.
                toolbarY = 128 - 18 * (5 - ++toolbarStep) / 5;
                aGraphics.drawImage(images[32], 0, toolbarY, 0);
                if (toolbarStep >= 5) {
                    // Once hidden, the hide cell leaves its pressed state and the mini icon is
                    // captured.
                    cellState[7][1] = selectedSlot != 6 ? 0 : 1;
                    applyTint(activeTarget, 0x8000);
                    toolbarStep = 0;
                    // A toggle made during panning returns to panning here with fresh limits.
                    if (nextScreen == 7) {
                        updatePanLimits();
                        screenState = 7;
                        nextScreen = 0;
                    }
                    subState = 1;
                }
                return;

            default:
                return;
        }

        // Slide-in, reached from subState 0 or the build step.
        drawFrame(aGraphics, aDirectGraphics);
        // Steps 1 to 5 give y 125, 121, 118, 114 and 110, the toolbar's resting row.
        aGraphics.drawImage(images[32], 0, toolbarY = 128 - 18 * ++toolbarStep / 5, 0);
        if (toolbarStep >= 5) {
            toolbarStep = 0;
            if (nextScreen == 7) {
                updatePanLimits();
                screenState = 7;
                nextScreen = 0;
            }
            cellState[7][1] = selectedSlot == 6 ? 1 : 0;
            drawCell(toolbarGraphics, toolbarDirectGraphics, 6);
            subState = 1;
        }
    }

    /**
     * Enters the gallery at 1:1 with subState 4, so the next frame decodes the picture and builds
     * the toolbar.
     */
    public final void openGallery() {
        scale = 10000;
        subState = 4;
        screenState = 3;
        toolbarStep = 0;
    }

    /**
     * Adds the time since the previous call to elapsedTime.
     */
    public void accumulateTime(long aTime) {
        elapsedTime += aTime - startTime;
        startTime = aTime;
    }

    /**
     * Restarts the 5-second count and the mini icon fade.
     */
    public final void resetTimer() {
        elapsedTime = 0L;
        fadeStep = 0;
        miniIconShown = true;
        startTime = System.currentTimeMillis();
    }

    /**
     * The mask is the alpha nibble: fadeStep 0 gives 0x8000, 5 gives 0x4000 and 10 gives 0, so the
     * icon fades out over 11 frames.
     */
    public final void fadeMiniIcon(Graphics aGraphics, DirectGraphics aDirectGraphics) {
        applyTint(activeTarget, (8 * (10 - fadeStep++) / 10) << 12);
    }

    /**
     * A fresh press or a held key restarts the idle count, and recaptures the icon at base alpha
     * after a release or once fading began. With the toolbar hidden, 5000 ms without keys starts
     * the fade.
     */
    public void updateIdleTimer(Graphics aGraphics, DirectGraphics aDirectGraphics) {
        if (keyDown || !idle) {
            if (idle || !miniIconShown) {
                applyTint(activeTarget, 0x8000);
            }
            resetTimer();
        }
        if (!isOpen) {
            accumulateTime(System.currentTimeMillis());
            if (elapsedTime > 5000L) {
                miniIconShown = false;
                if (fadeStep <= 10) {
                    fadeMiniIcon(aGraphics, aDirectGraphics);
                }
            }
        }
    }

    /**
     * Reads resource "/g": six length-prefixed pictures, then the 41 images through loadImages. An
     * IOException leaves the rest unloaded.
     */
    public final void loadResources() {
        imageData = new byte[6][];
        DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream("/g"));
        try {
            for (int i = 0; i < 6; i++) {
                imageData[i] = new byte[dataInputStream.readShort()];
                dataInputStream.readFully(imageData[i]);
            }

            loadImages(dataInputStream);

            dataInputStream.close();
            dataInputStream = null;
            return;
        } catch (IOException e) {
            return;
        }
    }

    /**
     * Centres the intro image from its imageSizes entry, for example 96x65 at (16, 31), or fills
     * white when none is loaded.
     */
    private final void drawBackground(Graphics aGraphics) {
        if (introImage != null) {
            aGraphics.drawImage(introImage, (128 - imageSizes[introIndex << 1]) / 2,
                    (128 - imageSizes[(introIndex << 1) + 1]) / 2, 0);
        } else {
            aGraphics.setColor(0xFFFFFF);
            aGraphics.fillRect(0, 0, 128, 128);
        }
    }

    /**
     * Intro state machine: 0 loads intro image introIndex from resource "/s", 1 fades in from
     * white, 2 holds, 3 fades back to white, 4 moves on. Image 0 is followed by image 1, then the
     * gallery; any key jumps straight to the gallery.
     */
    public final void drawIntro(Graphics aGraphics, DirectGraphics aDirectGraphics) {
        if (keyDown) {
            introState = 4;
            introIndex = 2;
        }
        switch (introState) {
            case 0:
                DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream("/s"));
                try {
                    // Entries are length-prefixed, so earlier ones are skipped by reading each
                    // length.
                    for (int i = 0; i < introIndex; i++) {
                        dataInputStream.skip(dataInputStream.readShort());
                    }

                    byte data[] = new byte[dataInputStream.readShort()];
                    dataInputStream.readFully(data);
                    dataInputStream.close();
                    dataInputStream = null;

                    introImage = Image.createImage(data, 0, data.length);
                    data = null;
                } catch (IOException e) {
                }
                // No break, so the first fade-in frame is drawn in the same call.
                introState = 1;
            case 1:
            case 3:
                drawBackground(aGraphics);
                // Fade-in lowers the white overlay's alpha: with 8 frames, frame 1 gives 255 * 7 /
                // 8 = 223 and frame 8 gives 0. Fade-out raises it to 255. The alpha uses
                // durations[0] or durations[2].
                alphaColor = introState == 1 ? (255 * (durations[introState - 1] - ++frameCounter) / durations[introState - 1]) << 24 | 0xFFFFFF : 255 * ++frameCounter / durations[introState - 1] << 24 | 0xFFFFFF;
                aDirectGraphics.fillPolygon(quadCoords, 0, quadCoords, 4, 4, alphaColor);
                // The end test takes the image's own entry, durations[introIndex * 3 + phase].
                if (frameCounter >= durations[introIndex * 3 + (introState - 1)]) {
                    introState = introState == 1 ? 2 : 4;
                    frameCounter = 0;
                }
                break;
            case 2:
                drawBackground(aGraphics);
                // Only the second intro image gets sparkles, over the whole screen.
                if (introIndex == 1) {
                    updateParticles(aGraphics, aDirectGraphics, sparkles, 16, 0, 0, 128, 128, 1, 15);
                }
                // Hold length is durations[introIndex * 3 + 1], for example 60 frames for image 1.
                if (frameCounter++ >= durations[introIndex * 3 + 1]) {
                    introState = 3;
                    frameCounter = 0;
                }
                break;
            case 4:
                introImage = null;
                introState = 0;
                frameCounter = 0;
                // Index 1 and the key-press index 2 both lead into the gallery after a white
                // frame.
                switch (introIndex) {
                    case 0:
                        introIndex = 1;
                        break;
                    case 1:
                    case 2:
                        aGraphics.setColor(0xFFFFFF);
                        aGraphics.fillRect(0, 0, 128, 128);
                        introIndex = 0;
                        openGallery();
                        break;
                }
                break;
        }
    }

    /**
     * Saves the corner's pixels for paint to restore next frame, draws the frame that leaves the
     * corner open, then blends the 14x14 icon at (1, 113) using its alpha.
     */
    public final void drawMiniIcon(Graphics aGraphics, DirectGraphics aDirectGraphics) {
        if (!isOpen) {
            aDirectGraphics.getPixels(miniIconBackground, 0, 14, 1, 127 - 14, 14, 14, 444);
            drawFrame(aGraphics, aDirectGraphics);
            aDirectGraphics.drawPixels(miniIconPixels, true, 0, 14, 1, 127 - 14, 14, 14, 0, 4444);
        }
    }

    /**
     * Moves the toolbar highlight one cell, left for LEFT and right otherwise, wrapping over 7
     * cells (cell 0 LEFT gives 6), and redraws both cells.
     */
    public final void moveCursor(Graphics aGraphics, DirectGraphics aDirectGraphics) {
        previousSlot = selectedSlot;
        cellState[previousSlot + (previousSlot > 1 ? 1 : 0)][1] = 0;
        selectedSlot = gameAction == 2 ? (7 + selectedSlot - 1) % 7 : (selectedSlot + 1) % 7;
        cellState[selectedSlot + (selectedSlot > 1 ? 1 : 0)][1] = 1;
        drawCell(toolbarGraphics, toolbarDirectGraphics, previousSlot);
        drawCell(toolbarGraphics, toolbarDirectGraphics, selectedSlot);
    }

    /**
     * Makes list entry aIndex of row aRow the cell's kind, highlighted, and rebuilds the row with
     * that kind first. The other kinds follow in listIcons order with state 0.
     */
    public final void assignSlot(int aRow, int aIndex, int aSlot) {
        int j = aSlot > 1 ? aSlot + 1 : aSlot;
        int tileCount = listIcons[j].length;

        // The chosen kind is read before it is written into entry 0, so the value carries through.
        cellState[j][0] = slotTable[aRow][0] = slotTable[aRow][aIndex << 1];
        slotTable[aRow][1] = cellState[j][1] = 1;

        int k = tileCount - 1;
        // Row {10, 11, 9} with index 1 chosen: entry 0 becomes (11, 1), then filling from the end
        // gives 9 at entry 2 and 10 at entry 1.
        for (int i = tileCount - 1; i >= 0; i--) {
            if (slotTable[aRow][0] != listIcons[j][i]) {
                slotTable[aRow][k << 1] = listIcons[j][i];
                slotTable[aRow][(k-- << 1) + 1] = 0;
            }
        }
    }

    /**
     * Moves the list cursor in row aRow: UP goes to the next entry, drawn higher, and any other
     * action to the previous one, wrapping over the list length.
     */
    public final void advanceCursor(int aRow) {
        int rowLength = listIcons[slotIndex].length;

        // Right after opening, cursorSlot is -1, so prevSlot is 0 and the first UP lands on entry
        // 0.
        prevSlot = cursorSlot >= 0 ? cursorSlot : 0;
        cursorSlot = gameAction == 1 ? (cursorSlot + 1) % rowLength : (cursorSlot + rowLength - 1) % rowLength;

        slotTable[aRow][2 * prevSlot + 1] = 0;
        slotTable[aRow][2 * cursorSlot + 1] = 1;
        // With the toolbar hidden, the mini icon follows the list cursor.
        if (cursorSlot != prevSlot && !isOpen) {
            applyTint(aRow, 0x8000);
        }
    }

    /**
     * Pulls the cursor back inside the pan limits, in on-screen units. Below 1:1 zoom, scale above
     * 10000, it recentres at 70; for example at scale 5000, cursorX 20 gives 40 ≤ 64, so cursorX
     * becomes 32.
     */
    public final void clampPosition() {
        int i = 10000 * cursorX / scale;
        int j = 10000 * cursorY / scale;
        if (i <= 64) {
            cursorX = scale <= 10000 ? 64 * scale / 10000 : 70;
        } else if (i >= maxX) {
            cursorX = scale <= 10000 ? maxX * scale / 10000 : 70;
        }
        if (j <= 64) {
            cursorY = scale <= 10000 ? 64 * scale / 10000 : 70;
        } else if (j > maxY) {
            cursorY = scale <= 10000 ? maxY * scale / 10000 : 70;
        }
    }

    /**
     * Runs a zoom action: 9 resets to 1:1, 10 zooms in, 11 zooms out. Then it refreshes the limits
     * and switches to the redraw screen 6. aFlag true, from number keys, leaves cell states alone
     * and skips the flash for 10 and 11.
     */
    public final void performAction(int aSlot, int aAction, DirectGraphics aDirectGraphics, Graphics aGraphics, boolean aFlag) {
        passIndex = 0;
        switch (aAction) {
            case 9:
                // Already at 1:1 outside a picture change, the reset only flashes.
                if (scale == 10000 && nextScreen != 5) {
                    startFlash();
                    break;
                }
                fitsScreen = false;
                screenState = 6;
                scale = 10000;
                if (!aFlag) {
                    cellState[aSlot][1] = 2;
                }
                break;
            case 10:
                fitsScreen = false;
                // Zoom in: from above 10000 it steps back to 10000, otherwise down by 1000, and at
                // 1000 it only flashes.
                if (scale > 1000) {
                    if (!aFlag) {
                        slotTable[2][5] = slotTable[2][3] = cellState[5][1] = 0;
                        slotTable[1][1] = 1;
                        cellState[aSlot][1] = 2;
                    }
                    screenState = 6;
                    int i = scale > 10000 ? scale - 10000 : 1000;
                    scale -= i;
                } else if (!aFlag) {
                    startFlash();
                }
                break;
            case 11:
                if (!fitsScreen) {
                    scale += scale >= 10000 ? 3000 : 1000;
                    // Zoom out snaps once the picture would be 128 pixels or less: from 10000,
                    // +3000 gives 1400000 / 13000 = 107, so scale becomes 10936, which is 128
                    // pixels.
                    if (1400000 / scale <= 128) {
                        scale = 10936;
                        fitsScreen = true;
                    }
                    screenState = 6;
                    if (!aFlag) {
                        cellState[aSlot][1] = 2;
                    }
                } else if (!aFlag) {
                    startFlash();
                }
                break;
        }
        // The limits depend on scale, and the reset and zoom-out keep the cursor inside them.
        updatePanLimits();
        if (aAction == 9 || aAction == 11) {
            clampPosition();
        }
        if (nextScreen != 5) {
            drawCell(toolbarGraphics, toolbarDirectGraphics, 4);
        }
    }

    /**
     * Drops the list cursor from entry aSlot, marks entry 0 and closes the list.
     */
    public final void releaseSlot(int aSlot) {
        slotTable[activeTarget][(aSlot << 1) + 1] = 0;
        slotTable[activeTarget][1] = 1;
        activeTarget = 3;
        cursorSlot = 0;
    }

    /**
     * Starts a move to the previous picture (aIndex 0, direction 1) or the next (-1). If a
     * resampled view exists, it first resets the zoom through screen 6 with nextScreen 5, so
     * drawScaled starts the transition after the redraw.
     */
    public final void triggerMove(int aIndex, int aSlotIndex, Graphics aGraphics, DirectGraphics aDirectGraphics, boolean aFlag) {
        pendingToolbarToggle = false;
        if (scaledPixels != null) {
            cursorY = 70;
            cursorX = 70;
            nextScreen = 5;
            screenState = 6;
            performAction(aSlotIndex, 9, aDirectGraphics, aGraphics, aFlag);
        } else {
            screenState = 5;
        }
        previousPicture = pictureIndex;
        direction = aIndex == 0 ? 1 : -1;
        // From picture 0, aIndex 0 gives (6 - 1) % 6 = 5.
        pictureIndex = aIndex == 0 ? (6 + --pictureIndex) % 6 : ++pictureIndex % 6;
    }

    /**
     * Handles one key press or repeat: soft and number keys by key code, anything else by game
     * action, each depending on screenState.
     */
    public final void handleKeyAction(int aKeyCode, int aGameAction, Graphics aGraphics, DirectGraphics aDirectGraphics) {
        slotIndex = selectedSlot > 1 ? selectedSlot + 1 : selectedSlot;

        switch (aKeyCode) {
            // FullCanvas.KEY_SOFTKEY2: closes an open list, or opens the dialog and remembers the
            // screen to return to. In the dialog it moves to option 1 first and quits on the next
            // press.
            case -7:
                if (screenState != 8 && screenState != 9 && screenState != 2) {
                    if (activeTarget != 3) {
                        releaseSlot(cursorSlot);
                        drawRegion(aGraphics, aDirectGraphics, 0, 128, 0, 0, 128, 128);
                    } else {
                        // Pushes every transition counter to its end, so a running transition
                        // finishes when the dialog closes.
                        if (autoPlay || screenState == 5) {
                            slideProgress = slideProgress == 0 ? 0 : 100000;
                            slideCounter = slideCounter == 0 ? 0 : slideSteps;
                            scrollIndex = scrollIndex == 1 ? 1 : scrollSteps - 1;
                            sweepIndex = sweepIndex == 0 ? 0 : sweepCount;
                        }

                        nextScreen = screenState;
                        screenState = 8;
                    }
                } else {
                    if (screenState == 8) {
                        switch (optionIndex) {
                            case 0:
                                optionIndex = 1;
                                break;
                            case 1:
                                screenState = 4;
                                break;
                        }
                    }
                }
                break;
            // KEY_POUND toggles the toolbar.
            case 35:
                toggleToolbar(aGraphics, aDirectGraphics);
                break;
            // KEY_NUM1 and KEY_NUM3 change picture, but only from a steady gallery without
            // autoplay.
            case 49:
            case 51:
                if (screenState == 3 && !autoPlay && subState == 1) {
                    queuedMove = true;
                    triggerMove(aKeyCode == 49 ? 0 : 2, slotIndex, aGraphics, aDirectGraphics, true);
                }
                break;
            // KEY_NUM7 zooms in and KEY_NUM9 zooms out, under the same conditions.
            case 55:
            case 57:
                if (screenState == 3 && !autoPlay && subState == 1) {
                    performAction(slotIndex, aKeyCode == 55 ? 10 : 11, aDirectGraphics, aGraphics, true);
                }
                break;
            default:
            switch (aGameAction) {

            // UP on cell 3 or 4 opens its zoom or pan list, then moves the list cursor; while
            // panning it moves the view up.
            case 1:
                if (activeTarget == 3 && screenState != 7 && nextScreen != 7) {
                    switch (selectedSlot) {
                        case 3:
                            activeTarget = 2;
                            break;
                        case 4:
                            activeTarget = 1;
                            break;
                    }

                    cursorSlot = isOpen ? -1 : 0;
                }
                if (activeTarget != 3) {
                    advanceCursor(activeTarget);
                }
                if (screenState == 7) {
                    // Moves by moveStep only if that stays 2 * moveStep inside minY, else by 1,
                    // else not at all. A blocked move sets minY to the current position, so the
                    // arrow stops showing. At scale 10000, cursorY 64 cannot move.
                    int step = 10000 * (cursorY - moveStep) / scale - 2 * moveStep >= minY ? moveStep : 10000 * (cursorY - 1) / scale >= minY ? 1 : 0;
                    cursorY -= step;
                    minY = step == 0 ? 10000 * cursorY / scale : minY;
                }
                break;
            // LEFT and RIGHT stop autoplay, move the toolbar highlight after closing any list,
            // flip the dialog choice, or pan sideways.
            case 2:
                if (autoPlay && screenState != 8) {
                    switchPlayIcon(1);
                    drawCell(toolbarGraphics, toolbarDirectGraphics, selectedSlot);
                    autoPlay = false;
                }
                switch (screenState) {
                    case 3:
                        if (subState == 1) {
                            if (activeTarget != 3) {
                                drawRegion(aGraphics, aDirectGraphics, 0, 128, 0, 0, 128, 128);
                                releaseSlot(cursorSlot);
                            }
                            moveCursor(aGraphics, aDirectGraphics);
                        }
                        break;
                    case 8:
                        --optionIndex;
                        optionIndex = (2 + optionIndex) % 2;
                        break;
                    case 7:
                        // Same rule as UP, without the 2 * moveStep margin.
                        int step = 10000 * (cursorX - moveStep) / scale >= minX ? moveStep : 10000 * (cursorX - 1) / scale >= minX ? 1 : 0;
                        cursorX -= step;
                        minX = step == 0 ? 10000 * cursorX / scale : minX;
                        break;
                }
                break;
            case 5:
                if (autoPlay && screenState != 8) {
                    switchPlayIcon(1);
                    drawCell(toolbarGraphics, toolbarDirectGraphics, selectedSlot);
                    autoPlay = false;
                }
                switch (screenState) {
                    case 3:
                        if (subState == 1) {
                            if (activeTarget != 3) {
                                drawRegion(aGraphics, aDirectGraphics, 0, 128, 0, 0, 128, 128);
                                releaseSlot(cursorSlot);
                            }
                            moveCursor(aGraphics, aDirectGraphics);
                        }
                        break;
                    case 8:
                        optionIndex = ++optionIndex % 2;
                        break;
                    case 7:
                        int step = 10000 * (cursorX + moveStep) / scale <= maxX ? moveStep : 10000 * (cursorX + 1) / scale <= maxX ? 1 : 0;
                        cursorX += step;
                        maxX = step == 0 ? 10000 * cursorX / scale : maxX;
                        break;
                }
                break;
            // DOWN moves the list cursor and pans down, raising no limit unless blocked.
            case 6:
                if (activeTarget != 3) {
                    advanceCursor(activeTarget);
                }
                if (screenState == 7) {
                    int step = 10000 * (cursorY + moveStep) / scale + 2 * moveStep <= maxY ? moveStep : 10000 * (cursorY + 1) / scale <= maxY ? 1 : 0;
                    cursorY += step;
                    maxY = step == 0 ? 10000 * cursorY / scale : maxY;
                }
                break;
            // FIRE acts on the highlighted cell, or picks the list entry when a list is open, and
            // confirms in the dialog and pan screens.
            case 8:
                switch (screenState) {
                    case 3:
                        if (activeTarget == 3) {
                            if (subState == 1) {
                                switch (selectedSlot) {
                                    case 0:
                                    case 2:
                                        // Cells 0 and 2 go to the previous and next picture,
                                        // showing state 2 until the transition ends.
                                        if (!autoPlay && subState == 1) {
                                            cellState[slotIndex][1] = 2;
                                            triggerMove(selectedSlot, slotIndex, aGraphics, aDirectGraphics, false);
                                        }
                                        break;
                                    // Play/pause: a zoomed view is reset first, and with the
                                    // toolbar open a toggle is queued for the end of the next
                                    // transition.
                                    case 1:
                                        if (scaledPixels != null) {
                                            nextScreen = 5;
                                            screenState = 6;
                                            performAction(slotIndex, 9, aDirectGraphics, aGraphics, false);
                                        }

                                        if (isOpen) {
                                            pendingToolbarToggle = true;
                                        } else if (autoPlay) {
                                            toggleToolbar(aGraphics, aDirectGraphics);
                                        }
                                        counter = 0;
                                        // Starts the press animation that turns play on (0) or off
                                        // (1) after 4 frames.
                                        playPhase = autoPlay ? 1 : 0;
                                        delayCounter = 40;
                                        break;
                                    // Cell 3 runs its current kind (10, 11 or 9) as a
                                    // performAction code.
                                    case 3:
                                        performAction(slotIndex, cellState[slotIndex][0], aDirectGraphics, aGraphics, false);
                                        break;
                                    // Cell 4 starts panning unless the picture already fits the
                                    // screen.
                                    case 4:
                                        if (!fitsScreen) {
                                            updatePanLimits();
                                            screenState = 7;
                                            cellState[slotIndex][1] = 2;
                                        } else {
                                            startFlash();
                                        }
                                        break;
                                    // Cell 5 cycles the transition style and shows the kind stored
                                    // at entry mode of list row 0.
                                    case 5:
                                        mode = (mode + 1) % 4;
                                        cellState[6][0] = slotTable[0][mode << 1];
                                        break;
                                    case 6:
                                        toggleToolbar(aGraphics, aDirectGraphics);
                                        break;
                                }
                                drawCell(toolbarGraphics, toolbarDirectGraphics, selectedSlot);
                            }
                        } else {
                            switch (activeTarget) {
                                case 0:
                                    // Effect list: the chosen kind is looked up in effectIcons to
                                    // set mode.
                                    assignSlot(activeTarget, cursorSlot, 5);
                                    drawRegion(aGraphics, aDirectGraphics, 0, 128, 0, 0, 128, 128);
                                    for (int i = 0; i < listIcons[slotIndex].length; i++) {
                                        if (effectIcons[(i << 1) + 1] != slotTable[activeTarget][0]) {
                                            continue;
                                        }
                                        mode = effectIcons[i << 1];
                                    }

                                    drawRegion(aGraphics, aDirectGraphics, 0, 128, 0, 0, 128, 128);
                                    cursorSlot = 0;
                                    break;
                                case 2:
                                    int action;
                                    // Zoom list: zoom in and out become the cell's kind, while
                                    // reset (kind 9) runs once without replacing it. idle = true
                                    // blocks the held-FIRE repeat.
                                    if (slotTable[activeTarget][cursorSlot << 1] != 9) {
                                        assignSlot(activeTarget, cursorSlot, 3);
                                        action = cellState[slotIndex][0];
                                    } else {
                                        idle = true;
                                        slotTable[activeTarget][(cursorSlot << 1) + 1] = 0;
                                        slotTable[activeTarget][1] = 1;
                                        action = 9;
                                    }

                                    drawRegion(aGraphics, aDirectGraphics, 0, 128, 0, 0, 128, 128);
                                    performAction(slotIndex, action, aDirectGraphics, aGraphics, false);
                                    cursorSlot = 0;
                                    break;
                                // Pan list: entry 0 starts panning, entry 1 recentres, flashing
                                // when already centred.
                                case 1:
                                    drawRegion(aGraphics, aDirectGraphics, 0, 128, 0, 0, 128, 128);
                                    switch (cursorSlot) {
                                        case 0:
                                            if (!fitsScreen) {
                                                cellState[slotIndex][1] = 2;
                                                screenState = 7;
                                            } else {
                                                startFlash();
                                            }
                                            break;
                                        case 1:
                                            if (cursorX == 70 && cursorY == 70) {
                                                startFlash();
                                            } else {
                                                cursorX = cursorY = 70;
                                                clampPosition();
                                                updatePanLimits();
                                                cellState[slotIndex][1] = 1;
                                                screenState = 6;
                                            }
                                            break;
                                    }
                                    slotTable[1][3] = 0;
                                    slotTable[1][1] = 1;
                                    cursorSlot = 0;
                                    break;
                            }
                            // Picking an entry always closes the list.
                            activeTarget = 3;
                            drawCell(toolbarGraphics, toolbarDirectGraphics, selectedSlot);
                        }
                        break;
                    // During a transition in autoplay with the toolbar hidden, FIRE stops play and
                    // shows the toolbar after the transition.
                    case 5:
                        if (!isOpen && autoPlay) {
                            pendingToolbarToggle = true;
                            counter = 0;
                            playPhase = autoPlay ? 1 : 0;
                            delayCounter = 40;
                        }
                        break;
                    // While a zoom redraw runs, FIRE repeats the cell's zoom action.
                    case 6:
                        performAction(slotIndex, cellState[slotIndex][0], aDirectGraphics, aGraphics, false);
                        break;
                    // Option 0 starts shrinking the dialog; option 1 quits.
                    case 8:
                        switch (optionIndex) {
                            case 0:
                                if (fadeIn) {
                                    fadeCount = 5;
                                    fadeIn = false;
                                }
                                break;
                            case 1:
                                screenState = 4;
                                break;
                        }
                        break;
                    // FIRE ends panning: the view is rebuilt at the new position and the pan list
                    // highlight resets.
                    case 7:
                        cellState[slotIndex][1] = 1;
                        drawCell(toolbarGraphics, toolbarDirectGraphics, selectedSlot);
                        screenState = 6;
                        passIndex = 0;
                        activeTarget = 3;
                        slotTable[1][1] = 1;
                        slotTable[1][3] = 0;
                        break;
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Only records the key; paint handles it on the next frame.
     */
    protected void keyPressed(int aKeyCode) {
        keyDown = true;
        idle = false;
        keyCode = aKeyCode;
        // Key code -6 counts as FIRE.
        gameAction = aKeyCode == -6 ? 8 : getGameAction(aKeyCode);
    }

    /**
     * Ends held-key repeats and resets the pan acceleration.
     */
    protected void keyReleased(int aKeyCode) {
        moveCount = 0;
        moveStep = 1;
        idle = true;
        keyCodeReleased = aKeyCode;
    }

    /**
     * Starts a 45 ms repaint timer on first show or after hideNotify cancelled it.
     */
    protected void showNotify() {
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                public void run() {
                    if (timer != null) {
                        // Each tick keeps the display light at level 100.
                        DeviceControl.setLights(0, 100);
                        if (!hasPainted) {
                            serviceRepaints();
                        }
                        hasPainted = true;
                        repaint(0, 0, 128, 128);
                    }
                }
            }, 1L, 45L);
        }
        idle = true;
    }

    /**
     * Stops the timer; showNotify creates a new one.
     */
    protected void hideNotify() {
        stopped = true;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * One frame: handles the pending key, updates the idle fade, restores the mini icon's
     * background, draws the current screen, then the mini icon and any flash. With buffering,
     * everything goes to the back buffer and is copied to the screen at the end.
     */
    protected synchronized void paint(Graphics aGraphics) {
        try {
            Graphics screenGraphics = aGraphics;
            if (useBuffer) {
                aGraphics = backGraphics;
            }
            setClipRect(aGraphics, 0, 0, 128, 128);
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(aGraphics);
            if (hasPainted) {
                if (keyDown) {
                    handleKeyAction(keyCode, gameAction, aGraphics, directGraphics);
                }
                updateIdleTimer(aGraphics, directGraphics);
                if (!isOpen) {
                    // The corner is restored from the pixels saved last frame, so the translucent
                    // icon is blended onto fresh pixels, not onto itself.
                    directGraphics.drawPixels(miniIconBackground, false, 0, 14, 1, 127 - 14, 14, 14, 0, 444);
                }
                switch (screenState) {
                    case 2:
                        drawIntro(aGraphics, directGraphics);
                        break;
                    case 4:
                        // Quitting stops the timer first and draws nothing more.
                        hideNotify();
                        DiamondMIDlet.quit();
                        return;
                    case 3:
                        updateGameState(aGraphics, directGraphics);
                        break;
                    case 5:
                        updateScene(aGraphics, directGraphics);
                        break;
                    case 6:
                        drawScaled(aGraphics, directGraphics, scale);
                        break;
                    case 7:
                        drawPan(aGraphics, directGraphics);
                        break;
                    case 8:
                        drawDialog(aGraphics, directGraphics);
                        setClipRect(aGraphics, 0, 0, 128, 128);
                        break;
                }

                drawMiniIcon(aGraphics, directGraphics);
                if (flashPending) {
                    drawFlash(directGraphics, slotIndex);
                }
            }
            if (useBuffer) {
                screenGraphics.drawImage(backImage, 0, 0, 0);
            }
            hasPainted = true;
            keyDown = false;
        } catch (Throwable e) {
            // Any error during a frame ends the application.
            DiamondMIDlet.quit();
        }
    }

    /**
     * Multiplies the seed by 125 and keeps the remainder modulo 0x2AAAAB. The remainder takes the
     * product's sign, hence Math.abs; a zero seed is replaced from the clock on the next call.
     */
    public static final int nextRandom() {
        if (randomSeed == 0) {
            do {
                randomSeed = (int) System.currentTimeMillis();
            } while (randomSeed == 0);
        }
        randomSeed = randomSeed * 125 % 0x2AAAAB;
        return Math.abs(randomSeed);
    }

    /**
     * Animates aCount sparkles in aParticles, four ints each: delay, life, x and y. Zeroed entries
     * respawn on their first call.
     */
    public static final void updateParticles(Graphics aGraphics, DirectGraphics aDirectGraphics, int aParticles[], int aCount, int aStartX, int aStartY, int aWidth, int aHeight, int aDurationMin, int aDurationMax) {
        for (int i = 0; i < aCount; i++) {
            int idx = i << 2;
            // Once the delay runs out it stays negative, so life then counts down one per frame.
            if (--aParticles[idx] < 0) {
                if (--aParticles[idx + 1] < 0) {
                    // Respawn: delay aDurationMin to aDurationMin + aDurationMax - 1 frames, life
                    // 16 and a random point in the area.
                    aParticles[idx] = nextRandom() % aDurationMax + aDurationMin;
                    aParticles[idx + 1] = 16;
                    aParticles[idx + 2] = nextRandom() % aWidth + aStartX;
                    aParticles[idx + 3] = nextRandom() % aHeight + aStartY;
                } else {
                    int x = aParticles[idx + 2];
                    int y = aParticles[idx + 3];
                    aDirectGraphics.setARGBColor(0xA0FFFFFF);
                    // life >> 1 over lives 15 to 0 gives 7, 7, 6, 6, ... 0, 0: a small cross, a
                    // larger one, the largest with a translucent 3x3 fill, then smaller again, and
                    // nothing at 0.
                    switch (aParticles[idx + 1] >> 1) {
                        case 1:
                        case 6:
                        case 7:
                            aGraphics.drawLine(x, y + 1, x + 2, y + 1);
                            aGraphics.drawLine(x + 1, y, x + 1, y + 2);
                            break;
                        case 2:
                        case 5:
                            aGraphics.drawLine(x - 1, y + 1, x + 3, y + 1);
                            aGraphics.drawLine(x + 1, y - 1, x + 1, y + 3);
                            break;
                        case 3:
                        case 4:
                            aGraphics.drawLine(x - 2, y + 1, x + 4, y + 1);
                            aGraphics.drawLine(x + 1, y - 1, x + 1, y + 3);
                            aDirectGraphics.setARGBColor(0x80FFFFC0);
                            aGraphics.fillRect(x, y, 3, 3);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Largest on-screen cursor position: the picture's size at this scale minus 65. Scale 5000
     * gives 280 - 65 = 215.
     */
    private final void updatePanLimits() {
        maxX = 1400000 / scale - 64 - 1;
        maxY = 1400000 / scale - 64 - 1;
    }

    // ORs a mask into the pixels of the highlighted icon
    public final void applyTint(int aRowIndex, int aMask) {
        // Same cell-to-row mapping as drawCell.
        int i = selectedSlot > 1 ? selectedSlot + 1 : selectedSlot;
        i += cellState[i][2] != 1 ? 1 : 0;

        // Uses the highlighted toolbar face, or with a list open the list entry under the cursor
        // in row aRowIndex.
        Graphics graphics = (activeTarget == 3 ? images[tileMap[cellState[i][0]][cellState[i][1]]] : images[tileMap[slotTable[aRowIndex][cursorSlot << 1]][slotTable[aRowIndex][(cursorSlot << 1) + 1]]]).getGraphics();

        // Captures the icon's top-left 14x14 pixels in 444 format, whose top nibble is zero.
        DirectUtils.getDirectGraphics(graphics).getPixels(miniIconPixels, 0, 14, 0, 0, 14, 14, 444);
        // OR-ing aMask sets that nibble, the alpha used when drawMiniIcon draws them as 4444.
        for (int p = 0; p < 196; p++) {
            miniIconPixels[p] = (short) (miniIconPixels[p] | aMask);
        }
    }

    /**
     * Back to 1:1, centred, with the pixels to be captured again on the next drawScaled.
     */
    public final void resetZoom() {
        fitsScreen = false;
        scaleStage = 0;
        scale = 10000;
        cursorX = cursorY = 70;
        clampPosition();
    }

    /**
     * Grows the dialog panel over 5 frames, holds it while only redrawing its icons, then shrinks
     * it over 5 frames once fadeIn is cleared. At size 0 it returns to the saved screen.
     */
    public final void drawDialog(Graphics aGraphics, DirectGraphics aDirectGraphics) {
        // Animates while growing (fadeCount below 5) or shrinking (above 0).
        if ((!fadeIn || fadeCount < 5) && (fadeIn || fadeCount > 0)) {
            drawRegion(aGraphics, aDirectGraphics, 0, 128, 0, 0, 128, 128);
            if (isOpen) {
                aGraphics.drawImage(images[32], 0, 128 - 18, 0);
            }

            // fadeCount 3 gives a 45x21 panel at (41, 53); the shift applies after the
            // subtraction.
            int i = 75 * (fadeCount += fadeIn ? 1 : -1) / 5;
            int j = 35 * fadeCount / 5;
            int startX = 128 - i >> 1;
            int startY = 128 - j >> 1;
            int polygon[] = {
                startX, startX + i, startX + i, startX, startY, startY, startY + j, startY + j
            };

            aGraphics.setColor(0);
            aGraphics.drawRect(startX + 1, startY + 1, i - 1, j - 1);
            aGraphics.drawRect(startX + 2, startY + 2, i - 1, j - 1);
            setClipRect(aGraphics, startX, startY, i, j);
            aDirectGraphics.fillPolygon(polygon, 0, polygon, 4, 4, 0x99111177);
            aGraphics.setColor(0xB7BFFF);
            aGraphics.drawRect(startX, startY, i - 1, j - 1);
            drawPanelIcons(aGraphics);
        } else if (fadeIn) {
            // Fully open: only the icons change with optionIndex.
            drawPanelIcons(aGraphics);
        } else {
            // Closed: the saved screen comes back, and the next dialog again starts by growing.
            screenState = nextScreen;
            nextScreen = 3;
            // A toolbar caught mid-slide is settled steady, with the hide cell redrawn.
            if (subState == 0 || subState == 2) {
                subState = 1;
                cellState[7][1] = selectedSlot == 6 ? 1 : 0;
                drawCell(toolbarGraphics, toolbarDirectGraphics, 6);
            }
            toolbarStep = 0;
            fadeCount = 0;
            fadeIn = true;
        }
    }

    /**
     * Draws the two option images of the current optionIndex, centred around the screen's middle.
     */
    public final void drawPanelIcons(Graphics aGraphics) {
        int imageX = 38;
        int startY = 55;
        aGraphics.drawImage(images[optionImages[optionIndex][0]], imageX, startY, 0);
        // 128 - 38 - 17 + 1 = 74 sets the right image's x, mirroring the left image's 38-pixel
        // margin.
        int offset = 128 - imageX - 17 + 1;
        aGraphics.drawImage(images[optionImages[optionIndex][1]], offset, startY, 0);
    }
}

/*
 * Serves as the MIDlet entry point: it builds one PuzzleCanvas on first start and keeps a static
 * self-reference so the static quit() can end the application.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class DiamondMIDlet
  extends
    MIDlet
{
  private static DiamondMIDlet instance;
  private PuzzleCanvas screen;

  public DiamondMIDlet()
  {
    instance = this;
  }

  public void startApp()
  {
    // startApp also runs when resuming after a pause, so the existing canvas is kept.
    if (screen == null) {
      screen = new PuzzleCanvas(2, Display.getDisplay(this), this);
    }
  }

  public void pauseApp()
  {
  }

  public void destroyApp(boolean unconditional)
  {
  }

  public static void quit()
  {
    instance.destroyApp(true);
    instance.notifyDestroyed();
    instance = null;
  }
}

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class EMidlet extends MIDlet
{
  private GameScreen screen;

  public void startApp()
  {
    // The one game screen, made current each time the host starts or resumes the MIDlet
    if(screen == null)
      screen = new GameScreen(this);
    Display.getDisplay(this).setCurrent(screen);
  }

  public void pauseApp()
  {
  }

  public void destroyApp(boolean unconditional)
  {
  }
}

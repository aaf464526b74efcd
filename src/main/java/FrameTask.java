import java.util.TimerTask;

public final class FrameTask extends TimerTask
{
  private GameScreen2 screen;

  public FrameTask(GameScreen2 screen)
  {
    this.screen = screen;
  }

  public void run()
  {
    // Ask the frame loop in GameScreen2.run() to paint the next frame of the game
    screen.redrawRequests++;
  }
}

/*
 * MIDP entry point that builds the display, the game canvas and its thread in the constructor, so
 * the game loop is already running before startApp, which does nothing. destroyApp clears the
 * ticker's running flag, drops the canvas references and tells the platform it is finished;
 * pauseApp hides the canvas before reporting the pause.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMIDlet extends MIDlet {
  private static javax.microedition.lcdui.Display display = null;
  public static MainMIDlet     instance = null;
  static GameCanvas gameLoop = null;

  private Thread                gameThread = null;

  public MainMIDlet() {
    display = javax.microedition.lcdui.Display.getDisplay(this);
    gameLoop = new GameCanvas(this, display);
    gameThread = new Thread(gameLoop);
    gameThread.start();
  }

  protected void startApp() {

  }

  /**
   * Sleeps the calling thread; an interruption is printed and not rethrown, so it can return
   * early.
   */
  public final void delay(long ms) {
    try {
      Thread.sleep(ms);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void flash() {
    // Flashes the backlight for the given number of milliseconds.
    display.flashBacklight(1000000);
  }

  public void Exit() {
    destroyApp(true);
  }

  protected void destroyApp(boolean unconditional) {
    display.setCurrent(null);
    if (gameLoop != null) {
      // 停止游戏循环并释放引用
      gameLoop.ticker.running = false;
      gameLoop.ticker = null;
      gameLoop.midlet = null;
      gameLoop.display = null;
      gameLoop = null;
    }

    notifyDestroyed();

  }

  protected void pauseApp() {
    if(gameLoop != null) {
      gameLoop.hideNotify();
    }
    notifyPaused();
  }

}

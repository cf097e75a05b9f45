import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the one Game and starts its thread.
 */
public final class Main extends MIDlet {
  private Game game;

  protected void startApp() {
    if (this.game == null) {
      this.game = new Game(this);
    }

    Display.getDisplay(this).setCurrent(this.game);
    this.game.start();
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
    if (this.game != null) {
      this.game.saveProgress();
    }
  }
}

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * A sound resource played through MMAPI. A missing or unplayable sound stays silent.
 */
public final class Sound {
  private final String path;
  private final String type;
  private Player player;

  public Sound(String path, String type) {
    this.path = path;
    this.type = type;
  }

  public static void play(Sound sound) {
    if (sound != null) {
      sound.start(1);
    }
  }

  /**
   * Plays the sound loops times, -1 for ever.
   */
  public void start(int loops) {
    this.stop();
    try {
      InputStream in = Sound.class.getResourceAsStream(this.path);
      this.player = Manager.createPlayer(in, this.type);
      this.player.setLoopCount(loops);
      this.player.start();
    } catch (Throwable e) {
      this.player = null;
    }
  }

  public void stop() {
    if (this.player != null) {
      try {
        this.player.close();
      } catch (Throwable e) {
        // Already closed.
      }

      this.player = null;
    }
  }
}

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The phone for tests: MicroEmulator's device with a memory record store, and a new launch of the
 * game on it.
 */
public final class Harness {
  private static boolean ready;
  // As a new launch loads GameScene afresh
  private static final long EXPIRY = GameScene.expiryTime;

  private static void init() {
    if (!ready) {
      ready = true;
      List params = new ArrayList();
      params.add("--rms");
      params.add("memory");
      Common common = new Common(new EmulatorContext() {
        InputMethod im = new J2SEInputMethod();
        DeviceDisplay dd = new J2SEDeviceDisplay(this);
        FontManager fm = new J2SEFontManager();

        public DisplayComponent getDisplayComponent() {
          return null;
        }

        public InputMethod getDeviceInputMethod() {
          return im;
        }

        public DeviceDisplay getDeviceDisplay() {
          return dd;
        }

        public FontManager getDeviceFontManager() {
          return fm;
        }

        public java.io.InputStream getResourceAsStream(String n) {
          return getClass().getResourceAsStream(n);
        }

        public boolean platformRequest(String u) {
          return false;
        }
      });
      common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
    }
  }

  public static Graphics graphics() {
    init();
    return Image.createImage(240, 320).getGraphics();
  }

  /**
   * Starts the game as a launch does, keeping what is saved.
   */
  public static Game relaunch() throws Exception {
    init();
    Game.paused = false;
    Game.detailSlot = -1;
    Game.pendingTask = null;
    GameScene.expiryTime = EXPIRY;
    return new Game(new Main());
  }

  /**
   * A first launch: nothing saved, the first level's intro up.
   */
  public static Game launch() throws Exception {
    init();
    String[] stores = RecordStore.listRecordStores();
    for (int n = 0; stores != null && n < stores.length; ++n) {
      RecordStore.deleteRecordStore(stores[n]);
    }

    return relaunch();
  }

  /**
   * Replaces the game's scene by a new round built from these tables, already begun.
   */
  public static GameScene round(Game game, int level, int[] layout, int[] spawnDelays, int[] params) {
    game.scene = new GameScene(game, level, layout, spawnDelays, params);
    game.scene.beginRound();
    return game.scene;
  }
}

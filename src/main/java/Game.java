import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The canvas that drives the rounds: the frame loop, the keys, the pause menu, the end of a round,
 * the saved progress and the round saved on exit.
 */
public final class Game extends Canvas implements Runnable {
  private static final String PROGRESS = "progress";
  private static final String ROUND = "round";

  // --- Saved progress ---
  public static int[] achieved;
  public static int[] tallies;
  public static int[] tipsShown;
  // Best medal 1..3 per finished level
  public static int[] medals;
  // {highest level reached, 5} per building kind: plots 0-5, well 6, storehouse 7, truck 8
  public static int[][] buildingLevels = new int[9][];
  public static int cash;
  // Super upgrades bought: the well starts at level 6 (0) or 7 (1), the truck at 6 (2) or 7 (3)
  public static int[] superFlags;
  public static int[] perks;
  public static boolean extended;

  public static int[][] anchors;
  // 0 large bold (titles), 1 medium (buttons, rows), 2 small (numbers)
  public static GameFont[] fontSet;
  public static int activeCharCtx = 0;
  public static int activeSlot = 0;
  public static Profile[] characters;
  public static boolean busy;
  public static boolean noShade;
  // A message box is up
  public static boolean paused;
  public static int messageId;
  public static int detailSlot = -1;
  public static SmsTask pendingTask;
  public static Sound effectSound;
  private static Sound track;
  // Per level {layout, spawn delays, params}
  private static int[][][] levels;

  // Selected pause-menu tab 0..3
  public int menuIndex;
  public GameScene scene;
  private final Main midlet;
  private boolean running;

  public Game(Main midlet) {
    this.midlet = midlet;
    this.setFullScreenMode(true);
    Strings.load();
    Settings.load();
    Renderer.load();
    fontSet = new GameFont[]{new GameFont(Font.STYLE_BOLD, Font.SIZE_LARGE, 0x402000),
        new GameFont(Font.STYLE_PLAIN, Font.SIZE_MEDIUM, 0),
        new GameFont(Font.STYLE_PLAIN, Font.SIZE_SMALL, 0)};
    effectSound = new Sound("/fx.wav", "audio/x-wav");
    String[] lines = Strings.readLines("/levels.txt");
    levels = new int[lines.length / 3][][];
    for (int n = 0; n < levels.length; ++n) {
      levels[n] = new int[][]{Strings.parseInts(lines[3 * n]), Strings.parseInts(lines[3 * n + 1]),
          Strings.parseInts(lines[3 * n + 2])};
    }

    this.loadProgress();
    byte[] round = readRecord(ROUND);
    if (round != null) {
      deleteRecord(ROUND);
      this.scene = new GameScene(this, round);
    } else {
      int level = 0;
      while (level < levels.length && medals[level] != 0) {
        ++level;
      }

      this.newScene(level < levels.length ? level : 0);
    }
  }

  private void newScene(int level) {
    this.scene = new GameScene(this, level, levels[level][0], levels[level][1], levels[level][2]);
  }

  public void start() {
    if (!this.running) {
      this.running = true;
      new Thread(this).start();
    }
  }

  public void run() {
    while (this.running) {
      synchronized (this) {
        this.scene.update();
      }

      this.repaint();
      this.serviceRepaints();
      sleep(66L);
    }
  }

  protected synchronized void paint(Graphics g) {
    Screen.width = this.getWidth();
    Screen.height = this.getHeight();
    this.scene.paint(g);
  }

  protected synchronized void hideNotify() {
    this.scene.suspend();
  }

  protected synchronized void keyPressed(int keyCode) {
    int key = -1;
    if (keyCode == -6) {
      key = 4;
    } else if (keyCode == -7) {
      key = 6;
    } else if (keyCode == KEY_POUND) {
      key = 13;
    } else {
      int action = this.getGameAction(keyCode);
      int[] actions = {RIGHT, LEFT, UP, DOWN, -1, FIRE};
      for (int n = 0; n < actions.length; ++n) {
        if (action == actions[n]) {
          key = n;
        }
      }
    }

    if (key != -1) {
      this.handleKey(key);
    }
  }

  // MicroEmulator takes Shift+3's release as 3, so it reports each later # as a repeat of the held #
  protected void keyRepeated(int keyCode) {
    if (keyCode == KEY_POUND) {
      this.keyPressed(keyCode);
    }
  }

  /**
   * Gives a key (RIGHT 0, LEFT 1, UP 2, DOWN 3, left soft 4, FIRE 5, right soft 6, # 13) to the
   * first overlay that is up, which takes it whole.
   */
  public void handleKey(int key) {
    GameScene s = this.scene;
    boolean ok = key == 4 || key == 5;
    if (paused) {
      if (ok || key == 6) {
        paused = false;
        s.tipLines = -1;
        if (ok && messageId == 6) {
          this.exitGame(0);
        } else if (ok && (messageId == 1 || messageId == 2 || messageId == 7)) {
          pendingTask = new SmsTask(messageId, s);
          s.suspend();
        } else if (!s.menuOpen) {
          s.setPaused(false);
        }
      }
    } else if (s.endCountdown == 0) {
      if (ok) {
        cash += s.stats[6] + s.stats[5];
        medals[s.levelIndex] = Math.max(medals[s.levelIndex], s.stats[4]);
        s.checkAchievements(false);
        this.saveProgress();
        this.newScene(s.levelIndex + 1 < levels.length ? s.levelIndex + 1 : 0);
      }
    } else if (s.introShown) {
      if (ok) {
        s.beginRound();
      }
    } else if (s.menuOpen) {
      this.menuKey(key);
    } else if (s.questPanelOpen) {
      if (ok || key == 6) {
        s.questPanelOpen = false;
        if (s.tipId == -1) {
          s.setPaused(false);
        }
      }
    } else if (s.choiceOpen) {
      if (key == 2 || key == 3) {
        s.choiceCursor = Math.max(0, Math.min(4, s.choiceCursor + (key == 2 ? -1 : 1)));
      } else if (ok || key == 6) {
        if (ok) {
          s.applyChoice(s.choiceCursor);
        }

        s.choiceOpen = false;
        if (s.tipId == -1) {
          s.setPaused(false);
        }
      }
    } else if (s.tipId != -1) {
      if (ok) {
        s.tipId = -1;
        s.tipLines = -1;
        s.setPaused(false);
      }
    } else if (s.shopOpen || detailSlot != -1) {
      s.handleKey(key);
    } else if (key <= 3) {
      this.moveSelection(key);
    } else if (key == 6) {
      s.openMenu();
    } else {
      s.handleKey(key);
    }
  }

  // Tabs (strings T45..T48): resume, restart, offers, exit
  private void menuKey(int key) {
    if (key == 2 && this.menuIndex > 0) {
      --this.menuIndex;
    } else if (key == 3 && this.menuIndex < 3) {
      ++this.menuIndex;
    } else if (key == 6 || (key == 4 || key == 5) && this.menuIndex == 0) {
      this.scene.menuOpen = false;
      this.scene.setPaused(false);
      playTrack(4 + activeCharCtx, true);
    } else if (key == 4 || key == 5) {
      if (this.menuIndex == 1) {
        this.newScene(this.scene.levelIndex);
        return;
      }

      // Offers: the region's error, VIP registration, or help for this round.
      if (this.menuIndex == 3) {
        messageId = 6;
      } else if (Settings.region == 0) {
        messageId = 3;
      } else {
        messageId = extended ? 1 : 2;
      }

      paused = true;
    }
  }

  // Moves the selection to the nearest action row lying in the key's direction.
  private void moveSelection(int key) {
    int[] from = this.scene.selectedAction;
    int best = Integer.MAX_VALUE;

    for (int n = 0; n < this.scene.actionCount; ++n) {
      int[] row = this.scene.actions[n];
      int dx = row[0] - from[0];
      int dy = row[1] - from[1];
      int ahead = key == 0 ? dx : key == 1 ? -dx : key == 2 ? -dy : dy;
      if (ahead > 0 && dx * dx + dy * dy < best) {
        best = dx * dx + dy * dy;
        this.scene.selectedAction = row;
      }
    }
  }

  public boolean isAchieved(int n) {
    return achieved[n] != 0;
  }

  public void grantAchievement(int n) {
    achieved[n] = 1;
    this.saveProgress();
  }

  /**
   * Saves progress, and the round while one is being played unless code is 99, then quits.
   */
  public void exitGame(int code) {
    this.saveProgress();
    if (code != 99 && !this.scene.introShown && this.scene.endCountdown == -1) {
      writeRecord(ROUND, this.scene.serialize());
    }

    this.running = false;
    stopTrack();
    this.midlet.notifyDestroyed();
  }

  public void saveProgress() {
    ByteStream out = new ByteStream(512);
    out.writeInts(achieved);
    out.writeInts(tallies);
    out.writeInts(tipsShown);
    out.writeInts(medals);
    for (int n = 0; n < buildingLevels.length; ++n) {
      out.writeInts(buildingLevels[n]);
    }

    out.writeInt4(cash);
    out.writeInts(superFlags);
    out.writeInts(perks);
    out.writeBool(extended);
    out.writeBytes(characters[0].name.getBytes());
    writeRecord(PROGRESS, out.toBytes());
  }

  private void loadProgress() {
    achieved = new int[18];
    tallies = new int[9];
    tipsShown = new int[32];
    medals = new int[levels.length];
    for (int n = 0; n < buildingLevels.length; ++n) {
      buildingLevels[n] = new int[]{0, 5};
    }

    cash = 0;
    superFlags = new int[4];
    perks = new int[3];
    extended = false;

    String name = Strings.lookup("PLAYER");
    byte[] saved = readRecord(PROGRESS);
    if (saved != null) {
      ByteStream in = new ByteStream(saved);
      achieved = in.readInts();
      tallies = in.readInts();
      tipsShown = in.readInts();
      int[] ranks = in.readInts();
      System.arraycopy(ranks, 0, medals, 0, Math.min(ranks.length, medals.length));
      for (int n = 0; n < buildingLevels.length; ++n) {
        buildingLevels[n] = in.readInts();
      }

      cash = in.readInt4();
      superFlags = in.readInts();
      perks = in.readInts();
      extended = in.readBool();
      byte[] bytes = in.readBytes();
      if (bytes != null) {
        name = new String(bytes);
      }
    }

    characters = new Profile[]{new Profile(name)};
  }

  private static byte[] readRecord(String name) {
    try {
      RecordStore store = RecordStore.openRecordStore(name, false);
      byte[] data = store.getRecord(1);
      store.closeRecordStore();
      return data;
    } catch (Exception e) {
      return null;
    }
  }

  private static void writeRecord(String name, byte[] data) {
    try {
      RecordStore store = RecordStore.openRecordStore(name, true);
      if (store.getNumRecords() == 0) {
        store.addRecord(data, 0, data.length);
      } else {
        store.setRecord(1, data, 0, data.length);
      }

      store.closeRecordStore();
    } catch (Exception e) {
      // Progress stays unsaved.
    }
  }

  private static void deleteRecord(String name) {
    try {
      RecordStore.deleteRecordStore(name);
    } catch (Exception e) {
      // Nothing saved.
    }
  }

  public static void playTrack(int n, boolean loop) {
    stopTrack();
    track = new Sound("/t" + n + ".mid", "audio/midi");
    track.start(loop ? -1 : 1);
  }

  public static void stopTrack() {
    if (track != null) {
      track.stop();
    }
  }

  // v moved towards target by at most step
  public static int stepTowards(int v, int target, int step) {
    return v < target ? Math.min(v + step, target) : Math.max(v - step, target);
  }

  public static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      // Woken early.
    }
  }

  /**
   * {x, y, dir, px, py}: a w*h box below an anchor in the top half of the screen (pointer frame 0,
   * pointing up) or above one in the bottom half (frame 1), and the pointer's top-left.
   */
  public static int[] layoutBox(int ax, int ay, int w, int h) {
    if (ay < Screen.height >> 1) {
      return new int[]{ax - (w >> 1), ay + 16, 0, ax - 4, ay + 2};
    }

    return new int[]{ax - (w >> 1), ay - 16 - h, 1, ax - 4, ay - 14};
  }

  // {dx, dy}: the pointer bobbing 0..3 px along its direction (0 up, 1 down, 2 left, 3 right)
  public static int[] pointerOffset(int ticks, int dir) {
    int bob = ticks % 8 < 4 ? ticks % 8 : 7 - ticks % 8;
    int[][] steps = {{0, bob}, {0, -bob}, {bob, 0}, {-bob, 0}};
    return steps[dir];
  }
}

/*
 * Runs one level of the game as a fixed table of 100 entity slots, built either from a level
 * layout (first constructor) or from bytes that serialize() produced (second constructor). Slots 0
 * to 7 hold the fixed pieces, plots and their tickers follow in pairs, and spawned units and
 * parcels take the lowest free slots. update() advances the game clock while the scene is not
 * frozen, spawns timed units, updates and removes entities, resolves collisions, tracks goal rows
 * and, once every goal is met, starts a ten-update countdown and fills the stats array. paint()
 * draws either the shop screen, the intro, the end screen or the board with its overlays, and
 * handleKey() routes each key to whichever overlay is open or to the selected action row.
 * Short-lived visual effects sit in a separate 30-slot array that paintEffects() both draws and
 * ages.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameScene {

  /**
   * Row highlighted in the depot choice panel; paintChoice draws its pointer at py + choiceCursor
   * * 21 + 22.
   */
  public int choiceCursor = 0;
  /**
   * Action rows rebuilt by buildActions, up to 100 rows of five ints; setAction fills columns 0 to
   * 3 as {x, y, type, target}. selectedAction refers to one of these rows directly, not to a copy.
   */
  public int[][] actions;
  /**
   * Number of rows buildActions filled at the front of actions.
   */
  public int actionCount;

  // Highlight frames for the 4 menu tabs
  private int[] tabHits = new int[4];

  /**
   * Game that owns the scene; used for achievements, the menu tab index and exiting.
   */
  public Game owner;

  // --- Screen positions ---
  public static int[][] positions = null;
  // --- Icon layout ---
  private static final int[] iconIds = {
      15, 20, 21, 23, 24, 25
  };
  // Shake offsets, cycled per frame
  private static final int[] sways = {
      3, -3, 5, -5
  };

  /**
   * Offset of the progress bar drawn over a moving icon, one pair for each of the first three
   * iconIds, read from marker frame 31 in initLayout.
   */
  private int[][] barOffsets = new int[3][2];

  public boolean loaded = false;
  /**
   * Makes sure the ending track starts only once per scene; initLayout resets it.
   */
  private boolean endingPlayed = false;
  public boolean pendingRefresh;
  /**
   * Anchor point of each of the six icon kinds from marker frame 0. paint subtracts it from an
   * entity's board position so that the sprite lands on that position; only columns 0 and 1 are
   * filled.
   */
  public int[][] iconPos = new int[6][4];
  public boolean active;
  /**
   * True when buildActions found a waiting uncaged kind-5 customer; paint then draws the blinking
   * marker at positions[15].
   */
  private boolean hasTarget;

  /**
   * Null until every goal row is complete, then filled once by update. [0] coins still to count,
   * [1] time still to count, [2] and [5] reward, [3] shown cash, [4] medal (1, 2 or 3), [6] coins,
   * [7] score counted so far, [8] score still to count, [9] [7] + [8] at creation.
   */
  public int[] stats = null;

  /**
   * Frame counter that advances only while the scene is not frozen and is reset to 0 on every
   * pause; animations take it modulo 2, 3, 4, 8 or 12.
   */
  private int tick;
  /**
   * Frame counter that advances only while frozen, so pointers and arrows in paused overlays keep
   * animating.
   */
  private int pausedTicks;
  /**
   * Set to 7 when a goal row completes; paint draws frame 7 - goalFlash and lowers it each frame
   * until it reaches -1.
   */
  private int goalFlash;
  private int[][] tabRects;
  /**
   * Guards achievement tally 3 so that it grows at most once for this scene.
   */
  public boolean roundCounted;
  /**
   * Index of the hint being shown, or -1 for none; the hint text key is "T" + (tipId + 82).
   */
  public int tipId;
  /**
   * Line count of the current hint or message text as returned by Renderer.wrapText; -1 makes
   * paintHint measure it again.
   */
  public int tipLines;
  /**
   * Game time at which the last hint appeared; checkTutorial waits 3 or 5 seconds after it before
   * most later hints.
   */
  private long lastTipTime;
  /**
   * Last frame drawn for a ticker, written while painting and read later by findTicker.
   */
  private int tickerFrame;
  /**
   * Offset of the carried-item sprite for each icon kind, taken from marker frame 32 for the first
   * three kinds and frame 18 for the rest.
   */
  private int[][] carryOffsets = new int[6][4];
  /**
   * While true the goal list panel is drawn and key 5 on the quest action opened it.
   */
  public boolean questPanelOpen;
  /**
   * Vertical spacing of the 10 by 10 board cells; horizontal spacing is a fixed 7 in paint.
   */
  private int rowHeight;
  /**
   * Hit rectangle {x, y, w, h} of the left button, rebuilt each time a detail or message panel is
   * drawn.
   */
  private int[] leftButton;
  /**
   * Hit rectangle {x, y, w, h} of the right button, rebuilt alongside leftButton.
   */
  private int[] rightButton;
  /**
   * The action row under the pointer, {x, y, type, target}; its type (column 2) decides what key 5
   * and key 13 do in handleKey.
   */
  public int[] selectedAction = new int[5];
  /**
   * Screen anchors for the action rows: 0, 1, 13, 14 and 15 for the fixed rows, 7 to 12 for plot
   * places 0 to 5, and 16 for the customer row.
   */
  private int[][] actionAnchors;
  /**
   * While true the depot price list is drawn; handleKey opens it only if canBuyAnimal returns
   * true.
   */
  public boolean choiceOpen;
  // Power gauge {value, direction}
  private int[] pressure;
  /**
   * Level number; level 0 hides the shop and skips the row and label drawing that depend on it.
   */
  public int levelIndex;
  public boolean shopOpen;
  public boolean introShown;
  public boolean menuOpen;
  private boolean wasHit;
  /**
   * -1 while goals remain; set to 10 when every goal is met, lowered by one per update, and at 0
   * the end screen is shown.
   */
  public int endCountdown;
  /**
   * Current coins; copied into counts[13] each update so a goal row can target coins as item 13.
   */
  public int coins;
  // Goal rows {item, required, current, done, ...}
  private int[][] targets;
  /**
   * Game clock in milliseconds; it grows only by wall time measured between unfrozen updates.
   */
  public long gameTimeMs;
  /**
   * Set by setPaused, and directly by handleKey when the depot choice opens; stops the game clock,
   * entity updates and effect aging.
   */
  private boolean frozen = false;
  /**
   * One row per timed spawn: {due time in ms, 1 once spawned}.
   */
  private int[][] spawnTimes;
  /**
   * {base reward, gold bonus, silver bonus}.
   */
  private int[] rewards;
  /**
   * First free slot after the fixed entities and plots when the level was built; saved and
   * restored with the scene.
   */
  private int firstUnitSlot;
  /**
   * Game time in ms under which the gold medal is earned.
   */
  private int goldTime;
  /**
   * Game time in ms under which the silver medal is earned when gold was missed.
   */
  private int silverTime;
  /**
   * 14 tallies indexed by item: 0 to 9 items collected, 10 to 12 couriers alive per kind, 13
   * coins; goal rows read their progress from here.
   */
  private int[] counts;
  /**
   * Layout place (0 to 5) of each plot, in the same order as plotSlots; selects the plot's anchor
   * actionAnchors[place + 7].
   */
  private int[] plotPositions;
  /**
   * Wall time of the previous unfrozen update; setPaused resets it on resume so paused time is not
   * added to the clock.
   */
  private long lastUpdate;
  /**
   * Animation frame of each of the four stat row sprites, fed back into Renderer.drawSprite every
   * frame.
   */
  private short[] statFrames = new short[4];
  /**
   * {x0, y0, width, height} of the board entity; added to the board-relative positions of couriers
   * and customers when drawing them.
   */
  public int[] boardRect;
  /**
   * Saved with the scene and read by achievement 5, which needs it false.
   */
  public boolean usedHelp;
  /**
   * Becomes true once resolveQueue collects a parcel; achievement 0 needs it false at the end.
   */
  private boolean collectedParcel;
  /**
   * Set when a runner removes a walker, and by checkAchievements after it counts tally 4 once.
   */
  private boolean hadCollision;
  /**
   * Speed parameter passed to every Customer spawned by spawnUnit.
   */
  private int customerSpeed;
  /**
   * 30 effect slots; each live effect has its type at [0] and remaining life at [1], and the rest
   * depends on the type, see addEffect.
   */
  private int[][] effects = new int[30][];
  /**
   * Entity slot of each plot, packed at the front; 0 marks an unused entry, which works because
   * slot 0 is always the hero.
   */
  private int[] plotSlots;
  /**
   * Slot table: 0 hero, 1 ticker, 2 worker, 3 its ticker, 4 shop, 5 its ticker, 6 board, 7 depot,
   * then plot and ticker pairs and then spawned units and parcels.
   */
  public Entity[] entities;
  /**
   * Shop screen cursor {column 0 or 1, visible row, scroll offset, number of non-empty orders,
   * focus}; a focus of 1 means the pair of buttons above the list.
   */
  public int[] shopCursor = new int[5];
  /**
   * Frames left on each of the two refusal flashes; 0 means idle.
   */
  private int[] hitFlash = new int[2];

  static {
    byte[] spareKeyBytes = { 77, 73, 68, 108, 101, 116, 45, 72, 101, 97, 112, 45, 83, 105, 122, 101 };
  }

  /**
   * lookupKeyBytes2, 5, 8 and 9 are turned into strings for fonts with the platform default
   * charset; the other arrays are not read by this class's code.
   */
  static byte[] lookupKeyBytes2 = { 77, 73, 68, 108, 101, 116, 45, 86, 101, 110, 100, 111, 114 };

  static byte[] lookupKeyBytes3 = { 77, 105, 99, 114, 111, 69, 100, 105, 116, 105, 111, 110, 46, 86, 101, 114, 115, 105, 111, 110 };

  static byte[] lookupKeyBytes4 = { 77, 105, 99, 114, 111, 69, 100, 105, 116, 105, 111, 110, 46, 83, 68, 75 };

  static byte[] lookupKeyBytes5 = { 109, 105, 99, 114, 111, 101, 100, 105, 116, 105, 111, 110, 46, 112, 108, 97, 116, 102, 111, 114, 109 };

  static byte[] lookupKeyBytes6 = { 77, 73, 68, 108, 101, 116, 45, 86, 101, 114, 115, 105, 111, 110 };

  static byte[] lookupKeyBytes7 = { 77, 73, 68, 108, 101, 116, 45, 67, 76, 68, 67 };

  static byte[] lookupKeyBytes8 = { 77, 73, 68, 108, 101, 116, 45, 74, 97, 114, 45, 83, 105, 122, 101 };

  static byte[] lookupKeyBytes9 = { 77, 73, 68, 108, 101, 116, 45, 74, 97, 114, 45, 85, 82, 76 };

  static byte[] lookupKeyBytes10 = { 77, 73, 68, 108, 101, 116, 45, 77, 73, 68, 80 };

  static byte[] lookupKeyBytes11 = { 47, 77, 69, 84, 65, 45, 73, 78, 70, 47, 77, 65, 78, 73, 70, 69, 83, 84, 46, 77, 70 };

  static byte[] lookupKeyBytes12 = { 102, 105, 108, 101, 58, 47, 47 };

  static byte[] lookupKeyBytes13 = { 104, 116, 116, 112, 58, 47, 47 };

  static byte[] lookupKeyBytes14 = { 104, 116, 116, 112, 115, 58, 47, 47 };

  /**
   * Starts negative; update sets it to the current wall time once a stored counter runs out, and
   * any positive value makes update pause and exit with code 99.
   */
  public static long expiryTime = -57685L;

  /**
   * Keys for the stored counters that update reads with Strings.lookupNumber and writes back with
   * Strings.writeCounter.
   */
  public static final String[] fonts = {
      new String(lookupKeyBytes2),
      new String(lookupKeyBytes5),
      new String(lookupKeyBytes8),
      new String(lookupKeyBytes9),
  };

  /**
   * Each entry is randomRange() halved, so it lies between 1868 and 2340.
   */
  static int[] randomOffsets = {
      randomRange() >> 1,
      randomRange() >> 1,
      randomRange() >> 1,
      randomRange() >> 1,
  };

  public static String titleText;

  public static String labelText;

  public static String headerText;

  public static String footerText;

  public static boolean debugMode = false;

  /**
   * Builds a fresh level. layout[0..5] gives a plot code per place (-1 for none), [6..10] starting
   * unit counts per kind, [11] coins, [18] base reward, [19] and [21] gold and silver seconds,
   * [20] and [22] their bonuses, and [23..30] up to four {item, required} goal pairs ended by -1.
   */
  public GameScene(Game owner, int levelIndex, int[] layout, int[] spawnDelays, int[] params) {
    this.owner = owner;
    this.levelIndex = levelIndex;
    // params[6] to [9] feed the fixed tickers and customer speed; plot tickers take params[0..9]
    // chosen by the plot code's units digit.
    this.customerSpeed = params[8];
    // positions is static, so every scene shares and overwrites it; rows 0 to 2 are moved 17 px
    // left.
    positions = Renderer.markerPoints(7, 0, 0, 0);
    for (int row = 0; row < 3; ++row) {
      positions[row][0] -= 17;
    }

    this.spawnTimes = new int[spawnDelays.length][2];
    for (int n = 0; n < this.spawnTimes.length; ++n) {
      // Delays are scaled by 100 into game milliseconds; a delay of 25 makes the unit due after
      // 2500 ms.
      this.spawnTimes[n][0] = spawnDelays[n] * 100;
    }

    this.entities = new Entity[100];
    this.entities[0] = new Hero(this, positions[6]);
    this.entities[1] = new Ticker(1, this, 0, params[7]);
    int workerFrame = -1;
    // superFlags[0] picks worker frame 6, otherwise superFlags[1] picks 7, otherwise -1; the shop
    // below follows the same rule with flags 2 and 3.
    if (Game.superFlags[0] == 1) {
      workerFrame = 6;
    } else if (Game.superFlags[1] == 1) {
      workerFrame = 7;
    }

    this.entities[2] = new Worker(2, this, positions[7], workerFrame);
    this.entities[3] = new Ticker(3, this, 2, params[6]);
    int shopFrame = -1;
    if (Game.superFlags[2] == 1) {
      shopFrame = 6;
    } else if (Game.superFlags[3] == 1) {
      shopFrame = 7;
    }

    this.entities[4] = new Shop(4, this, positions[8], shopFrame);
    this.entities[5] = new Ticker(5, this, 4, params[9]);
    this.entities[6] = new Board(6, this, positions[12]);
    this.entities[7] = new Depot(7, this);
    // Cached so painting does not cast the board entity each frame.
    this.boardRect = new int[]{((Board) this.entities[6]).x0, ((Board) this.entities[6]).y0,
        ((Board) this.entities[6]).width, ((Board) this.entities[6]).height};
    int slot = 8;
    this.plotSlots = new int[6];
    int plotCount = 0;
    this.plotPositions = new int[6];

    // Each plot takes two consecutive slots, the plot and then its ticker; handleKey depends on
    // this by activating slot target + 1 as the plot's ticker.
    for (int place = 0; place < 6; ++place) {
      if (layout[place] != -1) {
        this.entities[slot] = new Plot(slot, this, place, layout[place]);
        this.plotSlots[plotCount] = slot;
        this.plotPositions[plotCount] = place;
        ++plotCount;
        ++slot;
        // Only the units digit chooses the ticker parameter: a code of 23 gives tens 2 and ticker
        // 3, so params[3] is used.
        int tens = layout[place] / 10;
        int ticker = layout[place] - tens * 10;
        this.entities[slot] = new Ticker(slot, this, slot - 1, params[ticker]);
        ++slot;
      }
    }

    // With three plots this is 8 + 3 * 2 = 14.
    this.firstUnitSlot = findFreeSlot();
    for (int kind = 0; kind < 5; ++kind) {
      // spawnUnit makes kinds 0 to 2 couriers and kinds 3 and 4 customers; units that find no free
      // slot are dropped.
      if (layout[kind + 6] != 0) {
        for (int n = 0; n < layout[kind + 6]; ++n) {
          this.spawnUnit(kind);
        }
      }
    }

    this.coins = layout[11];
    // A layout value of 90 gives (90 + 30) * 1000 = 120000 ms; silver adds 60 instead of 30.
    this.goldTime = (layout[19] + 30) * 1000;
    this.silverTime = (layout[21] + 60) * 1000;
    this.rewards = new int[]{layout[18], layout[20], layout[22]};
    this.counts = new int[14];
    int[][] found = new int[4][2];
    int targetCount = 0;

    // Reads pairs at 23, 25, 27 and 29 and stops at the first item of -1, so with layout[23] = 4,
    // [24] = 50 and [25] = -1 there is one goal: 50 of item 4.
    for (int n = 0; n < 4 && layout[23 + (n << 1)] != -1; ++n) {
      found[targetCount][0] = layout[23 + (n << 1)];
      found[targetCount][1] = layout[23 + (n << 1) + 1];
      ++targetCount;
    }

    this.targets = new int[targetCount][6];

    for (int n = 0; n < targetCount; ++n) {
      this.targets[n][0] = found[n][0];
      this.targets[n][1] = found[n][1];
      // Columns 4 and 5 start at -30, -45, -60 and -75 for rows 0 to 3; beginRound sets column 5
      // to 22 and completing a goal sets it to -10.
      this.targets[n][4] = -30 - n * 15;
      this.targets[n][5] = this.targets[n][4];
    }

    this.shopOpen = false;
    this.introShown = true;
    this.menuOpen = false;
    this.wasHit = false;
    this.endCountdown = -1;
    this.usedHelp = false;
    this.collectedParcel = false;
    this.roundCounted = false;
    this.hadCollision = false;
    this.hasTarget = false;
    // The level starts frozen behind the intro; beginRound unfreezes it.
    this.initLayout();
    this.setPaused(true);
  }

  /**
   * Restores a scene from serialize() output; every read must follow the write order there.
   */
  public GameScene(Game owner, byte[] data) {
    this.owner = owner;
    ByteStream in = new ByteStream(data);
    this.levelIndex = in.readUnsignedByte();
    this.firstUnitSlot = in.readUnsignedByte();
    this.customerSpeed = in.readUnsignedByte();
    this.coins = in.readInt4();
    this.goldTime = in.readInt4();
    this.silverTime = in.readInt4();
    this.endCountdown = in.readByte();
    this.shopOpen = in.readBool();
    this.usedHelp = in.readBool();
    this.collectedParcel = in.readBool();
    this.wasHit = in.readBool();
    int targetCount = in.readUnsignedByte();
    this.targets = new int[targetCount][6];

    for (int n = 0; n < targetCount; ++n) {
      this.targets[n] = in.readInts();
    }

    this.gameTimeMs = in.readLong6();
    this.lastUpdate = in.readLong6();
    int spawnCount = in.readUnsignedByte();
    this.spawnTimes = new int[spawnCount][2];

    for (int n = 0; n < spawnCount; ++n) {
      this.spawnTimes[n] = in.readInts();
    }

    this.rewards = in.readInts();
    this.counts = in.readInts();
    this.plotPositions = in.readInts();
    this.boardRect = in.readInts();
    this.statFrames = in.readShorts();
    int positionCount = in.readUnsignedByte();
    // Replaces the shared static positions with the saved rows.
    positions = new int[positionCount][];

    for (int n = 0; n < positionCount; ++n) {
      positions[n] = in.readInts();
    }

    int effectCount = in.readUnsignedByte();
    // Always 30 slots; saved effects are packed into the front slots.
    this.effects = new int[30][];

    for (int n = 0; n < effectCount; ++n) {
      this.effects[n] = in.readInts();
    }

    this.plotSlots = in.readInts();
    this.entities = new Entity[100];
    int entityCount = in.readUnsignedByte();

    // Entity records carry their slot at byte 0 and a type tag at byte 11; a tag outside 0 to 9
    // leaves the slot empty.
    for (int n = 0; n < entityCount; ++n) {
      byte[] record;
      if ((record = in.readBytes()) != null) {
        if (record[11] == 0) {
          this.entities[record[0]] = new Plot(this, record);
        } else if (record[11] == 1) {
          this.entities[record[0]] = new Courier(this, record);
        } else if (record[11] == 2) {
          this.entities[record[0]] = new Parcel(this, record);
        } else if (record[11] == 3) {
          this.entities[record[0]] = new Hero(this, record);
        } else if (record[11] == 4) {
          this.entities[record[0]] = new Ticker(this, record);
        } else if (record[11] == 5) {
          this.entities[record[0]] = new Worker(this, record);
        } else if (record[11] == 6) {
          this.entities[record[0]] = new Shop(this, record);
        } else if (record[11] == 7) {
          this.entities[record[0]] = new Board(this, record);
        } else if (record[11] == 8) {
          this.entities[record[0]] = new Depot(this, record);
        } else if (record[11] == 9) {
          this.entities[record[0]] = new Customer(this, record);
        }
      }
    }

    // A restored scene skips the intro and resumes music and the clock at once.
    this.introShown = false;
    this.menuOpen = false;
    this.shopOpen = false;
    this.initLayout();
    Game.playTrack(4 + Game.activeCharCtx, true);
    this.setPaused(false);
  }

  /**
   * Fills icon offsets, resets per-scene UI state, builds the action rows and selects the first
   * one; both constructors call it last.
   */
  private void initLayout() {
    this.endingPlayed = false;
    int slot = 0;
    int icon = 0;
    int carry = 0;

    // For each of the six icon kinds: the bar offset (first three only), the icon anchor and the
    // carried-item offset.
    for (int n = 0; n < 6; ++n) {
      if (n < 3) {
        int[][] frame = Renderer.markerPoints(iconIds[n], 31, 0, 0);
        this.barOffsets[slot][0] = frame[0][0];
        this.barOffsets[slot][1] = frame[0][1];
        ++slot;
      }

      int[][] frame = Renderer.markerPoints(iconIds[n], 0, 0, 0);
      this.iconPos[icon][0] = frame[0][0];
      this.iconPos[icon][1] = frame[0][1];
      ++icon;
      int carryFrame = 18;
      if (n < 3) {
        carryFrame = 32;
      }

      int[][] carryPos = Renderer.markerPoints(iconIds[n], carryFrame, 0, 0);
      this.carryOffsets[carry][0] = carryPos[0][0];
      this.carryOffsets[carry][1] = carryPos[0][1];
      ++carry;
    }

    this.pendingRefresh = false;
    this.active = true;
    this.tick = 0;
    this.goalFlash = -1;
    this.tipId = -1;
    this.tipLines = -1;
    this.lastTipTime = 0L;
    this.tickerFrame = 0;
    this.questPanelOpen = false;
    this.rowHeight = 7;
    this.pressure = new int[]{0, 1};
    this.choiceOpen = false;
    // Game.anchors is shared and built only once, with fixed tweaks to entries 4 and 16.
    if (Game.anchors == null) {
      Game.anchors = Renderer.markerPoints(42, 0, 0, 0);
      Game.anchors[4][0] -= 25;
      Game.anchors[4][1] += 5;
      Game.anchors[16][1] -= 15;
    }

    this.actionAnchors = Renderer.markerPoints(50, 0, 0, 0);
    this.buildActions(0);
    // Row 0 targets the worker in slot 2, so each scene starts with the pointer there.
    this.selectedAction = this.actions[0];
  }

  /**
   * Returns the lowest empty slot, or -1 when all 100 are taken.
   */
  private int findFreeSlot() {
    int size = this.entities.length;

    for (int n = 0; n < size; ++n) {
      if (this.entities[n] == null) {
        return n;
      }
    }

    return -1;
  }

  /**
   * Marks the first unclaimed parcel the hero can take as claimed and returns its slot, so two
   * callers never get the same parcel; -1 when none qualifies.
   */
  public final int claimParcel() {
    int size = this.entities.length;

    for (int n = 0; n < size; ++n) {
      if (this.entities[n] != null && this.entities[n] instanceof Parcel && ((Hero) this.entities[0]).canTake(((Parcel) this.entities[n]).item) && !((Parcel) this.entities[n]).claimed) {
        ((Parcel) this.entities[n]).claimed = true;
        return n;
      }
    }

    return -1;
  }

  /**
   * Returns {kind code, level, x1, y1, x2, y2}: plots use their own offsets and codes, the worker
   * 6, the hero 7 and the shop 8, each with a fixed pair of points; any other entity yields null.
   */
  public final int[] describeEntity(int index) {
    if (this.entities[index] instanceof Plot) {
      Plot plot = (Plot) this.entities[index];
      return new int[]{plot.kind, plot.level, plot.offsets[3] + plot.x,
          plot.offsets[4] + plot.y, plot.offsets[5] + plot.x,
          plot.offsets[6] + plot.y};
    } else if (this.entities[index] instanceof Worker) {
      Worker worker = (Worker) this.entities[index];
      return new int[]{6, worker.level, worker.x - 6,
          worker.y + 18, worker.x - 5, worker.y + 50};
    } else if (this.entities[index] instanceof Hero) {
      Hero hero = (Hero) this.entities[index];
      return new int[]{7, hero.level, hero.x + 27,
          hero.y - 13, hero.x + 10, hero.y - 3};
    } else if (this.entities[index] instanceof Shop) {
      Shop shop = (Shop) this.entities[index];
      return new int[]{8, shop.level, shop.x + 8, shop.y + 4, shop.x - 25, shop.y + 44};
    } else {
      return null;
    }
  }

  /**
   * Kinds 0 to 2 become couriers and higher kinds customers; returns false without spawning when
   * no slot is free.
   */
  public final boolean spawnUnit(int kind) {
    int slot;
    if ((slot = this.findFreeSlot()) != -1) {
      if (kind <= 2) {
        this.entities[slot] = new Courier(slot, this, kind);
      } else {
        this.entities[slot] = new Customer(slot, this, kind, this.customerSpeed);
      }

      return true;
    } else {
      return false;
    }
  }

  /**
   * Drops the parcel silently when no slot is free.
   */
  public final void queueParcel(int item, int x, int y) {
    int slot;
    if ((slot = this.findFreeSlot()) != -1) {
      this.entities[slot] = new Parcel(this, slot, item, new int[]{x, y});
    }
  }

  // Entity slots from 8 upwards, ordered by depth (parcels drawn as if 60px higher)
  private int[] sortedIndices() {
    // The first eight fixed slots are left out; paint draws them separately.
    int count = 0;
    int[] order = new int[this.entities.length - 8];

    int n;
    for (n = 8; n < this.entities.length; ++n) {
      if (this.entities[n] != null) {
        order[count++] = n;
      }
    }

    // Comparing every pair and swapping whenever the outer entry is shallower leaves the list in
    // ascending depth, so higher entities come first and are drawn behind lower ones. Cost grows
    // with the square of the count.
    for (n = 0; n < count; ++n) {
      for (int k = 0; k < count; ++k) {
        int depthA = this.entities[order[n]].y;
        int depthB = this.entities[order[k]].y;
        if (this.entities[order[n]] instanceof Parcel) {
          depthA -= 60;
        }

        if (this.entities[order[k]] instanceof Parcel) {
          depthB -= 60;
        }

        if (depthA < depthB) {
          int swap = order[n];
          order[n] = order[k];
          order[k] = swap;
        }
      }
    }

    int[] result = new int[count];

    for (int k = 0; k < count; ++k) {
      result[k] = order[k];
    }

    return result;
  }

  /**
   * Ends the intro: starts level music, sets every goal row's column 5 to 22 and unfreezes the
   * clock.
   */
  public final void beginRound() {
    Game.playTrack(4 + Game.activeCharCtx, true);
    this.introShown = false;

    for (int n = 0; n < this.targets.length; ++n) {
      this.targets[n][5] = 22;
    }

    this.setPaused(false);
  }

  /**
   * True only for a waiting (state 0) kind-5 customer that is caged at least once and whose item 9
   * the hero can take; null gives false.
   */
  private boolean canCollect(Entity entity) {
    if (entity != null && entity instanceof Customer) {
      return ((Customer) entity).kind == 5 && ((Customer) entity).state == 0
          && ((Customer) entity).caged >= 1 && ((Hero) this.entities[0]).canTake(9);
    } else {
      return false;
    }
  }

  /**
   * Collects up to count things for the hero: every takeable parcel is queued first, then every
   * collectable customer, with at most 20 queued in total.
   */
  public final void resolveQueue(int count) {
    int[][] queue = new int[20][2];
    int queued = 0;

    int n;
    for (n = 0; n < this.entities.length; ++n) {
      if (this.entities[n] != null && this.entities[n] instanceof Parcel && ((Hero) this.entities[0]).canTake(((Parcel) this.entities[n]).item)) {
        queue[queued][0] = n;
        queue[queued][1] = 0;
        ++queued;
        if (queued >= queue.length) {
          break;
        }
      }
    }

    if (queued < queue.length) {
      for (n = 0; n < this.entities.length; ++n) {
        if (this.entities[n] != null && this.canCollect(this.entities[n])) {
          queue[queued][0] = n;
          queue[queued][1] = 1;
          ++queued;
          if (queued >= queue.length) {
            break;
          }
        }
      }
    }

    // Stops early when fewer than count things were queued.
    for (n = 0; n < count; ++n) {
      if (n >= queued) {
        return;
      }

      if (queue[n][1] == 0) {
        this.collectParcel(queue[n][0]);
        this.collectedParcel = true;
      } else {
        int index = queue[n][0];
        if (this.entities[index] != null && ((Hero) this.entities[0]).take(9)) {
          // Customer coordinates are board-relative, so the board's position is added to start the
          // flying icon on screen.
          this.addEffect(new int[]{1, 9, this.entities[index].x + this.entities[6].x,
              this.entities[index].y + this.entities[6].y});
          ++this.counts[9];
          // Frees a customer whose link points at this slot before the slot is cleared.
          this.releaseDog(index);
          this.entities[index] = null;
        }
      }
    }
  }

  /**
   * Takes the parcel's item into the hero if possible, starts a flying icon, raises the item tally
   * and the global tally 0 and empties the slot; a refused item leaves the parcel in place.
   */
  public final void collectParcel(int index) {
    int item = ((Parcel) this.entities[index]).item;
    if (this.entities[index] != null && ((Hero) this.entities[0]).take(item)) {
      this.addEffect(new int[]{1, item, this.entities[index].x, this.entities[index].y});
      ++this.counts[item];
      ++Game.tallies[0];
      this.entities[index] = null;
    }
  }

  public final void waterField(int cx, int cy) {
    ((Board) this.entities[6]).water(cx, cy);
  }

  /**
   * Chooses the medal gauge from the clock: gauge 0 before goldTime, 1 before silverTime, else 2
   * with no limit shown. In the last 20 s before the active limit the overlay frame cycles 3 to
   * 14.
   */
  private void paintHud(Graphics g) {
    int limit = 0;
    int gauge = 2;
    boolean warn = false;
    if (this.gameTimeMs < this.goldTime) {
      limit = this.goldTime;
      if (this.gameTimeMs > this.goldTime - 20000) {
        warn = true;
      }

      gauge = 0;
    } else if (this.gameTimeMs < this.silverTime) {
      limit = this.silverTime;
      if (this.gameTimeMs > this.silverTime - 20000) {
        warn = true;
      }

      gauge = 1;
    }

    Renderer.drawSprite(g, 31, gauge, Screen.width - 79, 0);
    int frame = 3;
    if (warn) {
      frame = 3 + this.tick % 12;
    }

    Renderer.drawSprite(g, 31, frame, Screen.width - 79, 0);
    Game.fontSet[2].draw(g, Renderer.formatTime(this.gameTimeMs), Screen
        .width - 46, 2, 24);
    if (limit != 0) {
      Game.fontSet[2].draw(g, Renderer.formatTime(limit), Screen
          .width - 1, 2, 24);
    }
  }

  /**
   * Values below threshold print in full; larger ones print as thousands rounded down, so 12345
   * with 10000 prints "12K".
   */
  private static String formatCount(int value, int threshold) {
    return value < threshold ? String.valueOf(value) : String.valueOf(value / 1000) + "K";
  }

  private static void paintGauge(Graphics graphics, int x, int y,
      int percent) {
    Renderer.drawSprite(graphics, 3, 1, x, y);
    // The edge moves down as percent falls: 100 gives y, 0 gives y + 31, and 40 gives y + 18
    // because 31 * 60 / 100 = 18. It is reset to 0 after the draw.
    Renderer.clipEdge = y + 31 * (100 - percent) / 100;
    Renderer.drawSprite(graphics, 3, 0, x, y);
    Renderer.clipEdge = 0;
  }

  /**
   * Draws one entity from its describe() array, whose element 0 selects the drawing branch;
   * branches 1 and 9 are placed in board coordinates.
   */
  private void paintEntity(Graphics g, int entityIndex) {
    int[] info;
    if ((info = this.entities[entityIndex].describe())[0] == 0) {
      int frameShift;
      // Level 0 keeps shift 0; level n adds (n - 1) * 4 + 1, so level 3 shifts by 9 frames.
      if ((frameShift = info[6]) != 0) {
        frameShift = (info[6] - 1 << 2) + 1;
      }

      // A lift value (info[10]) of 90 skips the main sprite.
      if (info[10] != 90) {
        int dx = 0;
        if (info[6] == 0 && info[9] < 3) {
          dx = 17;
        }

        Renderer.drawSprite(g, 1, info[3] + frameShift, info[1] + dx, info[2] - info[10]);
        if (info[8] != 0) {
          int sparkX = info[9] < 3 ? 8 : -23;
          Renderer.drawSprite(g, 1, 127 + this.tick % 3, info[1] + sparkX, info[2] - info[10]);
        }
      }

      if (info[6] != 0) {
        paintGauge(g, info[4], info[5], info[7]);
      }
    } else if (info[0] == 2) {
      int blink = 0;
      if (info[4] == 1) {
        blink = this.tick % 4 > 1 ? 1 : 0;
      }

      Renderer.drawSprite(g, 2, (info[3] << 1) + blink, info[1], info[2]);
    } else if (info[0] == 3) {
      Renderer.drawSprite(g, 6, 5, info[1], info[2]);
      if (info[15] != 90) {
        Renderer.drawSprite(g, 6, info[3] - 1, info[1], info[2] - info[15]);
      }

      int gx = info[1] + 7;
      int gy = info[2] + 18;
      int percent = info[14];
      Game.fontSet[2].draw(g, String.valueOf(percent), gx + 15, gy - 2, 33);
      Renderer.drawSprite(g, 16, 0, gx, gy);
      // A negative edge is used for this horizontal bar: at 50 percent it is -(gx + 15).
      Renderer.clipEdge = -(gx + percent * 31 / 100);
      Renderer.drawSprite(g, 16, 1, gx, gy);
      Renderer.clipEdge = 0;
    } else if (info[0] == 4) {
      // Labels and sprites only when info[5] is 1, and the ticker in slot 5 is never drawn on
      // level 0.
      if (info[5] == 1 && (this.levelIndex != 0 || entityIndex != 5)) {
        if (info[6] == 1) {
          Renderer.drawSprite(g, 4, info[3], info[1], info[2]);
          this.tickerFrame = info[3];
        }

        int dx = -20;
        if (info[1] < 0 && info[6] == 0) {
          dx = 1;
        }

        if (info[3] <= 1) {
          // Label text comes from info[4]; info[3] of 0 or 1 also picks the bracket side in
          // paintLabel.
          this.paintLabel(g, info[4], info[3], info[1] + 16 + (info[6] == 1 ? -8 : dx), info[2] + 20 + (info[6] == 1 ? -6 : -21), 999);
        }
      }
    } else if (info[0] == 5) {
      // Frame group (info[5] - 1) * 4; the level 7 form hides the gauge below.
      int frame = info[5] - 1 << 2;
      Renderer.drawSprite(g, 5, 28, info[1], info[2]);
      Renderer.drawSprite(g, 5, frame, info[1], info[2] - info[9]);
      if (info[8] == 1) {
        Renderer.drawSprite(g, 5, 29 + this.tick % 3, info[1], info[2] - info[9]);
      }

      if (info[5] != 7) {
        paintGauge(g, info[3], info[4], info[6]);
      }

      if (info[7] > 0) {
        Game.fontSet[2].draw(g, String.valueOf(info[7]), info[3] + 3, info[4], 33);
      }
    } else if (info[0] == 6) {
      if (info[5] == 1 && this.levelIndex != 0) {
        Renderer.drawSprite(g, 8, 7, info[1], info[2]);
        if (info[8] != 90) {
          Renderer.drawSprite(g, 8, info[3] - 1, info[1], info[2] - info[8]);
        }
      }

      // Painting the shop opens the shop screen when its info[4] is 1, unless the end countdown
      // runs; the cursor starts on {1, 0, 0, 0, 0}.
      if (info[4] == 1 && !this.shopOpen && this.endCountdown == -1) {
        this.shopOpen = true;
        this.shopCursor = new int[]{1, 0, 0, 0, 0};
      }
    } else if (info[0] == 8) {
      // Frame 1 when any of the five depot flags (info[3..7]) is set.
      int flagged = 0;
      for (int n = 0; n < 5; ++n) {
        if (info[n + 3] == 1) {
          flagged = 1;
          break;
        }
      }

      Renderer.drawSprite(g, 14, flagged, 0, 0);
    } else if (info[0] == 1) {
      // Frame is kind group info[5] * 4 + 2 plus a walk step 0 to 3 from tick % 8 >> 1; info[7] or
      // info[8] other than -1 replace it with 18 + info[7] or 28 + info[8].
      int frame = (info[5] << 2) + 2 + (this.tick % 8 >> 1);
      if (info[7] != -1) {
        frame = 18 + info[7];
      }

      if (info[8] != -1) {
        frame = 28 + info[8];
      }

      // Board-relative position plus board origin minus the icon anchor.
      int sx = info[1] + this.boardRect[0] - this.iconPos[info[3]][0];
      int sy = info[2] + this.boardRect[1] - this.iconPos[info[3]][1];
      Renderer.drawSprite(g, iconIds[info[3]], frame, sx, sy);
      if (info[8] != -1) {
        Renderer.drawSprite(g, iconIds[info[3]], 33, sx, sy);
      }

      // The progress bar is drawn only while info[8] is -1 and info[10] is 0; 14 px wide, so 50
      // percent sets the edge to -(bx + 7).
      if (info[8] == -1 && info[10] == 0) {
        int bx = info[1] + this.boardRect[0] + this.barOffsets[info[3]][0];
        int by = info[2] + this.boardRect[1] + this.barOffsets[info[3]][1];
        int percent = info[6];
        Renderer.drawSprite(g, 19, 0, bx, by);
        Renderer.clipEdge = -(bx + percent * 14 / 100);
        Renderer.drawSprite(g, 19, 1, bx, by);
        Renderer.clipEdge = 0;
      }
    } else if (info[0] == 9) {
      int frame = (info[5] << 2) + 2 + (this.tick % 8 >> 1);
      int sx = info[1] + this.boardRect[0] - this.iconPos[info[3]][0];
      int sy = info[2] + this.boardRect[1] - this.iconPos[info[3]][1];
      // Kind-5 customers use frame 9 when info[12] is non-zero; at 2 they shake by the sways
      // pattern, half of it on the body and all of it on the icon above.
      if (info[3] == 5) {
        int sway = 0;
        if (info[12] == 2) {
          sway = sways[this.tick % 4];
        }

        if (info[12] != 0) {
          frame = 9;
        }

        Renderer.drawSprite(g, iconIds[info[3]], frame, sx, sy + (sway >> 1));
        if (info[6] != -1) {
          Renderer.drawIcon(g, 40, info[11], sx, sy + sway, -1, -1, info[6]);
        }
      } else {
        Renderer.drawSprite(g, iconIds[info[3]], frame, sx, sy);
      }
    }
  }

  /**
   * First courier of the kind with no food, as board-relative {x, y}, or null.
   */
  private int[] findStarvingCourier(int kind) {
    int size = this.entities.length;

    for (int n = 0; n < size; ++n) {
      if (this.entities[n] instanceof Courier && ((Courier) this.entities[n]).kind == kind && ((Courier) this.entities[n]).food == 0) {
        return new int[]{this.entities[n].x, this.entities[n].y};
      }
    }

    return null;
  }

  /**
   * First parcel holding item 6, as {x, y, item}, or null.
   */
  private int[] findParcel(int unused) {
    int size = this.entities.length;

    for (int n = 0; n < size; ++n) {
      if (this.entities[n] instanceof Parcel && ((Parcel) this.entities[n]).item == 6) {
        return new int[]{this.entities[n].x, this.entities[n].y, ((Parcel) this.entities[n]).item};
      }
    }

    return null;
  }

  /**
   * First plot of the kind in state 0, as {x, y, level}, or null.
   */
  private int[] findIdlePlot(int kind) {
    int size = this.entities.length;

    for (int n = 0; n < size; ++n) {
      if (this.entities[n] instanceof Plot && ((Plot) this.entities[n]).kind == kind && ((Plot) this.entities[n]).state == 0) {
        return new int[]{this.entities[n].x, this.entities[n].y, ((Plot) this.entities[n]).level};
      }
    }

    return null;
  }

  /**
   * Looks only at the first ticker from slot 8 up; its position is returned when tickerFrame, set
   * while that ticker was last painted, is 1.
   */
  private int[] findTicker() {
    int size = this.entities.length;

    for (int n = 8; n < size; ++n) {
      if (this.entities[n] instanceof Ticker) {
        ((Ticker) this.entities[n]).describe();
        if (this.tickerFrame == 1) {
          return new int[]{this.entities[n].x, this.entities[n].y};
        }

        return null;
      }
    }

    return null;
  }

  /**
   * Links the first waiting kind-5 customer that has no link to index and returns its slot, or -1.
   */
  public final int assignBear(int index) {
    int size = this.entities.length;

    for (int n = 0; n < size; ++n) {
      if (this.entities[n] instanceof Customer && ((Customer) this.entities[n]).kind == 5 && ((Customer) this.entities[n]).state == 0 && ((Customer) this.entities[n]).linkedIndex == -1) {
        ((Customer) this.entities[n]).linkedIndex = index;
        return n;
      }
    }

    return -1;
  }

  /**
   * Matches only waiting customers of the kind that are not caged. Returns {x, y, info[12],
   * info[13]}, or null.
   */
  private int[] findFreeCustomer(int kind) {
    int size = this.entities.length;

    for (int n = 0; n < size; ++n) {
      if (this.entities[n] instanceof Customer && ((Customer) this.entities[n]).kind == kind && ((Customer) this.entities[n]).state == 0 && ((Customer) this.entities[n]).caged == 0) {
        int[] info = ((Customer) this.entities[n]).describe();
        return new int[]{this.entities[n].x, this.entities[n].y, info[12], info[13]};
      }
    }

    return null;
  }

  /**
   * Clears the link of the first kind-3 customer linked to index.
   */
  private void releaseDog(int index) {
    int size = this.entities.length;

    for (int n = 0; n < size; ++n) {
      if (this.entities[n] != null && this.entities[n] instanceof Customer && ((Customer) this.entities[n]).kind == 3 && ((Customer) this.entities[n]).linkedIndex == index) {
        ((Customer) this.entities[n]).linkedIndex = -1;
        return;
      }
    }
  }

  /**
   * side 0 uses "]" and other values "["; x is moved so the centred text keeps 2 px from either
   * screen edge, so a 40 px wide label at x = 10 moves to x = 22.
   */
  private void paintLabel(Graphics graphics, int value, int side, int x, int y, int limit) {
    String sep = "[";
    if (side == 0) {
      sep = "]";
    }

    int halfWidth = Game.fontSet[2].width(sep + formatCount(value, limit)) >> 1;
    if (x - halfWidth < 2) {
      x = halfWidth + 2;
    } else if (x + halfWidth > Screen.width) {
      x = Screen.width - 2 - halfWidth;
    }

    Game.fontSet[2].draw(graphics, sep + formatCount(value, limit), x, y, 17);
  }

  /**
   * Tab rectangles are computed from the first panel position and kept, which assumes the panel is
   * always placed the same way.
   */
  private void paintMenu(Graphics g) {
    int[] panel = Renderer.drawPanel(g, 120, 120, null, 35, 0);
    int px = panel[0];
    int py = panel[1];
    if (this.tabRects == null) {
      this.tabRects = new int[4][4];

      for (int tab = 0; tab < 4; ++tab) {
        this.tabRects[tab][0] = px + 11;
        this.tabRects[tab][1] = py + 15 + tab * 25;
        this.tabRects[tab][2] = 93;
        this.tabRects[tab][3] = 25;
      }
    }

    // Each frame moves a tab's highlight one step toward 4 when selected or toward 0 otherwise, so
    // the change animates over four frames.
    for (int tab = 0; tab < 4; ++tab) {
      if (this.owner.menuIndex == tab) {
        if (this.tabHits[tab] < 4) {
          ++this.tabHits[tab];
        }

        Renderer.drawSprite(g, 37, this.tabHits[tab] + 22, this.tabRects[tab][0], this.tabRects[tab][1]);
      } else {
        if (this.tabHits[tab] > 0) {
          --this.tabHits[tab];
        }

        Renderer.drawSprite(g, 37, this.tabHits[tab] + 17, this.tabRects[tab][0], this.tabRects[tab][1]);
      }

      Game.fontSet[1].draw(g, Strings.lookup("T" + (tab + 45)), px + 60, this.tabRects[tab][1] + 3, 17);
    }
  }

  // Counts the round result up a step on every frame
  private void paintStatsPanel(Graphics g) {
    int[] panel = Renderer.drawPanel(g, 210, 180, Strings.lookup("T27"), 35, 0);
    int px = panel[0];
    int py = panel[1];
    // Step is a tenth of the remainder with a floor of 10: 1500 left steps by 150, 50 left steps
    // by 10.
    int step;
    if ((step = this.stats[8] / 10) < 10) {
      step = 10;
    }

    // Whatever Game.stepTowards removes from stats[8] is added to stats[7], so stats[7] + stats[8]
    // stays equal to stats[9]. The step is a tenth of what remains, with a floor of 10.
    int before = this.stats[8];
    this.stats[8] = Game.stepTowards(this.stats[8], 0, step);
    this.stats[7] += before - this.stats[8];
    // Time counts down only after the score is fully counted, in steps of a tenth with a floor of
    // 5000 ms.
    if (this.stats[8] == 0) {
      int timeStep;
      if ((timeStep = this.stats[1] / 10) < 5000) {
        timeStep = 5000;
      }

      this.stats[1] = Game.stepTowards(this.stats[1], 0, timeStep);
    }

    // Coins move into the shown cash only once time reaches 0, so the three counts run one after
    // another.
    if (this.stats[1] == 0) {
      int coinStep;
      if ((coinStep = this.stats[0] / 10) < 10) {
        coinStep = 10;
      }

      int coinsBefore = this.stats[0];
      this.stats[0] = Game.stepTowards(this.stats[0], 0, coinStep);
      this.stats[3] += coinsBefore - this.stats[0];
    }

    Renderer.drawSprite(g, 37, 4, px + 52, py + 64);

    for (int row = 0; row < 4; ++row) {
      int ry = py + 22 + row * 21;
      if (row > 1) {
        ry += 30;
      }

      Renderer.drawSprite(g, 37, 2, px + 10, ry - 5);
      Game.fontSet[1].draw(g, Strings.lookup("T" + (row + 28)), px + 62, ry, 24);
      this.statFrames[row] = (short) Renderer.drawSprite(g, row + 26, this.statFrames[row], px + 16, ry);
      String text;
      if (row == 0) {
        text = String.valueOf(this.stats[7]);
      } else if (row == 1) {
        text = Renderer.formatTime(this.stats[row]);
      } else {
        text = String.valueOf(this.stats[row]);
      }

      Game.fontSet[1].draw(g, text, px + 115, ry + 3, 24);
    }

    // The medal badge for silver (2) or gold (3) appears once the time count ends.
    if (this.stats[4] > 1 && this.stats[1] == 0) {
      Renderer.drawSprite(g, 37, this.stats[4] == 2 ? 12 : 11, px + 52, py + 64);
    }

    Renderer.drawSprite(g, 37, 5, px + 86, py + 148);
    Game.fontSet[1].draw(g, Strings.lookup("T5"), px + 105, py + 148 + 4, 17);
  }

  /**
   * Panel height grows by 25 px per goal row from a base of 50, so three goals give 125.
   */
  private void paintQuestPanel(Graphics g) {
    int rows = this.targets.length;
    int panelHeight = 50 + rows * 25;
    int[] panel = Renderer.drawPanel(g, 120, panelHeight, null, 35, 1);
    int px = panel[0];
    int py = panel[1];

    for (int row = 0; row < rows; ++row) {
      int ry = py + 20 + row * 25;
      Renderer.drawSprite(g, 37, 14, px + 10, ry);
      Renderer.drawSprite(g, 33, this.targets[row][0],
          px + 10, ry + 1);
      Renderer.drawSprite(g, 37, this.targets[row][3] == 0 ? 15 : 16, px + 10, ry);
      String text = formatCount(this.targets[row][2], 10000) + "/" + formatCount(this.targets[row][1], 10000);
      // A completed row shows required/required so the number never reads past the goal.
      if (this.targets[row][3] == 1) {
        text = formatCount(this.targets[row][1], 10000) + "/" + formatCount(this.targets[row][1], 10000);
      }

      Game.fontSet[2].draw(g, text, px + 86, ry + 6, 24);
    }

    Renderer.drawSprite(g, 37, 5, px + 41, py + panelHeight - 25);
    Game.fontSet[1].draw(g, Strings.lookup("T5"), px + 60, py + panelHeight - 25 + 3, 17);
  }

  private void paintSummary(Graphics g) {
    int[] panel = Renderer.drawPanel(g, 210, 180, Strings.lookup("T24"), 35, 0);
    int px = panel[0];
    int py = panel[1];
    Strings.lookupNumber("ILANG", 0);
    Game.fontSet[1].draw(g, Strings.lookup("T25"), px + 10, py + 17, 20);
    Game.fontSet[1].draw(g, Strings.lookup("T26"), px + 203, py + 17, 24);
    int rows = this.targets.length;

    for (int row = 0; row < rows; ++row) {
      int ry = py + 26 + row * 24;
      Renderer.drawSprite(g, 37, 1, px, ry);
      Renderer.drawSprite(g, 33, this.targets[row][0], px + 5, ry + 1);
      Game.fontSet[1].draw(g, "X", px + 22, ry + 7, 20);
      Game.fontSet[1].draw(g, formatCount(this.targets[row][1], 10000), px + 59, ry + 7, 24);
    }

    // Row 0 shows the base reward; rows 1 and 2 show the gold and silver bonuses beside their time
    // limits.
    int right = px + 210 - 20;

    for (int row = 0; row < 3; ++row) {
      int ry = py + 26 + row * 24;
      if (row > 0) {
        ry += 24;
      }

      String text = String.valueOf(this.rewards[row]);
      if (row != 0) {
        text = "+" + formatCount(this.rewards[row], 10000);
        String time = Renderer.formatTime(this.goldTime);
        if (row == 2) {
          time = Renderer.formatTime(this.silverTime);
        }

        Renderer.drawSprite(g, 37, 0, px + 105, ry);
        Game.fontSet[1].draw(g, time, right - 36, ry + 7, 24);
      }

      Game.fontSet[1].draw(g, text, right - 3, ry + 7, 24);
      Renderer.drawSprite(g, 28, 0, right, ry + 7);
    }

    Renderer.drawSprite(g, 37, 5, px + 86, py + 148);
    Game.fontSet[1].draw(g, Strings.lookup("T5"), px + 105, py + 148 + 7, 17);
  }

  /**
   * Returns 13 values: hero goods 0 to 9, then live courier counts for kinds 0, 1 and 2 at 10 to
   * 12.
   */
  public final int[] getStock() {
    int[] ctx = new int[13];
    int size = this.entities.length;

    int n;
    for (n = 0; n < size; ++n) {
      int kind;
      if (this.entities[n] != null && this.entities[n] instanceof Courier && (kind = ((Courier) this.entities[n]).kind) <= 2) {
        ++ctx[kind + 10];
      }
    }

    for (n = 0; n < 10; ++n) {
      ctx[n] = ((Hero) this.entities[0]).goods[n];
    }

    return ctx;
  }

  /**
   * Removes couriers of the kind in slot order until count are gone; a count of 0 or less never
   * matches, so every courier of that kind is removed.
   */
  public final void removeEntities(int kind, int count) {
    int removed = 0;
    int size = this.entities.length;

    for (int n = 0; n < size; ++n) {
      if (this.entities[n] != null && this.entities[n] instanceof Courier && kind == ((Courier) this.entities[n]).kind) {
        this.entities[n] = null;
        ++removed;
        if (removed == count) {
          return;
        }
      }
    }
  }

  /**
   * Draws and ages every live effect; a type's movement happens here as well as its drawing.
   */
  private void paintEffects(Graphics g) {
    int size = this.effects.length;

    for (int n = 0; n < size; ++n) {
      if (this.effects[n] != null) {
        if (this.effects[n][0] == 0) {
          // Type 0 text offset is life times step, so with life 7 and step 3 it starts 21 px below
          // positions[9] and rises 3 px per frame.
          int offset = this.effects[n][1] * this.effects[n][2];
          Game.fontSet[0].draw(g, String.valueOf(this.effects[n][3]), positions[9][0], positions[9][1] + offset, 0);
        } else if (this.effects[n][0] == 1) {
          // Type 1 goes from its start to positions[10] along a 5-step path; its remaining life is
          // the step index.
          int[] point = Renderer.ringPoint(this.effects[n][2], this.effects[n][3], this.effects[n][4], this.effects[n][5], 5, this.effects[n][1]);
          Renderer.drawSprite(g, 45, this.effects[n][6], point[0], point[1]);
        } else if (this.effects[n][0] == 2) {
          int[] lit = new int[this.effects[n][7]];

          for (int k = 0; k < this.effects[n][8]; ++k) {
            int index;
            // Type 2 lights a window of [8] points out of 10 that slides down as life falls: with
            // length 3 and life 12 only point 9 is lit, with life 10 points 7 to 9, and with life
            // 1 only point 0.
            if ((index = k + this.effects[n][1] - this.effects[n][8]) >= 0 && index < this.effects[n][7]) {
              lit[index] = 1;
            }
          }

          for (int k = 0; k < this.effects[n][7]; ++k) {
            if (lit[k] == 1) {
              int[] point = Renderer.ringPoint(this.effects[n][2], this.effects[n][3], this.effects[n][4], this.effects[n][5], 10, k);
              Renderer.drawSprite(g, 45, this.effects[n][6], point[0], point[1]);
            }
          }
        } else if (this.effects[n][0] == 3) {
          Renderer.drawSprite(g, 13, 4 - this.effects[n][1], this.effects[n][2], this.effects[n][3]);
        } else if (this.effects[n][0] == 7) {
          Renderer.drawSprite(g, 2, 4 - this.effects[n][1] + 21, this.effects[n][2], this.effects[n][3]);
        } else if (this.effects[n][0] == 4) {
          // Types 4 and 5 accelerate left or right while not frozen and end once off-screen by
          // setting life to 1 so the decrement below clears them.
          if (!this.frozen) {
            this.effects[n][2] -= this.effects[n][4];
            this.effects[n][4] += 5;
          }

          int xc = this.effects[n][2] + this.boardRect[0] - this.iconPos[5][0];
          int yc = this.effects[n][3] + this.boardRect[1] - this.iconPos[5][1];
          Renderer.drawSprite(g, iconIds[5], 10 + this.tick % 4, xc, yc);
          if (xc < -50) {
            this.effects[n][1] = 1;
          }
        } else if (this.effects[n][0] == 5) {
          if (!this.frozen) {
            this.effects[n][2] += this.effects[n][4];
            this.effects[n][4] += 2;
          }

          int xc = this.effects[n][2] + this.boardRect[0] - this.iconPos[5][0];
          int yc = this.effects[n][3] + this.boardRect[1] - this.iconPos[5][1];
          Renderer.drawSprite(g, iconIds[5], 2 + this.tick % 4, xc, yc);
          if (xc > Screen.width) {
            this.effects[n][1] = 1;
          }
        } else if (this.effects[n][0] == 6) {
          // Type 6 rises faster each frame; once above y 30 it spawns a type 7 puff at its carried
          // item and ends itself.
          this.effects[n][3] -= this.effects[n][4];
          this.effects[n][4] += 4;
          int xc = this.effects[n][2] + this.boardRect[0] - this.iconPos[5][0];
          int yc = this.effects[n][3] + this.boardRect[1] - this.iconPos[5][1];
          Renderer.drawSprite(g, iconIds[this.effects[n][5]], 9, xc, yc);
          Renderer.drawSprite(g, 44, this.effects[n][6], xc + this.carryOffsets[this.effects[n][5]][0], yc + this.carryOffsets[this.effects[n][5]][1]);
          if (this.effects[n][6] < 2) {
            ++this.effects[n][6];
          }

          if (yc < 30) {
            this.addEffect(new int[]{7, xc + this.carryOffsets[this.effects[n][5]][0], 10});
            this.effects[n][1] = 1;
          }
        }

        // Life drops only while not frozen, and an effect is removed when it reaches 0.
        if (!this.frozen) {
          --this.effects[n][1];
          if (this.effects[n][1] == 0) {
            this.effects[n] = null;
          }
        }
      }
    }
  }

  /**
   * Opens the pause menu only when no other overlay, ending or global pause is active, runs any
   * pending task between two half-second sleeps, closes hint, choice and detail views and freezes
   * the scene.
   */
  public final void suspend() {
    if (this.endCountdown == -1 && !this.introShown && !this.shopOpen && !this.questPanelOpen && !Game.paused) {
      this.menuOpen = true;
      Game.busy = false;
    }

    if (Game.pendingTask != null) {
      Game.sleep(500L);
      Game.pendingTask.process();
      Game.sleep(500L);
    }

    this.choiceOpen = false;
    Game.detailSlot = -1;
    this.tipId = -1;
    this.tipLines = -1;
    this.setPaused(true);
  }

  /**
   * Puts the effect in the first free slot; with all 30 taken it is dropped. spec[0] is the type
   * and the rest is copied into a type-specific layout.
   */
  public final void addEffect(int[] spec) {
    int size = this.effects.length;

    for (int n = 0; n < size; ++n) {
      if (this.effects[n] == null) {
        if (spec[0] == 0) {
          // A type 0 effect with value 0 is not shown.
          if (spec[1] == 0) {
            return;
          }

          this.effects[n] = new int[4];
          this.effects[n][0] = spec[0];
          this.effects[n][1] = 7;
          this.effects[n][2] = 3;
          this.effects[n][3] = spec[1];
        } else if (spec[0] == 1) {
          this.effects[n] = new int[7];
          this.effects[n][0] = spec[0];
          this.effects[n][1] = 5;
          this.effects[n][2] = spec[2];
          this.effects[n][3] = spec[3];
          this.effects[n][4] = positions[10][0];
          this.effects[n][5] = positions[10][1];
          this.effects[n][6] = spec[1];
        } else if (spec[0] == 2) {
          this.effects[n] = new int[9];
          this.effects[n][0] = spec[0];
          // Life is 10 plus the window length so the lit window enters from the top and leaves at
          // point 0.
          this.effects[n][1] = 10 + spec[1];
          this.effects[n][2] = positions[10][0];
          this.effects[n][3] = positions[10][1];
          this.effects[n][4] = spec[3];
          this.effects[n][5] = spec[4];
          this.effects[n][6] = spec[2];
          this.effects[n][7] = 10;
          this.effects[n][8] = spec[1];
        } else if (spec[0] == 3) {
          this.effects[n] = new int[4];
          this.effects[n][0] = spec[0];
          this.effects[n][1] = 4;
          this.effects[n][2] = spec[1];
          this.effects[n][3] = spec[2];
        } else if (spec[0] == 7) {
          Sound.play(Game.effectSound);
          this.effects[n] = new int[4];
          this.effects[n][0] = spec[0];
          this.effects[n][1] = 4;
          this.effects[n][2] = spec[1];
          this.effects[n][3] = spec[2];
        } else if (spec[0] == 4 || spec[0] == 5) {
          this.effects[n] = new int[5];
          this.effects[n][0] = spec[0];
          // Types 4, 5 and 6 start with a long life and are ended by their own movement checks in
          // paintEffects.
          this.effects[n][1] = 1000;
          this.effects[n][2] = spec[1];
          this.effects[n][3] = spec[2];
          this.effects[n][4] = spec[3];
        } else if (spec[0] == 6) {
          Sound.play(Game.effectSound);
          this.effects[n] = new int[7];
          this.effects[n][0] = spec[0];
          this.effects[n][1] = 1000;
          this.effects[n][2] = spec[2];
          this.effects[n][3] = spec[3];
          this.effects[n][4] = spec[1];
          this.effects[n][5] = spec[4];
          this.effects[n][6] = 0;
        }

        return;
      }
    }
  }

  /**
   * Resuming restarts the wall-time base; pausing resets tick so animations start from frame 0.
   */
  public final void setPaused(boolean paused) {
    if (!paused) {
      this.lastUpdate = System.currentTimeMillis();
    } else {
      this.tick = 0;
    }

    this.frozen = paused;
  }

  /**
   * Write order must stay identical to the read order in the byte[] constructor. Lengths, slot
   * numbers, levelIndex, customerSpeed and endCountdown are narrowed to one byte each, so they
   * must stay within byte range. An endCountdown of -1 survives the cast.
   */
  public final byte[] serialize() {
    ByteStream out;
    (out = new ByteStream(6494)).writeByte((byte) this.levelIndex);
    out.writeByte((byte) this.firstUnitSlot);
    out.writeByte((byte) this.customerSpeed);
    out.writeInt4(this.coins);
    out.writeInt4(this.goldTime);
    out.writeInt4(this.silverTime);
    out.writeByte((byte) this.endCountdown);
    out.writeBool(this.shopOpen);
    out.writeBool(this.usedHelp);
    out.writeBool(this.collectedParcel);
    out.writeBool(this.wasHit);
    out.writeByte((byte) this.targets.length);

    int n;
    for (n = 0; n < this.targets.length; ++n) {
      out.writeInts(this.targets[n]);
    }

    out.writeLong6(this.gameTimeMs);
    out.writeLong6(this.lastUpdate);
    out.writeByte((byte) this.spawnTimes.length);

    for (n = 0; n < this.spawnTimes.length; ++n) {
      out.writeInts(this.spawnTimes[n]);
    }

    out.writeInts(this.rewards);
    out.writeInts(this.counts);
    out.writeInts(this.plotPositions);
    out.writeInts(this.boardRect);
    out.writeShorts(this.statFrames);
    out.writeByte((byte) positions.length);

    for (n = 0; n < positions.length; ++n) {
      out.writeInts(positions[n]);
    }

    int used = 0;

    for (n = 0; n < this.effects.length; ++n) {
      if (this.effects[n] != null) {
        ++used;
      }
    }

    // Only live effects are written, preceded by their count; the reader packs them into the front
    // slots.
    out.writeByte((byte) used);

    for (n = 0; n < this.effects.length; ++n) {
      if (this.effects[n] != null) {
        out.writeInts(this.effects[n]);
      }
    }

    out.writeInts(this.plotSlots);
    used = 0;

    for (n = 0; n < this.entities.length; ++n) {
      if (this.entities[n] != null) {
        ++used;
      }
    }

    out.writeByte((byte) used);

    // Entities go out in slot order; each record carries its own slot, so restoring puts them back
    // in place.
    for (n = 0; n < this.entities.length; ++n) {
      if (this.entities[n] != null) {
        out.writeBytes(this.entities[n].serialize());
      }
    }

    return out.toBytes();
  }

  /**
   * true runs only the mid-level check; false runs the end-of-level checks. Each check first needs
   * the achievement missing both in Game.achieved and on the owner.
   */
  public final void checkAchievements(boolean stage) {
    if (stage) {
      if (Game.achieved[11] == 0 && !this.owner.isAchieved(11)) {
        int waiting = 0;
        int size = this.entities.length;

        for (int n = 0; n < size; ++n) {
          if (this.entities[n] != null && this.entities[n] instanceof Customer && ((Customer) this.entities[n]).kind == 5 && ((Customer) this.entities[n]).state == 0) {
            ++waiting;
          }
        }

        // Seven or more waiting kind-5 customers at once grant achievement 11.
        if (waiting >= 7) {
          this.owner.grantAchievement(11);
        }
      }
    } else {
      if (Game.achieved[14] == 0 && !this.owner.isAchieved(14) && this.endCountdown >= 0) {
        // Tally 4 grows at most once per scene through hadCollision, and not at all when a runner
        // already removed a walker.
        if (!this.hadCollision) {
          ++Game.tallies[4];
          this.hadCollision = true;
        }

        if (Game.tallies[4] >= 10) {
          this.owner.grantAchievement(14);
        }
      }

      if (Game.achieved[0] == 0 && !this.owner.isAchieved(0) && this.endCountdown >= 0 && !this.collectedParcel) {
        this.owner.grantAchievement(0);
      }

      if (Game.achieved[8] == 0 && !this.owner.isAchieved(8)) {
        if (this.endCountdown >= 0 && !this.wasHit) {
          ++Game.tallies[8];
        }

        if (Game.tallies[8] >= 3) {
          this.owner.grantAchievement(8);
        }
      }

      if (Game.achieved[9] == 0 && !this.owner.isAchieved(9) && this.levelIndex > 0 && this.endCountdown >= 0 && !this.roundCounted) {
        ++Game.tallies[3];
        this.roundCounted = true;
        if (Game.tallies[3] >= 3) {
          this.owner.grantAchievement(9);
        }
      }

      // 2400000 ms of game time is 40 minutes.
      if (Game.achieved[1] == 0 && !this.owner.isAchieved(1) &&
          this.gameTimeMs >= 2400000L) {
        this.owner.grantAchievement(1);
      }

      int all;
      if (Game.achieved[2] == 0 && !this.owner.isAchieved(2)) {
        all = 1;
        int size = Game.medals.length;

        // Achievement 2 needs a non-zero medal on every level; achievement 6 below needs medal 3
        // on every level.
        for (int n = 0; n < size; ++n) {
          if (Game.medals[n] == 0) {
            all = 0;
            break;
          }
        }

        if (all != 0) {
          this.owner.grantAchievement(2);
        }
      }

      if (Game.achieved[6] == 0 && !this.owner.isAchieved(6)) {
        all = 1;
        int size = Game.medals.length;

        for (int n = 0; n < size; ++n) {
          if (Game.medals[n] != 3) {
            all = 0;
            break;
          }
        }

        if (all != 0) {
          this.owner.grantAchievement(6);
        }
      }

      if (Game.achieved[7] == 0 && !this.owner.isAchieved(7) && Game.cash >= 1000000) {
        this.owner.grantAchievement(7);
      }

      if (Game.achieved[15] == 0 && !this.owner.isAchieved(15)) {
        all = 1;

        // Achievement 15 needs every building's two level values equal.
        for (int n = 0; n < Game.buildingLevels.length; ++n) {
          if (Game.buildingLevels[n][0] != Game.buildingLevels[n][1]) {
            all = 0;
            break;
          }
        }

        if (all != 0) {
          this.owner.grantAchievement(15);
        }
      }

      if (Game.achieved[4] == 0 && !this.owner.isAchieved(4) && Game.tallies[1] >= 100) {
        this.owner.grantAchievement(4);
      }

      if (Game.achieved[10] == 0 && !this.owner.isAchieved(10) && Game.tallies[2] >= 100) {
        this.owner.grantAchievement(10);
      }

      if (Game.achieved[5] == 0 && !this.owner.isAchieved(5) && !this.usedHelp && this.endCountdown >= 0 && this.levelIndex > 0) {
        this.owner.grantAchievement(5);
      }

      if (Game.achieved[13] == 0 && !this.owner.isAchieved(13) && Game.tallies[0] >= 500) {
        this.owner.grantAchievement(13);
      }

      if (Game.achieved[16] == 0 && !this.owner.isAchieved(16) && this.endCountdown >= 0 && Game.superFlags[3] == 1) {
        this.owner.grantAchievement(16);
      }

      if (Game.achieved[17] == 0 && !this.owner.isAchieved(17) && this.endCountdown >= 0 && Game.superFlags[1] == 1) {
        this.owner.grantAchievement(17);
      }

      if (Game.achieved[3] == 0 && !this.owner.isAchieved(3)) {
        all = 1;
        // Only the first 16 achievements are checked unless the extended set is on; achievement 3
        // needs all of them except itself.
        int limit = Game.extended ? Game.achieved.length : 16;

        for (int n = 0; n < limit; ++n) {
          if (Game.achieved[n] == 0 && n != 3 && !this.owner.isAchieved(n)) {
            all = 0;
            break;
          }
        }

        if (all != 0) {
          this.owner.grantAchievement(3);
        }
      }
    }
  }

  /**
   * Shows the panel for the ticker in slot index; its info[7] is the slot of the entity it serves,
   * whose picture is drawn by its describe code.
   */
  private void paintDetail(Graphics g, int index) {
    int px = Screen.width - 120 >> 1;
    int py = Screen.height - 120 >> 1;
    Game.noShade = true;
    Renderer.drawPanel(g, 120, 120, Strings.lookup("T118"), 35, 0);
    Game.noShade = false;
    int[] info = this.entities[index].describe();
    Renderer.drawSprite(g, 46, 5, px + 24, py + 28);
    int[] target;
    if ((target = this.entities[info[7]].describe())[0] == 0) {
      Renderer.drawSprite(g, 1, target[3] + (target[6] << 2) + 1,
          px + 30, py + 35);
    }

    if (target[0] == 5) {
      Renderer.drawSprite(g, 5, target[5] << 2, px + 36, py + 35);
    }

    if (target[0] == 3) {
      Renderer.drawSprite(g, 6, target[3], px + 36, py + 39);
    }

    if (target[0] == 6) {
      Renderer.drawSprite(g, 8, target[3], px + 40, py + 42);
    }

    // Label value and side come from the ticker's info[4] and info[3]; the limit of 9999 keeps
    // values up to 9999 in full.
    this.paintLabel(g, info[4], info[3], px + 70, py + 74, 9999);
    this.leftButton = new int[]{px + 13, py + 120 - 25, 38, 16};
    this.rightButton = new int[]{px + 68, py + 120 - 25, 38, 16};
    Renderer.drawSprite(g, 37, 5, this.rightButton[0], this.rightButton[1]);
    Renderer.drawSprite(g, 37, 5, this.leftButton[0], this.leftButton[1]);
    Game.fontSet[1].draw(g, Strings.lookup("T114"), this.rightButton[0] + 20, this.rightButton[1] + 3, 17);
    Game.fontSet[1].draw(g, Strings.lookup("T115"), this.leftButton[0] + 20, this.leftButton[1] + 3, 17);
  }

  /**
   * Lists five depot rows with price, icon and the row's flag frame; the pointer follows selected
   * at 21 px per row.
   */
  private void paintChoice(Graphics g, int selected) {
    int[] panel = Renderer.drawPanel(g, 120, 120, null, 35, 1);
    int px = panel[0];
    int py = panel[1];
    int[] depot = this.entities[7].describe();
    // Depot prices are halved while perks[2] is set.
    int divisor = Game.perks[2] != 0 ? 2 : 1;

    for (int row = 0; row < 5; ++row) {
      int price = Depot.prices[row] / divisor;
      int flag = depot[row + 3];
      int ry = py + row * 21 + 10;
      int rx = px + 10;
      Renderer.drawSprite(g, 37, 3, rx, ry);
      Renderer.drawSprite(g, 14, row + 2, rx, ry);
      Renderer.drawSprite(g, 47, 13, rx + 27, ry + 2);
      Renderer.drawSprite(g, 37, flag + 27, rx, ry);
      Game.fontSet[2].draw(g, String.valueOf(price), rx + 45, ry + 6, 0);
    }

    Renderer.drawSprite(g, 49, this.pausedTicks % 4, px + 100, py + selected * 21 + 22);
  }

  /**
   * Up to two goals go in the left column and the rest in a right column 63 px over.
   */
  private void paintIntro(Graphics g) {
    g.setColor(7517937);
    g.setClip(0, 0, Screen.width, Screen.height);
    g.fillRect(0, 0, Screen.width, Screen.height);
    int top = 15 + (Screen.height - 132 - 30 >> 1);
    Renderer.drawSprite(g, 55, 0, 0, 0);
    Renderer.drawSprite(g, 55, 1, 0, Screen.height - 132);
    Renderer.drawSprite(g, 55, 2, 0, top);
    Game.fontSet[0].draw(g, Strings.lookup("T25"), Screen.width >> 1, top + 5, 17);
    Game.fontSet[0].draw(g, Strings.lookup("T26"), Screen.width >> 1, top + 72, 17);
    Game.fontSet[0].draw(g, Strings.lookup("T24"), Screen.width >> 1, 0, 17);
    int leftRows = this.targets.length > 2 ? 2 : this.targets.length;
    int rightRows = this.targets.length > 2 ? this.targets.length - 2 : 0;

    for (int row = 0; row < leftRows; ++row) {
      int ry = top + 26 + row * 24;
      Renderer.drawSprite(g, 33, this.targets[row][0], 5, ry + 1);
      Game.fontSet[2].draw(g, "X", 22, ry + 7, 20);
      Game.fontSet[2].draw(g, formatCount(this.targets[row][1], 10000), 59, ry + 7, 24);
    }

    for (int row = 0; row < rightRows; ++row) {
      int ry = top + 26 + row * 24;
      Renderer.drawSprite(g, 33, this.targets[row + 2][0], 68, ry + 1);
      Game.fontSet[2].draw(g, "X", 85, ry + 7, 20);
      Game.fontSet[2].draw(g, formatCount(this.targets[row + 2][1], 10000), 122, ry + 7, 24);
    }

    Game.fontSet[2].draw(g, Renderer.formatTime(this.goldTime), 36, top + 95, 24);
    Game.fontSet[2].draw(g, Renderer.formatTime(this.silverTime), 36, top + 118, 24);
    String goldBonus = "+" + formatCount(this.rewards[1], 10000);
    Game.fontSet[2].draw(g, goldBonus, 80, top + 95, 24);
    String silverBonus = "+" + formatCount(this.rewards[2], 10000);
    Game.fontSet[2].draw(g, silverBonus, 80, top + 118, 24);
    String baseReward = formatCount(this.rewards[0], 10000);
    Game.fontSet[2].draw(g, baseReward, 107, top + 108, 24);
    Renderer.drawSprite(g, 37, 5, Screen.width - 38 >> 1, Screen.height - 17);
    Game.fontSet[1].draw(g, Strings.lookup("T5"), Screen.width >> 1, Screen.height - 16, 17);
  }

  /**
   * Uses the same counting steps as paintStatsPanel, so the score, then time, then coins count
   * down across frames.
   */
  private void paintEnd(Graphics g) {
    g.setColor(7517937);
    g.setClip(0, 0, Screen.width, Screen.height);
    g.fillRect(0, 0, Screen.width, Screen.height);

    int step;
    if ((step = this.stats[8] / 10) < 10) {
      step = 10;
    }

    int before = this.stats[8];
    this.stats[8] = Game.stepTowards(this.stats[8], 0, step);
    this.stats[7] += before - this.stats[8];
    if (this.stats[8] == 0) {
      int timeStep;
      if ((timeStep = this.stats[1] / 10) < 5000) {
        timeStep = 5000;
      }

      this.stats[1] = Game.stepTowards(this.stats[1], 0, timeStep);
    }

    if (this.stats[1] == 0) {
      int coinStep;
      if ((coinStep = this.stats[0] / 10) < 10) {
        coinStep = 10;
      }

      int coinsBefore = this.stats[0];
      this.stats[0] = Game.stepTowards(this.stats[0], 0, coinStep);
      this.stats[3] += coinsBefore - this.stats[0];
    }

    int top = 15 + (Screen.height - 132 - 30 >> 1);
    // The end layout sits 10 px higher than the intro layout.
    top -= 10;
    Renderer.drawSprite(g, 55, 0, 0, 0);
    Renderer.drawSprite(g, 55, 1, 0, Screen.height - 132);
    Renderer.drawSprite(g, 55, 3, 0, top);
    Game.fontSet[0].draw(g, Strings.lookup("T27"), Screen.width >> 1, 0, 17);
    int bx = Screen.width - 38 >> 1;
    int by = Screen.height - 25;
    by += 5;
    Renderer.drawSprite(g, 37, 5, bx, by);
    Game.fontSet[1].draw(g, Strings.lookup("T5"), Screen.width >> 1, by + 1, 17);

    for (int row = 0; row < 4; ++row) {
      int ry = top + 22 + row * 21;
      if (row > 1) {
        ry += 30;
      }

      int indent = 0;
      if (row > 1) {
        indent = 4;
      }

      Game.fontSet[1].draw(g, Strings.lookup("T" + (row + 28)), indent + 62, ry, 24);
      String text;
      if (row == 0) {
        text = String.valueOf(this.stats[7]);
      } else if (row == 1) {
        text = Renderer.formatTime(this.stats[row]);
      } else {
        text = String.valueOf(this.stats[row]);
      }

      Game.fontSet[2].draw(g, text, 115, ry + 3, 24);
    }

    if (this.stats[4] > 1 && this.stats[1] == 0) {
      Renderer.drawSprite(g, 37, this.stats[4] == 2 ? 12 : 11, 52, top + 64);
    }
  }

  /**
   * The shop screen, intro and end screen each replace the board view; otherwise the board is
   * drawn with every overlay stacked on top.
   */
  public final void paint(Graphics g) {
    if (this.shopOpen) {
      int top = Screen.height - 160 >> 1;
      int[][] orders = ((Shop) this.entities[4]).orders;
      this.shopCursor[3] = 0;

      // Counts the non-empty orders among 13; with none and focus on the list, the focus moves to
      // the buttons.
      for (int n = 0; n < 13; ++n) {
        if (orders[n][1] != 0) {
          ++this.shopCursor[3];
        }
      }

      if (this.shopCursor[3] == 0 && this.shopCursor[4] == 0) {
        this.shopCursor[0] = 0;
        this.shopCursor[4] = 1;
      }

      g.setColor(7517937);
      g.setClip(0, 0, Screen.width, Screen.height);
      g.fillRect(0, 0, Screen.width, Screen.height);
      Renderer.drawSprite(g, 53, 0, 0, 0);
      Renderer.drawSprite(g, 53, 1, 0, Screen.height - 114);
      Renderer.drawSprite(g, 53, 4, 0, top);
      Game.fontSet[0].draw(g, Strings.lookup("T49"), Screen.width >> 1,
          0, 17);
      int rows;
      // At most five orders are shown, starting at the scroll offset.
      if ((rows = this.shopCursor[3]) > 5) {
        rows = 5;
      }

      for (int row = 0; row < rows; ++row) {
        int ry = row * 17 + 40 + top;
        int[] order = orders[row + this.shopCursor[2]];
        Renderer.drawSprite(g, 47, order[0], 2, ry);
        Renderer.drawSprite(g, 47, 13, 40, ry);
        Renderer.drawSprite(g, 37, 13, 5, ry);
        Game.fontSet[2].draw(g, "X" + String.valueOf(order[1]),
            17, ry + 6, 0);
        Game.fontSet[2].draw(g, String.valueOf(order[2]), 55,
            ry + 6, 0);
      }

      // Up and down arrows appear only when there are orders above or below the visible five.
      if (this.shopCursor[2] != 0) {
        Renderer.drawSprite(g, 53, 2, 0, top);
      }

      if (this.shopCursor[2] + 5 < this.shopCursor[3]) {
        Renderer.drawSprite(g, 53, 3, 0, top);
      }

      int cx;
      int cy;
      // On the list the pointer is at column * 18 + 95 and row * 17 + 46; on the buttons it is at
      // x 35 or 90.
      if (this.shopCursor[4] == 0) {
        cx = this.shopCursor[0] * 18 + 95;
        cy = this.shopCursor[1] * 17 + 46 + top;
      } else {
        cy = top + 30;
        if (this.shopCursor[0] == 0) {
          cx = 35;
        } else {
          cx = 90;
        }
      }

      if (this.tipId == -1) {
        Renderer.drawSprite(g, 49, this.pausedTicks % 4, cx, cy);
      }

      int frame = this.entities[4].describe()[3] - 1;
      Renderer.drawSprite(g, 8, frame, 8, top + 130);
      Game.fontSet[0].draw(g, String.valueOf(((Shop) this.entities[4]).value), 45, top + 143, 17);
      int[][] slots = Renderer.markerPoints(38, frame, 0, top);
      int[][] lines = ((Shop) this.entities[4]).lines;
      int lineCount = lines.length;

      for (int n = 0; n < lineCount; ++n) {
        int lx = slots[n][0] + 50;
        int ly = slots[n][1] + 130;
        Renderer.drawSprite(g, 10, 0, lx, ly);
        int percent = lines[n][2];
        int barY = ly + 4;
        int barX = lx + 2;
        Renderer.drawSprite(g, 12, 1, barX, barY);
        // Each shop line has an 8 px tall bar; 50 percent sets the edge 4 px below barY.
        Renderer.clipEdge = barY + 8 * (100 - percent) / 100;
        Renderer.drawSprite(g, 12, 0, barX, barY);
        Renderer.clipEdge = 0;
      }

      if (this.tipId != -1) {
        this.paintHint(g, this.tipId, false);
      }

    } else if (this.introShown) {
      this.paintIntro(g);
    } else if (this.endCountdown == 0) {
      this.paintEnd(g);
    } else {
      Renderer.drawBackground(g, 0, 0, 0);
      for (int n = 0; n < 6; ++n) {
        // Plot ground sprites are drawn first so entities cover them; a zero slot marks an unused
        // entry.
        if (this.plotSlots != null
            && this.plotSlots[n] != 0) {
          int slot = this.plotSlots[n];
          int[] plotInfo;
          if ((plotInfo = this.entities[slot].describe())[0] == 0) {
            Renderer.drawSprite(g, 39, plotInfo[9], 0, 0);
            if (plotInfo[6] != 0) {
              Renderer.drawSprite(g, 1, 126, plotInfo[1],
                  plotInfo[2]);
            }
          }
        }
      }

      int[] order = this.sortedIndices();
      // Shadows for every board-relative entity (codes 1 and 9) are drawn before any body, using
      // the ground y in info[4].
      for (int n = 0; n < this.entities.length; ++n) {
        int[] info;
        if (this.entities[n] != null
            && ((info = this.entities[n].describe())[0] == 1 || info[0] == 9)) {
          Renderer.drawSprite(
              g, iconIds[info[3]], 1, info[1]
                  + this.boardRect[0]
                  - this.iconPos[info[3]][0],
              info[4]
                  + this.boardRect[1]
                  - this.iconPos[info[3]][1]);
        }
      }

      int[][] cells = ((Board) this.entities[6]).cells;
      for (int cx = 0; cx < 10; ++cx) {
        for (int cy = 0; cy < 10; ++cy) {
          if (cells[cx][cy] != 0) {
            // Cell values 1 to 4 use frame 0, 5 to 8 frame 1, and so on.
            Renderer.drawSprite(g, 22, cells[cx][cy] - 1 >> 2,
                cx * 7 + this.entities[6].x,
                cy * this.rowHeight + this.entities[6].y);
          }
        }
      }

      if (this.hasTarget) {
        Renderer.drawSprite(g, 54, this.tick % 2, positions[15][0],
            positions[15][1]);
      }

      // Order of drawing: slots 2 and 3, then the depth-sorted units, then the remaining fixed
      // slots.
      this.paintEntity(g, 2);
      this.paintEntity(g, 3);
      int orderCount = order.length;
      for (int n = 0; n < orderCount; ++n) {
        if (this.entities[order[n]] != null) {
          this.paintEntity(g, order[n]);
        }
      }

      for (int n = 0; n < 8; ++n) {
        if (this.entities[n] != null && n != 2 && n != 3) {
          this.paintEntity(g, n);
        }
      }

      int[] workerInfo = this.entities[2].describe();
      Renderer.drawSprite(g, 52, 0, positions[14][0],
          positions[14][1]);
      // While the pump action is selected and the worker is below level 5, the needle follows
      // pressure: 100 puts it 18 px down and 0 puts it 4 px up.
      if (this.selectedAction[2] == 11 && workerInfo[5] < 5) {
        Renderer.drawSprite(g, 52, 1, positions[14][0],
            positions[14][1]);
        Renderer.drawSprite(g, 52, 2, positions[14][0],
            positions[14][1] + this.pressure[0] * 22 / 100 - 4);
      }

      this.paintHud(g);
      Game.fontSet[2].draw(g, String.valueOf(this.coins), 1, Screen.height - 20, 0);
      int[] gauge;
      if (this.entities[4] != null && (gauge = ((Shop) this.entities[4]).gauge()) != null) {
        // At gauge 50 the marker shifts 15 px left; gauge[2] picks left or right text alignment.
        int shift = 30 * gauge[0] / 100;
        Renderer.drawSprite(g, 9, gauge[1] + 1, positions[11][0] + 30 - shift, positions[11][1] + 6 + gauge[3]);
        if (gauge[2] == 0) {
          Game.fontSet[2].draw(g, String.valueOf(((Shop) this.entities[4]).value), positions[11][0] + 30 - shift + 19, positions[11][1] + 119 + gauge[3], 20);
        } else {
          Game.fontSet[2].draw(g, String.valueOf(((Shop) this.entities[4]).value), positions[11][0] + 30 - shift, positions[11][1] + 119 + gauge[3], 24);
        }
      }

      this.paintEffects(g);
      this.paintFlashes(g);
      if (this.goalFlash != -1) {
        Renderer.drawSprite(g, 34, 7 - this.goalFlash, Screen.width - 140, 0);
        --this.goalFlash;
      }

      if (this.introShown) {
        this.paintSummary(g);
      }

      if (this.endCountdown == 0) {
        this.paintStatsPanel(g);
      }

      if (this.menuOpen) {
        this.paintMenu(g);
      }

      // The action pointer is drawn only when no overlay, hint, ending or global pause is active.
      if (this.tipId == -1 && this.endCountdown != 0 && !this.introShown && !this.menuOpen && !this.questPanelOpen && !this.choiceOpen && !Game.paused) {
        Renderer.drawSprite(g, 49, this.tick % 4, this.selectedAction[0], this.selectedAction[1]);
      }

      if (this.tipId != -1) {
        this.paintHint(g, this.tipId, false);
      }

      if (this.questPanelOpen) {
        this.paintQuestPanel(g);
      }

      if (Game.detailSlot != -1) {
        this.paintDetail(g, Game.detailSlot);
      }

      if (this.choiceOpen) {
        this.paintChoice(g, this.choiceCursor);
      }

      if (Game.paused) {
        this.paintMessage(g, Game.messageId);
      }
    }
  }

  /**
   * nextInt() % 473 lies in -472 to 472, so the sum is always 3737 to 4681 and Math.abs leaves it
   * unchanged.
   */
  static int randomRange() {
    return Math.abs(new Random().nextInt() % 473 + 4209);
  }

  /**
   * Draws message id inside a panel; ids below 7 get a title. Ids 1, 2, 6 and 7 show two buttons
   * and the others one.
   */
  private void paintMessage(Graphics g, int id) {
    String title = null;
    if (id < 7) {
      title = id != 6 ? Strings.lookup("M8") : Strings.lookup("T48");
    }

    int[] panel = Renderer.drawPanel(g, 120, 120, title, 35, 0);
    int px = panel[0];
    int py = panel[1];
    String text = " ";
    if (id == 1) {
      if (Strings.smsMode) {
        text = Strings.lookup("SCR_SMS_QWE");
      } else {
        text = Strings.lookup("GTSQ");
      }

      int at;
      // Only the first occurrence of each placeholder is replaced.
      if ((at = text.indexOf("%ss%")) != -1) {
        text = text.substring(0, at)
            + Game.characters[Game.activeSlot].name
            + text.substring(at + "%ss%".length());
      }

      if ((at = text.indexOf("%pr%")) != -1) {
        text = text.substring(0, at)
            + Strings.lookup("SCR_SMS_PR")
            + text.substring(at + "%pr%".length());
      }
    } else if (id == 2) {
      text = Strings.lookup("VIPREG");
    } else if (id == 3) {
      text = Strings.lookup("er" + Settings.region);
    } else if (id != 4 && id != 8) {
      if (id == 5 || id == 9) {
        text = Strings.lookup("sms_fail");
      } else if (id == 6) {
        text = Strings.lookup("T170");
      } else if (id == 7) {
        text = Strings.lookup("BG_SMS_QWE");
      }
    } else {
      text = Strings.lookup("sms_ok");
    }

    this.tipLines = Renderer.wrapText(g, text, 1, px + 60, py + 17, 17, 103, 0);
    if (id != 1 && id != 2 && id != 6 && id != 7) {
      int bx = Screen.width - 38 >> 1;
      this.leftButton = new int[]{bx, py + 120 - 23 - 8, 38, 16};
      Renderer.drawSprite(g, 37, 5, this.leftButton[0], this.leftButton[1]);
      Game.fontSet[1].draw(g, Strings.lookup("T5"), this.leftButton[0] + 20, this.leftButton[1] + 3, 17);
    } else {
      this.leftButton = new int[]{px + 20, py + 120 - 23, 38, 16};
      this.rightButton = new int[]{px + 120 - 20 - 38, py + 120 - 23, 38, 16};
      Renderer.drawSprite(g, 37, 5, this.rightButton[0], this.rightButton[1]);
      Renderer.drawSprite(g, 37, 5, this.leftButton[0], this.leftButton[1]);
      Game.fontSet[1].draw(g, Strings.lookup("T114"), this.rightButton[0] + 20,
          this.rightButton[1] + 3, 17);
      Game.fontSet[1].draw(g, Strings.lookup("T115"), this.leftButton[0] + 20,
          this.leftButton[1] + 3, 17);
    }
  }

  /**
   * Measures the hint once, sizes the box, picks an arrow anchor for the hint, places and clamps
   * the box and draws text, button and bouncing arrow.
   */
  private void paintHint(Graphics g, int hint, boolean unused) {
    if (this.tipLines == -1) {
      this.tipLines = Renderer.wrapText(g, Strings.lookup("T" + (hint + 82)),
          1, 10000, 1000, 17, Palette.wrapWidth, -2);
    }

    int lineHeight = 8;
    // With language 9 the line height follows the font when it is above 8.
    if (Strings.lookupNumber("ILANG", 0) == 9
        && 8 < Game.fontSet[0].lineHeight() + 2) {
      lineHeight = Game.fontSet[0].lineHeight() + 2;
    }

    int boxHeight;
    // Height is lines * lineHeight + 32 with a floor of 40: 3 lines at 8 px give 56.
    if ((boxHeight = this.tipLines * lineHeight + 32) < 40) {
      boxHeight = 40;
    }

    int ax = Game.anchors[hint][0];
    int ay = Game.anchors[hint][1];
    int[] spot;
    // Most hints point at the thing they describe, found by its current position; other hints use
    // their preset anchor.
    if (hint == 0) {
      ax = positions[14][0] + 15;
      ay = positions[14][1] + 15;
    } else if (hint == 1) {
      spot = this.findStarvingCourier(0);
      ax = spot[0] + this.boardRect[0] + 20;
      ay = spot[1] + this.boardRect[1] - 15;
    } else if (hint >= 20 && hint <= 22) {
      spot = this.findStarvingCourier(hint - 20);
      ax = spot[0] + this.boardRect[0] + 5;
      ay = spot[1] + this.boardRect[1] - 12;
    } else if (hint == 3) {
      spot = this.findParcel(6);
      ax = spot[0] + 20;
      ay = spot[1] + 17;
    } else if (hint == 12) {
      ax = positions[15][0] + 20;
      ay = positions[15][1] + 24;
      ay -= 15;
    } else if (hint != 11 && hint != 13) {
      if (hint != 23 && hint != 24) {
        if (hint == 17) {
          spot = this.findIdlePlot(0);
          if (spot[0] == -17 && spot[1] > 40) {
            spot[0] += 5;
          }

          ax = spot[0] + 20;
          ay = spot[1] + 20;
        } else if (hint >= 25 && hint <= 30) {
          spot = this.findIdlePlot(hint - 25);
          ax = spot[0] + 20;
          ay = spot[1] + 20;
        } else if (hint == 18) {
          spot = this.findTicker();
          if (spot[0] == 2) {
            spot[0] = -12;
          }

          ax = spot[0] + 20;
          ay = spot[1] + 20;
        }
      } else {
        spot = this.findFreeCustomer(hint - 23 + 3);
        ax = spot[0] + this.boardRect[0] + 10;
        ay = spot[1] + this.boardRect[1] - 25;
      }
    } else {
      spot = this.findFreeCustomer(5);
      ax = spot[0] + this.boardRect[0] + 10;
      ay = spot[1] + this.boardRect[1] - 25;
    }

    int[] box = Game.layoutBox(ax, ay, 120, boxHeight);
    // Hint 2 keeps its raw anchor and forces arrow direction 0; other hints take the arrow point
    // from the box layout.
    if (hint == 2) {
      box[2] = 0;
    } else {
      ax = box[3];
      ay = box[4];
    }

    // The box is kept 5 px inside each screen edge.
    if (box[0] < 0) {
      box[0] = 5;
    }

    if (box[1] < 0) {
      box[1] = 5;
    }

    if (box[0] + 120 > Screen.width) {
      box[0] = Screen.width - 5 - 120;
    }

    if (box[1] + boxHeight > Screen.height) {
      box[1] = Screen.height - 5 - boxHeight;
    }

    Renderer.drawPanelAt(g, 120, boxHeight, null, 35, 1, box);
    Renderer.wrapText(g, Strings.lookup("T" + (hint + 82)), 1, box[0] + 60,
        box[1] + 5, 17, Palette.wrapWidth, -2);
    int buttonX = box[0] + 41;
    int buttonY = box[1] + boxHeight - 22;
    Renderer.drawSprite(g, 37, 5, buttonX, buttonY);
    Game.fontSet[1].draw(g, Strings.lookup("T5"), box[0] + 60, buttonY + 2, 17);
    int[] arrow = Game.pointerOffset(this.pausedTicks, box[2]);
    Renderer.drawSprite(g, 41, box[2], ax + arrow[0], ay + arrow[1]);
  }

  /**
   * Shows a hint, freezes the scene, marks it as seen and stamps the time for spacing the next
   * one.
   */
  private void showTip(int id) {
    this.tipId = id;
    this.setPaused(true);
    Game.tipsShown[id] = 1;
    this.lastTipTime = this.gameTimeMs;
  }

  /**
   * Shows at most one hint per call, and only when no other overlay or ending is active; the first
   * matching condition in the chain wins.
   */
  private void checkTutorial() {
    if (this.tipId == -1 && !this.introShown && !Game.paused && Game.detailSlot == -1 && !this.menuOpen && this.endCountdown == -1) {
      // Time since the last hint in game ms; most later hints need 3000 or 5000 of it.
      int sinceTip = (int) (this.gameTimeMs - this.lastTipTime);
      if (Game.tipsShown[0] == 0 && this.gameTimeMs > 3000L) {
        this.showTip(0);
      } else if (Game.tipsShown[20] == 0 && sinceTip > 3000 && this.findStarvingCourier(0) != null) {
        this.showTip(20);
      } else if (Game.tipsShown[1] == 0 && Game.tipsShown[0] == 1 && sinceTip > 3000 && this.findStarvingCourier(0) != null) {
        this.showTip(1);
      } else if (Game.tipsShown[2] == 0 && Game.tipsShown[1] == 1 && sinceTip > 3000) {
        this.showTip(2);
      } else if (Game.tipsShown[3] == 0 && Game.tipsShown[2] == 1 && sinceTip > 3000) {
        int[] parcel;
        if ((parcel = this.findParcel(6)) != null && parcel[2] == 6) {
          this.showTip(3);
        }

      } else if (Game.tipsShown[4] == 0 && Game.tipsShown[3] == 1 && sinceTip > 3000) {
        this.showTip(4);
      } else if (Game.tipsShown[5] == 0 && Game.tipsShown[4] == 1 && ((Worker) this.entities[2]).watered == 0 && sinceTip > 3000) {
        this.showTip(5);
      } else if (Game.tipsShown[7] == 0 && sinceTip > 5000 && this.levelIndex == 1) {
        this.showTip(7);
      } else if (Game.tipsShown[8] == 0 && sinceTip > 5000 && this.levelIndex == 1 && ((Hero) this.entities[0]).total > 0 && this.effects[0] == null) {
        this.showTip(8);
      } else if (Game.tipsShown[9] == 0 && Game.tipsShown[8] == 1 && ((Hero) this.entities[0]).total > 0 && this.shopOpen) {
        this.showTip(9);
      } else if (Game.tipsShown[11] == 0 && this.findFreeCustomer(5) != null) {
        this.showTip(11);
      } else if (Game.tipsShown[12] == 0 && Game.tipsShown[11] == 1 && this.tipId == -1 && this.findFreeCustomer(5) != null) {
        this.showTip(12);
      } else if (Game.tipsShown[13] == 0 && this.tipId == -1 && this.findFreeCustomer(5) != null) {
        if (this.findFreeCustomer(5)[2] != 0) {
          this.showTip(13);
        }

      } else if (Game.tipsShown[17] == 0 && this.coins >= 200 && this.findIdlePlot(0) != null) {
        this.showTip(17);
      } else if (Game.tipsShown[18] == 0 && this.findTicker() != null) {
        this.showTip(18);
      } else if (Game.tipsShown[19] == 0 && !((Hero) this.entities[0]).started) {
        this.showTip(19);
      } else if (Game.tipsShown[21] == 0 && sinceTip > 5000 && this.findStarvingCourier(1) != null) {
        this.showTip(21);
      } else if (Game.tipsShown[22] == 0 && sinceTip > 5000 && this.findStarvingCourier(2) != null) {
        this.showTip(22);
      } else if (Game.tipsShown[23] == 0 && sinceTip > 5000 && this.findFreeCustomer(3) != null) {
        this.showTip(23);
      } else if (Game.tipsShown[24] == 0 && sinceTip > 5000 && this.findFreeCustomer(4) != null) {
        this.showTip(24);
      } else if (Game.tipsShown[25] == 0 && sinceTip > 5000 && this.findIdlePlot(0) != null) {
        if (this.findIdlePlot(0)[2] > 0) {
          this.showTip(25);
        }

      } else if (Game.tipsShown[26] == 0 && sinceTip > 5000 && this.findIdlePlot(1) != null) {
        if (this.findIdlePlot(1)[2] > 0) {
          this.showTip(26);
        }

      } else if (Game.tipsShown[27] == 0 && sinceTip > 5000 && this.findIdlePlot(2) != null) {
        if (this.findIdlePlot(2)[2] > 0) {
          this.showTip(27);
        }

      } else if (Game.tipsShown[28] == 0 && sinceTip > 5000 && this.findIdlePlot(3) != null) {
        if (this.findIdlePlot(3)[2] > 0) {
          this.showTip(28);
        }

      } else if (Game.tipsShown[29] == 0 && sinceTip > 5000 && this.findIdlePlot(4) != null) {
        if (this.findIdlePlot(4)[2] > 0) {
          this.showTip(29);
        }

      } else if (Game.tipsShown[30] == 0 && sinceTip > 5000 && this.findIdlePlot(5) != null) {
        if (this.findIdlePlot(5)[2] > 0) {
          this.showTip(30);
        }

      } else if (Game.tipsShown[31] == 0 && ((Worker) this.entities[2]).level == 5 && ((Worker) this.entities[2]).state == 0) {
        this.showTip(31);
      }
    }
  }

  /**
   * Side 0 or 1; a flash already running is not restarted, but wasHit is set either way.
   */
  public final void flashRefusal(int side) {
    this.wasHit = true;
    if (this.hitFlash[side] == 0) {
      this.hitFlash[side] = 50;
    }
  }

  /**
   * Each flash shakes by 0 or 1 px, mirrored horizontally for side 1, and uses frame + 2 on its
   * first and last frame.
   */
  private void paintFlashes(Graphics g) {
    for (int n = 0; n < this.hitFlash.length; ++n) {
      if (this.hitFlash[n] > 0) {
        int dy;
        int dx = dy = this.tick % 2;
        if (n == 1) {
          dx = -dx;
        }

        int frame = n;
        if (this.hitFlash[n] < 2 || this.hitFlash[n] > 49) {
          frame += 2;
        }

        Renderer.drawSprite(g, 43, frame, Game.anchors[n + 32][0] + dx, Game.anchors[n + 32][1] + dy);
        --this.hitFlash[n];
      }
    }
  }

  /**
   * Rebuilds all action rows: four fixed rows, the shop row on levels above 0 when the shop allows
   * it, the depot row when anything can be bought, one row per plot and a customer row when one is
   * waiting.
   */
  public final void buildActions(int mode) {
    this.actions = new int[100][5];
    int count = 0;
    ++count;
    // Fixed row types: 5 worker, 10 goal panel, 3 hero, 11 pump.
    this.setAction(0, this.actionAnchors[0], 5, 2);
    ++count;
    this.setAction(1, this.actionAnchors[1], 10, -1);
    ++count;
    this.setAction(2, this.actionAnchors[13], 3, 0);
    ++count;
    this.setAction(3, this.actionAnchors[15], 11, -1);
    int[] shopInfo = this.entities[4].describe();
    if (this.levelIndex != 0 && shopInfo[5] != 0) {
      ++count;
      this.setAction(4, this.actionAnchors[14], 6, 4);
    }

    int depotAction = -1;
    this.entities[7].describe();
    if (this.canBuyAnimal()) {
      depotAction = count;
      this.setAction(count++, new int[]{5, 5}, 8, 0);
    }

    if (this.plotSlots != null) {
      for (int n = 0; n < 6; ++n) {
        if (this.plotSlots[n] != 0) {
          this.setAction(count++, this.actionAnchors[this.plotPositions[n] + 7], 0, this.plotSlots[n]);
        }
      }
    }

    // A waiting customer takes the pointer; modes 1 and 3, or mode 2 without a depot row, move it
    // to the hero row. Otherwise selectedAction keeps referring to the row from the previous
    // array.
    this.hasTarget = this.findFreeCustomer(5) != null;
    if (this.hasTarget) {
      this.setAction(count++, this.actionAnchors[16], 12, -1);
      this.selectedAction = this.actions[count - 1];
    } else if (mode == 1 || mode == 2 && depotAction == -1 || mode == 3) {
      this.selectedAction = this.actions[2];
    }

    this.actionCount = count;
  }

  /**
   * One game step: counters and expiry, countdown, collisions, pump gauge, clock, spawns, entity
   * updates, tallies, goals, ending stats and hints, in that order.
   */
  public final void update() {
    if (!this.frozen) {
      ++this.tick;
    } else {
      ++this.pausedTicks;
    }

    // Counts down the stored launch counters; once one runs out the game exits
    if (expiryTime < 0L) {
      for (int n = 0; n < fonts.length; ++n) {
        long stored;
        // Only stored values with no bits above bit 30 set are counted down and written back; 4682
        // is the default passed when the key holds no number.
        if (((stored = Strings.lookupNumber(fonts[n], 4682)) & ~0x7fffffffL) == 0L) {
          long remaining;
          if ((remaining = stored - 1L) <= 0L) {
            expiryTime = System.currentTimeMillis();
          }

          Strings.writeCounter(fonts[n], String.valueOf(remaining));
        }
      }
    }

    if (expiryTime > 0L) {
      this.setPaused(true);
      this.owner.exitGame(99);
      return;
    }

    // A global pause stops everything below, including the game clock.
    if (Game.paused) {
      return;
    }

    // During the countdown every overlay is forced shut on each update. Reaching 0 stops the
    // music, plays the ending track chosen by medal (once, guarded by endingPlayed) and pauses the
    // scene.
    if (this.endCountdown > 0) {
      --this.endCountdown;
      this.tipId = -1;
      this.tipLines = -1;
      this.shopOpen = false;
      this.introShown = false;
      this.questPanelOpen = false;
      this.choiceOpen = false;
      this.menuOpen = false;
      Game.detailSlot = -1;
      if (this.endCountdown == 0) {
        Game.stopTrack();
        Game.busy = false;
        if (!this.endingPlayed) {
          if (Strings.defaultEnding) {
            Game.playTrack(2, false);
          } else if (this.stats[4] == 1) {
            Game.playTrack(2, false);
          } else if (this.stats[4] == 2) {
            Game.playTrack(8, false);
          } else if (this.stats[4] == 3) {
            Game.playTrack(7, false);
          }

          this.endingPlayed = true;
        }

        this.setPaused(true);
      }
    }

    // Walkers are couriers and customers whose box[5] is 0, runners customers whose box[5] is 1;
    // box[4] is the slot and box[6] the icon kind.
    int[][] walkers = new int[this.entities.length][];
    int[][] parcels = new int[this.entities.length][];
    int[][] runners = new int[50][];
    int walkerCount = 0;
    int parcelCount = 0;
    int runnerCount = 0;
    int size = this.entities.length;

    for (int n = 0; n < size; ++n) {
      if (this.entities[n] != null) {
        if (this.entities[n] instanceof Courier) {
          walkers[walkerCount++] = ((Courier) this.entities[n]).hitBox();
        } else if (this.entities[n] instanceof Parcel) {
          parcels[parcelCount++] = ((Parcel) this.entities[n]).hitBox();
        } else if (this.entities[n] instanceof Customer) {
          int[] box;
          if ((box = ((Customer) this.entities[n]).hitBox())[5] == 0) {
            walkers[walkerCount++] = box;
          }

          if (box[5] == 1) {
            runners[runnerCount++] = box;
          }
        }
      }
    }

    // A runner touching a walker removes it with a rising type 6 effect; touching a parcel removes
    // it with a puff.
    for (int r = 0; r < runnerCount; ++r) {
      for (int w = 0; w < walkerCount; ++w) {
        if (this.entities[walkers[w][4]] != null && Renderer.collides(runners[r], walkers[w])) {
          this.addEffect(new int[]{6, 10,
              this.entities[walkers[w][4]].x,
              this.entities[walkers[w][4]].y,
              walkers[w][6]});
          this.entities[walkers[w][4]] = null;
          this.hadCollision = true;
        }
      }

      for (int p = 0; p < parcelCount; ++p) {
        if (this.entities[parcels[p][4]] != null && Renderer.collides(runners[r], parcels[p])) {
          this.addEffect(new int[]{7,
              this.entities[parcels[p][4]].x,
              this.entities[parcels[p][4]].y});
          this.entities[parcels[p][4]] = null;
        }
      }
    }

    this.checkAchievements(true);
    // The gauge moves 10 per update between 0 and 100 and bounces at each end: 90, 100, 90 and so
    // on.
    if (!this.frozen && this.selectedAction[2] == 11) {
      this.pressure[0] += 10 * this.pressure[1];
      if (this.pressure[0] >= 100) {
        this.pressure[0] = 100;
        this.pressure[1] = -1;
      }

      if (this.pressure[0] <= 0) {
        this.pressure[0] = 0;
        this.pressure[1] = 1;
      }
    }

    if (!this.frozen) {
      // Wall time since the previous unfrozen update; with lastUpdate reset on resume, paused time
      // is never added.
      int elapsed = (int) (System.currentTimeMillis() - this.lastUpdate);
      this.gameTimeMs += elapsed;
      long now = this.gameTimeMs;

      // Each timed kind-5 spawn fires once after its due time; if no slot is free it is tried
      // again next update.
      for (int n = 0; n < this.spawnTimes.length; ++n) {
        if (this.spawnTimes[n][1] == 0
            && this.spawnTimes[n][0] < now && this.spawnUnit(5)) {
          this.spawnTimes[n][1] = 1;
        }
      }

      size = this.entities.length;

      for (int n = 0; n < size; ++n) {
        if (this.entities[n] != null) {
          this.entities[n].update(elapsed);
          // Finished kind-5 customers free their linked partner and finished parcels leave a puff
          // before the slot is cleared.
          if (this.entities[n].isDone()) {
            if (this.entities[n] instanceof Customer && ((Customer) this.entities[n]).kind == 5) {
              this.releaseDog(n);
            }

            if (this.entities[n] instanceof Parcel) {
              this.addEffect(new int[]{7, this.entities[n].x, this.entities[n].y});
            }

            this.entities[n] = null;
          }
        }
      }

      this.lastUpdate = System.currentTimeMillis();
    }

    // Courier counts per kind are rebuilt from scratch each update, so goals on items 10 to 12
    // count live couriers.
    int[] perKind = new int[3];
    size = this.entities.length;

    for (int n = 8; n < size; ++n) {
      if (this.entities[n] != null && this.entities[n] instanceof Courier) {
        ++perKind[((Courier) this.entities[n]).kind];
      }
    }

    for (int n = 0; n < 3; ++n) {
      this.counts[n + 10] = perKind[n];
    }

    this.counts[13] = this.coins;

    // A goal row latches done once its tally reaches the requirement and stays done even if the
    // tally falls.
    for (int n = 0; n < this.targets.length; ++n) {
      if (this.targets[n][3] == 0) {
        this.targets[n][2] = this.counts[this.targets[n][0]];
        if (this.targets[n][2] >= this.targets[n][1]) {
          this.targets[n][3] = 1;
          this.targets[n][5] = -10;
          this.goalFlash = 7;
        }
      }
    }

    // While any goal is open the step ends here with a hint check, so stats stay null; otherwise
    // the countdown starts at 10 and every overlay closes.
    if (this.endCountdown == -1) {
      for (int n = 0; n < this.targets.length; ++n) {
        if (this.targets[n][3] == 0) {
          this.endCountdown = -1;
          this.checkTutorial();
          return;
        }
      }

      this.introShown = false;
      this.questPanelOpen = false;
      this.choiceOpen = false;
      this.shopOpen = false;
      this.menuOpen = false;
      this.tipId = -1;
      this.tipLines = -1;
      Game.detailSlot = -1;
      this.endCountdown = 10;
    }

    // Built once. Medal 3 before goldTime adds the gold bonus, 2 before silverTime adds the silver
    // bonus, else 1. Each 20 ms left before silverTime is one score point: 150000 against 90000
    // gives 3000, so [9] is 4000.
    if (this.stats == null) {
      this.stats = new int[10];
      this.stats[0] = this.coins;
      this.stats[1] = (int) this.gameTimeMs;
      int reward = this.rewards[0];
      this.stats[4] = 1;
      if (this.gameTimeMs < this.goldTime) {
        reward += this.rewards[1];
        this.stats[4] = 3;
      } else if (this.gameTimeMs < this.silverTime) {
        reward += this.rewards[2];
        this.stats[4] = 2;
      }

      this.stats[2] = reward;
      this.stats[3] = Game.cash;
      this.stats[5] = reward;
      this.stats[6] = this.coins;
      this.stats[7] = 1000;
      this.stats[8] = 0;
      if (this.gameTimeMs < this.silverTime) {
        this.stats[8] = (int) ((this.silverTime - this.gameTimeMs) / 20L);
      }

      this.stats[9] = this.stats[7] + this.stats[8];
    }

    this.checkTutorial();
  }

  /**
   * Routes a key by priority: shop screen without a hint, then the ticker detail panel, then the
   * pump action, then key 5 and key 13 by the selected row's type.
   */
  public final void handleKey(int key) {
    if (this.shopOpen && this.tipId == -1) {
      if (key == 6) {
        ((Shop) this.entities[4]).select(0, null);
      }

      if (key == 5 || key == 4) {
        if (this.shopCursor[4] == 0) {
          ((Shop) this.entities[4]).select(1, this.shopCursor);
        } else if (this.shopCursor[4] == 1) {
          if (this.shopCursor[0] == 1) {
            ((Shop) this.entities[4]).select(2, null);
          } else {
            ((Shop) this.entities[4]).select(3, null);
          }
        }
      }

      if (key == 1 && this.shopCursor[0] != 0) {
        --this.shopCursor[0];
      }

      if (key == 0 && this.shopCursor[0] != 1) {
        ++this.shopCursor[0];
      }

      if (key == 2) {
        if (this.shopCursor[1] > 0) {
          --this.shopCursor[1];
        } else if (this.shopCursor[2] > 0) {
          --this.shopCursor[2];
        } else if (this.shopCursor[2] == 0) {
          this.shopCursor[4] = 1;
        }
      }

      if (key == 3) {
        if (this.shopCursor[4] == 1) {
          this.shopCursor[4] = 0;
          return;
        }

        int maxRow = 4;
        // With 3 orders and no scroll the row stops at 2; otherwise it stops at 4 and further
        // presses scroll while orders remain below.
        if (this.shopCursor[2] == 0 && this.shopCursor[1] + this.shopCursor[2] + 1 >= this.shopCursor[3]) {
          maxRow = this.shopCursor[3] - 1;
        }

        if (this.shopCursor[1] < maxRow) {
          ++this.shopCursor[1];
          return;
        }

        if (this.shopCursor[1] + this.shopCursor[2] + 1 < this.shopCursor[3]) {
          ++this.shopCursor[2];
        }
      }
    } else if (Game.detailSlot != -1) {
      // Key 4 presses the ticker and closes the panel; key 6 only closes it.
      if (key == 4) {
        ((Ticker) this.entities[Game.detailSlot]).press();
      }

      if (key == 4 || key == 6) {
        Game.detailSlot = -1;
        this.setPaused(false);
      }

    } else if (this.selectedAction[2] == 11) {
      if (key == 5) {
        // Below level 5 the worker is pumped with the current gauge value; at level 5 it is
        // activated instead.
        if (this.entities[2].describe()[5] < 5) {
          ((Worker) this.entities[2]).pump(this.pressure[0]);
        } else {
          ((Worker) this.entities[2]).activate();
        }
      }

    } else if (key == 5) {
      if (this.selectedAction[2] == 10) {
        this.questPanelOpen = true;
        this.setPaused(true);
        return;
      }

      if (this.selectedAction[2] == 8) {
        if (this.canBuyAnimal()) {
          this.choiceOpen = true;
          this.frozen = true;
        }
      } else if (this.selectedAction[2] == 0) {
        // A plot at level 0 forwards the press to its ticker at plot slot + 1, and a filled
        // plot accepts it only when ready.
        if (((Plot) this.entities[this.selectedAction[3]]).level == 0) {
          this.entities[this.selectedAction[3] + 1].activate();
        } else if (((Plot) this.entities[this.selectedAction[3]]).isReady()) {
          this.entities[this.selectedAction[3]].activate();
        }
      } else if (this.selectedAction[2] == 5) {
        if (((Worker) this.entities[this.selectedAction[3]]).isReady()) {
          this.entities[this.selectedAction[3]].activate();
        }
      } else if (this.selectedAction[2] == 6) {
        // The shop row works only on levels above 0 and only when a courier of kind 0 to 2 exists
        // or the hero holds any goods.
        boolean allowed = this.levelIndex != 0;
        if (allowed) {
          allowed = false;
          int count = this.entities.length;

          for (int n = 0; n < count; ++n) {
            if (this.entities[n] != null && this.entities[n] instanceof Courier && ((Courier) this.entities[n]).kind <= 2) {
              allowed = true;
              break;
            }
          }

          if (!allowed) {
            for (int n = 0; n < 10; ++n) {
              if (((Hero) this.entities[0]).goods[n] > 0) {
                allowed = true;
                break;
              }
            }
          }
        }

        if (allowed) {
          this.entities[this.selectedAction[3]].activate();
        }
      } else if (this.selectedAction[2] == 12) {
        if (this.findFreeCustomer(5) != null) {
          int count = this.entities.length;

          for (int n = 0; n < count; ++n) {
            if (this.entities[n] instanceof Customer && ((Customer) this.entities[n]).kind == 5 && ((Customer) this.entities[n]).state == 0) {
              ((Customer) this.entities[n]).activate();
            }
          }
        }
      } else if (this.selectedAction[2] == 3) {
        boolean found = false;
        int count = this.entities.length;

        for (int n = 0; n < count; ++n) {
          // The test reads as (a parcel) or canCollect, and canCollect returns false for an empty
          // slot.
          if (this.entities[n] != null && this.entities[n] instanceof Parcel || this.canCollect(this.entities[n])) {
            found = true;
            break;
          }
        }

        if (found) {
          this.entities[this.selectedAction[3]].activate();
        }
      }
    } else if (key == 13) {
      // Key 13 activates the ticker paired with the selected target in slot target + 1 when it can
      // activate.
      if (this.selectedAction[2] == 0) {
        if (((Ticker) this.entities[this.selectedAction[3] + 1]).canActivate()) {
          this.entities[this.selectedAction[3] + 1].activate();
        }
      } else if (this.selectedAction[2] == 5) {
        if (((Ticker) this.entities[this.selectedAction[3] + 1]).canActivate()) {
          this.entities[this.selectedAction[3] + 1].activate();
        }
      } else if (this.selectedAction[2] == 6) {
        if (((Ticker) this.entities[this.selectedAction[3] + 1]).canActivate()) {
          this.entities[this.selectedAction[3] + 1].activate();
        }
      } else if (this.selectedAction[2] == 3 && ((Ticker) this.entities[this.selectedAction[3] + 1]).canActivate()) {
        this.entities[this.selectedAction[3] + 1].activate();
      }
    }
  }

  /**
   * Applies the chosen depot entry and rebuilds the action rows with mode 2, which moves the
   * pointer to the hero row when no depot row remains.
   */
  public final void applyChoice(int choice) {
    Depot depot = (Depot) this.entities[7];
    depot.apply(choice);
    this.buildActions(2);
  }

  /**
   * Opens the pause menu on its first tab with fresh highlights, closes any hint, stops music and
   * freezes the scene.
   */
  public final void openMenu() {
    this.tipId = -1;
    this.tipLines = -1;
    this.menuOpen = true;
    this.tabHits = new int[4];
    this.owner.menuIndex = 0;
    Game.stopTrack();
    Game.busy = false;
    this.setPaused(true);
  }

  /**
   * True when any of the five depot flags at describe()[3..7] is 1.
   */
  private boolean canBuyAnimal() {
    int[] depot = this.entities[7].describe();
    boolean flagged = false;

    for (int n = 0; n < 5; ++n) {
      if (depot[n + 3] == 1) {
        flagged = true;
        break;
      }
    }

    return flagged;
  }

  // Action row: {x, y, type, target}
  private void setAction(int index, int[] anchor, int type, int target) {
    this.actions[index][0] = anchor[0];
    this.actions[index][1] = anchor[1];
    this.actions[index][2] = type;
    this.actions[index][3] = target;
  }
}

/*
 * Drives a round of level 1 through Game.handleKey and direct entity calls to check the well,
 * building signs and upgrades, production, the storehouse and saving. setUp launches with an empty
 * record store, marks all 32 tips as shown, and builds a round from a fixed layout. Entities 0, 2
 * and 8 are then cast to the hero, the well and the first plot. Each test picks an action by its
 * type and target with select before sending key codes, so the scene's action table must already
 * list that pair.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The well, the buildings and their signs, production and the storehouse, played through keys.
 */
public class BuildingsTest {
  private Game game;
  private GameScene scene;
  private Hero hero;
  private Worker well;
  private Plot plot;

  @Before
  public void setUp() throws Exception {
    this.game = Harness.launch();
    // Marks each of the 32 tips as shown, so that no tip opens during a test and takes a key meant
    // for an action.
    for (int n = 0; n < 32; ++n) {
      Game.tipsShown[n] = 1;
    }

    // Plot kind 0 at place 0 (slots 8, 9), kind 1 at place 3 (slots 10, 11); coins 1000; an
    // unreachable coin goal.
    int[] layout = new int[31];
    layout[0] = 0;
    layout[1] = layout[2] = layout[4] = layout[5] = -1;
    layout[3] = 11;
    layout[11] = 1000;
    layout[23] = 13;
    layout[24] = 999999;
    layout[25] = -1;
    // The ten params feed the prices the sign test checks: 50 for the first plot, and 40, 60 and
    // 100 behind the well, storehouse and truck upgrades.
    this.scene = Harness.round(this.game, 1, layout, new int[0], new int[]{50, 80, 100, 150, 200, 300, 40, 60, 3, 100});
    // Slot numbers follow from the layout: plot kind 0 fills slots 8 and 9, and the well sits in
    // slot 2.
    this.hero = (Hero) this.scene.entities[0];
    this.well = (Worker) this.scene.entities[2];
    this.plot = (Plot) this.scene.entities[8];
  }

  /**
   * Scans only the first actionCount rows; column 2 holds the action type and column 3 its target
   * slot, with -1 for the pump. Throwing here stops a test from pressing keys on whatever was
   * selected before.
   */
  private void select(int type, int target) {
    for (int n = 0; n < this.scene.actionCount; ++n) {
      if (this.scene.actions[n][2] == type && this.scene.actions[n][3] == target) {
        this.scene.selectedAction = this.scene.actions[n];
        return;
      }
    }

    throw new AssertionError("no action " + type);
  }

  private boolean wasHit() {
    // Byte 19 of the serialized round is the flag that turns to 1 after a refused sign or a full
    // storehouse.
    return this.scene.serialize()[19] == 1;
  }

  @Test
  public void pumpFillsABucketAndTheWellWatersTheField() {
    select(11, -1);
    // Ten frames with the pump selected, then FIRE, leave one bucket, read at describe()[7].
    for (int n = 0; n < 10; ++n) {
      this.scene.update();
    }

    this.game.handleKey(5);
    assertEquals(1, this.well.describe()[7]);
    Board board = (Board) this.scene.entities[6];
    // The cell is zeroed first, to show that the pour sets it to 16 whatever it held.
    board.cells[4][6] = 0;
    select(5, 2);
    this.game.handleKey(5);
    int[] info = this.well.describe();
    assertEquals(0, info[7]);
    assertEquals(1, info[8]);
    // n runs 0 to 8, giving rows 3 + n / 3 = 3..5 and columns 5 + n % 3 = 5..7, the 3x3 block
    // around cell [4][6]; for n = 7 the check is on [5][6].
    for (int n = 0; n < 9; ++n) {
      assertEquals(16, board.cells[3 + n / 3][5 + n % 3]);
    }

    // Cell [2][5], one row outside the block, ends at 8 rather than 16.
    assertEquals(8, board.cells[2][5]);
    // 1100 ms of update ends the pour, so describe()[8] falls back to 0.
    this.well.update(1100);
    assertEquals(0, this.well.describe()[8]);
  }

  @Test
  public void wellRules() {
    // Strokes past the last bucket keep the gauge full; an empty well pours nothing.
    for (int n = 0; n < 6; ++n) {
      this.well.pump(70);
    }

    assertEquals(3, this.well.buckets);
    assertEquals(100, this.well.progress);
    Board board = (Board) this.scene.entities[6];
    // The bucket goes to the hungriest animal's cell.
    this.scene.spawnUnit(0);
    this.scene.spawnUnit(0);
    Courier[] animals = {(Courier) this.scene.entities[12], (Courier) this.scene.entities[13]};
    animals[0].food = 40;
    // Animal 1 has less food (10 against 40), so the pour is expected around its new place at (63,
    // 0) and not around animal 0.
    animals[1].food = 10;
    animals[1].x = 63;
    animals[1].y = 0;
    this.well.activate();
    assertEquals(16, board.cells[9][0]);
    assertEquals(16, board.cells[8][1]);
    assertEquals(8, board.cells[7][1]);
    // With no buckets, update then activate leave describe()[8] at 0.
    this.well.buckets = 0;
    this.well.update(1100);
    this.well.activate();
    assertEquals(0, this.well.describe()[8]);
    // From level 5 it fills by itself and FIRE at the pump pours; at level 7 it stays full.
    this.well.level = 5;
    this.well.progress = 0;
    // At level 5, 3000 ms from an empty gauge add one bucket with no pumping.
    this.well.update(3000);
    assertEquals(1, this.well.buckets);
    select(11, -1);
    this.game.handleKey(5);
    assertEquals(0, this.well.buckets);
    this.well.level = 7;
    // At level 7 even 10 ms of update brings the count to 9.
    this.well.update(10);
    assertEquals(9, this.well.buckets);
  }

  @Test
  public void signBuildsAndUpgradesForItsPrice() {
    select(0, 8);
    this.game.handleKey(5);
    assertEquals(9, Game.detailSlot);
    assertEquals(0, this.scene.entities[9].describe()[3]);
    assertEquals(50, this.scene.entities[9].describe()[4]);
    // Key 4 (SOFT_LEFT) confirms the sign: the detail closes, 50 coins go, the plot reaches level
    // 1 with lift 90, and buildingLevels records it.
    this.game.handleKey(4);
    assertEquals(-1, Game.detailSlot);
    assertEquals(950, this.scene.coins);
    assertEquals(1, this.plot.level);
    assertEquals(90, this.plot.lift);
    assertEquals(1, Game.buildingLevels[0][0]);
    // 66 ms of update is enough for the lift to start falling.
    this.plot.update(66);
    assertTrue(this.plot.lift < 90);
    // # on the building; the right soft key cancels.
    this.game.handleKey(13);
    assertEquals(9, Game.detailSlot);
    // Key 6 closes the detail with neither level nor coins changed.
    this.game.handleKey(6);
    assertEquals(1, this.plot.level);
    assertEquals(950, this.scene.coins);
    // Well 40 * 2, storehouse 60 * 2, truck 100 * 2.
    select(5, 2);
    this.game.handleKey(13);
    this.game.handleKey(4);
    select(3, 0);
    this.game.handleKey(13);
    this.game.handleKey(4);
    select(6, 4);
    this.game.handleKey(13);
    this.game.handleKey(4);
    Shop truck = (Shop) this.scene.entities[4];
    assertEquals(2, this.well.level);
    assertEquals(2, this.hero.level);
    assertEquals(2, truck.level);
    assertEquals(90, truck.lift);
    // Each upgrade to level 2 costs twice its base price: 950 - 80 - 120 - 200 = 550.
    assertEquals(550, this.scene.coins);
    assertEquals(2, Game.buildingLevels[6][0]);
    assertEquals(2, Game.buildingLevels[7][0]);
    assertEquals(2, Game.buildingLevels[8][0]);
  }

  @Test
  public void signRefusesTooFewCoinsAndTopLevels() {
    this.scene.coins = 10;
    // Ten coins are fewer than the sign at slot 10 asks, so SOFT_LEFT leaves the plot at level 0
    // and the coins at 10 but sets the hit flag.
    select(0, 10);
    this.game.handleKey(5);
    assertEquals(1, this.scene.entities[11].describe()[3]);
    assertTrue(!this.wasHit());
    this.game.handleKey(4);
    assertEquals(0, ((Plot) this.scene.entities[10]).level);
    assertEquals(10, this.scene.coins);
    assertTrue(this.wasHit());
    // # does nothing on a sign it cannot pay, nor on a level-5 storehouse.
    select(3, 0);
    this.game.handleKey(13);
    assertEquals(-1, Game.detailSlot);
    // Even with coins enough, # stays shut on a storehouse at level 5.
    this.scene.coins = 100000;
    this.hero.level = 5;
    this.game.handleKey(13);
    assertEquals(-1, Game.detailSlot);
    assertEquals(2, this.scene.entities[1].describe()[3]);
    // A level-5 well offers the super upgrade.
    this.well.level = 5;
    select(5, 2);
    this.game.handleKey(13);
    this.game.handleKey(4);
    assertTrue(Game.paused);
    assertEquals(7, Game.messageId);
    assertEquals(2, SmsTask.upgradeSlot);
    assertEquals(5, this.well.level);
    // SOFT_RIGHT closes the offer unpaid.
    this.game.handleKey(6);
  }

  @Test
  public void builtBuildingMakesItsProduct() {
    this.plot.level = 1;
    select(0, 8);
    this.game.handleKey(5);
    assertEquals(0, this.plot.describe()[8]);
    // The hero carries one unit of good 0; FIRE on the built plot hands it over, emptying goods[0]
    // and total and making describe()[8] read 1.
    this.hero.take(0);
    int made = Game.tallies[2];
    this.game.handleKey(5);
    assertEquals(0, this.hero.goods[0]);
    assertEquals(0, this.hero.total);
    assertEquals(1, this.plot.describe()[8]);
    // Progress after 3000 ms at level 1 is the baseline; at level 5 the next 3000 ms must add more
    // than half again as much, e.g. over 30 if the baseline was 20.
    this.plot.update(3000);
    int slow = this.plot.describe()[7];
    this.plot.level = 5;
    this.plot.update(3000);
    assertTrue(this.plot.describe()[7] - slow > slow * 3 / 2);
    assertNull(this.scene.entities[12]);
    // 20000 ms finishes the product: a parcel of item 3 appears in the free slot 12 at the plot's
    // y plus offsets[1], and tallies[2] grows by one.
    this.plot.update(20000);
    assertEquals(0, this.plot.describe()[8]);
    Parcel parcel = (Parcel) this.scene.entities[12];
    assertEquals(3, parcel.item);
    assertEquals(this.plot.y + this.plot.offsets[1], parcel.y);
    assertEquals(made + 1, Game.tallies[2]);
  }

  @Test
  public void storehouseCollectsUpToLevelPlusTwoAndRefusesWhenFull() {
    // Four parcels of good 1 go into slots 12 to 15.
    for (int n = 0; n < 4; ++n) {
      this.scene.queueParcel(1, 100, 100);
    }

    select(3, 0);
    // At this storehouse level FIRE collects only 3 of the 4, so the parcel in slot 15 stays.
    this.game.handleKey(5);
    assertEquals(3, this.hero.goods[1]);
    assertEquals(30, this.hero.describe()[14]);
    assertNotNull(this.scene.entities[15]);
    // Seven more units bring the total to 3 + 7 = 10, so the next FIRE takes nothing and sets the
    // hit flag.
    for (int n = 0; n < 7; ++n) {
      this.hero.take(2);
    }

    assertTrue(!this.wasHit());
    this.game.handleKey(5);
    assertNotNull(this.scene.entities[15]);
    assertEquals(10, this.hero.total);
    assertTrue(this.wasHit());
  }

  @Test
  public void recordsComeBackEqual() {
    this.plot.level = 3;
    this.hero.take(0);
    this.hero.take(4);
    select(0, 8);
    this.game.handleKey(5);
    this.plot.update(2000);
    this.well.pump(150);
    this.well.activate();
    // The lift is set mid-way so that a state in motion also has to survive the round trip.
    this.well.lift = 30;
    this.hero.activate();
    byte[] bytes = this.scene.serialize();
    // A scene rebuilt from the bytes must give back equal describe and serialize arrays for the
    // first 12 slots.
    GameScene copy = new GameScene(this.game, bytes);
    for (int n = 0; n < 12; ++n) {
      assertArrayEquals(this.scene.entities[n].describe(), copy.entities[n].describe());
      assertArrayEquals(this.scene.entities[n].serialize(), copy.entities[n].serialize());
    }
  }
}

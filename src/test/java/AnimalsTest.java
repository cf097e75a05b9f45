/*
 * JUnit checks of the field's animals, dropped goods, cats, dogs and bears, run against a round
 * built through Harness. start gives each test a fresh game and scene. spawn and drop place a unit
 * or good in the first empty entity slot from 8, and the casts in those helpers rely on that slot.
 * Tests then advance single entities with run in 100 ms steps, or the whole scene with frame. They
 * read results back through entity fields, describe and the scene's selected action.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Animals, goods on the ground, cats, dogs and bears, as a player meets them.
 */
public class AnimalsTest {
  /**
   * Key code handed to Game.handleKey to carry out the scene's selected action.
   */
  private static final int FIRE = 5;

  private Game game;
  private GameScene scene;

  // A begun level-1 round with no plots, speed 3, the given animals of kind 0 and bear times
  private void start(int animals, int[] spawns) throws Exception {
    this.game = Harness.launch();
    int[] layout = new int[31];
    for (int n = 0; n < 6; ++n) {
      layout[n] = -1;
    }
    layout[6] = animals;
    layout[23] = 13;
    layout[24] = 99999;
    layout[25] = -1;
    int[] params = new int[10];
    params[8] = 3;
    this.scene = Harness.round(this.game, 1, layout, spawns, params);
    // All 32 tips are marked shown; the grazing test clears entry 20 again to see that tip appear.
    for (int n = 0; n < 32; ++n) {
      Game.tipsShown[n] = 1;
    }
  }

  private int free() {
    // Slots 0..7 are skipped; when every later slot is taken the loop runs off the end of the
    // array.
    int n = 8;
    while (this.scene.entities[n] != null) {
      ++n;
    }
    return n;
  }

  private Customer spawn(int kind, int x, int y) {
    int n = free();
    this.scene.spawnUnit(kind);
    Customer c = (Customer) this.scene.entities[n];
    c.x = x;
    c.y = y;
    return c;
  }

  // A good dropped at field point (x, y)
  private Parcel drop(int item, int x, int y) {
    int n = free();
    // queueParcel takes screen coordinates, so the field point is shifted by entity 6's position,
    // the same offset Parcel.hitBox subtracts.
    this.scene.queueParcel(item, x + this.scene.entities[6].x, y + this.scene.entities[6].y);
    return (Parcel) this.scene.entities[n];
  }

  private void frame() throws Exception {
    Thread.sleep(2);
    this.scene.update();
  }

  private void select(int type) {
    for (int n = 0; n < this.scene.actionCount; ++n) {
      // Column 2 of an action row is its type; when several rows match, the last one is selected.
      if (this.scene.actions[n][2] == type) {
        this.scene.selectedAction = this.scene.actions[n];
      }
    }
  }

  private static void run(Entity e, int ms) {
    // Whole 100 ms steps with ms rounded up: 3000 gives 30 updates, 250 gives 3.
    for (int t = 0; t < ms; t += 100) {
      e.update(100);
    }
  }

  @Test
  public void animalGrazesDropsItsGoodAndStarvesWithoutGrass() throws Exception {
    start(1, new int[0]);
    Courier c = (Courier) this.scene.entities[8];
    int[][] cells = ((Board) this.scene.entities[6]).cells;
    c.food = 40;
    run(c, 3000);
    assertTrue(c.food > 40);
    assertTrue(cells[c.x / 7][c.y / 7] < 8);
    assertNull(this.scene.entities[9]);
    // Nine more seconds, twelve in all, bring the courier's first good, item 0, into slot 9 inside
    // the 70 px wide field.
    run(c, 9000);
    Parcel p = (Parcel) this.scene.entities[9];
    assertEquals(0, p.item);
    assertTrue(p.x >= this.scene.entities[6].x && p.x < this.scene.entities[6].x + 70);

    bare(cells);
    c.food = 0;
    Game.tipsShown[20] = 0;
    this.scene.gameTimeMs = 5000;
    frame();
    assertEquals(20, this.scene.tipId);
    assertTrue(c.describe()[8] >= 0);
    this.game.handleKey(FIRE);
    // Fourteen seconds of starving do not yet remove the courier. After one watered cell it eats
    // again, and sixteen seconds on bare ground do remove it.
    run(c, 14000);
    frame();
    assertTrue(this.scene.entities[8] == c);
    ((Board) this.scene.entities[6]).water(0, 0);
    run(c, 5000);
    assertTrue(c.food > 0);
    bare(cells);
    c.food = 0;
    run(c, 16000);
    frame();
    assertNull(this.scene.entities[8]);
  }

  private static void bare(int[][] cells) {
    for (int n = 0; n < 100; ++n) {
      cells[n / 10][n % 10] = 0;
    }
  }

  @Test
  public void goodLivesTwelveSecondsBlinkingAtTheEnd() throws Exception {
    start(0, new int[0]);
    Parcel p = drop(1, 30, 30);
    // Life starts at 12000. Spending 8900 leaves 3100, not below 3000, so there is no blink. 200
    // more leave 2900 and it blinks. 2900 more reach 0, and the next frame removes it.
    p.update(8900);
    assertEquals(0, p.describe()[4]);
    p.update(200);
    assertEquals(1, p.describe()[4]);
    frame();
    assertTrue(this.scene.entities[8] == p);
    p.update(2900);
    frame();
    assertNull(this.scene.entities[8]);
  }

  @Test
  public void catFetchesGoodsAndLetsGoOfVanishedOnes() throws Exception {
    start(0, new int[0]);
    Customer cat = spawn(4, 10, 10);
    Parcel lost = drop(0, 60, 60);
    cat.update(100);
    assertEquals(lost.slot, cat.linkedIndex);
    assertTrue(lost.claimed);
    // Emptying the claimed good's slot must reset the cat's link to -1.
    this.scene.entities[lost.slot] = null;
    cat.update(100);
    assertEquals(-1, cat.linkedIndex);
    Parcel p = drop(2, 40, 10);
    // A reachable good is carried off within 2 s and counted in entity 0's goods.
    run(cat, 2000);
    assertNull(this.scene.entities[p.slot]);
    assertEquals(1, ((Hero) this.scene.entities[0]).goods[2]);
  }

  @Test
  public void bearArrivesIsCagedBreaksFreeAndIsStored() throws Exception {
    start(0, new int[]{0});
    frame();
    Customer bear = (Customer) this.scene.entities[8];
    assertEquals(5, bear.kind);
    assertEquals(12, this.scene.selectedAction[2]);
    this.game.handleKey(FIRE);
    // One press shows describe()[6] at 33 and [12] at 1. Two more cage the bear at 100 and switch
    // the selected action to type 3.
    assertArrayEquals(new int[]{33, 1}, new int[]{bear.describe()[6], bear.describe()[12]});
    this.game.handleKey(FIRE);
    this.game.handleKey(FIRE);
    assertEquals(1, bear.caged);
    assertEquals(100, bear.describe()[6]);
    assertEquals(3, this.scene.selectedAction[2]);
    assertEquals(0, bear.hitBox()[5]);
    // After 12 s caged, [12] becomes 2. 3 s later the bear is free again, its [6] back at -1 and
    // action 12 selected.
    run(bear, 12000);
    assertEquals(2, bear.describe()[12]);
    run(bear, 3000);
    assertEquals(0, bear.caged);
    assertEquals(-1, bear.describe()[6]);
    assertEquals(12, this.scene.selectedAction[2]);
    for (int n = 0; n < 3; ++n) {
      bear.activate();
    }
    select(3);
    this.game.handleKey(FIRE);
    assertNull(this.scene.entities[8]);
    assertEquals(1, ((Hero) this.scene.entities[0]).goods[9]);
  }

  @Test
  public void freeBearKnocksAnimalsAndGoodsOff() throws Exception {
    start(1, new int[0]);
    Courier c = (Courier) this.scene.entities[8];
    Parcel p = drop(0, c.x + 30, c.y);
    Customer bear = spawn(5, c.x, c.y);
    frame();
    assertNull(this.scene.entities[8]);
    bear.x = p.x - this.scene.entities[6].x;
    bear.activate();
    frame();
    assertNull(this.scene.entities[p.slot]);
    Customer cat = spawn(4, bear.x, bear.y);
    bear.activate();
    bear.activate();
    frame();
    assertTrue(this.scene.entities[cat.slot] == cat);
    // Two free bears on the same cat and good in one update
    spawn(5, cat.x, cat.y);
    spawn(5, cat.x, cat.y);
    Parcel q = drop(0, cat.x, cat.y);
    frame();
    assertNull(this.scene.entities[cat.slot]);
    assertNull(this.scene.entities[q.slot]);
  }

  @Test
  public void dogChasesItsBearOffAndDropsACagedOne() throws Exception {
    start(0, new int[0]);
    Customer dog = spawn(3, 5, 5);
    Customer bear = spawn(5, 60, 10);
    dog.update(100);
    assertEquals(bear.slot, dog.linkedIndex);
    assertEquals(dog.slot, bear.linkedIndex);
    // The dog gets at most 30 steps, 3 s, to reach the bear and change its state.
    for (int n = 0; n < 30 && bear.state == 0; ++n) {
      dog.update(100);
    }
    assertEquals(1, bear.state);
    assertTrue(Math.abs(dog.x - bear.x) <= 16 && Math.abs(dog.y - bear.y) <= 16);
    frame();
    assertNull(this.scene.entities[bear.slot]);
    assertEquals(-1, dog.linkedIndex);
    assertEquals(3, this.scene.selectedAction[2]);

    bear = spawn(5, 60, 60);
    dog.update(100);
    assertEquals(bear.slot, dog.linkedIndex);
    for (int n = 0; n < 3; ++n) {
      bear.activate();
    }
    dog.update(100);
    bear.update(100);
    assertEquals(-1, dog.linkedIndex);
    assertEquals(-1, bear.linkedIndex);
  }

  @Test
  public void roundWithAnimalsSurvivesSaving() throws Exception {
    start(2, new int[0]);
    ((Courier) this.scene.entities[9]).food = 30;
    Customer bear = spawn(5, 60, 60);
    for (int n = 0; n < 3; ++n) {
      bear.activate();
    }
    bear.update(12500);
    spawn(5, 60, 5);
    spawn(3, 5, 5);
    spawn(4, 30, 5);
    // Spending 10000 of its 12000 ms leaves the good blinking when saved.
    drop(1, 20, 20).update(10000);
    for (int n = 0; n < 20; ++n) {
      this.scene.entities[8].update(100);
      this.scene.entities[9].update(100);
    }
    frame();
    // The saved round is rebuilt, and every occupied slot from 8 on must describe itself the same.
    GameScene back = new GameScene(this.game, this.scene.serialize());
    for (int n = 8; n < 100; ++n) {
      if (this.scene.entities[n] != null) {
        assertArrayEquals(this.scene.entities[n].describe(), back.entities[n].describe());
      }
    }
  }
}

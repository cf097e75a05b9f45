/*
 * Plays the truck's shop screen and the animal depot on a round of level 1 with no plots and two
 * animals of kind 0. start builds that round and loads the hero with one kind of goods. select,
 * press and buy then drive it by action types and keys, and animals reads the count of one kind
 * from getStock at index 10 + kind. assertSaved rebuilds the scene from serialize to check that
 * the truck and depot come back unchanged.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The truck (shop screen, loading, the trip) and the animal depot, as a player meets them.
 */
public class TruckTest {
  private static final int RIGHT = 0, LEFT = 1, UP = 2, DOWN = 3, FIRE = 5, SOFT_RIGHT = 6;

  private Game game;
  private GameScene scene;

  // Level 1 with no plots, two animals of kind 0, the given coins, goods and superFlags[2]
  private Shop start(int coins, int good, int units, int truckFlag) throws Exception {
    this.game = Harness.launch();
    int[] layout = new int[31];
    for (int n = 0; n < 6; ++n) {
      layout[n] = -1;
    }
    layout[6] = 2;
    layout[11] = coins;
    layout[23] = 13;
    layout[24] = 99999;
    layout[25] = -1;
    // superFlags[2] is set only while the round is built and cleared right after, so it affects
    // only how the truck is made.
    Game.superFlags[2] = truckFlag;
    this.scene = Harness.round(this.game, 1, layout, new int[0], new int[10]);
    Game.superFlags[2] = 0;
    Hero hero = (Hero) this.scene.entities[0];
    hero.level = 2;
    hero.goods[good] = units;
    // total is set to match the single kind of goods given.
    hero.total = units;
    return (Shop) this.scene.entities[4];
  }

  /**
   * Returns false when no action has the type, so tests can assert that the truck or depot action
   * is gone.
   */
  private boolean select(int type) {
    for (int n = 0; n < this.scene.actionCount; ++n) {
      if (this.scene.actions[n][2] == type) {
        this.scene.selectedAction = this.scene.actions[n];
        return true;
      }
    }
    return false;
  }

  // A key, then a frame drawn, as on the phone
  private void press(int key) {
    this.game.handleKey(key);
    this.scene.paint(Harness.graphics());
  }

  // Opens the depot choice and takes row kind
  private void buy(int kind) {
    assertTrue(select(8));
    this.game.handleKey(FIRE);
    // Four UP presses come first, then kind DOWN presses; for kind 2 that is 4 UP and 2 DOWN
    // before FIRE takes the row.
    for (int n = 0; n < 4 + kind; ++n) {
      this.game.handleKey(n < 4 ? UP : DOWN);
    }
    this.game.handleKey(FIRE);
  }

  private int animals(int kind) {
    return this.scene.getStock()[10 + kind];
  }

  @Test
  public void truckLoadsSellsAndComesBackWithTheMoney() throws Exception {
    // 100 coins, 4 units of good 3, and the truck flag set, which gives the shop 6 lines.
    Shop shop = start(100, 3, 4, 1);
    assertEquals(6, shop.lines.length);
    assertTrue(select(6));
    press(FIRE);
    assertEquals(1, shop.describe()[4]);
    assertTrue(this.scene.shopOpen);
    press(SOFT_RIGHT);
    assertFalse(this.scene.shopOpen);
    assertEquals(0, shop.describe()[4]);
    press(FIRE);
    assertTrue(this.scene.shopOpen);
    // The orders list the hero's 4 units of good 3 and the 2 animals, each at its unit price.
    assertArrayEquals(new int[]{3, 4, Shop.prices[3]}, shop.orders[0]);
    assertArrayEquals(new int[]{10, 2, Shop.prices[10]}, shop.orders[1]);
    press(FIRE);
    assertEquals(0, ((Hero) this.scene.entities[0]).goods[3]);
    assertEquals(0, ((Hero) this.scene.entities[0]).total);
    press(LEFT);
    press(FIRE);
    // Worked value: 4 * prices[3] + prices[10], for one animal and the four goods.
    int value = 4 * Shop.prices[3] + Shop.prices[10];
    assertEquals(value, shop.value);
    assertEquals(2, animals(0));
    press(UP);
    press(RIGHT);
    int sold = Game.tallies[1];
    // Closing the order sends the truck: one animal leaves, tallies[1] grows by 5 (4 goods and 1
    // animal), and the truck action disappears.
    press(FIRE);
    assertFalse(this.scene.shopOpen);
    assertEquals(0, shop.describe()[5]);
    assertEquals(1, animals(0));
    assertEquals(sold + 5, Game.tallies[1]);
    assertFalse(select(6));
    // After 10000 ms the gauge reads 100 with phase 1; 10000 ms more end the trip, add the value
    // to the 100 coins and bring the action back.
    shop.update(10000);
    assertArrayEquals(new int[]{100, 1}, new int[]{shop.gauge()[0], shop.gauge()[2]});
    shop.update(10000);
    assertNull(shop.gauge());
    assertEquals(100 + value, this.scene.coins);
    assertTrue(select(6));
  }

  @Test
  public void depotSellsWhatTheCoinsAffordAtHalfPriceWithThePerk() throws Exception {
    // The coins exactly match the price of kind 1, so buying it leaves 0, and depot.update then
    // drops the depot action for lack of coins.
    start(Depot.prices[1], 0, 0, 0);
    Entity depot = this.scene.entities[7];
    assertEquals(8, depot.describe()[0]);
    assertEquals(1, depot.describe()[4]);
    buy(1);
    assertEquals(0, this.scene.coins);
    assertEquals(1, animals(1));
    depot.update(0);
    assertFalse(select(8));
    // Half the price of kind 2 buys nothing until perks[2] halves the price; the finally resets
    // that static perk for other tests.
    this.scene.coins = Depot.prices[2] / 2;
    depot.update(0);
    buy(2);
    assertEquals(0, animals(2));
    Game.perks[2] = 1;
    try {
      assertEquals(1, depot.describe()[5]);
      depot.update(0);
      buy(2);
      assertEquals(1, animals(2));
      assertEquals(0, this.scene.coins);
    } finally {
      Game.perks[2] = 0;
    }
  }

  @Test
  public void cargoLinesFillUnloadGrowWithTheLevelAndSurviveASave() throws Exception {
    Shop shop = start(100, 4, 15, 0);
    Hero hero = (Hero) this.scene.entities[0];
    shop.activate();
    int[] all = {1, 0, 0, 0, 0};
    // At level 1 the line takes 10 of the 15 units, leaving 5; a second call moves nothing, as the
    // line is full.
    shop.select(1, all);
    assertEquals(5, hero.goods[4]);
    shop.select(1, all);
    assertEquals(5, hero.goods[4]);
    shop.level = 2;
    shop.lift = 90;
    shop.update(50);
    assertTrue(shop.lift < 90);
    assertArrayEquals(new int[]{4, 10, 100}, shop.lines[0]);
    // At level 2 the same call loads the remaining 5, and select(3, null) unloads all 15 back,
    // clearing the value.
    shop.select(1, all);
    assertEquals(0, hero.total);
    shop.select(3, null);
    assertEquals(15, hero.goods[4]);
    assertEquals(0, shop.value);
    shop.select(2, null);
    assertEquals(1, shop.describe()[5]);
    shop.select(1, all);
    // The save is checked both with cargo loaded and after the truck has left and run for 3000 ms.
    assertSaved(shop);
    shop.select(2, null);
    shop.update(3000);
    assertSaved(shop);
  }

  // The round saved and restored gives back the same truck and depot
  private void assertSaved(Shop shop) {
    // Only slots 4 (truck) and 7 (depot) are compared, by describe, gauge, value, first line and
    // bytes.
    GameScene back = new GameScene(this.game, this.scene.serialize());
    Shop shop2 = (Shop) back.entities[4];
    assertArrayEquals(shop.describe(), shop2.describe());
    assertArrayEquals(shop.gauge(), shop2.gauge());
    assertEquals(shop.value, shop2.value);
    assertArrayEquals(shop.lines[0], shop2.lines[0]);
    assertArrayEquals(shop.serialize(), shop2.serialize());
    assertArrayEquals(this.scene.entities[7].describe(), back.entities[7].describe());
    assertArrayEquals(this.scene.entities[7].serialize(), back.entities[7].serialize());
  }
}

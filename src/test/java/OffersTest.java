/*
 * Checks the SMS offers through key presses. The pause menu's offers tab picks a message by
 * Settings.region and Game.extended, and SOFT_LEFT sends an SMS through the emulator's Connection.
 * Whether that send is accepted decides what is applied and saved. Connection.accept switches the
 * outcome, and refuseAgain sets it back to false after each test so a paid reply never reaches the
 * next one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The SMS offers: the pause menu's offers tab, the super upgrade, and what a paid or refused
 * message does.
 */
public class OffersTest {
  private static final int DOWN = 3, SOFT_LEFT = 4, FIRE = 5, SOFT_RIGHT = 6, POUND = 13;

  @After
  public void refuseAgain() {
    org.microemu.cldc.sms.Connection.accept(false);
  }

  // The offers tab of the pause menu, from a begun round
  private static void offers(Game game) {
    game.handleKey(SOFT_RIGHT);
    game.handleKey(DOWN);
    game.handleKey(DOWN);
    game.handleKey(FIRE);
  }

  @Test
  public void theOffersTabShowsTheRegionsMessage() throws Exception {
    Game game = Harness.launch();
    game.handleKey(FIRE);
    // Region 0 shows message 3; after FIRE closes it, region 1 reopens it as message 2.
    Settings.region = 0;
    offers(game);
    assertEquals(3, Game.messageId);
    game.handleKey(FIRE);
    Settings.region = 1;
    game.handleKey(FIRE);
    assertEquals(2, Game.messageId);
    game.handleKey(SOFT_RIGHT);
    assertFalse(Game.paused);
    // Once extended is set, the tab shows message 1 instead.
    Game.extended = true;
    game.handleKey(FIRE);
    assertEquals(1, Game.messageId);
    game.scene.paint(Harness.graphics());
  }

  @Test
  public void aRefusedSmsShowsTheFailureOnce() throws Exception {
    Game game = Harness.launch();
    game.handleKey(FIRE);
    // The send count is read first, since Connection.sent keeps every message sent before this
    // test.
    int sent = org.microemu.cldc.sms.Connection.sent.size();
    offers(game);
    game.handleKey(SOFT_LEFT);
    assertEquals(sent + 1, org.microemu.cldc.sms.Connection.sent.size());
    assertEquals("sms://5555 2", org.microemu.cldc.sms.Connection.sent.lastElement());
    assertTrue(Game.paused);
    // A refused send pauses on message 5, clears pendingTask and leaves extended false.
    assertEquals(5, Game.messageId);
    assertNull(Game.pendingTask);
    assertFalse(Game.extended);
    game.handleKey(FIRE);
    assertFalse(Game.paused);
    // Suspending the scene afterwards sends nothing more; the count stays one above the start.
    game.scene.suspend();
    assertEquals(sent + 1, org.microemu.cldc.sms.Connection.sent.size());
  }

  @Test
  public void paidOffersApplyAndAreSaved() throws Exception {
    Game game = Harness.launch();
    game.handleKey(FIRE);
    org.microemu.cldc.sms.Connection.accept(true);
    offers(game);
    game.handleKey(SOFT_LEFT);
    // A paid send shows message 4, sets extended and grants perks[2].
    assertEquals(4, Game.messageId);
    assertTrue(Game.extended);
    assertEquals(1, Game.perks[2]);
    game.handleKey(FIRE);
    int coins = game.scene.coins;
    game.handleKey(FIRE);
    assertEquals(1, Game.messageId);
    // With the game extended, SOFT_LEFT on message 1 adds 500 coins and marks the round as helped.
    game.handleKey(SOFT_LEFT);
    assertEquals(coins + 500, game.scene.coins);
    assertTrue(game.scene.usedHelp);
    // The relaunch keeps extended, so the purchase was saved.
    Harness.relaunch();
    assertTrue(Game.extended);
  }

  @Test
  public void theSuperUpgradeStartsTheWellAtLevel6Then7() throws Exception {
    Game game = Harness.launch();
    game.handleKey(FIRE);
    ((Worker) game.scene.entities[2]).level = 5;
    // Action row 0 points at the well, and # opens its detail in slot 3.
    game.scene.selectedAction = game.scene.actions[0];
    game.handleKey(POUND);
    assertEquals(3, Game.detailSlot);
    game.handleKey(SOFT_LEFT);
    assertEquals(7, Game.messageId);
    game.handleKey(SOFT_LEFT);
    // The second SOFT_LEFT asks for the super upgrade with message 9 while the send is still
    // refused, so superFlags[0] stays 0.
    assertEquals(9, Game.messageId);
    assertEquals(0, Game.superFlags[0]);
    org.microemu.cldc.sms.Connection.accept(true);
    game.handleKey(FIRE);
    // Each pass buys once more, shows message 8, and checks on a relaunch that the well was saved
    // at level 6, then at level 7.
    for (int level = 6; level <= 7; ++level) {
      game.handleKey(SOFT_RIGHT);
      game.handleKey(POUND);
      game.handleKey(SOFT_LEFT);
      game.handleKey(SOFT_LEFT);
      assertEquals(8, Game.messageId);
      game.handleKey(FIRE);
      assertEquals(level, ((Worker) Harness.relaunch().scene.entities[2]).level);
    }

    assertEquals(0, Game.superFlags[0]);
    assertEquals(1, Game.superFlags[1]);
  }
}

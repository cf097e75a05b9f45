/*
 * Plays the game as a player would, through handleKey, keyPressed and paint, checking the intro,
 * the clock, moving the selection, the pause menu, saving on exit, tips, the trial limit and the
 * end screen. Each test starts from Harness.launch with an empty record store. Harness.relaunch
 * opens the game again over the saved stores, so assertions on a relaunch check what was
 * persisted.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/**
 * The start, the keys, the pause menu, the saved round, tips, the trial counter and the end of a
 * round, as a player meets them.
 */
public class GameTest {
  /**
   * The key codes handleKey takes; # is passed as 13 elsewhere.
   */
  private static final int RIGHT = 0, LEFT = 1, UP = 2, DOWN = 3, SOFT_LEFT = 4, FIRE = 5, SOFT_RIGHT = 6;

  /**
   * FIRE dismisses the first level's intro and starts the round.
   */
  private static Game begun() throws Exception {
    Game game = Harness.launch();
    game.handleKey(FIRE);
    return game;
  }

  @Test
  public void startsOnTheFirstUnfinishedLevelsIntro() throws Exception {
    Game game = Harness.launch();
    assertTrue(game.scene.introShown);
    assertEquals(0, game.scene.levelIndex);
    game.scene.paint(Harness.graphics());
    // A saved medal on level 0 makes the next launch open level 1 instead.
    Game.medals[0] = 2;
    game.saveProgress();
    assertEquals(1, Harness.relaunch().scene.levelIndex);
  }

  @Test
  public void fireBeginsTheRoundAndTheClockRuns() throws Exception {
    Game game = begun();
    assertFalse(game.scene.introShown);
    // The 30 ms sleep gives update real time to add to gameTimeMs.
    Thread.sleep(30);
    game.scene.update();
    assertTrue(game.scene.gameTimeMs > 0);
    game.scene.paint(Harness.graphics());
  }

  @Test
  public void arrowsMoveToTheNearestSpotThatWay() throws Exception {
    Game game = begun();
    GameScene scene = game.scene;
    assertEquals(5, scene.selectedAction[2]);
    // The emulator reports every # after the first as a repeat; each one still opens the well's sign.
    scene.coins = 1000;
    Worker well = (Worker) scene.entities[scene.selectedAction[3]];
    // -6 is the soft key that confirms; a keyRepeated # is handled like a press, so the two rounds
    // take the well from level 1 to 3.
    game.keyPressed(Canvas.KEY_POUND);
    game.keyPressed(-6);
    game.keyRepeated(Canvas.KEY_POUND);
    game.keyPressed(-6);
    assertEquals(3, well.level);
    game.handleKey(UP);
    assertEquals(11, scene.selectedAction[2]);
    // RIGHT then LEFT brings the selection back to type 11, and DOWN then RIGHT reaches type 3.
    game.handleKey(RIGHT);
    game.handleKey(LEFT);
    assertEquals(11, scene.selectedAction[2]);
    game.handleKey(DOWN);
    game.handleKey(RIGHT);
    assertEquals(3, scene.selectedAction[2]);
    // The loop has no break, so the last action of type 10 is the one selected.
    for (int n = 0; n < scene.actionCount; ++n) {
      if (scene.actions[n][2] == 10) {
        scene.selectedAction = scene.actions[n];
      }
    }

    game.handleKey(FIRE);
    assertTrue(scene.questPanelOpen);
    scene.paint(Harness.graphics());
    game.handleKey(FIRE);
    assertFalse(scene.questPanelOpen);
  }

  @Test
  public void pauseMenuResumesRestartsAndExits() throws Exception {
    Game game = begun();
    GameScene scene = game.scene;
    game.handleKey(SOFT_RIGHT);
    assertTrue(scene.menuOpen);
    scene.paint(Harness.graphics());
    game.handleKey(FIRE);
    assertFalse(scene.menuOpen);
    game.handleKey(SOFT_RIGHT);
    // The second menu item restarts: a new scene, back at level 0 with its intro up.
    game.handleKey(DOWN);
    game.handleKey(FIRE);
    assertTrue(game.scene != scene && game.scene.introShown && game.scene.levelIndex == 0);
    game.handleKey(FIRE);
    game.handleKey(SOFT_RIGHT);
    for (int n = 0; n < 4; ++n) {
      game.handleKey(DOWN);
    }

    // menuIndex 3 is the exit item; FIRE on it pauses with message 6.
    assertEquals(3, game.menuIndex);
    game.handleKey(FIRE);
    assertTrue(Game.paused && Game.messageId == 6);
    game.handleKey(SOFT_RIGHT);
    assertFalse(Game.paused);
    assertTrue(game.scene.menuOpen);
    game.handleKey(FIRE);
    // SOFT_LEFT confirms the exit, saving the round, so the relaunch skips the intro.
    game.handleKey(SOFT_LEFT);
    assertFalse(Harness.relaunch().scene.introShown);
  }

  @Test
  public void aRoundLeftOnExitComesBackWithoutItsIntro() throws Exception {
    Game game = begun();
    Thread.sleep(20);
    game.scene.update();
    game.scene.coins = 777;
    game.scene.addEffect(new int[]{3, 10, 20});
    long time = game.scene.gameTimeMs;
    Entity[] before = game.scene.entities;
    // Leaving with exitGame saves the round; the relaunch must give back the coins, the clock and
    // each slot's class and bytes.
    game.exitGame(0);
    GameScene restored = Harness.relaunch().scene;
    assertFalse(restored.introShown);
    assertEquals(777, restored.coins);
    assertEquals(time, restored.gameTimeMs);
    for (int n = 0; n < before.length; ++n) {
      assertEquals(before[n] == null ? null : before[n].getClass(), restored.entities[n] == null ? null : restored.entities[n].getClass());
      if (before[n] != null) {
        assertArrayEquals(before[n].serialize(), restored.entities[n].serialize());
      }
    }

    restored.paint(Harness.graphics());
    // A second relaunch shows the intro again, so a saved round is restored only once.
    assertTrue(Harness.relaunch().scene.introShown);
  }

  @Test
  public void aTipShowsAfterAFewSecondsAndFireClosesIt() throws Exception {
    Game game = begun();
    // Setting the clock past 3000 ms lets the next update open tip 0; arrow keys leave it up and
    // only FIRE closes it.
    game.scene.gameTimeMs = 3100;
    game.scene.update();
    assertEquals(0, game.scene.tipId);
    game.scene.paint(Harness.graphics());
    game.handleKey(RIGHT);
    assertEquals(0, game.scene.tipId);
    game.handleKey(FIRE);
    assertEquals(-1, game.scene.tipId);
  }

  @Test
  public void theTrialEndsTheGameAfter4682UpdatesWithoutSavingTheRound() throws Exception {
    Game game = begun();
    // 4681 updates leave expiryTime negative; the next one sets it, and the relaunch finds no
    // saved round.
    for (int n = 0; n < 4681; ++n) {
      game.scene.update();
    }

    assertTrue(GameScene.expiryTime < 0);
    game.scene.update();
    assertTrue(GameScene.expiryTime > 0);
    assertTrue(Harness.relaunch().scene.introShown);
  }

  @Test
  public void fireOnTheEndScreenBanksTheRoundAndOpensTheNextLevel() throws Exception {
    Game game = Harness.launch();
    int[] layout = new int[31];
    for (int n = 0; n < 6; ++n) {
      layout[n] = -1;
    }

    layout[11] = 200;
    layout[18] = 100;
    layout[20] = 40;
    layout[23] = 13;
    layout[24] = 150;
    layout[25] = -1;
    // A layout whose coin goal of 150 sits under the 200 starting coins, so eleven updates reach
    // the end screen.
    GameScene scene = Harness.round(game, 0, layout, new int[0], new int[]{50, 50, 50, 50, 50, 50, 40, 60, 3, 100});
    for (int n = 0; n < 11; ++n) {
      scene.update();
    }

    assertEquals(0, scene.endCountdown);
    assertNotNull(scene.stats);
    assertEquals(3, scene.stats[4]);
    scene.paint(Harness.graphics());
    // FIRE banks the round: cash 340, medal 3 for level 0, and level 1's intro opens; the relaunch
    // reads the same cash and achievement back.
    game.handleKey(FIRE);
    assertEquals(340, Game.cash);
    assertEquals(3, Game.medals[0]);
    assertEquals(1, game.scene.levelIndex);
    assertTrue(game.scene.introShown);
    // A round without a parcel collected or a hit: achievements 0 and 8 (third clean round).
    assertEquals(1, Game.achieved[0]);
    assertEquals(1, Game.tallies[8]);
    Harness.relaunch();
    assertEquals(1, Game.achieved[0]);
    assertEquals(340, Game.cash);
  }
}

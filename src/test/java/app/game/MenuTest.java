/*
 * Drives the game's main menu through Host. Each test starts a fresh run at the menu, moves the
 * cursor with moveTo, taps keys and waits on the canvas's private fields, read by reflection. The
 * checks cover the cursor limits, the arrow hints in arrowFlags, the static settings array, the
 * view size, the help page's scroll limits and the record stores named "incubation" plus a number.
 * The @After step destroys the MIDlet, so the next test's launch waits for a new canvas. The last
 * test relaunches with Host.restart, which keeps the in-memory record stores of the run before.
 */
package app.game;

import static app.game.Host.KEY_2;
import static app.game.Host.KEY_4;
import static app.game.Host.KEY_5;
import static app.game.Host.KEY_6;
import static app.game.Host.KEY_8;
import static app.game.Host.getInt;
import static app.game.Host.menuIndex;
import static app.game.Host.tap;
import static app.game.Host.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MenuTest {
    /**
     * Canvas of the current run; the last test replaces it with the canvas that Host.restart
     * returns.
     */
    private GameCanvas2 game;

    @Before
    public void start() throws Exception {
        game = Host.start();
    }

    @After
    public void stop() throws Exception {
        Host.stop();
    }

    /**
     * The tests expect entry 3 to be off on the first menu entry, and entry 4 to be off on the
     * last entry and at the bottom of the help page; 0, 1 and 2 follow the settings entries.
     */
    private boolean hint(int i) {
        return ((boolean[]) Host.get(game, "arrowFlags"))[i];
    }

    /**
     * Menu entries are indexes into this static array, so menuIndex() doubles as a text index and
     * the text changes when a language is loaded.
     */
    private static String text(int i) {
        return ((String[]) Host.get(GameCanvas2.class, "texts"))[i];
    }

    /**
     * Opens the store without creating it, so a store the game never wrote makes the call throw
     * and fails the test. Reads the first record, the first id in a record store, as one
     * big-endian int.
     */
    private static int stored(int store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("incubation" + store, false);
        int value = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))).readInt();
        rs.closeRecordStore();
        return value;
    }

    /** Taps a key and waits until the game shows its effect. */
    private static void tapUntil(int key, String what, java.util.function.BooleanSupplier effect)
            throws InterruptedException {
        // Unlike Host.hold, the key is already released when the wait begins, so the effect must
        // follow a single press.
        tap(key);
        waitFor(what, effect);
    }

    @Test
    public void upAndDownStopAtTheFirstAndLastEntryAndTheHintsFollow() throws Exception {
        // moveTo taps 2 to lower the index, so a further 2 on entry 1 must leave the cursor there.
        // frames(3) gives the game time to act on the tap before the asserts.
        Host.moveTo(1);
        tap(KEY_2);
        Host.frames(3);
        assertEquals(1, menuIndex());
        assertFalse(hint(3));
        assertTrue(hint(4));
        // Entry 10 is the other stop: 8 there changes nothing, and the hints swap.
        Host.moveTo(10);
        tap(KEY_8);
        Host.frames(3);
        assertEquals(10, menuIndex());
        assertTrue(hint(3));
        assertFalse(hint(4));
    }

    @Test
    public void newGameRunsTheDotsWithTheCursorFrozenThenTheIntroIntoPlay() throws Exception {
        Host.moveTo(1);
        // optionOneOpen marks the start of the new-game sequence. The 8 tapped right after must
        // not move the cursor, which the check on menuIndex later proves.
        tapUntil(KEY_5, "the sequence", () -> (Boolean) Host.get(game, "optionOneOpen"));
        tap(KEY_8);
        int[] dots = {0};
        int[] intro = {0};
        // The condition samples while it polls. It keeps the highest step seen before gameState 4
        // (the dots, expected to reach 6) and the highest stepTimer while playState is 1 (the
        // intro, expected to reach 25).
        waitFor("play", () -> {
            if (getInt(game, "gameState") != 4) {
                dots[0] = Math.max(dots[0], getInt(game, "step"));
            }
            if (getInt(game, "gameState") == 4 && game.playState == 1) {
                intro[0] = Math.max(intro[0], getInt(game, "stepTimer"));
            }
            return getInt(game, "gameState") == 4 && game.playState == 2;
        });
        assertEquals(1, menuIndex());
        assertEquals(6, dots[0]);
        assertEquals(25, intro[0]);
        // A new game starts on level 1 with three lives, no score and six credits.
        assertEquals(1, game.level);
        assertEquals(3, game.lives);
        assertEquals(0, game.score);
        assertEquals(6, game.credits);
    }

    @Test
    public void loadGameStartsLevelOneWithTheSavedLivesAndScore() throws Exception {
        // The test expects entry 2 to take the lives from settings[1] and the score from
        // settings[2], so both are written before it is selected.
        GameCanvas2.settings[1] = 2;
        GameCanvas2.settings[2] = 700;
        Host.moveTo(2);
        tapUntil(KEY_5, "play", () -> getInt(game, "gameState") == 4 && game.playState == 2);
        assertEquals(1, game.level);
        assertEquals(2, game.lives);
        assertEquals(700, game.score);
    }

    @Test
    public void continueIsOfferedFromPlayAndReturnsToTheSamePlay() throws Exception {
        Host.moveTo(1);
        tapUntil(KEY_5, "play", () -> getInt(game, "gameState") == 4 && game.playState == 2);
        Player2 player = SceneManager.player;
        // Position taken before SOFT opens the in-play menu (gameState 2), where the cursor starts
        // on entry 0.
        int x = player.x;
        int y = player.y;
        tapUntil(Host.SOFT, "the menu", () -> getInt(game, "gameState") == 2);
        assertEquals(0, menuIndex());
        assertEquals(text(0), text(menuIndex()));
        tapUntil(KEY_5, "play again", () -> getInt(game, "gameState") == 4);
        // The player must stand where it was, so entry 0 resumes the paused play and does not
        // start a new one.
        Host.frames(3);
        assertEquals(2, game.playState);
        assertEquals(x, player.x);
        assertEquals(y, player.y);
    }

    @Test
    public void screenSizeTogglesTheViewBetweenTheTwoCaps() throws Exception {
        // Entry 3 flips settings[4]: 0 gives a 160 by 160 view, 1 gives 176 by 220. frames(2) lets
        // the hints for the new entry be worked out before hint(0) is read.
        Host.moveTo(3);
        Host.frames(2);
        assertTrue(hint(0));
        tapUntil(KEY_5, "the small view", () -> GameCanvas2.settings[4] == 0);
        assertEquals(160, game.viewWidth);
        assertEquals(160, game.viewHeight);
        tapUntil(KEY_5, "the large view", () -> GameCanvas2.settings[4] == 1);
        assertEquals(176, game.viewWidth);
        assertEquals(220, game.viewHeight);
    }

    @Test
    public void soundTogglesOnAndOff() throws Exception {
        Host.moveTo(4);
        tapUntil(KEY_5, "sound off", () -> GameCanvas2.settings[5] == 0);
        tapUntil(KEY_5, "sound on", () -> GameCanvas2.settings[5] == 1);
    }

    @Test
    public void speedStepsByFiveWithinThirtyAndNinety() throws Exception {
        // Entry 5 starts at a period of 45, so the first 4 gives 40. 4 lowers it and 6 raises it
        // by 5. At 30, hint 1 goes off and another 4 leaves it at 30; at 90, hint 2 goes off in
        // the same way.
        Host.moveTo(5);
        for (int period = 40; period >= 30; period -= 5) {
            int expected = period;
            tapUntil(KEY_4, "period " + period, () -> GameCanvas2.settings[6] == expected);
        }
        Host.frames(2);
        assertFalse(hint(1));
        tap(KEY_4);
        Host.frames(3);
        assertEquals(30, GameCanvas2.settings[6]);
        for (int period = 35; period <= 90; period += 5) {
            int expected = period;
            tapUntil(KEY_6, "period " + period, () -> GameCanvas2.settings[6] == expected);
        }
        Host.frames(2);
        assertFalse(hint(2));
        tap(KEY_6);
        Host.frames(3);
        assertEquals(90, GameCanvas2.settings[6]);
    }

    @Test
    public void languagePicksAnotherFlagAndLoadsItsTexts() throws Exception {
        // On entry 6, a pick of the second flag sets languagePending to 2 and turns hint 0 on.
        // Moving to entry 7 drops the pick back to 1, so the flag is picked again before 5 applies
        // it. The texts then reload, settings[7] becomes 2 and entry 6 reads "LANGUAGE".
        Host.moveTo(6);
        Host.frames(2);
        assertFalse(hint(0));
        tapUntil(KEY_6, "the second flag", () -> getInt(game, "languagePending") == 2);
        Host.frames(2);
        assertTrue(hint(0));
        Host.moveTo(7);
        waitFor("the pick dropped", () -> getInt(game, "languagePending") == 1);
        Host.moveTo(6);
        tapUntil(KEY_6, "the second flag", () -> getInt(game, "languagePending") == 2);
        tapUntil(KEY_5, "the English texts", () -> "LANGUAGE".equals(text(menuIndex())));
        assertEquals(2, GameCanvas2.settings[7]);
        assertEquals("NEW GAME", text(1));
    }

    @Test
    public void bestScoreShowsTheScoreTheEndScreenStored() throws Exception {
        Host.moveTo(1);
        tapUntil(KEY_5, "play", () -> getInt(game, "gameState") == 4 && game.playState == 2);
        // One item gives 500 points. The taps that follow take the game from play back to the
        // menu, where the score must be in settings[3] and in store 4.
        Host.hold(KEY_6, "an item", () -> game.credits == 5);
        for (int key : new int[] {Host.KEY_3, Host.KEY_7, Host.KEY_7, Host.KEY_3}) {
            tap(key);
        }
        waitFor("the menu", () -> getInt(game, "gameState") == 2 && getInt(game, "phase") == 5);
        Host.moveTo(7);
        assertTrue(game.score >= 500);
        assertEquals(game.score, GameCanvas2.settings[3]);
        assertEquals(game.score, stored(4));
    }

    @Test
    public void helpAndAboutScrollWithinTheirLimitsAndRestoreTheView() throws Exception {
        Host.moveTo(3);
        // The small view is set first, so the test can see that the help page widens the view to
        // 176 and the menu puts 160 back.
        tapUntil(KEY_5, "the small view", () -> game.viewWidth == 160);
        Host.moveTo(8);
        tapUntil(KEY_5, "the help page", () -> getInt(game, "phase") == 6);
        assertEquals(176, game.viewWidth);
        int maxX = getInt(game, "maxScrollX");
        int maxY = getInt(game, "maxScrollY");
        assertTrue(maxX > 0 && maxY > 0);
        // Scroll offsets are negative: the right end is -maxScrollX and the bottom is -maxScrollY.
        // Holding 8 three frames more must leave the offset at the bottom.
        Host.hold(KEY_6, "the right end", () -> getInt(game, "scrollX") == -maxX);
        Host.hold(KEY_8, "the bottom", () -> getInt(game, "scrollY") == -maxY);
        Host.press(KEY_8);
        Host.frames(3);
        Host.release(KEY_8);
        assertEquals(-maxY, getInt(game, "scrollY"));
        assertFalse(hint(4));
        Host.hold(KEY_2, "the top", () -> getInt(game, "scrollY") == 0);
        tapUntil(KEY_5, "the menu", () -> getInt(game, "phase") == 5);
        assertEquals(160, game.viewWidth);
        Host.moveTo(9);
        tapUntil(KEY_5, "the about page", () -> getInt(game, "phase") == 7);
        tapUntil(KEY_5, "the menu", () -> getInt(game, "phase") == 5);
        assertEquals(160, game.viewHeight);
    }

    @Test
    public void exitWithNothingChangedQuitsAtOnce() throws Exception {
        // Nothing was changed, so exit quits without any save step, and settingsChanged stays
        // false.
        Host.moveTo(10);
        tapUntil(KEY_5, "the game to quit", () -> !game.running);
        assertFalse((Boolean) Host.get(game, "settingsChanged"));
    }

    @Test
    public void exitWritesTheChangedSettingsAndARestartReadsThemBack() throws Exception {
        // Four settings change: view 0, sound 0, period 45 + 5 = 50 and language 2. The wait on
        // languageOpen makes sure the flag picker has closed before the cursor moves on.
        Host.moveTo(3);
        tapUntil(KEY_5, "the small view", () -> GameCanvas2.settings[4] == 0);
        Host.moveTo(4);
        tapUntil(KEY_5, "sound off", () -> GameCanvas2.settings[5] == 0);
        Host.moveTo(5);
        tapUntil(KEY_6, "a slower period", () -> GameCanvas2.settings[6] == 50);
        Host.moveTo(6);
        tapUntil(KEY_6, "the second flag", () -> getInt(game, "languagePending") == 2);
        tapUntil(KEY_5, "the English texts", () -> "LANGUAGE".equals(text(6))
                && !(Boolean) Host.get(game, "languageOpen"));
        Host.moveTo(10);
        tapUntil(KEY_5, "the game to quit", () -> !game.running);
        // Exit writes each changed setting as one int, to stores 5 to 8 in that order.
        assertArrayEquals(new int[] {0, 0, 50, 2}, new int[] {stored(5), stored(6), stored(7), stored(8)});

        // restart resets the array to its class-load values and keeps this run's stores, so
        // matching values afterwards must have been read back from the stores.
        game = Host.restart();
        assertArrayEquals(new int[] {0, 0, 50, 2}, java.util.Arrays.copyOfRange(GameCanvas2.settings, 4, 8));
        assertEquals("LANGUAGE", text(6));
        assertEquals(160, game.viewWidth);
    }
}

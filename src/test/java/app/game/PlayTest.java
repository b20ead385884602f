/*
 * Plays levels 1 and 2 by key presses. Each test starts a new game through Host.newGame, holds or
 * taps keys, and waits on the canvas, SceneManager and Player2 fields for positions, lives,
 * credits, score and play state. Every wait condition and every value() read runs on the host's
 * event thread between paints, because the scene's render shifts positions into screen space while
 * it draws. Several conditions also track a value across frames while they poll (speed steps, jump
 * peaks, timers) and the test asserts on the extreme seen. The @After step destroys the MIDlet, so
 * each test plays a fresh run.
 */
package app.game;

import static app.game.Host.KEY_1;
import static app.game.Host.KEY_2;
import static app.game.Host.KEY_3;
import static app.game.Host.KEY_4;
import static app.game.Host.KEY_5;
import static app.game.Host.KEY_6;
import static app.game.Host.KEY_7;
import static app.game.Host.KEY_8;
import static app.game.Host.KEY_9;
import static app.game.Host.frames;
import static app.game.Host.getInt;
import static app.game.Host.hold;
import static app.game.Host.monster;
import static app.game.Host.press;
import static app.game.Host.release;
import static app.game.Host.tap;
import static app.game.Host.value;
import static app.game.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.sound.midi.Sequence;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class PlayTest {
    /**
     * Player2 of the current run, as SceneManager.player gives it after newGame or a relaunch.
     */
    private Player2 player;

    @After
    public void stop() throws Exception {
        Host.stop();
    }

    /**
     * gameState 2 with phase 5 is the menu reached from play, the state that the idle, pause and
     * end paths lead to.
     */
    private boolean inMenu() {
        return getInt(Host.game, "gameState") == 2 && getInt(Host.game, "phase") == 5;
    }

    @Test
    public void walkCrouchJumpStopAtWallsAndTheCameraFollows() throws Exception {
        player = Host.newGame();
        // Each change of speedLevel is logged while 4 is held; the speed must ramp one step at a
        // time from 0 to -3.
        List<Integer> speeds = new ArrayList<>();
        press(KEY_4);
        waitFor("full speed", () -> {
            int speed = Host.scene().speedLevel;
            if (speeds.isEmpty() || speeds.get(speeds.size() - 1) != speed) {
                speeds.add(speed);
            }
            return speed == -3;
        });
        assertEquals(Arrays.asList(0, -1, -2, -3), speeds);
        // At the west wall x stops at 18 or less. Five more frames held against it must leave x
        // and the camera unmoved.
        waitFor("the west wall", () -> player.x <= 18);
        int x = value(() -> player.x);
        frames(5);
        release(KEY_4);
        assertEquals(x, value(() -> player.x));
        assertEquals(0, Host.game.cameraX);

        // The crouch must hold for four frames once reached, and holding 8 again stands the player
        // up.
        hold(KEY_8, "a crouch", () -> (Boolean) Host.get(player, "crouching"));
        frames(4);
        assertTrue((Boolean) Host.get(player, "crouching"));
        hold(KEY_8, "standing up", () -> !(Boolean) Host.get(player, "crouching"));

        // The jumps leave the floor at y 190 in this spot: a standing jump rises 24 and a jump
        // from a crouch rises 35.
        assertEquals(24, jumpHeight(() -> hold(KEY_2, "a jump", () -> player.y < 190)));
        hold(KEY_8, "a crouch", () -> (Boolean) Host.get(player, "crouching"));
        assertEquals(35, jumpHeight(() -> hold(KEY_2, "a crouch jump", () -> player.y < 190)));

        // The jump starts with 6 still held; the walk must carry the player at least 40 to the
        // east during it and pull the camera off 0.
        int from = value(() -> player.x);
        press(KEY_6);
        waitFor("walking", () -> player.x > from + 6);
        int walkFrom = value(() -> player.x);
        jumpHeight(() -> hold(KEY_2, "a walking jump", () -> player.y < 190));
        release(KEY_6);
        assertTrue(value(() -> player.x) - walkFrom >= 40);
        assertTrue(Host.game.cameraX > 0);
    }

    /**
     * Lets the jump starters throw the checked exceptions of Host.hold, which Runnable cannot.
     */
    private interface Action {
        void run() throws Exception;
    }

    /** Runs the action that starts a jump and returns how high the player rose before landing. */
    private int jumpHeight(Action jump) throws Exception {
        // Screen y grows downward, so the peak is the smallest y seen. The wait ends back on the
        // same y with onGround set; for example, ground 190 and peak 166 give 24.
        int ground = value(() -> player.y);
        int[] top = {ground};
        jump.run();
        waitFor("the landing", () -> {
            top[0] = Math.min(top[0], player.y);
            return player.y == ground && (Boolean) Host.get(player, "onGround");
        });
        return ground - top[0];
    }

    @Test
    public void pairedSlotsMoveThePlayerAndTheExitSlotLoadsLevelTwo() throws Exception {
        player = Host.newGame();
        // Walking east through the three items ends with pendingSteps at -1; the test then expects
        // tiles 53 and 54 in row 8 at columns 11 and 12.
        hold(KEY_6, "the three items and the door", () -> Host.game.pendingSteps == -1);
        byte[][] map = (byte[][]) Host.get(Host.game, "tileMap");
        assertEquals(53, map[8][11]);
        assertEquals(54, map[8][12]);
        // Slot 4 is entered at x 200. Forty frames into the transfer the player is still there,
        // then slot 5 puts it at (56, 142) with the camera at 0.
        hold(KEY_4, "slot 4", () -> player.x <= 200);
        Host.enterSlot();
        frames(40);
        assertEquals(200, value(() -> player.x));
        waitFor("slot 5 in view", () -> player.x == 56 && player.y == 142 && Host.game.cameraX == 0);
        hold(KEY_6, "slot 6", () -> player.x >= 184);
        // Slot 6 is the exit: level 2 keeps the lives and score and starts with 3 credits.
        int score = Host.game.score;
        Host.enterSlot();
        waitFor("level 2", () -> Host.game.level == 2);
        assertEquals(3, Host.game.lives);
        assertEquals(score, Host.game.score);
        assertEquals(3, Host.game.credits);

        // On level 2, slot 8 at the west end leads to (248, 30), and the camera scrolls up to 0.
        hold(KEY_4, "slot 8", () -> player.x <= 24);
        Host.enterSlot();
        waitFor("slot 7 in view", () -> player.x == 248 && player.y == 30 && Host.game.cameraY == 0);
    }

    @Test
    public void itemsPayCreditsPointsAndKeysThatOpenBlocks() throws Exception {
        player = Host.newGame();
        // Item slot 0 is the first item on the path. Taking it leaves 5 credits and pendingSteps
        // at 2, and the item then shows 500 and rises more than 5 pixels.
        Monster item = monster(0);
        hold(KEY_6, "the first item", () -> Host.game.credits == 5);
        assertEquals(2, Host.game.pendingSteps);
        waitFor("its points", () -> item.points == 500);
        int y = value(() -> item.y);
        waitFor("the points rising", () -> item.y < y - 5);
        assertEquals(500, Host.game.score);

        byte[][] map = (byte[][]) Host.get(Host.game, "tileMap");
        // The key raises hudCount to 1; walking on opens the block, turns both cells of column 23
        // into 31 and uses the key up.
        hold(KEY_6, "the key", () -> Host.game.hudCount == 1);
        hold(KEY_6, "the block opened", () -> map[12][23] == 31);
        assertEquals(31, map[11][23]);
        assertEquals(0, Host.game.hudCount);
    }

    @Test
    public void aMineCostsALifeAndAPlatformCarriesThePlayer() throws Exception {
        player = Host.newGame();
        // The mine takes a life and makes the player invulnerable. From x 470 the platform then
        // carries the player at least 20 to the east at y 190.
        hold(KEY_6, "the mine", () -> Host.game.lives == 2);
        assertTrue((Boolean) Host.get(player, "invulnerable"));
        hold(KEY_6, "the pit's edge", () -> player.x >= 470);
        int x = value(() -> player.x);
        waitFor("the platform carrying the player", () -> player.x >= x + 20 && player.y == 190);
    }

    @Test
    public void atNoLivesThePlayerDiesAndTheGameOverLabelLeadsToTheMenu() throws Exception {
        player = Host.newGame();
        hold(KEY_6, "the first item", () -> Host.game.credits == 5);
        Host.toSlotFive();
        // Forty frames after the hit the lives still read 2, so the player is not hit again while
        // invulnerable. Death then sets lives to 0, playState 5 shows the label, and the menu
        // comes back with menuMin 1, which keeps the cursor off entry 0.
        hold(KEY_6, "the hazard", () -> Host.game.lives == 2);
        assertTrue((Boolean) Host.get(player, "invulnerable"));
        frames(40);
        assertEquals(2, Host.game.lives);
        waitFor("death", () -> player.dead);
        assertEquals(0, Host.game.lives);
        waitFor("the game-over label", () -> Host.game.playState == 5);
        waitFor("the menu", this::inMenu);
        assertEquals(1, getInt(Host.game, "menuMin"));
        assertTrue(Host.game.score >= 500);
        assertEquals(Host.game.score, GameCanvas2.settings[3]);
    }

    @Test
    public void takingTheLastCreditEndsTheGame() throws Exception {
        player = Host.newGame();
        // The best score is set above anything this run can reach, so the end must leave it
        // unchanged.
        GameCanvas2.settings[3] = 99999;
        Host.toLevelTwo();
        // The raised ledge at y 110 is reached from y 142 only by a crouch jump whose peak goes
        // above 110.
        int[] top = {142};
        hold(KEY_8, "a crouch", () -> (Boolean) Host.get(player, "crouching"));
        hold(KEY_2, "a crouch jump", () -> player.y < 142);
        waitFor("the raised ledge", () -> {
            top[0] = Math.min(top[0], player.y);
            return player.y == 110 && (Boolean) Host.get(player, "onGround");
        });
        assertTrue(top[0] < 110);
        hold(KEY_4, "the west items", () -> Host.game.credits == 1);
        hold(KEY_6, "the last item", () -> Host.game.credits == 0);
        // With no credits left, playState 2 lasts until stepTimer reaches 40 before the end label
        // (playState 6).
        int[] played = {0};
        waitFor("the end label", () -> {
            if (Host.game.playState == 2 && Host.game.credits == 0) {
                played[0] = Math.max(played[0], getInt(Host.game, "stepTimer"));
            }
            return Host.game.playState == 6;
        });
        assertEquals(40, played[0]);
        waitFor("the menu", this::inMenu);
        assertEquals(99999, GameCanvas2.settings[3]);
    }

    @Test
    public void idlePlayOpensTheMenuOnce() throws Exception {
        // Play with no input returns to the menu once the timer has run at least 350, with the
        // cursor on entry 0 and actionLatched clear.
        player = Host.newGame();
        waitFor("the idle return", this::inMenu);
        assertTrue(Host.game.timer >= 350);
        assertEquals(0, Host.menuIndex());
        assertFalse((Boolean) Host.get(Host.game, "actionLatched"));
    }

    @Test
    public void hidingTheCanvasReleasesKeysAndOpensTheMenuWithContinue() throws Exception {
        player = Host.newGame();
        // With 6 still down in the host, a Form is shown to hide the canvas. The game must pause
        // and clear all five key states; the menu then comes back with the cursor on entry 0, and
        // 5 resumes at the same x.
        press(KEY_6);
        waitFor("walking", () -> player.x > 236);
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        display.setCurrent(new Form("away"));
        waitFor("the pause", () -> (Boolean) Host.get(Host.game, "paused"));
        assertEquals("[false, false, false, false, false]",
                Arrays.toString((boolean[]) Host.get(Host.scene(), "keyStates")));
        release(KEY_6);
        display.setCurrent(Host.game);
        waitFor("the menu with Continue", () -> inMenu() && !(Boolean) Host.get(Host.game, "paused"));
        assertEquals(0, Host.menuIndex());
        int x = value(() -> player.x);
        tap(KEY_5);
        waitFor("play", () -> getInt(Host.game, "gameState") == 4);
        assertEquals(x, value(() -> player.x));
    }

    @Test
    public void theHudShowsAfterIdleTicksAndHidesWhileThePlayerActs() throws Exception {
        player = Host.newGame();
        // hudProgress is 120 at the start of play, 0 while the player walks, and climbs back to
        // 120 when it stops.
        assertEquals(120, Host.game.hudProgress);
        hold(KEY_4, "walking", () -> Host.game.hudProgress == 0);
        waitFor("the HUD again", () -> Host.game.hudProgress == 120);
    }

    @Test
    public void codesTypedDuringPlay() throws Exception {
        player = Host.newGame();
        // After the mine, the code 7-3-3-7 puts the lives back to 3.
        hold(KEY_6, "the mine", () -> Host.game.lives == 2);
        for (int key : new int[] {KEY_7, KEY_3, KEY_3, KEY_7}) {
            tap(key);
        }
        waitFor("three lives", () -> Host.game.lives == 3);
        // An 8 followed by each row sets debugMode to 1, 2 and 3.
        int[][] overlays = {{KEY_1, KEY_9, KEY_9, KEY_1}, {KEY_9, KEY_1, KEY_1, KEY_9}, {KEY_7, KEY_9, KEY_3, KEY_1}};
        for (int mode = 1; mode <= 3; mode++) {
            tap(KEY_8);
            for (int key : overlays[mode - 1]) {
                tap(key);
            }
            int expected = mode;
            waitFor("overlay " + mode, () -> getInt(Host.game, "debugMode") == expected);
        }
        // 8-1-9, then 8-9-1, completes no code, so debugMode stays 3. 8 followed by 3-7-7-3 takes
        // the credits to 0 and shows the end label.
        tap(KEY_8);
        tap(KEY_1);
        tap(KEY_9);
        tap(KEY_8);
        tap(KEY_9);
        tap(KEY_1);
        frames(3);
        assertEquals(3, getInt(Host.game, "debugMode"));
        tap(KEY_8);
        for (int key : new int[] {KEY_3, KEY_7, KEY_7, KEY_3}) {
            tap(key);
        }
        waitFor("the end label", () -> Host.game.credits == 0 && Host.game.playState == 6);
    }

    /** The tick length of the MIDI file the current sound plays, or 0 when none plays. */
    private static long sound() {
        // Reads the static player field of GameCanvas, a different class from GameCanvas2; the
        // test tells the sounds apart by the tick length of the MIDI sequence.
        Object current = Host.get(GameCanvas.class, "currentPlayer");
        return current == null ? 0 : ((Sequence) Host.get(current, "sequence")).getTickLength();
    }

    @Test
    public void soundEffectsPlayOnlyWithTheSoundSettingOn() throws Exception {
        player = Host.newGame();
        hold(KEY_6, "an item", () -> Host.game.credits == 5);
        // With sound on, the item, the mine and the slot each start a sound of a different length.
        waitFor("sonido2", () -> sound() == 192);
        hold(KEY_6, "the mine", () -> Host.game.lives == 2);
        waitFor("sonido1", () -> sound() == 96);
        hold(KEY_4, "slot 4", () -> player.x <= 200);
        Host.enterSlot();
        waitFor("sonido3", () -> sound() == 288);

        // A relaunch turns sound off at entry 4 and starts a new game, so player must be read
        // again. After the last sound has ended, the item and the mine must start none.
        Host.start();
        Host.moveTo(4);
        tap(KEY_5);
        waitFor("sound off", () -> GameCanvas2.settings[5] == 0);
        Host.moveTo(1);
        tap(KEY_5);
        waitFor("play", () -> getInt(Host.game, "gameState") == 4 && Host.game.playState == 2);
        player = SceneManager.player;
        waitFor("the last sound to end", () -> sound() == 0);
        hold(KEY_6, "an item", () -> Host.game.credits == 5);
        hold(KEY_6, "the mine", () -> Host.game.lives == 2);
        assertEquals(0, sound());
    }
}

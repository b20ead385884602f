/*
 * Checks, in the shipped levels 1 and 2, the single rules that the play paths rely on: the exit
 * slot before the items, the pit floor, life and point drops, monster types 6 and 7, landing on a
 * walker and the dropper's shots. Monsters are taken by slot from SceneManager's bullets array
 * through Host.monster. Drops are spawned inside Host.check, so spawnBullet runs on the event
 * thread between paints, as the game's own updates do.
 */
package app.game;

import static app.game.Host.KEY_4;
import static app.game.Host.KEY_5;
import static app.game.Host.KEY_6;
import static app.game.Host.frames;
import static app.game.Host.getInt;
import static app.game.Host.hold;
import static app.game.Host.monster;
import static app.game.Host.press;
import static app.game.Host.release;
import static app.game.Host.value;
import static app.game.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The rules that the play jobs rest on, in the shipped levels. */
public class RulesTest {
    /**
     * Player2 of the current run, set by newGame.
     */
    private Player2 player;

    @After
    public void stop() throws Exception {
        Host.stop();
    }

    /** Takes level 2's slot 8 up to slot 7, on the upper corridor. */
    private void toSlotSeven() throws InterruptedException {
        // Slot 8 sits at the west end of level 2; the transfer ends on the upper corridor at y 30.
        hold(KEY_4, "slot 8", () -> player.x <= 24);
        Host.enterSlot();
        waitFor("slot 7", () -> player.y == 30);
    }

    @Test
    public void theExitSlotWaitsForTheLevelsItems() throws Exception {
        player = Host.newGame();
        Host.toSlotFive();
        hold(KEY_6, "slot 6", () -> player.x >= 184);
        // Level 1's items are still in place, so holding 5 on the exit slot for 60 frames must
        // start no transfer and leave level and x unchanged.
        int x = value(() -> player.x);
        press(KEY_5);
        frames(60);
        release(KEY_5);
        assertEquals(0, getInt(player, "attackCount"));
        assertEquals(1, Host.game.level);
        assertEquals(x, value(() -> player.x));
    }

    @Test
    public void fallingIntoAPitStepsUpOntoItsFloor() throws Exception {
        player = Host.newGame();
        // Slot 5 is the platform over the pit; the test waits until it has moved past x 510, so
        // the player falls instead of riding it.
        Monster platform = monster(5);
        hold(KEY_6, "the pit", () -> player.x >= 455);
        waitFor("the platform away", () -> platform.x >= 510);
        // Holds the lowest point of the fall; it must sink below 206 and then come back up to 206
        // on the floor.
        int[] low = {0};
        hold(KEY_6, "the fall", () -> player.y > 190);
        waitFor("the pit floor", () -> {
            low[0] = Math.max(low[0], player.y);
            return player.y == 206 && (Boolean) Host.get(player, "onGround");
        });
        assertTrue(low[0] > 206);
    }

    @Test
    public void lifeDropsNeverPassThreeAndPointDropsAddPoints() throws Exception {
        player = Host.newGame();
        SceneManager scene = Host.scene();
        hold(KEY_6, "the mine", () -> Host.game.lives == 2);
        int[] at = {value(() -> player.x), value(() -> player.y)};
        int before = Host.game.score;
        // Drop type 10 at the player's spot, with 2 lives, gives a life and 500 points.
        Host.check(() -> {
            scene.spawnBullet(10, at[0], at[1], 0, 0, 0);
            return true;
        });
        waitFor("a life and its points", () -> Host.game.lives == 3 && Host.game.score == before + 500);
        int score = Host.game.score;
        // At 3 lives a second type 10 and a type 11 leave the lives at 3; together they add more
        // than 500 and at most 2500 points.
        Host.check(() -> {
            scene.spawnBullet(10, at[0], at[1], 0, 0, 0);
            scene.spawnBullet(11, at[0], at[1], 0, 0, 0);
            return true;
        });
        waitFor("the points", () -> Host.game.score > score + 500);
        assertEquals(3, Host.game.lives);
        assertTrue(Host.game.score <= score + 500 + 2000);
    }

    @Test
    public void type7PausesAtEachEndOfItsWalk() throws Exception {
        player = Host.newGame();
        // Slot 6 on level 1; at each of two pauses in a row, velocityX is 0 and x holds for 25
        // frames.
        Monster guard = monster(6);
        for (int end = 0; end < 2; end++) {
            waitFor("a pause", () -> guard.velocityX == 0);
            int x = value(() -> guard.x);
            frames(25);
            assertEquals(x, value(() -> guard.x));
            waitFor("walking on", () -> guard.velocityX != 0);
        }
    }

    @Test
    public void landingTwiceOnAWalkerKillsItAndItDropsThreeItems() throws Exception {
        player = Host.newGame();
        Host.toLevelTwo();
        // Slot 3 on level 2 takes two landings. For each, the test waits until the walker moves
        // west within 44 of the player, jumps, and expects hits to fall, animPhase to be 1 and one
        // of the two splashes to run.
        Monster walker = monster(3);
        hold(KEY_6, "the walker's path", () -> player.x >= 140);
        int lives = Host.game.lives;
        for (int hits = 2; hits > 0; hits--) {
            int left = hits;
            waitFor("the walker coming", () -> walker.velocityX < 0 && walker.x - player.x <= 44);
            hold(Host.KEY_2, "a jump", () -> player.y < 142);
            waitFor("a landing on it", () -> getInt(walker, "hits") < left);
            assertEquals(1, getInt(player, "animPhase"));
            waitFor("the splash", () -> ((Splash[]) Host.get(SceneManager.class, "splashes"))[0].isUpdating()
                    || ((Splash[]) Host.get(SceneManager.class, "splashes"))[1].isUpdating());
        }
        // The kill fills drop slots 20 to 22 with running drops of type 10 or 11, and the landings
        // cost no life.
        for (int slot = 20; slot < 23; slot++) {
            int type = getInt(monster(slot), "type");
            assertTrue(monster(slot).isUpdating() && (type == 10 || type == 11));
        }
        assertEquals(lives, Host.game.lives);
    }

    @Test
    public void type6SpeedsUpWhenThePlayerIsNear() throws Exception {
        player = Host.newGame();
        Host.toLevelTwo();
        toSlotSeven();
        // Slot 4 on the upper corridor walks at speed 2 and moves at 3 once the player walks west
        // toward it.
        Monster runner = monster(4);
        waitFor("its walk", () -> Math.abs(runner.velocityX) == 2);
        press(KEY_4);
        waitFor("a run at the player", () -> Math.abs(runner.velocityX) == 3);
        release(KEY_4);
    }

    @Test
    public void aFallingShotCostsALife() throws Exception {
        player = Host.newGame();
        Host.toLevelTwo();
        toSlotSeven();
        hold(KEY_6, "the dropper", () -> player.x >= 390);
        waitFor("the shot", () -> Host.game.lives == 2);
    }

    @Test
    public void aShotCostsAStandingPlayerALifeAndPassesACrouchingOne() throws Exception {
        player = Host.newGame();
        Host.toLevelTwo();
        toSlotSeven();
        Monster dropper = monster(5);
        Monster shot = monster(6);
        hold(KEY_6, "the dropper's edge", () -> player.x >= 360);
        // The dropper's timer of at least 2 marks it gone; standing in the shot's path from x 460
        // costs one life.
        waitFor("the dropper gone", () -> getInt(dropper, "timer") >= 2);
        hold(KEY_6, "the shot's path", () -> player.x >= 460);
        int lives = Host.game.lives;
        waitFor("the shot", () -> Host.game.lives == lives - 1);
        waitFor("the blinking over", () -> !(Boolean) Host.get(player, "invulnerable"));
        // Once the blinking ends, a crouching player lets the moving shot pass from its west side
        // to more than 17 past its x with no further loss.
        hold(Host.KEY_8, "a crouch", () -> (Boolean) Host.get(player, "crouching"));
        waitFor("the shot coming", () -> getInt(shot, "hits") > 0 && shot.x < player.x);
        waitFor("the shot past", () -> shot.x > player.x + 17);
        assertEquals(lives - 1, Host.game.lives);
    }
}

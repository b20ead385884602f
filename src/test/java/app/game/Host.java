package app.game;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the real game in MicroEmulator's headless host, sends it key events through the host's
 * display, and waits on the game's own state.
 */
final class Host {
    static final int KEY_1 = Canvas.KEY_NUM1, KEY_2 = Canvas.KEY_NUM2, KEY_3 = Canvas.KEY_NUM3,
            KEY_4 = Canvas.KEY_NUM4, KEY_5 = Canvas.KEY_NUM5, KEY_6 = Canvas.KEY_NUM6,
            KEY_7 = Canvas.KEY_NUM7, KEY_8 = Canvas.KEY_NUM8, KEY_9 = Canvas.KEY_NUM9, SOFT = -6;
    static final long DEADLINE_MS = 60000;

    static GameCanvas2 game;

    /** Starts Incubation and returns its canvas once the menu is up. */
    static GameCanvas2 start() throws Exception {
        launch();
        waitFor("the menu", () -> getInt(game, "phase") == 5);
        return game;
    }

    /** Starts Incubation and returns its canvas as soon as it is shown. */
    static GameCanvas2 launch() throws Exception {
        stop();
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "app.game.Incubation"});
        waitFor("the game canvas", () -> current() instanceof GameCanvas2 && current() != game);
        game = (GameCanvas2) current();
        return game;
    }

    /**
     * Starts the game again on the record stores of the last run, with the settings array as a
     * fresh class load has it, and waits for the menu.
     */
    static GameCanvas2 restart() throws Exception {
        RecordStoreManager stores = MIDletBridge.getRecordStoreManager();
        System.arraycopy(new int[] {1, 3, 0, 0, 1, 1, 45, 1}, 0, GameCanvas2.settings, 0, 8);
        launch();
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(stores);
        waitFor("the menu", () -> getInt(game, "phase") == 5);
        return game;
    }

    /** Starts the game, selects New game and waits for play. */
    static Player2 newGame() throws Exception {
        start();
        moveTo(1);
        tap(KEY_5);
        waitFor("play", () -> getInt(game, "gameState") == 4 && game.playState == 2);
        return SceneManager.player;
    }

    static SceneManager scene() {
        return (SceneManager) get(GameCanvas2.class, "sceneManager");
    }

    /** Presses 5 in a slot box and waits for the transfer to begin. */
    static void enterSlot() throws InterruptedException {
        hold(KEY_5, "the transfer", () -> getInt(SceneManager.player, "attackCount") > 0);
    }

    /** Walks west to slot 4 and takes it to slot 5, on level 1's ledge. */
    static void toSlotFive() throws InterruptedException {
        Player2 player = SceneManager.player;
        hold(KEY_4, "slot 4", () -> player.x <= 200);
        enterSlot();
        waitFor("slot 5", () -> player.x == 56);
    }

    /** Takes level 1's three items, then the slots 4, 5 and 6 into level 2. */
    static void toLevelTwo() throws InterruptedException {
        Player2 player = SceneManager.player;
        hold(KEY_6, "the three items and the door", () -> game.pendingSteps == -1);
        toSlotFive();
        hold(KEY_6, "slot 6", () -> player.x >= 184);
        enterSlot();
        waitFor("level 2", () -> game.level == 2);
    }

    static Monster monster(int slot) {
        return ((Monster[]) get(SceneManager.class, "bullets"))[slot];
    }

    static Object current() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        return midlet instanceof Incubation ? Display.getDisplay(midlet).getCurrent() : null;
    }

    static void stop() throws Exception {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet instanceof Incubation) {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        }
    }

    static void press(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    static void release(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    static void tap(int key) {
        press(key);
        release(key);
    }

    /** Reads one of the game's fields, private ones included; a Class target reads a static. */
    static Object get(Object target, String name) {
        try {
            Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
            Field field = null;
            for (; field == null; type = type.getSuperclass()) {
                try {
                    field = type.getDeclaredField(name);
                } catch (NoSuchFieldException e) {
                    if (type.getSuperclass() == null) {
                        throw e;
                    }
                }
            }
            field.setAccessible(true);
            return field.get(target instanceof Class ? null : target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int getInt(Object target, String name) {
        return ((Number) get(target, name)).intValue();
    }

    /** Waits until the game loop has run n more frames. */
    static void frames(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            int count = getInt(game, "frameCount");
            waitFor("a frame", () -> getInt(game, "frameCount") != count);
        }
    }

    static int menuIndex() {
        return getInt(GameCanvas2.class, "menuIndex");
    }

    /** Moves the menu cursor with 2 and 8 until it stands on the entry with that text index. */
    static void moveTo(int entry) throws InterruptedException {
        for (int index = menuIndex(); index != entry; index = menuIndex()) {
            tap(index > entry ? KEY_2 : KEY_8);
            int from = index;
            waitFor("the cursor to move", () -> menuIndex() != from);
        }
        frames(2); // the hints of the new entry are worked out on the next frame
    }

    /** Holds a key until the game shows its effect, then lets it go. */
    static void hold(int key, String what, BooleanSupplier effect) throws InterruptedException {
        press(key);
        waitFor(what, effect);
        release(key);
    }

    /**
     * Evaluates a condition on the host's event thread, between two paints: the scene's render
     * shifts positions into screen space while it draws.
     */
    static boolean check(BooleanSupplier condition) throws InterruptedException {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        if (!(midlet instanceof Incubation) || game == null || !game.running) {
            return condition.getAsBoolean(); // the game has quit and paints no more
        }
        boolean[] result = new boolean[1];
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(() -> {
            result[0] = condition.getAsBoolean();
            done.countDown();
        });
        long end = System.currentTimeMillis() + DEADLINE_MS;
        while (!done.await(50, TimeUnit.MILLISECONDS)) {
            if (game == null || !game.running) {
                return condition.getAsBoolean();
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the host's event thread did not answer");
            }
        }
        return result[0];
    }

    /** Reads a value on the host's event thread, as check does. */
    static int value(IntSupplier read) throws InterruptedException {
        int[] result = new int[1];
        check(() -> {
            result[0] = read.getAsInt();
            return true;
        });
        return result[0];
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + DEADLINE_MS;
        while (!check(condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(2);
        }
    }
}

/*
 * Launches the game from a first run and polls it through Host until phase 5, checking that the
 * phases arrive in order 1 to 5, that loading reaches step 5, and that the eight record stores and
 * the menu cursor hold the expected values.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

public class StartTest {
    @After
    public void stop() throws Exception {
        // Runs after each test, so every launch is paired with a stop.
        Host.stop();
    }

    @Test
    public void firstRunGoesThroughSplashesAndLoadingToTheMenuOnLanguage() throws Exception {
        GameCanvas2 game = Host.launch();
        List<Integer> phases = new ArrayList<>();
        int[] loadingStep = {0};
        Host.waitFor("the menu", () -> {
            int phase = Host.getInt(game, "phase");
            // Adds a phase only when it differs from the last one seen, so polls of 1,1,2,2,3 give
            // [1,2,3].
            if (phases.isEmpty() || phases.get(phases.size() - 1) != phase) {
                phases.add(phase);
            }
            if (phase == 4) {
                // Keeps the highest step seen, since polling can skip values; the one-element
                // array lets the lambda write it.
                loadingStep[0] = Math.max(loadingStep[0], Host.getInt(game, "step"));
            }
            return phase == 5;
        });
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), phases);
        assertEquals(5, loadingStep[0]);

        int[] stored = new int[8];
        for (int i = 0; i < 8; i++) {
            // Passing false makes the open fail on a missing store, so all eight stores must exist
            // after the run.
            RecordStore store = RecordStore.openRecordStore("incubation" + (i + 1), false);
            // Only the first int of record 1 is compared.
            stored[i] = new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt();
            store.closeRecordStore();
        }
        assertArrayEquals(new int[] {1, 3, 0, 0, 1, 1, 45, 1}, stored);
        assertEquals(6, Host.getInt(GameCanvas2.class, "menuIndex"));
        assertEquals("IDIOMA", ((String[]) Host.get(GameCanvas2.class, "texts"))[6]);
    }
}

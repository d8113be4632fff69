/*
 * Manages a fixed set of environment keys the launcher owns: it strips them from per-game env
 * lines and generates their values from three toggles and the game key.
 */
package dev.obterix.game;

import java.util.ArrayList;
import java.util.List;

final class ArmCompatibility {
    static final String[] OWNED = {
        "BB_GPU_MERGE", "BB_SIDE_DOWNLOAD", "BB_UMA_READBACK", "BB_FLUSH_DRAWS", "BB_JOB_SPIN"
    };

    static boolean owned(String key) {
        for (String candidate : OWNED) if (candidate.equals(key)) return true;
        return false;
    }

    static String key(String line) {
        // A line "-KEY" names a key to unset; otherwise the key is the text before the first '='.
        return line.startsWith("-") ? line.substring(1) : line.split("=", 2)[0];
    }

    static List<String> cleanPerGame(List<String> lines) {
        List<String> cleaned = new ArrayList<>();
        for (String line : lines) if (!owned(key(line))) cleaned.add(line);
        return cleaned;
    }

    static String environment(String game, boolean umaReadback, boolean flushDraws, boolean jobSpin) {
        boolean baseGame = "u2".equals(game) || "u3".equals(game);
        // UMA readback and draw flushing apply only to u2 and u3, while job spin applies to any
        // game; e.g. ("u1", true, true, true) gives 0, 0 and "256,20".
        return "BB_UMA_READBACK=" + (baseGame && umaReadback ? "1" : "0") + "\n"
                + "BB_FLUSH_DRAWS=" + (baseGame && flushDraws ? "100" : "0") + "\n"
                + "BB_JOB_SPIN=" + (jobSpin ? "256,20" : "0") + "\n";
    }
}

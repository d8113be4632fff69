/*
 * Keeps the renderer variables that apply to all games in one place: per-game lists drop these
 * keys, and environment() supplies their single set of values.
 */
package dev.obterix.game;

import java.util.ArrayList;
import java.util.List;

/**
 * Renderer-wide environment variables. Per-game lists are stripped of these
 * keys so only the values from environment() apply.
 */
final class RendererOptions {
    /**
     * The keys environment() sets; owned() and cleanPerGame() compare against this list.
     */
    static final String[] KEYS = {
        "BB_DRIVER_CACHE", "BB_BACKGROUND_WARMUP", "BB_PREP_COMPILE",
        "BB_PREP_COMPUTE", "BB_FULL_LIGHT_TABLE", "BB_SCALAR_EXEC_FIX",
        "BB_SATURATE_NAN_FS", "BB_READBACK_SMALL_BUFFERS"
    };

    static boolean owned(String key) {
        for (String item : KEYS) if (item.equals(key)) return true;
        return false;
    }

    /**
     * Keeps the order of lines whose key, as parsed by ArmCompatibility.key, is not renderer-wide.
     */
    static List<String> cleanPerGame(List<String> lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) if (!owned(ArmCompatibility.key(line))) out.add(line);
        return out;
    }

    /**
     * Returns the same lines for every gameId.
     */
    static String environment(String gameId) {
        return "BB_DRIVER_CACHE=1\n"
                + "BB_BACKGROUND_WARMUP=1\n"
                + "BB_PREP_COMPILE=1\n"
                + "BB_PREP_COMPUTE=1\n"
                + "BB_FULL_LIGHT_TABLE=1\n"
                + "BB_SCALAR_EXEC_FIX=0\n"
                + "BB_SATURATE_NAN_FS=1\n"
                + "BB_READBACK_SMALL_BUFFERS=0\n";
    }
}

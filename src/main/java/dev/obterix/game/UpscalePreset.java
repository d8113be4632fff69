/*
 * Clamps a preset level into the table range and reads that level's input size and display label.
 * Level 0 keeps the caller's own size, and any higher level forces the fixed size and turns native
 * anti-aliasing off.
 */
package dev.obterix.game;

// Maps FSR preset levels to fixed input sizes and labels.
final class UpscalePreset {
    static final String OUTPUT = "1280x720";
    static final String[] SIZES = {
        null, OUTPUT, "960x540", "832x468", "640x360"
    };
    static final String[] NAMES = {
        "Off", "FSR Native AA", "FSR Quality",
        "FSR Balanced", "FSR Performance"
    };

    static int normalize(int level) {
        // Out-of-range levels clamp to the ends: -3 becomes 0 and 9 becomes 4.
        return Math.max(0, Math.min(SIZES.length - 1, level));
    }

    // Level 0, and a level clamped to it, passes the raw size through; presets use their fixed input size.
    static String input(int level, String raw) {
        return normalize(level) == 0 ? raw : SIZES[normalize(level)];
    }

    static boolean disableNativeAa(int level, boolean nativeAa) {
        // Any active preset disables native anti-aliasing, and at level 0 the caller's own flag
        // decides.
        return normalize(level) > 0 || nativeAa;
    }

    static String label(int level) {
        return NAMES[normalize(level)];
    }
}

/*
 * Maps the app language code to the numeric game language id sent in BB_LANGUAGE, using the system
 * locale's region to choose variants.
 */
package dev.obterix.game;

import java.util.Locale;

final class GameLanguage {
    static int id(String application, Locale system) {
        switch (application) {
            case "ja": return 0;
            case "de": return 4;
            case "it": return 5;
            case "ru": return 8;
            case "ko": return 9;
            // E.g. zh with region TW or HK gives 10, any other region 11; unknown codes, "en"
            // included, give 1.
            case "zh": return "TW".equals(system.getCountry()) || "HK".equals(system.getCountry()) ? 10 : 11;
            case "pt": return "PT".equals(system.getCountry()) ? 7 : 17;
            case "es": return "ES".equals(system.getCountry()) ? 3 : 20;
            case "fr": return "CA".equals(system.getCountry()) ? 22 : 2;
            case "tr": return 19;
            case "pl": return 16;
            default: return 1;
        }
    }
}

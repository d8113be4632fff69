/*
 * Picks the launcher's interface language from a stored preference or the system locale, loads a
 * JSON translation catalog from assets, and translates English strings on demand. attach must run
 * first, from attachBaseContext, because it fills the static selected code and catalog that code,
 * text, summary and show all read. show writes the new preference and recreates the activity, so
 * attach runs again and picks it up.
 */
package dev.obterix.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

final class AppLanguage {
    /**
     * CODES and LABELS are parallel arrays read with the same index; index 0 is the automatic
     * choice and is never a resolved language.
     */
    static final String[] CODES = {"auto", "en", "pt", "es", "fr", "de", "it", "ru", "ja", "ko", "zh", "tr", "pl"};
    static final String[] LABELS = {"Automatic", "English", "Português", "Español", "Français", "Deutsch",
            "Italiano", "Русский", "日本語", "한국어", "简体中文", "Türkçe", "Polski"};
    private static volatile String selected = "en";
    private static JSONObject catalog = new JSONObject();

    /**
     * The loop starts at 1, so "auto" is never returned; an unsupported system language such as
     * "nl" falls back to "en".
     */
    static String resolve(String requested, Locale system) {
        String value = "auto".equals(requested) ? system.getLanguage() : requested;
        for (int index = 1; index < CODES.length; index++)
            if (CODES[index].equals(value)) return value;
        return "en";
    }

    static Context attach(Context base) {
        selected = resolve(base.getSharedPreferences("launcher", Context.MODE_PRIVATE).getString("app_language", "auto"),
                Resources.getSystem().getConfiguration().getLocales().get(0));
        // A missing or malformed catalog leaves an empty one, so text returns every string
        // unchanged.
        try (InputStream input = base.getAssets().open("translations.json")) {
            catalog = new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            catalog = new JSONObject();
        }
        Configuration configuration = new Configuration();
        // Chinese is pinned to the zh-CN tag; every other code is used as a bare language tag.
        configuration.setLocale(Locale.forLanguageTag(selected.equals("zh") ? "zh-CN" : selected));
        return base.createConfigurationContext(configuration);
    }

    static String code() {
        return selected;
    }

    static String text(CharSequence source) {
        if (source == null) return "";
        String text = source.toString();
        // English skips the catalog entirely, since the source strings are already English.
        if (selected.equals("en")) return text;
        // An exact match on the whole string wins; otherwise a " · " string is translated piece by
        // piece, e.g. "Language · Automatic" becomes text("Language") + " · " + text("Automatic"),
        // each part recursing.
        JSONObject entry = catalog.optJSONObject(text);
        if (entry != null) return entry.optString(selected, text);
        int separator = text.indexOf(" · ");
        if (separator >= 0)
            return text(text.substring(0, separator)) + " · " + text(text.substring(separator + 3));
        // The longer prefix is tested first, so "FSR 3.1 Quality" keeps "FSR 3.1 " intact and only
        // "Quality" is looked up.
        if (text.startsWith("FSR 3.1 "))
            return "FSR 3.1 " + text(text.substring(8));
        if (text.startsWith("FSR "))
            return "FSR " + text(text.substring(4));
        return text;
    }

    static String summary(Context context) {
        String stored = context.getSharedPreferences("launcher", Context.MODE_PRIVATE).getString("app_language", "auto");
        int index = Arrays.asList(CODES).indexOf(stored);
        // An unknown stored code gives -1, which is shown the same way as automatic.
        return text("Language") + " · " + (index <= 0 ? text("Automatic") : LABELS[index]);
    }

    static AlertDialog show(Activity activity) {
        String stored = activity.getSharedPreferences("launcher", Context.MODE_PRIVATE).getString("app_language", "auto");
        int checked = Math.max(0, Arrays.asList(CODES).indexOf(stored));
        // The shared LABELS array is cloned so translating entry 0 leaves it untouched; the other
        // labels stay in their own language.
        String[] labels = LABELS.clone();
        labels[0] = text("Automatic");
        return new AlertDialog.Builder(activity)
                .setTitle(text("Language"))
                .setSingleChoiceItems(labels, checked, (dialog, index) -> {
                    // Picking the current entry again, or a commit that fails, only closes the
                    // dialog.
                    if (index == checked
                            || !activity.getSharedPreferences("launcher", Context.MODE_PRIVATE).edit()
                                .putString("app_language", CODES[index]).commit()) {
                        dialog.dismiss();
                        return;
                    }
                    dialog.dismiss();
                    // Recreation is posted after dismissal and skipped if the activity is already
                    // going away.
                    activity.getWindow().getDecorView().post(() -> {
                        if (!activity.isFinishing() && !activity.isDestroyed()) activity.recreate();
                    });
                })
                .setNegativeButton(text("Cancel"), null)
                .show();
    }
}

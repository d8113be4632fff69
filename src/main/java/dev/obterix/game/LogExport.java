/*
 * Exports the game log to a document the user creates through the system picker. pick confirms a
 * log exists and starts the create-document request; the activity must then pass its result to
 * result, which copies the log on a background thread and reports the outcome in a toast on the UI
 * thread.
 */
package dev.obterix.game;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class LogExport {
    static final int REQUEST = 5100;

    static File source(Activity activity) {
        File dir = activity.getExternalFilesDir(null);
        if (dir == null) dir = activity.getFilesDir();
        File current = new File(dir, "uncharted-daedalus.log");
        if (current.isFile()) return current;
        File legacy = new File(dir, "uncharted.log");
        if (legacy.isFile()) return legacy;
        // The third name is returned even when absent, so callers must check isFile themselves.
        return new File(dir, "bb-probe.log");
    }

    static void pick(Activity activity) {
        if (!source(activity).isFile()) {
            Toast.makeText(activity, AppLanguage.text("No game log yet."), Toast.LENGTH_LONG).show();
            return;
        }
        // Locale.ROOT keeps the timestamp's digits ASCII regardless of the device language.
        String time = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
        Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TITLE, "Uncharted-Daedalus-" + time + ".log");
        activity.startActivityForResult(create, REQUEST);
    }

    static boolean result(Activity activity, int request, int result, Intent data) {
        if (request != REQUEST) return false;
        // A cancelled or empty result still returns true, because the request code was ours and is
        // handled.
        if (result != Activity.RESULT_OK || data == null || data.getData() == null) return true;
        Uri target = data.getData();
        new Thread(() -> {
            String message;
            try (InputStream input = new FileInputStream(source(activity));
                 OutputStream output = activity.getContentResolver().openOutputStream(target, "wt")) {
                if (output == null) throw new IOException("Cannot open destination");
                byte[] buffer = new byte[64 * 1024];
                for (int count; (count = input.read(buffer)) != -1; )
                    output.write(buffer, 0, count);
                message = AppLanguage.text("Log exported successfully.");
            } catch (Exception e) {
                message = AppLanguage.text("Log export failed") + ": " + e.getMessage();
            }
            // An effectively final copy is needed because message is assigned in several branches
            // and cannot be captured by the lambda.
            String toast = message;
            activity.runOnUiThread(() -> Toast.makeText(activity, toast, Toast.LENGTH_LONG).show());
        }, "uncharted-log-export").start();
        return true;
    }
}

/*
 * The README's start: Robolectric is the Android host and Launcher the activity it opens from its
 * icon, with the intent extras the launcher reads taken from -D properties of the same names.
 * It lets the launcher's background work finish, opens the activities the launcher starts, then
 * prints the status line, any open dialog and the files the launcher wrote, and saves a PNG of the
 * launcher's window (-Dscreenshot, default target/launcher.png).
 */
package dev.obterix.game;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.system.OsConstants;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowOs;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-hdpi")
public class Start {
    static final String[] TEXT = {"game_dir", "resolution", "fps_limit", "touch_pad", "driver",
            "extra_env", "driver_zip"};
    static final String[] FLAGS = {"backup_saves", "prepare", "play"};

    @Test public void start() throws Exception {
        File sdcard = new File("target/sdcard").getAbsoluteFile();
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
        ShadowEnvironment.addExternalDir(sdcard.getPath());
        // The device has 4 KB memory pages, and the user has granted all-files access in the system settings.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        ShadowOs.setSysconfValue(OsConstants._SC_PAGESIZE, 4096);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (String key : TEXT)
            if (System.getProperty(key) != null) intent.putExtra(key, System.getProperty(key));
        for (String key : FLAGS)
            if (System.getProperty(key) != null) intent.putExtra(key, Boolean.getBoolean(key));
        ActivityController<Launcher> controller = Robolectric.buildActivity(Launcher.class, intent).setup();
        Launcher launcher = controller.get();
        settle();
        Intent next;
        while ((next = shadowOf(launcher).getNextStartedActivity()) != null) {
            System.out.println("Started: " + next.getComponent().getClassName());
            if (next.getComponent().getClassName().equals(GameActivity.class.getName())) {
                GameActivity game = Robolectric.buildActivity(GameActivity.class, next).create().get();
                System.out.println("Game arguments: " + Arrays.toString(game.getArguments()));
            }
        }
        Field status = Launcher.class.getDeclaredField("statusText");
        status.setAccessible(true);
        System.out.println("Status: " + ((TextView) status.get(launcher)).getText());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing())
            System.out.println("Dialog: " + shadowOf(dialog).getTitle());
        File files = launcher.getExternalFilesDir(null);
        System.out.println("Files in " + files + ":");
        list(files, files);
        screenshot(launcher, new File(System.getProperty("screenshot", "target/launcher.png")));
    }

    static void settle() throws InterruptedException {
        for (int quiet = 0; quiet < 10; ) {
            boolean busy = Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("Thread-"));
            shadowOf(Looper.getMainLooper()).idle();
            quiet = busy ? 0 : quiet + 1;
            Thread.sleep(50);
        }
    }

    static void list(File root, File file) {
        File[] children = file.listFiles();
        if (children == null) {
            System.out.println("  " + root.toPath().relativize(file.toPath()) + "  " + file.length() + " bytes");
            return;
        }
        Arrays.sort(children);
        for (File child : children) list(root, child);
    }

    static void screenshot(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }
}

/*
 * The README's start: Robolectric is the Android host and Launcher the activity it opens from its
 * icon, with the intent extras the launcher reads taken from -D properties of the same names.
 * Shared storage is -Dsdcard (default target/sdcard), already granted; the app's native library
 * folder is stubs/pkg and /system/bin/linker64 gets stubs/pkg/linker64, as a device would have them;
 * -Ddriver_api points the driver lookup at another releases server, and the app's files folder
 * starts with the contents of -Dfiles (a relative -Ddriver_zip names a file there). -Dtap="A;B"
 * taps list items or texts in turn, and the document pickers the launcher opens are answered
 * with the paths of -Dpick in turn (under the sdcard), or cancelled. It lets the launcher's
 * background work finish, opens the activities the launcher starts, then prints the status line,
 * any open dialog and the files the launcher wrote, and saves a PNG of the launcher's window
 * (-Dscreenshot, default target/launcher.png).
 */
package dev.obterix.game;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.system.OsConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowOs;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-hdpi")
public class Start {
    static final String[] TEXT = {"game_dir", "resolution", "fps_limit", "touch_pad", "driver",
            "extra_env", "driver_zip"};
    static final String[] FLAGS = {"backup_saves", "prepare", "play"};
    static final Set<Thread> HOST_THREADS = Thread.getAllStackTraces().keySet();
    static File SDCARD = new File(System.getProperty("sdcard", "target/sdcard")).getAbsoluteFile();
    static final ArrayDeque<String> PICKS = new ArrayDeque<>(Arrays.asList(
            System.getProperty("pick", "").split(";"))) {{ remove(""); }};

    @Test public void start() throws Exception {
        device(SDCARD);
        if (System.getProperty("driver_api") != null)
            RuntimeEnvironment.getApplication().getSharedPreferences("launcher", 0).edit()
                    .putString("driver_api", System.getProperty("driver_api")).commit();
        // -Dfiles: what the app's own files folder already holds, such as saves or a game log.
        File files = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        if (System.getProperty("files") != null)
            copy(new File(System.getProperty("files")), files);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (String key : TEXT)
            if (System.getProperty(key) != null) intent.putExtra(key, System.getProperty(key));
        // A relative -Ddriver_zip names a file in the app's files folder, as -Dfiles filled it.
        String zip = System.getProperty("driver_zip");
        if (zip != null && !new File(zip).isAbsolute())
            intent.putExtra("driver_zip", new File(files, zip).getPath());
        for (String key : FLAGS)
            if (System.getProperty(key) != null) intent.putExtra(key, Boolean.getBoolean(key));
        ActivityController<Launcher> controller = Robolectric.buildActivity(Launcher.class, intent).setup();
        Launcher launcher = controller.get();
        host(launcher);
        String taps = System.getProperty("tap", "");
        for (String label : taps.isEmpty() ? new String[0] : taps.split(";")) {
            System.out.println("Tap: " + label);
            tap(launcher, label);
            host(launcher);
            launcher = controller.get(); // a new instance once the launcher recreates itself
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            System.out.println("Dialog: " + (dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getTitle() : dialog));
        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("Files in " + files + ":");
        list(files, files);
        screenshot(launcher, new File(System.getProperty("screenshot", "target/launcher.png")));
    }

    /**
     * The device: shared storage at the root, with all-files access granted in the system
     * settings, 4 KB memory pages, the PKG tool in the app's native library folder as the
     * installer puts it, the linker that starts it at /system/bin/linker64, and the external
     * storage documents provider.
     */
    static void device(File sdcard) throws Exception {
        SDCARD = sdcard;
        sdcard.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
        ShadowEnvironment.addExternalDir(sdcard.getPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        ShadowOs.setSysconfValue(OsConstants._SC_PAGESIZE, 4096);
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir =
                new File("stubs/pkg").getAbsolutePath();
        File linker = new File("/system/bin/linker64");
        if (!linker.exists()) {
            linker.getParentFile().mkdirs();
            Files.copy(new File("stubs/pkg/linker64").toPath(), linker.toPath());
        }
        Robolectric.setupContentProvider(Storage.class, Storage.AUTHORITY);
    }

    /**
     * The host's part: lets background work finish, answers the system pickers with the next path
     * of -Dpick (";"-separated paths under the storage root, as its documents provider names
     * them), or cancels when none is left, and opens GameActivity.
     */
    static void host(Launcher launcher) throws Exception {
        settle();
        Intent next;
        while ((next = shadowOf(launcher).getNextStartedActivity()) != null) {
            String action = String.valueOf(next.getAction());
            if (action.startsWith("android.intent.action.OPEN_DOCUMENT")
                    || action.equals(Intent.ACTION_CREATE_DOCUMENT)) {
                String path = PICKS.poll();
                System.out.println("Picker " + action + ": " + path);
                answer(launcher, next, path == null ? null : new File(path));
                settle();
            } else if (next.getComponent() != null
                    && next.getComponent().getClassName().equals(GameActivity.class.getName())) {
                GameActivity game = Robolectric.buildActivity(GameActivity.class, next).create().get();
                System.out.println("Started GameActivity: " + Arrays.toString(game.getArguments()));
            } else System.out.println("Started: " + next);
        }
        System.out.println("Status: " + status(launcher));
    }

    /** The launcher's status line. */
    static String status(Launcher launcher) throws ReflectiveOperationException {
        Field field = Launcher.class.getDeclaredField("statusText");
        field.setAccessible(true);
        return ((TextView) field.get(launcher)).getText().toString();
    }

    /** Answers the picker request with the document, or folder tree, at the path, or cancels it when there is none. */
    static void answer(Launcher launcher, Intent request, File path) {
        String id = path == null ? null : "primary:" + SDCARD.toPath().relativize(path.getAbsoluteFile().toPath());
        Uri uri = path == null ? null : Intent.ACTION_OPEN_DOCUMENT_TREE.equals(request.getAction())
                ? DocumentsContract.buildTreeDocumentUri(Storage.AUTHORITY, id)
                : DocumentsContract.buildDocumentUri(Storage.AUTHORITY, id);
        shadowOf(launcher).receiveResult(request, uri == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                uri == null ? null : new Intent().setData(uri).addFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
    }

    /** The user's part: taps the shown item, button or row whose text is the label, in the open dialog first. */
    static void tap(Launcher launcher, String label) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing() && ((AlertDialog) dialog).getListView() != null) {
            ListAdapter items = ((AlertDialog) dialog).getListView().getAdapter();
            for (int i = 0; i < items.getCount(); i++)
                if (label.equalsIgnoreCase(String.valueOf(items.getItem(i)).trim())) {
                    shadowOf((AlertDialog) dialog).clickOnItem(i);
                    return;
                }
        }
        View view = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), label) : null;
        if (view == null) view = find(launcher.getWindow().getDecorView(), label);
        if (view == null) throw new IllegalArgumentException("Nothing shown reads " + label);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
    }

    /** The shown view that reads the label, a clickable one (a button) before a title or row text. */
    static View find(View root, String label) {
        View found = null;
        ArrayDeque<View> views = new ArrayDeque<>(Arrays.asList(root));
        for (View view; (view = views.poll()) != null; ) {
            if (!view.isShown()) continue;
            if (view instanceof TextView && label.equalsIgnoreCase(((TextView) view).getText().toString().trim())) {
                if (view.isClickable()) return view;
                if (found == null) found = view;
            }
            if (view instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views.add(((ViewGroup) view).getChildAt(i));
        }
        return found;
    }

    /** The device's external storage documents provider, opening the files it names. */
    public static class Storage extends ContentProvider {
        static final String AUTHORITY = "com.android.externalstorage.documents";

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(SDCARD, DocumentsContract.getDocumentId(uri).substring(8)),
                    ParcelFileDescriptor.parseMode(mode));
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    /** Runs the main looper until no worker thread that started after the host's own is left. */
    static void settle() throws InterruptedException {
        for (int quiet = 0; quiet < 10; ) {
            boolean busy = Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(t -> !t.isDaemon() && !(t instanceof HandlerThread) && !HOST_THREADS.contains(t));
            shadowOf(Looper.getMainLooper()).idle();
            quiet = busy ? 0 : quiet + 1;
            Thread.sleep(50);
        }
    }

    /** Copies the files under one folder into another. */
    static void copy(File from, File to) throws Exception {
        try (Stream<Path> all = Files.walk(from.toPath())) {
            for (Path path : (Iterable<Path>) all.filter(Files::isRegularFile)::iterator) {
                Path copy = to.toPath().resolve(from.toPath().relativize(path).toString());
                Files.createDirectories(copy.getParent());
                Files.copy(path, copy);
            }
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
        root.jumpDrawablesToCurrentState(); // the state animations of tapped buttons end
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

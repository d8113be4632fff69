/*
 * Drives the Launcher activity under Robolectric the way Android would start it, each test on a
 * fresh copy of the sample game folder under a temporary shared-storage root. Setup goes through
 * Start.device and Start.copy. Tests then tap shown texts, answer the pickers the launcher opens
 * and idle the main looper through the helpers here. They check the status line, read by
 * reflection, along with the launcher preferences and the files written to the app's external
 * files folder. Results of background work must be checked after await or awaitStatus, not after a
 * single idle.
 */
package dev.obterix.game;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The launcher's jobs, started as Android starts them, on a copy of the sample game folder. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * Its root becomes shared storage through Start.device, and the documents provider resolves
     * picked paths relative to it, so every picked file must lie beneath it.
     */
    @Rule public TemporaryFolder sdcard = new TemporaryFolder();
    /**
     * game is the copied sample folder passed as the game_dir extra; files is the app's external
     * files folder, where the checked outputs such as bbport.ini and env.txt appear.
     */
    File game, files;
    /**
     * The launcher's own preferences file, read to check what taps and extras stored.
     */
    SharedPreferences prefs;

    /**
     * Device setup comes first so that shared storage points at the temporary root before the
     * sample game is copied beneath it and before any activity is built.
     */
    @Before public void device() throws Exception {
        Start.device(sdcard.getRoot());
        game = sdcard.newFolder("game");
        Start.copy(new File("src/test/resources/game"), game);
        files = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("launcher", 0);
    }

    /**
     * setup() creates, starts and resumes the activity with the game folder already chosen, so
     * these tests skip the folder picker; the caller's extras ride on the same intent.
     */
    Launcher start(Intent intent) {
        return Robolectric.buildActivity(Launcher.class, intent.putExtra("game_dir", game.getPath())).setup().get();
    }

    /** Runs the main looper until the condition holds. */
    static void await(BooleanSupplier done) throws Exception {
        // At most 400 rounds of 25 ms, about ten seconds, before failing. The looper is idled
        // before each check so that results posted from worker threads are delivered first.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(25);
        }
        throw new AssertionError("Waited in vain");
    }

    static String status(Launcher launcher) {
        try {
            // Wraps the checked reflective exception so the read can be used inside a
            // BooleanSupplier lambda.
            return Start.status(launcher);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the launcher's status reads the expected start. */
    static String awaitStatus(Launcher launcher, String start) throws Exception {
        // A prefix match, because many statuses end in variable text such as a path or a count;
        // the full text is returned for exact checks.
        await(() -> status(launcher).startsWith(start));
        return status(launcher);
    }

    static boolean shown(Launcher launcher, String text) {
        // Searches the whole window with Start.find, which compares trimmed text ignoring case and
        // skips views that are not shown.
        return Start.find(launcher.getWindow().getDecorView(), text) != null;
    }

    static void tap(Launcher launcher, String text) {
        // Start.tap looks in an open dialog before the window, so a label shared by a row and a
        // dialog button hits the dialog; idling runs what the click posted.
        Start.tap(launcher, text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the picker the launcher opened last with this file or folder. */
    static void pick(Launcher launcher, File file) {
        // getNextStartedActivity removes the recorded intent, so each call answers exactly one
        // request; a null file cancels the picker.
        Start.answer(launcher, shadowOf(launcher).getNextStartedActivity(), file);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), UTF_8);
    }

    /**
     * Writes beneath the storage root, creating parent folders, so the file can be offered through
     * the documents provider.
     */
    File write(String name, byte[] bytes) throws IOException {
        File file = new File(sdcard.getRoot(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** A ZIP of the named texts: name, text, name, text... */
    static byte[] zip(String... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Entries come in name and text pairs, so the argument count must be even or the last
            // name has no text to read.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    /**
     * A minimal driver package: meta.json gives the display name and the library file, which sits
     * beside it. Later checks show the name as Test Driver and store it as Test_Driver.
     */
    static final String[] DRIVER = {"meta.json", "{\"name\":\"Test Driver\",\"libraryName\":\"libvulkan_test.so\"}",
            "libvulkan_test.so", "ELF"};

    /**
     * Each page is recognized by a text from that page.
     */
    @Test public void tabsSwitchPages() {
        Launcher launcher = start(new Intent());
        tap(launcher, "Patches");
        assertTrue(shown(launcher, "Shadow quality · Original"));
        tap(launcher, "Settings");
        assertTrue(shown(launcher, "Test Collection  CUSA02320"));
        tap(launcher, "Home");
        assertTrue(shown(launcher, "CONTINUE ADVENTURE"));
    }

    /** The all-files access that the user allows or refuses in Android's settings. */
    static void allFilesAccess(int mode) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Sets the app-op behind Android's all-files access switch for this app's uid and package.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), mode);
    }

    @Test public void fileAccessIsAskedBeforeTheFolderPicker() {
        allFilesAccess(AppOpsManager.MODE_IGNORED);
        ActivityController<Launcher> controller = Robolectric.buildActivity(Launcher.class).setup();
        Launcher launcher = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        String[] asked = shadowOf(launcher).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked);
        // Both results are PackageManager.PERMISSION_DENIED, which leads the launcher to offer its
        // settings button.
        launcher.onRequestPermissionsResult(40, asked, new int[]{-1, -1});
        tap(launcher, "Open settings");
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                shadowOf(launcher).getNextStartedActivity().getAction());
        allFilesAccess(AppOpsManager.MODE_ALLOWED);
        // The access is allowed before this resume, as when the user comes back from the settings
        // screen with access granted.
        controller.pause().resume();
        tap(launcher, "Select folder");
        pick(launcher, game);
        // The picked folder is stored as its absolute path.
        assertEquals(game.getAbsolutePath(), prefs.getString("game_dir", ""));
    }

    @Test public void typedPathChoosesTheGameFolderAndOutlivesARotation() throws Exception {
        ActivityController<Launcher> controller = Robolectric.buildActivity(Launcher.class).setup();
        Launcher launcher = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // Without a game_dir extra the launcher opens with no folder and a prompt, dismissed here.
        tap(launcher, "Not now");
        tap(launcher, "Settings");
        // pathEdit is private, so the text is set through reflection; the trailing slash is
        // expected to be gone from the stored path.
        Field field = Launcher.class.getDeclaredField("pathEdit");
        field.setAccessible(true);
        ((EditText) field.get(launcher)).setText(game.getPath() + "/");
        RuntimeEnvironment.setQualifiers("+land");
        // assertSame proves that the configuration change keeps the same activity instance, so the
        // typed text is still there when the button is tapped.
        controller.configurationChange();
        assertSame(launcher, controller.get());
        tap(launcher, "Use this path");
        assertEquals(game.getPath(), prefs.getString("game_dir", ""));
        assertTrue(shown(launcher, "Test Collection  CUSA02320"));
    }

    @Test public void prepareAndPlayStartGameActivityWithWrittenArguments() throws Exception {
        Launcher launcher = start(new Intent().putExtra("prepare", true).putExtra("play", true)
                .putExtra("resolution", "1920x1080"));
        // Waits for the background preparation; the files checked next must exist once the status
        // reports readiness.
        awaitStatus(launcher, "The game's files are ready.");
        for (String name : new String[]{"prepared.txt", "args.txt", "bbport.ini", "u2/boot-linked.bin"})
            assertTrue(name, new File(files, name).isFile());
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        // GameActivity is built from the started intent to read the arguments it takes from it.
        String[] args = Robolectric.buildActivity(GameActivity.class, started).create().get().getArguments();
        assertTrue(Arrays.toString(args), Arrays.asList(args).contains("--app0"));
    }

    @Test public void missingExecutableIsReportedWithoutPreparing() throws Exception {
        new File(game, "big2-ps4_Shipping.elf").delete();
        Launcher launcher = start(new Intent().putExtra("prepare", true));
        // Read with no waiting, so the check on the executable finishes during setup, before any
        // preparation starts.
        assertEquals("Missing in the folder: big2-ps4_Shipping.elf", status(launcher));
        assertFalse(new File(files, "prepared.txt").exists());
    }

    @Test public void gameActivityWithoutArgumentsReturnsToLauncher() {
        // With no extras in its intent, GameActivity starts the launcher and finishes.
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).create().get();
        assertEquals(Launcher.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test public void displayAndControlOptionsReachTheGameFiles() throws Exception {
        Launcher launcher = start(new Intent());
        tap(launcher, "Internal resolution · 1280x720");
        tap(launcher, "960x540");
        assertEquals("960x540", prefs.getString("resolution", ""));
        tap(launcher, "Fullscreen");
        tap(launcher, "Upscale · Off");
        tap(launcher, "FSR 3.1 Quality · 540p → 720p");
        // Once an upscale preset is chosen, the resolution row is disabled.
        assertFalse(Start.find(launcher.getWindow().getDecorView(), "Internal resolution · 960x540").isEnabled());
        tap(launcher, "Performance HUD");
        tap(launcher, "Full · FPS / GPU / CPU / RAM / FSR");
        tap(launcher, "Show the frame rate");
        tap(launcher, "120");
        tap(launcher, "Settings");
        tap(launcher, "On");
        tap(launcher, "Let idle game threads sleep");
        // The idle-threads switch is stored inverted, as arm_job_spin false.
        assertFalse(prefs.getBoolean("arm_job_spin", true));
        tap(launcher, "Home");
        tap(launcher, "CONTINUE ADVENTURE");
        // The sample executable does not take the U1 resolution recipe, so that part of the status
        // names the fallback resolution.
        awaitStatus(launcher, "U1: the resolution recipe does not fit this version of the executable, it runs at 1920x1080 without patches. U2: ");
        String ini = read(new File(files, "bbport.ini"));
        for (String line : new String[]{"fullscreen=1", "hud_mode=2", "fps_limit=120", "touch_pad=1", "upscaler=fsr3", "preset=1"})
            assertTrue(ini, ini.contains(line + "\n"));
        String env = read(new File(files, "env.txt"));
        assertTrue(env, env.contains("BB_SHOW_FPS=0\n") && env.contains("BB_VBLANK_HZ=0\n"));
    }

    @Test public void intentExtrasSetTheOptionsAndTheDriver() throws Exception {
        // Only the game's own variables and a package in the app's own files folder are taken.
        Launcher launcher = start(new Intent().putExtra("prepare", true).putExtra("play", true)
                .putExtra("resolution", "960x540").putExtra("fps_limit", "30").putExtra("touch_pad", "0")
                .putExtra("extra_env", "FOO=bar\\nBB_HUD=1").putExtra("driver_zip", write("driver.zip", zip(DRIVER)).getPath()));
        awaitStatus(launcher, "U1: the resolution recipe does not fit");
        // A resolution extra is stored in the preferences as well as used for this run.
        assertEquals("960x540", prefs.getString("resolution", ""));
        String ini = read(new File(files, "bbport.ini"));
        assertTrue(ini, ini.contains("fps_limit=30\n") && ini.contains("touch_pad=0\n"));
        String env = read(new File(files, "env.txt"));
        // The expected ending puts BB_HUD=1 right after BB_SHOW_FPS=1, and a package outside the
        // files folder sets no driver variable.
        assertTrue(env, env.endsWith("BB_SHOW_FPS=1\nBB_HUD=1\n") && !env.contains("BB_VK_DRIVER"));
        File driver = new File(files, "driver.zip");
        // The same package, now inside the app's files folder, is accepted as the driver.
        Files.write(driver.toPath(), zip(DRIVER));
        launcher = start(new Intent().putExtra("prepare", true).putExtra("play", true)
                .putExtra("fps_limit", "60").putExtra("touch_pad", "1")
                .putExtra("extra_env", "BB_VK_DRIVER=libvulkan_other.so").putExtra("driver_zip", driver.getPath()));
        awaitStatus(launcher, "U1: the resolution recipe does not fit");
        ini = read(new File(files, "bbport.ini"));
        assertTrue(ini, ini.contains("fps_limit=60\n") && ini.contains("touch_pad=1\n"));
        env = read(new File(files, "env.txt"));
        // The package's library name wins over the BB_VK_DRIVER given in extra_env, and the driver
        // folder variable follows it.
        assertTrue(env, env.contains("BB_VK_DRIVER=libvulkan_test.so\nBB_VK_DRIVER_DIR=") && !env.contains("other"));
    }

    @Test public void driverPackagesAreAddedSelectedAndRemoved() throws Exception {
        Launcher launcher = start(new Intent());
        tap(launcher, "Settings");
        tap(launcher, "Add a package (zip)");
        pick(launcher, write("broken.zip", zip("libvulkan_test.so", "ELF")));
        // A ZIP without meta.json is refused with this status.
        awaitStatus(launcher, "Installing the package failed: no meta.json");
        tap(launcher, "Add a package (zip)");
        pick(launcher, write("driver.zip", zip(DRIVER)));
        awaitStatus(launcher, "Driver package installed and selected: Test_Driver");
        // A package selection is stored as pkg: plus the stored name; the system driver is stored
        // as system.
        assertEquals("pkg:Test_Driver", prefs.getString("driver", ""));
        tap(launcher, "System Vulkan driver");
        assertEquals("system", prefs.getString("driver", ""));
        tap(launcher, "Remove");
        // Remove with the system driver selected removes nothing and only tells the user to pick a
        // package.
        assertEquals("Select an installed package to remove it.", status(launcher));
        tap(launcher, "Test Driver");
        tap(launcher, "Remove");
        // The second Remove hits the confirmation dialog's button, because Start.tap searches an
        // open dialog first.
        tap(launcher, "Remove");
        assertEquals("Removed Test_Driver", status(launcher));
        assertFalse(shown(launcher, "Test Driver"));
        assertFalse(new File(launcher.getFilesDir(), "drivers/Test_Driver").exists());
    }

    static void respond(HttpExchange exchange, byte[] body) throws IOException {
        // A known length with the body closed completes the exchange for the client.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Test public void driverDownloadInstallsTheChosenRelease() throws Exception {
        // Port 0 lets the system choose a free port, which is then read back into base.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        byte[] driver = zip(DRIVER);
        // The release list holds one asset whose size is the ZIP's length and whose download URL
        // points back at this server.
        server.createContext("/repos/example-dev-b/turnip-builds/releases", exchange -> respond(exchange,
                ("[{\"published_at\":\"2026-12-01T10:00:00Z\",\"assets\":[{\"name\":\"turnip.zip\",\"size\":"
                        + driver.length + ",\"browser_download_url\":\"" + base + "/turnip.zip\"}]}]").getBytes(UTF_8)));
        server.createContext("/turnip.zip", exchange -> respond(exchange, driver));
        server.start();
        try {
            // Stored before the launcher starts so that release lookups go to this server.
            prefs.edit().putString("driver_api", base).commit();
            Launcher launcher = start(new Intent());
            tap(launcher, "Settings");
            tap(launcher, "Download...");
            // The other repository has no context on this server, so its lookup gets HTTP 404,
            // shown while the reachable release is listed.
            awaitStatus(launcher, "example-dev-a/AdrenoToolsDrivers: HTTP 404");
            // The row reads 1 MB for this much smaller asset.
            tap(launcher, "example-dev-b: turnip.zip  (2026-12-01, 1 MB)");
            awaitStatus(launcher, "Driver package installed and selected: Test_Driver");
            assertTrue(shown(launcher, "Test Driver"));
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }

    @Test public void losslessImportEnablesFrameGeneration() throws Exception {
        Launcher launcher = start(new Intent());
        tap(launcher, "Import Lossless.dll");
        pick(launcher, write("text.dll", "XX".getBytes(UTF_8)));
        // A file that does not begin with the MZ header of Windows executables is refused.
        awaitStatus(launcher, "DLL import failed: not a Windows DLL");
        tap(launcher, "LSFG · Off / 2x / 3x / 4x");
        tap(launcher, "LSFG 2x");
        // Frame generation cannot be chosen until a DLL has been imported.
        assertEquals("Import your own Lossless.dll first.", status(launcher));
        tap(launcher, "Import Lossless.dll");
        pick(launcher, write("Lossless.dll", "MZ dll".getBytes(UTF_8)));
        awaitStatus(launcher, "Lossless.dll imported.");
        tap(launcher, "LSFG · Off / 2x / 3x / 4x");
        tap(launcher, "LSFG 3x");
        String ini = read(new File(files, "bbport.ini"));
        // The chosen multiplier is written to bbport.ini right away, before the game starts.
        assertTrue(ini, ini.contains("frame_gen=lsfg\n") && ini.contains("frame_gen_multiplier=3\n"));
        tap(launcher, "CONTINUE ADVENTURE");
        await(() -> new File(files, "env.txt").isFile());
        // env.txt points at the copy imported into the files folder, not at the picked file.
        assertTrue(read(new File(files, "env.txt")).contains("BB_LSFG_DLL=" + new File(files, "Lossless.dll").getPath() + "\n"));
    }

    @Test public void patchSwitchesAndShadowQualityAreKept() {
        // Written before the launcher starts so that it reads these values when it builds its
        // pages.
        prefs.edit().putBoolean("ui_v027", true).putInt("mobile_upscale", 2).commit();
        Launcher launcher = start(new Intent());
        tap(launcher, "Patches");
        tap(launcher, "Shadow quality · Original");
        tap(launcher, "Minimum · 1 cascade");
        // The minimum choice, labelled one cascade, is stored as 2.
        assertEquals(2, prefs.getInt("shadow_cascades", 0));
        assertTrue(shown(launcher, "Shadow quality · Minimum · 1 cascade"));
        tap(launcher, "Enabled");
        tap(launcher, "Disabled in game");
        // Patch switches are stored under patch_ followed by the patch's shown name.
        assertTrue(prefs.getBoolean("patch_Disable water reflections", false));
        assertTrue(shown(launcher, "Disabled"));
        // Under FSR the game's anti-aliasing is always removed, so its switch is locked.
        assertFalse(Start.find(launcher.getWindow().getDecorView(), "FSR").isEnabled());
    }

    @Test public void savesAreBackedUpExportedImportedAndRestored() throws Exception {
        File save = new File(files, "user/savedata0/SAVE.bin");
        save.getParentFile().mkdirs();
        Files.write(save.toPath(), "old".getBytes(UTF_8));
        Launcher launcher = start(new Intent().putExtra("backup_saves", true));
        // The backup's path is the rest of the status text after the prefix.
        String backup = awaitStatus(launcher, "Saves copied to ").substring("Saves copied to ".length());
        // A backup from a second earlier, so that the one the restore makes first stands apart.
        new File(backup).renameTo(new File(new File(backup).getParent(), "saves-20260101-000000"));
        tap(launcher, "Settings");
        tap(launcher, "Export saves (ZIP)");
        File archive = new File(sdcard.getRoot(), "saves.zip");
        pick(launcher, archive);
        // The count in the status is the number of files in the archive.
        awaitStatus(launcher, "Saves exported successfully. (1 files)");
        Files.write(save.toPath(), "new".getBytes(UTF_8));
        tap(launcher, "Import saves (ZIP)");
        pick(launcher, archive);
        // The second tap goes to the dialog opened after the pick, since Start.tap searches an
        // open dialog first.
        tap(launcher, "Import saves (ZIP)");
        awaitStatus(launcher, "Saves imported successfully. (1 files)");
        // The imported archive holds the content from before the change.
        assertEquals("old", read(save));
        Files.write(save.toPath(), "new".getBytes(UTF_8));
        tap(launcher, "Restore saves");
        tap(launcher, "Restore");
        // The restore names the renamed backup rather than the one it makes just before restoring.
        assertEquals("Saves restored from saves-20260101-000000", status(launcher));
        assertEquals("old", read(save));
    }

    @Test public void gameLogIsExported() throws Exception {
        Launcher launcher = start(new Intent());
        tap(launcher, "Settings");
        tap(launcher, "Export Uncharted log...");
        // With no log file yet, the export reports this in a toast and opens no picker.
        assertEquals("No game log yet.", ShadowToast.getTextOfLatestToast());
        Files.write(new File(files, "uncharted-daedalus.log").toPath(), "log line\n".getBytes(UTF_8));
        tap(launcher, "Export Uncharted log...");
        File copy = new File(sdcard.getRoot(), "game.log");
        pick(launcher, copy);
        // Waited for, since the copy runs in the background and reports through a toast.
        await(() -> "Log exported successfully.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("log line\n", read(copy));
    }

    @Test public void aboutOpensTheLicencesAndLinks() {
        Launcher launcher = start(new Intent());
        tap(launcher, "About");
        tap(launcher, "Licenses and upstream credits");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        tap(launcher, "Close");
        tap(launcher, "GitHub · Uncharted Daedalus");
        Intent link = shadowOf(launcher).getNextStartedActivity();
        // The link opens as a plain view intent for the browser.
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://github.com/example-maker/uncharted-android", link.getDataString());
    }

    /** A PKG for the PKG tool: the header with its content id, then a ZIP of the game folder. */
    File pkg(String name, String titleId) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] header = new byte[0x1000];
        System.arraycopy(new byte[]{0x7F, 'C', 'N', 'T'}, 0, header, 0, 4);
        byte[] id = ("UP9000-" + titleId + "_00-0000000000000000").getBytes(UTF_8);
        System.arraycopy(id, 0, header, 0x40, id.length);
        out.write(header);
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (String path : new String[]{"eboot.bin", "big2-ps4_Shipping.elf", "big3-ps4_Shipping.elf",
                    "sce_sys/param.sfo", "u1data/README"}) {
                zip.putNextEntry(new ZipEntry(path));
                zip.write(Files.readAllBytes(new File(game, path).toPath()));
            }
        }
        return write("Download/" + name, out.toByteArray());
    }

    @Test public void pkgInstallsTheGameAndItsUpdate() throws Exception {
        // No game_dir extra, so only the PKG install path is taken: first the package file, then
        // the target folder.
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        tap(launcher, "Install PKG");
        pick(launcher, pkg("game.pkg", "CUSA02320"));
        pick(launcher, sdcard.newFolder("Games"));
        // The game lands in a folder named after the collection inside the chosen folder.
        File installed = new File(sdcard.getRoot(), "Games/Uncharted The Nathan Drake Collection");
        assertEquals("Game CUSA02320 installed at " + installed.getPath(), awaitStatus(launcher, "Game "));
        assertTrue(new File(installed, "u1data/README").isFile());
        tap(launcher, "Install update PKG");
        pick(launcher, write("Download/bad.pkg", "not a pkg".getBytes(UTF_8)));
        // The update PKG asks for confirmation before installing.
        tap(launcher, "Install");
        // A file without the PKG header is refused.
        awaitStatus(launcher, "Installation failed: File is not a PS4 PKG.");
        tap(launcher, "Install update PKG");
        pick(launcher, pkg("other.pkg", "CUSA99999"));
        tap(launcher, "Install");
        // A well-formed PKG with another title id is refused.
        awaitStatus(launcher, "Installation failed: The PKG is not a supported Nathan Drake Collection title.");
        tap(launcher, "Install update PKG");
        pick(launcher, pkg("update.pkg", "CUSA02320"));
        tap(launcher, "Install");
        assertEquals("Update CUSA02320 installed at " + installed.getPath(), awaitStatus(launcher, "Update "));
    }

    @Test public void languageDialogRenamesTheTabs() {
        // The controller is kept because the language change may recreate the activity, so each
        // step reads the current instance through controller.get().
        ActivityController<Launcher> controller = Robolectric.buildActivity(Launcher.class,
                new Intent().putExtra("game_dir", game.getPath())).setup();
        tap(controller.get(), "Settings");
        tap(controller.get(), "Language · Automatic");
        tap(controller.get(), "Español");
        // The choice is stored as its language code, and the tab labels change to match.
        assertEquals("es", prefs.getString("app_language", ""));
        assertTrue(shown(controller.get(), "Parches"));
        assertTrue(shown(controller.get(), "Ajustes"));
    }
}

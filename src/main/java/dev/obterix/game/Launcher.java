/*
 * A single Android activity that handles everything before the game runs. It builds a four-tab
 * settings screen in code. It guides the user through storage access and through choosing or
 * installing a game folder, using SetupFlow and PkgInstaller. It checks and prepares the three
 * executables with native calls. Settings live in two stores: the "launcher" SharedPreferences and
 * a key=value bbport.ini in the app's files directory, and play() turns both into per-game binary
 * patches, args and env text files before it starts GameActivity in a new task. Driver packages,
 * saves and an imported DLL are handled on background threads that report back through status().
 */
package dev.obterix.game;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.system.Os;
import android.system.OsConstants;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** Pantalla única: asistentes del PKG, rutas SAF, arranque y diagnóstico. */
public class Launcher extends Activity {

    static {
        // Nativos de preparación: prepareGame, sfoValue y gpuChipId.
        System.loadLibrary("bbprepare");
    }

    /**
     * Request codes for startActivityForResult. onActivityResult asks LogExport and pkgInstaller
     * first, so a code either of them also claims would never reach the branches keyed on these
     * values.
     */
    private static final int PICK_FOLDER = 1, PICK_DRIVER = 2,
                             PICK_LOSSLESS = 3, PICK_SAVE_ZIP = 4,
                             PICK_SAVE_IMPORT = 5;
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult ignores every result
     * that does not carry exactly this code.
     */
    private static final int STORAGE_PERMISSION = 40;

    // id, ejecutable en la carpeta del juego, subcarpeta de salida
    // (vacía = raíz de los datos de la app) y receta de resolución.
    private static final String[][] GAMES = {
        {"u1", "eboot.bin",               "", "recipes/u1.json"},
        {"u2", "big2-ps4_Shipping.elf",  "u2", "recipes/u2.json"},
        {"u3", "big3-ps4_Shipping.elf",  "u3", "recipes/u3.json"},
    };

    /**
     * Column 0 is the WxH value stored in the "resolution" preference, and column 1 is a longer
     * label that the picker never shows. The picker checks the row whose column 0 equals
     * chosenResolution(), so a stored value that is not in this list leaves row 0 checked.
     */
    private static final String[][] RESOLUTIONS = {
        {"640x360",   "640x360 (fastest, a soft picture)"},
        {"832x468",   "832x468 (Bachata patch)"},
        {"960x540",   "960x540"},
        {"1280x720",  "1280x720 (recommended)"},
        {"1920x1080", "1920x1080, the game's own (much slower)"},
    };

    /**
     * Relative paths that problems() requires as regular files inside the game folder, in addition
     * to every executable listed in GAMES; if any one is missing, the Play button stays disabled.
     */
    private static final String[] MODULES = {
        "sce_module/libc.prx",
        "sce_module/libSceFios2.prx",
        "sce_sys/param.sfo",
    };

    // Repositorios de GitHub (dueño/repo) donde se buscan drivers.
    private static final String[] DRIVER_SOURCES = {
        "example-dev-a/AdrenoToolsDrivers",
        "example-dev-b/turnip-builds",
        "example-dev-c/Adreno-Tools-Drivers",
    };

    /**
     * Set in onCreate only after the resumeGame early exit, so on that path the activity finishes
     * with prefs still null and nothing else may run.
     */
    private SharedPreferences prefs;
    /**
     * ExpeditionDialog.show stores every dialog it opens in activeDialog, which a configuration
     * change dismisses. setupDialog and storageDialog are kept apart so their isShowing state can
     * be tested before a second copy is opened or an old one is shown again.
     */
    private AlertDialog activeDialog, setupDialog, storageDialog;
    /**
     * Holds the setup state machine whose four fields (pending, requesting, waitingSettings,
     * offeringSettings) are written to the bundle in onSaveInstanceState and read back in onCreate
     * before any dialog is posted.
     */
    private final SetupFlow setupFlow = new SetupFlow();
    private File files;          // datos de la app: ini, preparados, partidas
    private TextView folderText, folderInfo;
    private EditText extraEnv, pathEdit;
    private CheckBox uncapped, showFps;
    private RadioGroup fpsLimit, touchPad, resolution, drivers;
    private LinearLayout driverList;
    private TextView statusText;
    /**
     * Index 0..3 of the visible tab; buildViews reads it to pick the visible page and the tab
     * colours, so it must be restored from the bundle before buildViews runs.
     */
    private int selectedPage;
    private ScrollView pageScroll;
    private Button playButton, accessButton;
    /**
     * True while a preparation or a PKG install runs; it disables Play and makes most entry points
     * return early. It is written from the PkgInstaller callback and from the prepare flow, and it
     * is volatile so that a write from another thread becomes visible to the click handlers.
     */
    private volatile boolean busy;
    /**
     * Redraws the anti-aliasing row of the patch page after the upscale mode changes. buildViews
     * clears it first, so a rebuilt screen never calls a runnable that belongs to views that are
     * gone.
     */
    private Runnable refreshNativeAa;
    private int accent;
    private int muted;
    private int cardColor;
    /**
     * Read once in onCreate through native code. automaticDriver and buildDriverList compare only
     * its top byte (gpuChip >>> 24) with 68.
     */
    private long gpuChip;

    private PkgInstaller pkgInstaller;

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is wrapped before super runs, so every resource and string lookup of
        // this activity goes through the context that AppLanguage.attach returns.
        super.attachBaseContext(AppLanguage.attach(base));
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Id del chip de la GPU, leído en nativo.
        gpuChip = gpuChipId();
        // Abierta desde el icono con el juego en marcha: se vuelve a su tarea.
        Intent launch = getIntent();
        // Only a plain launcher-icon start tries to bring a running game task forward; intents
        // carrying extras such as prepare or play always build the screen.
        if (Intent.ACTION_MAIN.equals(launch.getAction())
                && launch.hasCategory(Intent.CATEGORY_LAUNCHER)
                && resumeGame()) {
            // Returns before prefs, files and the views exist, so nothing later in onCreate may
            // run on this path.
            finish();
            return;
        }
        prefs = getSharedPreferences("launcher", MODE_PRIVATE);
        // Intent extras overwrite the stored preferences before buildViews reads them. The
        // resolution, fps_limit, touch_pad and driver values are stored exactly as given.
        if (getIntent().hasExtra("resolution"))
            prefs.edit().putString("resolution",
                getIntent().getStringExtra("resolution")).apply();
        if (getIntent().hasExtra("fps_limit"))
            prefs.edit().putString("fps_limit",
                getIntent().getStringExtra("fps_limit")).apply();
        if (getIntent().hasExtra("touch_pad"))
            prefs.edit().putString("touch_pad",
                getIntent().getStringExtra("touch_pad")).apply();
        if (getIntent().hasExtra("driver"))
            prefs.edit().putString("driver",
                getIntent().getStringExtra("driver")).apply();
        // Two-character "\n" sequences in the extra become real newlines, and gameVariables then
        // keeps only BB_ lines other than the four load-path keys. For example "BB_A=1\nLD_X=2" is
        // stored as "BB_A=1" plus a newline.
        if (getIntent().hasExtra("extra_env"))
            prefs.edit().putString("extra_env",
                gameVariables(getIntent().getStringExtra("extra_env").replace("\\n", "\n")))
              .apply();
        // Almacenamiento externo de la app; el interno si no hay externo.
        File ext = getExternalFilesDir(null);
        // files must be set before the driver_zip check and the settings blocks below, because the
        // canonical-path test and every iniPut/iniGet resolve against it.
        files = ext != null ? ext : getFilesDir();
        // driver_zip: instala el paquete de esa ruta, dentro de la carpeta de
        // archivos de la app, y lo deja elegido.
        if (getIntent().hasExtra("driver_zip")) {
            File zip = new File(getIntent().getStringExtra("driver_zip"));
            try (InputStream in = new FileInputStream(zip)) {
                // Both sides are canonical paths, so ".." segments and symbolic links are resolved
                // before the prefix test. The stream is opened first, so a missing file fails with
                // the IOException from the open, and both failures are only logged.
                if (!zip.getCanonicalFile().toPath().startsWith(files.getCanonicalFile().toPath()))
                    throw new IOException("the package is not in " + files);
                String id = installDriver(in, "driver");
                // The installed id is stored with the "pkg:" prefix that play() and removeDriver
                // look for.
                prefs.edit().putString("driver", "pkg:" + id).apply();
            } catch (IOException e) {
                Log.w("Launcher", "driver_zip: " + e.getMessage());
            }
        }
        // The callback mirrors the installer's state into busy, shows its message and refreshes,
        // so Play stays disabled for the whole install.
        pkgInstaller = new PkgInstaller(this, (installing, message) -> {
            busy = installing;
            status(message);
            refresh();
        });

        // Migraciones de ajustes, una sola vez cada una.
        if (!prefs.getBoolean("ui_v027", false)) {
            // Each flag-guarded block runs once per data store. On a fresh install both blocks run
            // in order, so hud_scale ends up as 1.0, not 1.25.
            prefs.edit().putBoolean("ui_v027", true).putInt("mobile_upscale", 0).apply();
            iniPut("touch_mobile", "0");
            iniPut("hud_scale", "1.25");
            iniPut("upscaler", "off");
        }
        // Runs after the ui_v027 block, so its hud values overwrite the ones written just above.
        if (!prefs.getBoolean("ui_v028", false)) {
            prefs.edit().putBoolean("ui_v028", true).apply();
            iniPut("hud_position", "0");
            iniPut("hud_scale", "1.0");
        }
        // El preset 5 ya no existe: cae al 4.
        if (prefs.getInt("mobile_upscale", 0) == 5)
            prefs.edit().putInt("mobile_upscale", 4).apply();
        // Solo LSFG queda como generación de fotogramas.
        if ("fsr3".equals(iniGet("frame_gen"))
                || "dlss".equals(iniGet("frame_gen")))
            iniPut("frame_gen", "off");

        // Must come before buildViews, which uses selectedPage to choose the visible page and tint
        // the tabs.
        if (b != null) selectedPage = b.getInt("selected_page", 0);
        // Estado del asistente guardado en onSaveInstanceState.
        if (b != null) {
            // Restored before buildViews and before setupFlow.busy() is sampled below, so a flow
            // that was in progress when the activity was recreated is not started a second time.
            setupFlow.pending = b.getInt("setup_pending", SetupFlow.NONE);
            setupFlow.requesting = b.getBoolean("setup_requesting", false);
            setupFlow.waitingSettings = b.getBoolean("setup_settings", false);
            setupFlow.offeringSettings = b.getBoolean("setup_offer", false);
        }
        buildViews();

        // With storage access, handle() applies the intent extras and refreshes on its own;
        // without it, only the screen state is updated and the extras wait for onNewIntent or a
        // later handle.
        if (storageAccess()) handle(getIntent()); else refresh();
        // Sampled now, before the post, so the decision reflects the restored state and not any
        // change made by handle() or by onResume in the meantime.
        boolean resumeSetup = setupFlow.busy();
        // Posted so the dialogs open after the first layout; the finishing check covers an
        // activity that ends before the message runs.
        pageScroll.post(() -> {
            if (isFinishing() || isDestroyed()) return;
            if (setupFlow.offeringSettings) {
                showStorageSettingsOffer();
            } else if (!resumeSetup)
                beginInitialSetup();
        });
        if (b != null) {
            // Posted as well, so the restored offset applies only after the pages have been
            // measured; scrolling earlier would be clamped to zero.
            int y = b.getInt("page_scroll", 0);
            pageScroll.post(() -> pageScroll.scrollTo(0, y));
        }
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent matters because buildViews and the fps and touch-pad setup read
        // getIntent().hasExtra; without it they would see the first launch intent.
        setIntent(intent);
        if (storageAccess()) handle(intent);
    }

    private boolean storageAccess() {
        // The decision belongs to SetupFlow.access, from the target SDK, the all-files manager
        // state and the two legacy permissions; every gate in this class calls it again, not a
        // cached value.
        return SetupFlow.access(getApplicationInfo().targetSdkVersion,
                Environment.isExternalStorageManager(),
                checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED,
                checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED);
    }

    private void requestStorageAccess() {
        // begin() receives the current access state and returns the action to run next, which can
        // be SETUP, REQUEST or a settings offer depending on SetupFlow.
        runSetupAction(setupFlow.begin(SetupFlow.SETUP, storageAccess()));
    }

    // Primer arranque: pide acceso o la carpeta del juego si falta algo.
    private void beginInitialSetup() {
        // The prompt starts only when nothing is busy, no setup flow is running, and either
        // storage access or a ready game folder is missing.
        if (!isFinishing() && !isDestroyed() && !busy && !pkgInstaller.busy()
                && !setupFlow.busy()
                && (!storageAccess() || !gameFolderReady()))
            requestStorageAccess();
    }

    // La sugerencia de primer arranque solo aparece si falta un dato real del juego.
    private boolean gameFolderReady() {
        // Stricter than a non-empty path: the folder must contain a readable eboot.bin and a
        // u1data directory. The empty-path test stops a blank preference before the File checks
        // count.
        File game = new File(folder());
        return !folder().isEmpty()
                && new File(game, "eboot.bin").canRead()
                && new File(game, "u1data").isDirectory();
    }

    // Ejecuta la acción que devuelve SetupFlow.
    private void runSetupAction(int action) {
        // Maps each SetupFlow action to a UI step; actions with no case, including NONE, do
        // nothing.
        switch (action) {
            case SetupFlow.SETUP: // asistente de instalación
                // SETUP opens the install-or-choose dialog only if the folder is still not ready,
                // so finishing setup elsewhere makes this step silent.
                if (!gameFolderReady()) showInitialSetup();
                break;
            case SetupFlow.FOLDER: openFolderPicker(); break;
            case SetupFlow.PKG: pkgInstaller.pick(false); break;
            case SetupFlow.UPDATE: pkgInstaller.pick(true); break;
            case SetupFlow.PLAY: play(); break;
            case SetupFlow.REQUEST: // permisos de almacenamiento
                try {
                    // Both legacy permissions are requested together; the outcome returns through
                    // onRequestPermissionsResult with STORAGE_PERMISSION.
                    requestPermissions(new String[] {
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    }, STORAGE_PERMISSION);
                } catch (Exception unsupported) {
                    // Sin diálogo disponible, la alerta ofrece el enlace a ajustes.
                    setupFlow.requesting = false;
                    // The flow is switched from requesting to offering by hand, so
                    // onSaveInstanceState records the offer and a rebuild shows it again.
                    setupFlow.offeringSettings = true;
                    showStorageSettingsOffer();
                }
                break;
            case SetupFlow.OFFER_SETTINGS: showStorageSettingsOffer(); break;
            default: break;
        }
    }

    private void showInitialSetup() {
        // Only one setup dialog at a time, and none while a preparation or PKG install is running.
        if (setupDialog != null && setupDialog.isShowing()
                || busy || pkgInstaller.busy()) return;
        setupDialog = new ExpeditionDialog(this)
                .setTitle(AppLanguage.text("Set up Uncharted"))
                .setMessage(AppLanguage.text("How would you like to add the game? Install a PKG directly into a chosen folder or select an already extracted game folder."))
                .setPositiveButton(AppLanguage.text("Install PKG"), (d, i) -> installPkg(false))
                .setNegativeButton(AppLanguage.text("Select folder"), (d, i) -> chooseGameFolder())
                .setNeutralButton(AppLanguage.text("Not now"), (d, i) -> { })
                .show();
        // Al cerrarse puede volver a mostrarse.
        setupDialog.setOnDismissListener(d -> setupDialog = null);
    }

    private void showStorageSettingsOffer() {
        // Does nothing once the activity is ending or while the same offer is already showing.
        if (isFinishing() || isDestroyed()
                || storageDialog != null && storageDialog.isShowing()) return;
        storageDialog = new ExpeditionDialog(this)
                .setTitle(AppLanguage.text("File access"))
                .setMessage(AppLanguage.text("Allow file access to select the game folder or install a PKG. You can retry in Android settings."))
                .setPositiveButton(AppLanguage.text("Open settings"), (d, i) -> {
                    // The flow decides whether a settings screen should open at all; any other
                    // answer means the click only closed the dialog.
                    if (setupFlow.openSettings() != SetupFlow.OPEN_SETTINGS)
                        return;
                    try {
                        // Tries the per-package all-files screen first, then the general list; if
                        // both throw, the flow is cancelled and the status line points the user to
                        // the permission screen.
                        startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                                Uri.parse("package:" + getPackageName())));
                    } catch (Exception ex) {
                        try {
                            startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
                        } catch (Exception ignored) {
                            setupFlow.cancel();
                            status(AppLanguage.text("Open this app's permissions in Android settings."));
                        }
                    }
                }).setNegativeButton(AppLanguage.text("Not now"), (d, i) -> setupFlow.cancel())
                .setOnCancelListener(d -> setupFlow.cancel())
                .show();
        // Al cerrarse puede volver a mostrarse.
        storageDialog.setOnDismissListener(d -> storageDialog = null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        if (requestCode != STORAGE_PERMISSION) return;
        // refresh runs before the flow advances, so the access button and the folder text already
        // reflect the answer when the next dialog opens.
        refresh();
        runSetupAction(setupFlow.permission(storageAccess()));
    }

    @Override protected void onSaveInstanceState(Bundle b) {
        // Keys match the ones read back in onCreate. extra_env goes to prefs, not the bundle,
        // because buildViews fills the field from prefs.
        b.putInt("setup_pending", setupFlow.pending);
        b.putBoolean("setup_requesting", setupFlow.requesting);
        b.putBoolean("setup_settings", setupFlow.waitingSettings);
        b.putBoolean("setup_offer", setupFlow.offeringSettings);
        b.putInt("selected_page", selectedPage);
        if (pageScroll != null) b.putInt("page_scroll", pageScroll.getScrollY());
        if (extraEnv != null)
            prefs.edit().putString("extra_env", extraEnv.getText().toString()).apply();
        super.onSaveInstanceState(b);
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Sampled before activeDialog is dismissed, because that dismissal can close this same
        // dialog and clear the field.
        boolean dialogWasOpen = setupDialog != null && setupDialog.isShowing();
        boolean storageWasOffered = setupFlow.offeringSettings;
        // The dialog's views belong to the old tree, so it is closed rather than left pointing at
        // widgets that buildViews replaces.
        if (activeDialog != null) {
            activeDialog.dismiss();
            activeDialog = null;
        }
        int pageY = pageScroll != null ? pageScroll.getScrollY() : 0;
        // The typed path and extra_env are captured from the old widgets, because buildViews
        // creates new empty ones.
        String typedPath = pathEdit != null ? pathEdit.getText().toString() : "";
        if (extraEnv != null)
            prefs.edit().putString("extra_env", extraEnv.getText().toString()).apply();
        buildViews();
        refresh();
        // pathEdit is never saved elsewhere, so without this the half-typed path would be lost on
        // rotation.
        pathEdit.setText(typedPath);
        // Scrolling, inset handling and reopening a dialog wait for the new layout; the storage
        // offer takes precedence over the setup dialog.
        pageScroll.post(() -> {
            pageScroll.scrollTo(0, pageY);
            pageScroll.requestApplyInsets();
            if (storageWasOffered) showStorageSettingsOffer();
            else if (dialogWasOpen) showInitialSetup();
        });
    }

    /** Solo reabre una instancia viva; nunca recrea preparación ni lanzamiento. */
    private boolean resumeGame() {
        ActivityManager manager = getSystemService(ActivityManager.class);
        if (manager == null) return false;
        // Walks this app's own tasks and moves the first running one whose root activity is
        // GameActivity to the front.
        for (ActivityManager.AppTask task : manager.getAppTasks()) {
            try {
                ActivityManager.RecentTaskInfo info = task.getTaskInfo();
                // Solo una tarea cuya actividad raíz es GameActivity es reanudable.
                if (info.isRunning && info.baseActivity != null
                        && GameActivity.class.getName()
                                .equals(info.baseActivity.getClassName())) {
                    // Returns true so onCreate finishes the launcher without touching preferences
                    // or preparation.
                    task.moveToFront();
                    return true;
                }
            } catch (IllegalArgumentException ignored) {}
        }
        return false;
    }

    /** Extras del intent: carpeta, copia de partidas, preparar y jugar. */
    private void handle(Intent intent) {
        String dir = intent.getStringExtra("game_dir");
        // A game_dir extra is stored, with trailing slashes trimmed by setFolder, before refresh,
        // so the checks run against the new folder.
        if (dir != null) setFolder(dir);
        refresh();
        // While busy, backup, prepare and play extras are all ignored, and none of them is retried
        // later.
        if (busy) return;
        if (intent.getBooleanExtra("backup_saves", false)) {
            // The backup runs here on the UI thread; its result decides between the copied path
            // and a failure line.
            String where = backupSaves();
            status(where != null ? "Saves copied to " + where
                                 : "Backing up failed.");
        }
        // prepare with play chains into play() after a successful preparation; play alone still
        // prepares first when prepared() is false.
        if (intent.getBooleanExtra("prepare", false))
            prepare(intent.getBooleanExtra("play", false));
        else if (intent.getBooleanExtra("play", false))
            play();
    }

    @Override protected void onResume() {
        super.onResume();
        refresh();
        // Returning from the Android settings screen reaches this point, and resumed() decides
        // from the fresh access state whether to continue the pending step.
        runSetupAction(setupFlow.resumed(storageAccess()));
    }

    /** Paleta única de la pantalla y de las barras del sistema. */
    private void initPalette() {
        // Must run before any helper builds a view, since text, button and card read accent, muted
        // and cardColor at creation time.
        accent = 0xFFCBA66B;
        muted = 0xFFB9AC94;
        cardColor = 0xEF191D1A;
        getWindow().setStatusBarColor(0xFF101511);
        getWindow().setNavigationBarColor(0xFF101511);
    }

    // Helpers de UI: texto, notas, tarjetas, filas y botones.
    private TextView text(LinearLayout parent, String t, float sp, boolean bold) {
        TextView tv = new TextView(this);
        // Every label goes through AppLanguage.text, so callers pass English keys and never
        // translated text.
        tv.setText(AppLanguage.text(t));
        tv.setTextSize(sp);
        tv.setTextColor(0xFFF4EFDF);
        if (bold) tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setPadding(0, dp(6), 0, dp(2));
        parent.addView(tv);
        return tv;
    }

    private TextView note(LinearLayout parent, String t) {
        TextView tv = text(parent, t, 14f, false);
        tv.setTextColor(muted);
        tv.setLineSpacing(0, 1.1f);
        return tv;
    }

    // rounded card with an accent-colored section title
    private LinearLayout card(LinearLayout parent, String title) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable rounded = new GradientDrawable();
        rounded.setColor(cardColor);
        rounded.setStroke(dp(1), 0x555F553A);
        rounded.setCornerRadius(dp(16));
        card.setBackground(rounded);
        card.setPadding(dp(18), dp(12), dp(18), dp(16));
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(12);
        parent.addView(card, lp);
        if (title != null) {
            TextView tv = text(card, title, 15f, true);
            tv.setTextColor(accent);
            // The emblem is picked by substring: a title containing CONTROL gets 5, DISPLAY or
            // RESOLUTION gets 1, GAME gets 0, and anything else 2. "GAME INSTALLATION" gets 0, and
            // the mixed-case "Performance" gets 2.
            int icon = title.contains("CONTROL") ? 5
                    : title.contains("DISPLAY") || title.contains("RESOLUTION")
                    ? 1 : title.contains("GAME") ? 0
                    : 2;
            ExpeditionIcon emblem = new ExpeditionIcon(icon, accent);
            emblem.setBounds(0, 0, dp(20), dp(20));
            tv.setCompoundDrawables(emblem, null, null, null);
            tv.setCompoundDrawablePadding(dp(10));
            tv.setPadding(0, 0, 0, dp(8));
        }
        return card;
    }

    private LinearLayout row(LinearLayout parent) {
        LinearLayout row = new LinearLayout(this);
        // Vertical en pantallas estrechas (menos de 600 dp).
        row.setOrientation(getResources().getConfiguration().screenWidthDp < 600
                ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        parent.addView(row);
        return row;
    }

    private Button button(LinearLayout parent, String label,
                          View.OnClickListener l) {
        Button b = new Button(this, null, android.R.attr.borderlessButtonStyle);
        b.setText(AppLanguage.text(label));
        String key = label.toLowerCase(Locale.ROOT);
        // Tested on the untranslated label, folder first: "Choose game folder" gets 4 although it
        // also contains "game", "Install game PKG" gets 5, and "Upscale · ..." gets 1.
        int emblem = key.contains("folder") ? 4
                : key.contains("game") ? 5
                : key.contains("upscale") ? 1
                : 2;
        ExpeditionIcon icon = new ExpeditionIcon(emblem, accent);
        icon.setBounds(0, 0, dp(22), dp(22));
        b.setCompoundDrawables(icon, null, null, null);
        b.setCompoundDrawablePadding(dp(10));
        b.setAllCaps(false);
        b.setOnClickListener(l);
        // The first matching state wins: a disabled button gets muted text, and every other state
        // gets accent.
        b.setTextColor(new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_enabled}, new int[0]},
                new int[]{muted, accent}));
        b.setMinHeight(dp(52));
        b.setMinimumHeight(dp(52));
        b.setPadding(dp(18), 0, dp(18), 0);
        GradientDrawable surface = new GradientDrawable();
        surface.setColor(0);
        // Keeps the accent's RGB bits and replaces its alpha with 0x66, giving a translucent
        // outline in the same hue; the ripple below uses alpha 0x33.
        surface.setStroke(dp(1), (accent & 0x00FFFFFF) | 0x66000000);
        surface.setCornerRadius(dp(22));
        b.setBackground(new RippleDrawable(
                ColorStateList.valueOf(
                        (accent & 0x00FFFFFF) | 0x33000000), surface, null));
        // In a horizontal row each button gets zero width and weight 1, so the buttons share the
        // row equally; in a vertical row or card they stretch to full width.
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(
                        parent.getOrientation() == LinearLayout.HORIZONTAL
                                ? 0 : ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        if (parent.getOrientation() == LinearLayout.HORIZONTAL) lp.weight = 1;
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        lp.topMargin = dp(8);
        lp.rightMargin = dp(8);
        parent.addView(b, lp);
        return b;
    }

    private Button primaryButton(LinearLayout parent, String label,
                                 View.OnClickListener l) {
        Button b = new Button(this, null, android.R.attr.borderlessButtonStyle);
        b.setText(AppLanguage.text(label));
        b.setAllCaps(false);
        b.setOnClickListener(l);
        ExpeditionIcon icon = new ExpeditionIcon(6, 0xFF181910);
        icon.setBounds(0, 0, dp(24), dp(24));
        b.setCompoundDrawables(icon, null, null, null);
        b.setCompoundDrawablePadding(dp(12));
        b.setTextSize(18f);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setTextColor(0xFF181910);
        GradientDrawable surface = new GradientDrawable();
        // The disabled fill is the accent with its alpha replaced by 0x59, so Play looks dimmed
        // while refresh keeps it disabled.
        surface.setColor(new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_enabled}, new int[0]},
                new int[]{0x59000000 | (accent & 0x00FFFFFF), accent}));
        surface.setCornerRadius(dp(28));
        b.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x33FFFFFF),
                surface, null));
        LinearLayout.LayoutParams p =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56));
        p.topMargin = dp(14);
        parent.addView(b, p);
        return b;
    }

    private CheckBox check(LinearLayout parent, String label, String pref,
                           boolean def) {
        CheckBox c = new CheckBox(this);
        c.setText(AppLanguage.text(label));
        // The box reads its preference once and writes it on every change, so the stored value is
        // always the displayed one.
        c.setChecked(prefs.getBoolean(pref, def));
        c.setOnCheckedChangeListener(
                (v, on) -> prefs.edit().putBoolean(pref, on).apply());
        parent.addView(c);
        return c;
    }

    // Opens a link in an external app.
    private void openLink(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private int dp(int value) {
        // Converts dp to pixels by rounding value times density; for example 16 dp at density 2.75
        // gives 44 px.
        return Math.round(value
                * getResources().getDisplayMetrics().density);
    }

    private void buildViews() {
        // Rebuilds the whole tree and replaces every widget field; onCreate and
        // onConfigurationChanged both call it. The anti-aliasing runnable is cleared first and set
        // again by buildPatchOptions.
        refreshNativeAa = null;
        initPalette();
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF26342A, 0xFF111713, 0xFF1D1913}));

        TextView h1 = text(page, "Uncharted Daedalus", 26f, true);
        h1.setTypeface(Typeface.create("serif", Typeface.BOLD));
        h1.setLetterSpacing(0.025f);
        h1.setPadding(dp(22), dp(14), dp(16), 0);
        TextView h2 = note(page, "THE NATHAN DRAKE COLLECTION");
        h2.setTextSize(11f);
        h2.setPadding(dp(22), 0, dp(16), dp(8));

        pageScroll = new ScrollView(this);
        pageScroll.setFillViewport(true);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(20), dp(20), dp(20), dp(28));
        pageScroll.addView(content);

        // All four pages live in one scroll content and only selectedPage is visible; tab clicks
        // toggle visibility instead of rebuilding.
        LinearLayout[] pages = new LinearLayout[4];
        for (int i = 0; i < pages.length; i++) {
            LinearLayout p = new LinearLayout(this);
            p.setOrientation(LinearLayout.VERTICAL);
            pages[i] = p;
            content.addView(p);
            p.setVisibility(i == selectedPage ? LinearLayout.VISIBLE : LinearLayout.GONE);
        }
        LinearLayout homePage = pages[0];
        LinearLayout patchesPage = pages[1];
        LinearLayout settingsPage = pages[2];
        LinearLayout aboutPage = pages[3];

        FrameLayout hero = new FrameLayout(this);
        ImageView art = new ImageView(this);
        art.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Decoded at half size through inSampleSize 2; a missing or unreadable asset leaves the
        // image empty without stopping the build.
        try (InputStream in = getAssets().open("art/hero.png")) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            art.setImageBitmap(BitmapFactory.decodeStream(in, null, options));
        } catch (Exception ignored) {}
        hero.addView(art, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        TextView caption = new TextView(this);
        caption.setText(AppLanguage.text("THE NATHAN DRAKE COLLECTION\nUNCHARTED DAEDALUS"));
        caption.setTextColor(0xFFF3DCA6);
        caption.setTextSize(15f);
        caption.setTypeface(Typeface.DEFAULT_BOLD);
        caption.setGravity(Gravity.BOTTOM);
        caption.setPadding(dp(18), dp(16), dp(18), dp(16));
        caption.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x0015110C, 0xE615110C}));
        hero.addView(caption, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        homePage.addView(hero, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(210)));

        LinearLayout cSel = card(homePage, "CHOOSE YOUR ADVENTURE");
        RadioGroup games = new RadioGroup(this);
        String[] shown = {
            "UNCHARTED  ·  Drake's Fortune",
            "UNCHARTED 2  ·  Among Thieves",
            "UNCHARTED 3  ·  Drake's Deception",
        };
        // GAMES and shown are matched by index, so both arrays must keep the same order and
        // length.
        for (int i = 0; i < GAMES.length; i++) {
            RadioButton rb = new RadioButton(this);
            rb.setId(View.generateViewId());
            rb.setTag(GAMES[i][0]);
            rb.setText(AppLanguage.text(shown[i]));
            rb.setMinHeight(dp(56));
            games.addView(rb);
            // The stored id, default u1, checks its button; an id missing from GAMES leaves no
            // button checked.
            if (GAMES[i][0].equals(prefs.getString("selected_game", "u1")))
                games.check(rb.getId());
        }
        // Guarda el juego elegido para el próximo arranque.
        games.setOnCheckedChangeListener((group, id) -> {
            RadioButton selected = group.findViewById(id);
            if (selected != null)
                prefs.edit()
                        .putString("selected_game", (String) selected.getTag())
                        .apply();
        });
        cSel.addView(games);
        // Play is the only primary button; refresh enables it only with storage access, a folder
        // that passes problems(), and no job running.
        playButton = primaryButton(cSel, "CONTINUE ADVENTURE", v -> play());
        button(cSel, "Choose game folder", v -> chooseGameFolder());
        button(cSel, "Install game PKG", v -> installPkg(false));
        button(cSel, "Install update PKG", v -> installPkg(true));
        // Added to the outer page and not to a tab, so status messages stay visible on every tab.
        statusText = note(page, "");
        statusText.setPadding(dp(22), 0, dp(22), dp(4));

        LinearLayout cFolder = card(settingsPage, "GAME INSTALLATION");
        folderText = text(cFolder, "", 15f, false);
        folderInfo = note(cFolder, "");
        LinearLayout folderActions = row(cFolder);
        button(folderActions, "Choose folder", v -> chooseGameFolder());
        accessButton = button(folderActions, "Allow file access", v -> requestStorageAccess());
        pathEdit = new EditText(this);
        pathEdit.setHint(AppLanguage.text("Game folder path"));
        pathEdit.setSingleLine(true);
        pathEdit.setTextSize(14f);
        pathEdit.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        cFolder.addView(pathEdit);
        button(cFolder, "Use this path", v -> {
            String typed = pathEdit.getText().toString().trim();
            if (!typed.isEmpty()) setFolder(typed);
            refresh();
        });

        LinearLayout cDisplay = card(homePage, "DISPLAY & PERFORMANCE");
        text(cDisplay, "Internal resolution (FSR off):", 14f, false);
        resolution = new RadioGroup(this);
        Button manualRes = button(cDisplay,
                "Internal resolution · " + chosenResolution(), null);
        // Manual resolution is only meaningful with mobile_upscale 0; the same check guards the
        // click and the choice callback.
        Runnable syncResolution = () -> {
            boolean available = prefs.getInt("mobile_upscale", 0) == 0;
            manualRes.setEnabled(available);
            manualRes.setAlpha(available ? 1f : .5f);
        };
        syncResolution.run();
        manualRes.setOnClickListener(v -> {
            if (prefs.getInt("mobile_upscale", 0) != 0) return;
            String[] labels = new String[RESOLUTIONS.length];
            int checked = 0;
            for (int i = 0; i < RESOLUTIONS.length; i++) {
                labels[i] = RESOLUTIONS[i][0];
                if (labels[i].equals(chosenResolution())) checked = i;
            }
            new ExpeditionDialog(this)
                    .setTitle(AppLanguage.text("Internal resolution"))
                    .setSingleChoiceItems(labels, checked, (d, which) -> {
                        // Si FSR se activó mientras tanto, no se cambia nada.
                        if (prefs.getInt("mobile_upscale", 0) != 0) {
                            // The preference is read again at choice time, because upscale could
                            // have been enabled since the list opened.
                            d.dismiss();
                            return;
                        }
                        prefs.edit().putString(
                                "resolution", RESOLUTIONS[which][0]).apply();
                        manualRes.setText(AppLanguage.text(
                                "Internal resolution · " + RESOLUTIONS[which][0]));
                        d.dismiss();
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        });
        note(cDisplay, "Manual resolution is available only with FSR disabled. FSR modes set their own input resolution; changes apply on the next game start.");

        // Built before the upscale button exists so that refreshNativeAa is already set when the
        // upscale dialog first calls it.
        buildPatchOptions(patchesPage);

        Switch full = new Switch(this);
        full.setText(AppLanguage.text("Fullscreen"));
        full.setTextColor(0xFFF4EFDF);
        full.setMinHeight(dp(54));
        // Read from bbport.ini, not from prefs: any value other than "1", including a missing key,
        // shows the switch off.
        full.setChecked("1".equals(iniGet("fullscreen")));
        full.setOnCheckedChangeListener(
                (b, checked) -> iniPut("fullscreen", checked ? "1" : "0"));
        cDisplay.addView(full);
        note(cDisplay, "Off: original aspect ratio. On: fill the screen.");
        Button upscaleButton = button(cDisplay,
                "Upscale · " + upscaleLabel(prefs.getInt("mobile_upscale", 0)), null);
        upscaleButton.setOnClickListener(v -> {
            final String[] labels = {
                "Off · manual resolution",
                "FSR 3.1 Native AA · 720p",
                "FSR 3.1 Quality · 540p → 720p",
                "FSR 3.1 Balanced · 468p → 720p",
                "FSR 3.1 Performance · 360p → 720p"};
            // The list index maps to the stored mode through values; the current mode selects its
            // index, and an unknown mode checks row 0.
            final int[] values = {0, 1, 2, 3, 4};
            int checked = 0;
            for (int i = 0; i < values.length; i++)
                if (values[i] == prefs.getInt("mobile_upscale", 0)) checked = i;
            new ExpeditionDialog(this).setTitle(AppLanguage.text("Upscale"))
                    .setSingleChoiceItems(labels, checked, (d, which) -> {
                        prefs.edit().putInt("mobile_upscale", values[which]).apply();
                        syncResolution.run();
                        // Besides the resolution button, the anti-aliasing row on the patch page
                        // is redrawn, since its locked state depends on this mode.
                        if (refreshNativeAa != null) refreshNativeAa.run();
                        upscaleButton.setText(AppLanguage.text(
                                "Upscale · " + upscaleLabel(values[which])));
                        d.dismiss();
                    })
                    .setNegativeButton("Cancel", null).show();
        });
        button(cDisplay, "Performance HUD", v -> {
            String[] labels = {
                "Minimal · FPS",
                "Compact · FPS / GPU / CPU / RAM",
                "Full · FPS / GPU / CPU / RAM / FSR"};
            // Defaults to the compact style; a missing or non-numeric hud_mode makes parseInt
            // throw and keeps 1.
            int current = 1;
            try { current = Integer.parseInt(iniGet("hud_mode")); }
            catch (Exception ignored) {}
            new ExpeditionDialog(this).setTitle(AppLanguage.text("HUD style"))
                    .setSingleChoiceItems(labels, current,
                            (d, which) -> { iniPut("hud_mode",
                                    Integer.toString(which)); d.dismiss(); })
                    .setNegativeButton("Cancel", null).show();
        });

        LinearLayout cLanguage = card(settingsPage, "LANGUAGE");
        button(cLanguage, AppLanguage.summary(this),
                v -> activeDialog = AppLanguage.show(this));
        note(cLanguage, "Language changes apply on next game start.");

        LinearLayout cDrv = card(settingsPage, "GPU DRIVER");
        text(cDrv, "Vulkan driver:", 14f, false);
        driverList = new LinearLayout(this);
        driverList.setOrientation(LinearLayout.VERTICAL);
        cDrv.addView(driverList);
        buildDriverList();
        LinearLayout drvActions = row(cDrv);
        button(drvActions, "Add a package (zip)", v -> {
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            i.putExtra(Intent.EXTRA_MIME_TYPES,
                    new String[]{"application/zip",
                                 "application/octet-stream"});
            startActivityForResult(i, PICK_DRIVER);
        });
        button(drvActions, "Download...", v -> downloadDriver());
        button(drvActions, "Remove", v -> removeDriver());
        text(cDrv, "Use bundled Turnip on Adreno. Custom driver ZIPs need compatibility testing.",
                14f, false);

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getMemoryInfo(mi);
        // Only a warning: the constant is 6.5 GiB in bytes and is compared with the total memory
        // the system reports.
        if (mi.totalMem < 6979321856L) // 6.5 GiB
            text(cDisplay, "Less than 8 GB RAM detected. Android may close the game.",
                    14f, false);
        uncapped = check(cDisplay, "Present frames immediately", "uncapped", true);
        showFps = check(cDisplay, "Show the frame rate", "show_fps", true);
        text(cDisplay, "Frame rate limit:", 14f, false);
        fpsLimit = new RadioGroup(this);
        fpsLimit.setOrientation(RadioGroup.HORIZONTAL);
        // The ini value wins unless it is missing or "auto" or the intent supplied fps_limit; then
        // prefs are used, with defaultFpsLimit() as a fallback.
        String savedLimit = iniGet("fps_limit");
        if (savedLimit == null || savedLimit.equals("auto")
                || getIntent().hasExtra("fps_limit"))
            savedLimit = prefs.getString("fps_limit", defaultFpsLimit());
        for (String label : new String[]{"30", "60", "120", "Off"}) {
            RadioButton rb = new RadioButton(this);
            rb.setText(AppLanguage.text(label));
            rb.setId(View.generateViewId());
            // "Off" is stored as "0"; the other tags equal their labels. A saved value outside
            // these four leaves no button checked, and play() then writes nothing.
            rb.setTag(label.equals("Off") ? "0" : label);
            fpsLimit.addView(rb);
            if (rb.getTag().equals(savedLimit)) fpsLimit.check(rb.getId());
        }
        fpsLimit.setOnCheckedChangeListener((group, id) -> {
            RadioButton selected = group.findViewById(id);
            if (selected != null) {
                prefs.edit().putString("fps_limit", (String) selected.getTag())
                        .apply();
                iniPut("fps_limit", (String) selected.getTag());
            }
        });
        cDisplay.addView(fpsLimit);
        text(cDisplay, "Unlimited may affect game speed above 120 FPS.", 14f, false);
        LinearLayout cControl = card(settingsPage, "CONTROLS");
        text(cControl, "On-screen gamepad:", 14f, false);
        touchPad = new RadioGroup(this);
        touchPad.setOrientation(RadioGroup.HORIZONTAL);
        String tSaved = iniGet("touch_pad");
        // The ini value wins unless it is missing or the intent supplied touch_pad; "auto" read
        // from the ini is kept as a real choice here.
        if (tSaved == null || getIntent().hasExtra("touch_pad"))
            tSaved = prefs.getString("touch_pad", "auto");
        for (String[] ch : new String[][]{{"0", "Off"}, {"auto", "Auto"}, {"1", "On"}}) {
            RadioButton rb = new RadioButton(this);
            rb.setText(AppLanguage.text(ch[1]));
            rb.setId(View.generateViewId());
            rb.setTag(ch[0]);
            touchPad.addView(rb);
            if (ch[0].equals(tSaved)) touchPad.check(rb.getId());
        }
        touchPad.setOnCheckedChangeListener((gr, id) -> {
            RadioButton b = gr.findViewById(id);
            if (b != null) {
                prefs.edit().putString("touch_pad", (String) b.getTag()).apply();
                iniPut("touch_pad", (String) b.getTag());
            }
        });
        cControl.addView(touchPad);
        text(cControl, "Auto: show touch controls when no controller is connected.", 14f, false);
        note(cControl, "Open the menu with its button, a right-edge swipe or L3+R3.");

        LinearLayout cFrameGen = card(homePage, "FRAME GENERATION");
        text(cFrameGen, "LSFG requires your own Lossless.dll.", 14f, false);
        button(cFrameGen, "Import Lossless.dll", v -> {
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult(i, PICK_LOSSLESS);
        });
        button(cFrameGen, "LSFG · Off / 2x / 3x / 4x", v -> {
            String[] labels = {"Off", "LSFG 2x", "LSFG 3x", "LSFG 4x"};
            int current = 0;
            // frame_gen_multiplier holds the factor and the list index is factor minus one,
            // clamped to 1..3. A multiplier of "3" selects index 2; a non-numeric one leaves index
            // 1.
            if ("lsfg".equals(iniGet("frame_gen"))) {
                current = 1;
                try { current = Math.max(1, Math.min(3,
                        Integer.parseInt(iniGet("frame_gen_multiplier")) - 1)); }
                catch (Exception ignored) {}
            }
            new ExpeditionDialog(this)
                    .setTitle(AppLanguage.text("Frame generation"))
                    .setSingleChoiceItems(labels, current, (d, which) -> {
                        // A multiplier is refused while the imported DLL is missing from files,
                        // and nothing is written to the ini in that case.
                        if (which > 0 && !new File(files, "Lossless.dll").isFile()) {
                            status("Import your own Lossless.dll first.");
                            d.dismiss();
                            return;
                        }
                        iniPut("frame_gen", which == 0 ? "off" : "lsfg");
                        // Index 1..3 is stored as factor 2..4; choosing Off writes only frame_gen
                        // and keeps the old multiplier.
                        if (which > 0) iniPut("frame_gen_multiplier",
                                Integer.toString(which + 1));
                        status(AppLanguage.text("Frame generation") + " · "
                                + AppLanguage.text(labels[which]));
                        d.dismiss();
                    })
                    .setNegativeButton("Cancel", null).show();
        });
        text(cFrameGen, "Lossless.dll is not included. Frame generation increases GPU and memory usage.", 14f, false);

        LinearLayout cPerf = card(settingsPage, "Performance");
        // All three toggles default to true and only write prefs; this file never reads these keys
        // again.
        compatibilitySwitch(cPerf,
                "Fast GPU memory reads (U2/U3)",
                "arm_uma_readback", true);
        compatibilitySwitch(cPerf,
                "Send GPU work in small batches (U2/U3)",
                "arm_flush_draws", true);
        compatibilitySwitch(cPerf, "Let idle game threads sleep",
                "arm_job_spin", true);
        LinearLayout cAdv = card(settingsPage, "ADVANCED");
        text(cAdv, "Additional environment variables (optional):", 14f, false);
        extraEnv = new EditText(this);
        // Filled from prefs and written back before tab changes, rotation, save-state and play, so
        // edits survive a rebuild.
        extraEnv.setText(prefs.getString("extra_env", ""));
        extraEnv.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        extraEnv.setMinLines(2);
        cAdv.addView(extraEnv);

        LinearLayout cSaves = card(settingsPage, "SAVES");
        note(cSaves,
                "Import or export saves with the game closed.");
        LinearLayout saveActions = row(cSaves);
        button(saveActions, "Export saves (ZIP)",
                v -> exportSaves());
        button(saveActions, "Import saves (ZIP)",
                v -> importSaves());
        button(saveActions, "Restore saves", v -> restoreSaves());

        LinearLayout cDiagnostics = card(settingsPage, "DIAGNOSTICS");
        note(cDiagnostics, "Export the game log to a folder of your choice.");
        button(cDiagnostics, "Export Uncharted log...",
                v -> LogExport.pick(this));

        LinearLayout about = card(aboutPage, "Uncharted Daedalus");
        // Shown if the package manager lookup fails; the installed versionName replaces it
        // otherwise.
        String version = "0.2.9";
        try {
            version = getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception ignored) { }
        text(about, AppLanguage.text("Version") + " " + version, 20f, true);
        note(about, "Android port with a Bionic runtime.");
        text(about, "Fork and modifications:", 15f, true);
        note(about, "example-maker · Example Studio");
        text(about, "Base project:", 15f, true);
        note(about, "example-author-a/uncharted-android · example-author-b/uncharted_pc");
        note(about, "No game files or Lossless.dll are included.");
        button(about, "YouTube · @example-channel",
                v -> openLink("https://www.youtube.com/@example-channel"));
        button(about, "GitHub · Uncharted Daedalus",
                v -> openLink("https://github.com/example-maker/uncharted-android"));
        LinearLayout projectCredits = card(aboutPage, "Project credits");
        button(projectCredits, "example-author-a · Uncharted Android",
                v -> openLink("https://github.com/example-author-a/uncharted-android"));
        button(projectCredits, "example-author-b · uncharted_pc",
                v -> openLink("https://github.com/example-author-b/uncharted_pc"));
        button(projectCredits, "example-author-c · Bloodborne Android",
                v -> openLink("https://github.com/example-author-c/Bloodborne-Android"));
        button(projectCredits, "example-author-d · Uncharted-arm",
                v -> openLink("https://github.com/example-author-d/Uncharted-arm"));
        button(projectCredits, "Licenses and upstream credits", v -> showLicenses());

        LinearLayout cControls = card(aboutPage, "CONTROLS");
        note(cControls, "Left: movement. Right: camera.");
        note(cControls, "Open the menu with its button, a right-edge swipe or L3+R3.");

        // Height zero with weight 1 lets the scroll view take all space left between the header
        // and the tab bar.
        page.addView(pageScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // Barra inferior con las cuatro páginas.
        LinearLayout tabs = new LinearLayout(this);
        tabs.setPadding(dp(8), dp(6), dp(8), dp(6));
        tabs.setBackgroundColor(0xF5101511);
        String[] names = {"Home", "Patches", "Settings", "About"};
        Button[] tabButtons = new Button[pages.length];
        for (int index = 0; index < names.length; index++) {
            Button tab = new Button(this, null,
                    android.R.attr.borderlessButtonStyle);
            tab.setText(AppLanguage.text(names[index]));
            tab.setAllCaps(false);
            tab.setTextSize(11f);
            ExpeditionIcon icon = new ExpeditionIcon(index,
                    index == selectedPage ? accent : muted);
            icon.setBounds(0, 0, dp(22), dp(22));
            tab.setCompoundDrawables(null, icon, null, null);
            tab.setCompoundDrawablePadding(dp(3));
            tab.setMinWidth(0);
            tab.setMinimumWidth(0);
            tab.setPadding(0, dp(12), 0, dp(12));
            tab.setTextColor(index == selectedPage ? accent : muted);
            // The listener calls back into handleButtonClick with the shared page and tab arrays,
            // which stay valid until the next rebuild.
            tab.setOnClickListener(new LauncherButtonListener(this, index, pages, tabButtons, pageScroll));
            tabButtons[index] = tab;
            tabs.addView(tab, new LinearLayout.LayoutParams(0, dp(68), 1f));
        }
        page.addView(tabs);

        // Styling is applied once after the tree is complete; buildDriverList styles its own
        // rebuilt list the same way.
        styleChildren(page);
        // The root is padded by the system-bar insets so content is not drawn under the status or
        // navigation bar.
        page.setOnApplyWindowInsetsListener((v, insets) -> {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        setContentView(page);
        page.requestApplyInsets();
    }

    // Pestaña pulsada: muestra su página y marca su botón.
    void handleButtonClick(int destination, LinearLayout[] pages, Button[] tabButtons,
                           ScrollView scroll, View v) {
        selectedPage = destination;
        prefs.edit().putString("extra_env", extraEnv.getText().toString()).apply();
        for (int i = 0; i < pages.length; i++) {
            pages[i].setVisibility(i == destination ? View.VISIBLE : View.GONE);
            tabButtons[i].setTextColor(i == destination ? accent : muted);
            // Index 1 is the top compound drawable set for each tab; the filter tints it accent
            // when selected and muted otherwise.
            Drawable d = tabButtons[i].getCompoundDrawables()[1];
            if (d != null) d.setColorFilter(
                    i == destination ? accent : muted,
                    PorterDuff.Mode.SRC_IN);
        }
        scroll.scrollTo(0, 0);
    }

    private void styleChildren(View view) {
        // Walks the tree depth first and tints radio buttons, check boxes and edit fields; other
        // views, including Switch, keep their own colours.
        if (view instanceof RadioButton) {
            RadioButton radio = (RadioButton) view;
            radio.setTextColor(0xFFF4EFDF);
            radio.setButtonTintList(ColorStateList.valueOf(accent));
        } else if (view instanceof CheckBox) {
            CheckBox box = (CheckBox) view;
            box.setTextColor(0xFFF4EFDF);
            box.setButtonTintList(ColorStateList.valueOf(accent));
        } else if (view instanceof EditText) {
            EditText typed = (EditText) view;
            typed.setTextColor(0xFFF4EFDF);
            typed.setHintTextColor(muted);
            view.setBackgroundTintList(ColorStateList.valueOf(accent));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++)
                styleChildren(group.getChildAt(index));
        }
    }

    // Carpeta del juego con el selector de documentos del sistema.
    private void chooseGameFolder() {
        // Ignored while a preparation or install runs; otherwise SetupFlow decides whether access
        // must be requested before the picker opens.
        if (busy || pkgInstaller.busy()) return;
        runSetupAction(setupFlow.begin(SetupFlow.FOLDER, storageAccess()));
    }

    private void openFolderPicker() {
        try {
            // Read, write and persistable grants are requested so the chosen tree stays usable
            // after the activity restarts.
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                    .addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                            | Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION), PICK_FOLDER);
        } catch (Exception e) {
            status(AppLanguage.text("Folder selection failed: ") + e.getMessage());
        }
    }

    private void installPkg(boolean patch) {
        if (busy || pkgInstaller.busy()) return;
        // The same gate as the folder picker; SetupFlow later maps UPDATE or PKG to
        // pkgInstaller.pick with the patch flag.
        runSetupAction(setupFlow.begin(patch ? SetupFlow.UPDATE : SetupFlow.PKG, storageAccess()));
    }

    /**
     * An empty string means no folder is set; problems() and prepared() both test for it.
     */
    private String folder() { return prefs.getString("game_dir", ""); }

    private void setFolder(String f) {
        while (f.length() > 1 && f.endsWith("/")) f = f.substring(0, f.length() - 1);
        prefs.edit().putString("game_dir", f).apply();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // LogExport and pkgInstaller claim their own codes first; only after that are cancelled or
        // empty results dropped.
        if (LogExport.result(this, requestCode, resultCode, data)) return;
        if (pkgInstaller != null
                && pkgInstaller.result(requestCode, resultCode, data)) return;
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        if (requestCode == PICK_SAVE_ZIP) {
            Uri destination = data.getData();
            status("Exporting saves…");
            // The export runs off the UI thread, and status() posts its messages back. An empty
            // user folder, or one with no exportable files, ends as an error.
            new Thread(() -> {
                File user = new File(files, "user");
                try {
                    if (!user.isDirectory())
                        throw new IOException(
                                AppLanguage.text("There are no saves to export yet."));
                    int count;
                    try (OutputStream raw = getContentResolver()
                            .openOutputStream(destination, "w")) {
                        if (raw == null)
                            throw new IOException(
                                    "Cannot open the selected destination");
                        // The zip is closed, finishing the archive, before the success message
                        // counts the exported files.
                        try (ZipOutputStream zip = new ZipOutputStream(raw)) {
                            count = SaveZipImporter.exportZip(user, zip);
                            if (count == 0)
                                throw new IOException(AppLanguage.text("There are no saves to export yet."));
                        }
                    }
                    status(AppLanguage.text("Saves exported successfully.")
                            + " (" + count + " " + AppLanguage.text("files") + ")");
                } catch (Exception e) {
                    status(AppLanguage.text("Save export failed") + ": "
                            + e.getMessage());
                }
            }, "Uncharted save export").start();
            return;
        }
        if (requestCode == PICK_SAVE_IMPORT) {
            Uri archive = data.getData();
            // Nothing is imported until the user confirms; SaveZipImporter receives the files
            // directory and returns the number of files imported.
            new ExpeditionDialog(this)
                    .setTitle(AppLanguage.text("Import saves (ZIP)"))
                    .setMessage(AppLanguage.text("Replace saves from this ZIP? The current saves will be preserved as a local backup."))
                    .setPositiveButton(AppLanguage.text("Import saves (ZIP)"), (d, which) -> {
                        status("Importing and validating saves…");
                        new Thread(() -> {
                            try (InputStream raw = getContentResolver()
                                    .openInputStream(archive)) {
                                if (raw == null)
                                    throw new IOException(
                                            "Cannot open the selected ZIP file");
                                int count = SaveZipImporter.importZip(raw, files);
                                status(AppLanguage.text("Saves imported successfully.")
                                        + " (" + count + " "
                                        + AppLanguage.text("files") + ")");
                            } catch (Exception e) {
                                status(AppLanguage.text("Import failed") + ": "
                                        + e.getMessage());
                            }
                        }, "Uncharted save import").start();
                    })
                    .setNegativeButton(AppLanguage.text("Cancel"), null)
                    .show();
            return;
        }
        if (requestCode == PICK_LOSSLESS) {
            status("Importing Lossless.dll ...");
            new Thread(() -> {
                // Copia a un temporal si empieza por "MZ" y luego lo mueve
                // de forma atómica sobre Lossless.dll.
                File tmp = new File(files, "Lossless.dll.import");
                try (InputStream in =
                        getContentResolver().openInputStream(data.getData());
                     OutputStream out = new FileOutputStream(tmp)) {
                    if (in == null) throw new IOException("cannot open selected file");
                    // The first two bytes must be 'M' and 'Z'. They are read one by one and then
                    // written to the temporary file, since the copy loop starts after them.
                    int z = in.read(), m = in.read();
                    if (z != 'M' || m != 'Z')
                        throw new IOException("not a Windows DLL (missing MZ header)");
                    out.write(z); out.write(m);
                    byte[] buf = new byte[65536];
                    long total = 2;
                    int r;
                    while ((r = in.read(buf)) != -1) {
                        total += r;
                        // Tope de 128 MB.
                        if (total > 128L << 20)
                            throw new IOException("DLL exceeds 128 MB");
                        out.write(buf, 0, r);
                    }
                } catch (Exception e) {
                    tmp.delete();
                    status("DLL import failed: " + e.getMessage());
                    return;
                }
                try {
                    // The temporary file sits in the same directory, so the atomic move either
                    // replaces the existing DLL whole or leaves it untouched.
                    Files.move(tmp.toPath(),
                            new File(files, "Lossless.dll").toPath(),
                            StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.ATOMIC_MOVE);
                    status("Lossless.dll imported. Select LSFG to enable frame generation.");
                } catch (Exception e) {
                    tmp.delete();
                    status("DLL import failed: " + e.getMessage());
                }
            }, "Lossless import").start();
            return;
        }
        if (requestCode == PICK_DRIVER) {
            Uri uri = data.getData();
            status("Installing the driver package ...");
            new Thread(() -> {
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    String id = installDriver(in, "driver");
                    prefs.edit().putString("driver", "pkg:" + id).apply();
                    // The driver is installed on the worker thread, and the list, which owns
                    // views, is rebuilt on the UI thread.
                    runOnUiThread(this::buildDriverList);
                    status("Driver package installed and selected: " + id);
                } catch (Exception e) {
                    status("Installing the package failed: " + e.getMessage());
                }
            }).start();
            return;
        }
        if (requestCode != PICK_FOLDER) return;
        try {
            Uri tree = data.getData();
            try {
                // Only the read and write bits actually granted are persisted; a provider that
                // refuses persistence still lets the path be resolved below.
                getContentResolver().takePersistableUriPermission(tree,
                        data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
            } catch (SecurityException ignored) { }
            // Se guarda la carpeta del juego resuelta desde el árbol elegido.
            setFolder(StoragePaths.gameFolder(LocalStorage.resolve(
                    this, tree, true)).getPath());
        } catch (Exception e) {
            status(AppLanguage.text("Folder selection failed: ") + e.getMessage());
        }
        // Runs on every path of the folder branch, including failure, so the folder text and Play
        // state match the stored preference.
        refresh();
    }

    // ---- preparación de los juegos ----

    // null = listo para preparar; si no, el motivo en claro.
    private String problems(String f) {
        // La emulación x86-64 (FEX) necesita páginas de 4 KiB.
        long page = Os.sysconf(OsConstants._SC_PAGESIZE);
        // The system page size must be 4096; for example 16384 gives the message "16 KB memory
        // pages", and nothing else is checked.
        if (page != 4096)
            return "This device uses " + (page / 1024)
                 + " KB memory pages: the x86-64 emulation (FEX) needs"
                 + " 4 KB pages.";
        if (f.isEmpty()) return "Choose the folder of your decrypted game.";
        if (!new File(f).isDirectory())
            return "Not a folder the app can open: " + f;
        // All missing names are collected and joined with ", ", so one message lists every
        // executable and module that is absent.
        ArrayList<String> missing = new ArrayList<>();
        for (String[] g : GAMES)
            if (!new File(f, g[1]).isFile()) missing.add(g[1]);
        for (String m : MODULES)
            if (!new File(f, m).isFile()) missing.add(m);
        if (!missing.isEmpty())
            return "Missing in the folder: " + String.join(", ", missing);
        return null;
    }

    // Huella de la carpeta: tamaño y fecha de cada ejecutable.
    private String stamp(String f) {
        // The fingerprint holds the folder path and, for each executable, its size and
        // modification time; changing the folder or replacing any executable changes the text.
        StringBuilder s = new StringBuilder(f).append('\n');
        for (String[] g : GAMES) {
            File e = new File(f, g[1]);
            s.append(g[1]).append(' ').append(e.length()).append(' ')
             .append(e.lastModified()).append('\n');
        }
        return s.toString();
    }

    private boolean prepared() {
        String f = folder();
        if (f.isEmpty()) return false;
        // Cada juego necesita sus dos ficheros preparados y la huella
        // guardada debe coincidir con la carpeta actual.
        for (String[] g : GAMES) {
            // An empty output-subfolder column means the root of files, as for u1.
            File dir = g[2].isEmpty() ? files : new File(files, g[2]);
            if (!new File(dir, "boot-linked.bin").isFile()
                    || !new File(dir, "content.bin").isFile())
                return false;
        }
        // readText returns "" for a missing prepared.txt, which never equals a stamp, so a fresh
        // install always prepares.
        return stamp(f).equals(readText(new File(files, "prepared.txt")));
    }

    private void refresh() {
        String f = folder();
        boolean scoped = storageAccess();
        // The access button appears only while access is missing; without access the folder is not
        // checked at all.
        accessButton.setVisibility(scoped ? View.GONE : View.VISIBLE);
        folderText.setText(AppLanguage.text(f.isEmpty() ? "(none)" : f));
        String problem = scoped ? problems(f)
                : "Allow file access to select the game folder or install a PKG.";
        if (problem == null) {
            // Título e id del juego desde param.sfo.
            String title = sfoValue(f, "TITLE"), id = sfoValue(f, "TITLE_ID");
            // A null title or id shows "?", and the pair is still run through AppLanguage.text.
            folderInfo.setText(AppLanguage.text((title == null ? "?" : title) + "  "
                    + (id == null ? "?" : id)));
        } else folderInfo.setText(AppLanguage.text(problem));
        playButton.setEnabled(problem == null && !busy);
    }

    private void status(String s) {
        // Posted to the UI thread, so any worker thread may call it.
        runOnUiThread(() -> statusText.setText(AppLanguage.text(s)));
    }

    // Prepara los tres juegos en segundo plano; con thenPlay arranca al terminar.
    private void prepare(boolean thenPlay) {
        String f = folder();
        String problem = problems(f);
        if (problem != null) { status(problem); return; }
        // Set and applied to the screen before the thread starts, so Play is disabled right away.
        busy = true;
        refresh();
        new Thread(() -> {
            String error = null;
            // Stops at the first failing game, with that executable's name as a prefix; games
            // prepared earlier keep their output, but the stamp is not written.
            for (String[] g : GAMES) {
                File dir = g[2].isEmpty() ? files : new File(files, g[2]);
                dir.mkdirs();
                status("Preparing " + g[1] + " ...");
                error = prepareGame(f, g[1], dir.getAbsolutePath());
                if (error != null) { error = g[1] + ": " + error; break; }
            }
            // The stamp is written only after all three games succeed, so prepared() stays false
            // after a partial run and the next Play prepares all three again.
            if (error == null)
                writeText(new File(files, "prepared.txt"), stamp(f));
            String done = error;
            runOnUiThread(() -> {
                busy = false;
                statusText.setText(AppLanguage.text(done == null
                        ? "The game's files are ready."
                        : "Preparing failed: " + done));
                refresh();
                // busy is cleared before play() so its own checks see the finished state.
                if (done == null && thenPlay) play();
            });
        }).start();
    }

    private String chosenResolution() {
        // With no stored resolution the default is 1920x1080 when the "native" flag is set, and
        // 1280x720 otherwise.
        return prefs.getString("resolution",
                prefs.getBoolean("native", false)
                        ? "1920x1080" : "1280x720");
    }

    private boolean recipeFits(String recipe, File boot) {
        // A recipe fits when the combined patch can be built at 1280x720.
        return makePatch(recipe, boot, 1280, 720) != null;
    }

    // Parche de resolución a partir de la receta; null si el ejecutable
    // no coincide con las huellas SHA-256 de la receta.
    private byte[] makeBasePatch(String recipe, File boot,
                                 int outW, int outH) {
        String text = readAsset(recipe);
        if (text == null) return null;
        // Header bytes 8..15 hold the segment size as a little-endian long, and the segment is the
        // tail of the file. A 10,000,000-byte file with size 9,000,000 has its segment at byte
        // 1,000,000.
        try (RandomAccessFile raf = new RandomAccessFile(boot, "r")) {
            byte[] header = new byte[16];
            raf.readFully(header);
            // El tamaño del segmento va en la cabecera; el segmento ocupa
            // el final del fichero.
            long size = ByteBuffer.wrap(header, 8, 8)
                    .order(ByteOrder.LITTLE_ENDIAN).getLong();
            long payload = raf.length() - size;
            JSONObject document = new JSONObject(text);
            long base = Long.decode(document.getString("base"));
            JSONArray writes = document.getJSONArray("writes");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            List<long[]> ranges = new ArrayList<>();
            List<byte[]> edits = new ArrayList<>();
            int total = 0;
            for (int i = 0; i < writes.length(); i++) {
                JSONObject write = writes.getJSONObject(i);
                // Writes marked below_1080p are left out when the output height is 1080 or more.
                if (write.getString("when").equals("below_1080p")
                        && outH >= 1080)
                    continue;
                long offset = Long.decode(write.getString("address")) - base;
                int length = write.getInt("length");
                // Each recipe address minus the recipe's base must fall inside the segment; one
                // out-of-range write rejects the whole recipe.
                if (offset < 0 || offset + length > size) return null;
                byte[] expectedBytes = new byte[length];
                raf.seek(payload + offset);
                raf.readFully(expectedBytes);
                // The file's current bytes must hash to the recipe's SHA-256, so any other build
                // of the executable yields null.
                if (!hex(digest.digest(expectedBytes))
                        .equals(write.getString("sha256")))
                    return null;
                JSONArray replacements = write.optJSONArray("edits");
                // Fixed byte edits are written over the verified copy at their offsets before the
                // resolution fields.
                for (int j = 0; replacements != null
                        && j < replacements.length(); j++) {
                    JSONObject edit = replacements.getJSONObject(j);
                    byte[] bytes = unhex(edit.getString("bytes"));
                    System.arraycopy(bytes, 0, expectedBytes,
                            edit.getInt("offset"), bytes.length);
                }
                JSONArray replacementFields = write.optJSONArray("fields");
                for (int j = 0; replacementFields != null
                        && j < replacementFields.length(); j++) {
                    JSONObject field = replacementFields.getJSONObject(j);
                    String value = field.getString("value");
                    // Fields can take W, H, W/8 or H/4; at 1280x720 these are 1280, 720, 160 and
                    // 180, and any other token rejects the recipe.
                    int number = value.equals("W") ? outW
                            : value.equals("H") ? outH
                            : value.equals("W/8") ? outW / 8
                            : value.equals("H/4") ? outH / 4
                            : -1;
                    if (number < 0) return null;
                    int fieldOffset = field.getInt("offset");
                    int width = field.getInt("width");
                    // The number is stored little-endian in width bytes; 720 with width 2 becomes
                    // 0xD0 0x02.
                    for (int b = 0; b < width; b++)
                        expectedBytes[fieldOffset + b] =
                                (byte) (number >> (b * 8));
                }
                ranges.add(new long[]{offset, length});
                edits.add(expectedBytes);
                total += length;
            }
            // The layout is the 8-byte magic, base and range count (24 bytes), then for each range
            // its offset, length and replacement bytes, so the size is 24 + 16 per range + total
            // bytes.
            ByteBuffer patch = ByteBuffer.allocate(
                    24 + ranges.size() * 16 + total)
                    .order(ByteOrder.LITTLE_ENDIAN);
            patch.put("BBPATCH2".getBytes("US-ASCII"))
                    .putLong(base).putLong(ranges.size());
            for (int i = 0; i < ranges.size(); i++)
                patch.putLong(ranges.get(i)[0]).putLong(ranges.get(i)[1])
                        .put(edits.get(i));
            return patch.array();
        } catch (Exception e) {
            return null;
        }
    }

    private String upscaleLabel(int mode) { return UpscalePreset.label(mode); }
    private void compatibilitySwitch(LinearLayout parent, String label,
                                     String key) {
        // The three-argument form defaults the toggle to off.
        compatibilitySwitch(parent, label, key, false);
    }

    private void compatibilitySwitch(LinearLayout parent, String label,
                                     String key, boolean defaultValue) {
        Switch toggle = new Switch(this);
        toggle.setText(AppLanguage.text(label));
        toggle.setTextColor(0xFFEEE2CC);
        toggle.setPadding(dp(8), dp(12), dp(8), dp(12));
        toggle.setChecked(prefs.getBoolean(key, defaultValue));
        toggle.setOnCheckedChangeListener(
                (view, on) -> prefs.edit().putBoolean(key, on).apply());
        parent.addView(toggle);
    }

    // La preferencia guarda si el parche que quita el efecto está activo:
    // "Enabled" significa que el efecto se conserva.
    private void effectSwitch(LinearLayout parent, String label, String detail,
                              String key) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(9), 0, dp(9));
        LinearLayout labels = new LinearLayout(this);
        labels.setOrientation(LinearLayout.VERTICAL);
        TextView title = text(labels, label, 15f, true);
        title.setPadding(0, 0, 0, 0);
        row.addView(labels, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        Button control = new Button(this, null,
                android.R.attr.borderlessButtonStyle);
        control.setAllCaps(false);
        control.setTextSize(13f);
        control.setMinWidth(0);
        control.setMinimumWidth(0);
        control.setPadding(dp(8), 0, dp(8), 0);
        // The anti-aliasing row is locked while an upscale mode is active, and then shows "FSR".
        // Every row shows "Enabled" when its stored disable flag is off.
        Runnable refresh = () -> {
            boolean locked = key.equals("patch_Disable anti-aliasing")
                    && UpscalePreset.normalize(
                            prefs.getInt("mobile_upscale", 0)) > 0;
            // For the anti-aliasing key the displayed state comes from
            // UpscalePreset.disableNativeAa, so it can differ from the raw preference.
            boolean on = !(key.equals("patch_Disable anti-aliasing")
                    ? UpscalePreset.disableNativeAa(
                            prefs.getInt("mobile_upscale", 0),
                            prefs.getBoolean(key, false))
                    : prefs.getBoolean(key, false));
            control.setEnabled(!locked);
            control.setText(locked ? "FSR"
                    : AppLanguage.text(on ? "Enabled" : "Disabled"));
            control.setContentDescription(AppLanguage.text(label) + ": "
                    + (locked ? "FSR" : AppLanguage.text(on
                            ? "Enabled in game" : "Disabled in game")));
            control.setTextColor(on ? accent : 0xFFB0AAA0);
            GradientDrawable surface = new GradientDrawable();
            surface.setCornerRadius(dp(10));
            surface.setColor(on ? 0x333D3321 : 0xFF222522);
            surface.setStroke(dp(1), on ? accent : 0xFF555B54);
            control.setBackground(surface);
        };
        // Row 0 stores false and row 1 stores true, so the dialog checks the row that matches the
        // stored disable flag.
        control.setOnClickListener(v -> {
            String[] options = {"Enabled in game", "Disabled in game"};
            new ExpeditionDialog(this)
                    .setTitle(AppLanguage.text(label))
                    .setSingleChoiceItems(options, prefs.getBoolean(key, false)
                            ? 1 : 0, (dialog, which) -> {
                                prefs.edit()
                                        .putBoolean(key, which == 1).apply();
                                refresh.run();
                                dialog.dismiss();
                            })
                    .setNegativeButton("Cancel", null).show();
        });
        // Only the anti-aliasing row is exposed through the field, for the upscale dialog to
        // redraw it.
        if (key.equals("patch_Disable anti-aliasing"))
            refreshNativeAa = refresh;
        refresh.run();
        row.addView(control, new LinearLayout.LayoutParams(dp(100), dp(44)));
        parent.addView(row);
        View divider = new View(this);
        divider.setBackgroundColor(0x225F553A);
        parent.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
    }

    private void buildPatchOptions(LinearLayout page) {
        LinearLayout shadowCard = card(page, "SHADOWS");
        // shadow_cascades is used directly as an index 0..2; makePatch maps 1 to a "Shadows: 2"
        // entry and 2 to a "Shadows: 1" entry.
        Button shadowQuality = button(shadowCard,
                "Shadow quality · " + new String[]{"Original", "Reduced",
                "Minimum"}[prefs.getInt("shadow_cascades", 0)], null);
        shadowQuality.setOnClickListener(view -> {
            String[] labels = {"Original", "Reduced · 2 cascades",
                               "Minimum · 1 cascade"};
            new ExpeditionDialog(this)
                    .setTitle(AppLanguage.text("Shadow quality"))
                    .setSingleChoiceItems(labels,
                            prefs.getInt("shadow_cascades", 0), (dialog, which) -> {
                                prefs.edit().putInt("shadow_cascades", which).apply();
                                shadowQuality.setText(AppLanguage.text(
                                        "Shadow quality · " + labels[which]));
                                dialog.dismiss();
                            }).setNegativeButton("Cancel", null).show();
        });

        LinearLayout advancedLighting = card(page, "LIGHTING & ATMOSPHERE");
        note(advancedLighting, "Enabled keeps the effect. Disabled removes it.");
        // Each key is "patch_" plus a catalog name, and makePatch looks up "patch_" + name, so
        // these strings must match the catalog's names.
        effectSwitch(advancedLighting, "Water reflections",
                "Reflections on water surfaces",
                "patch_Disable water reflections");
        effectSwitch(advancedLighting, "Ambient occlusion",
                "Contact shading · SSAO", "patch_Disable SSAO");
        effectSwitch(advancedLighting, "Fog", "Atmospheric haze",
                "patch_Disable fog");
        effectSwitch(advancedLighting, "Volumetric lights",
                "Visible light shafts", "patch_Disable volumetric lights");
        effectSwitch(advancedLighting, "Dynamic lights",
                "Local lighting effects", "patch_Disable dynamic lights");
        effectSwitch(advancedLighting, "Sunlight occlusion",
                "Shading from sunlight", "patch_Disable sunlight ambient occlusion");

        LinearLayout imageEffects = card(page, "IMAGE & EFFECTS");
        effectSwitch(imageEffects, "Motion blur", "Blur during movement",
                "patch_Disable motion blur");
        effectSwitch(imageEffects, "Depth of field",
                "Background focus effects", "patch_Disable depth of field");
        effectSwitch(imageEffects, "Bloom", "Glow around bright areas",
                "patch_Disable bloom");
        effectSwitch(imageEffects, "Anti-aliasing",
                "The game's original edge smoothing", "patch_Disable anti-aliasing");
        effectSwitch(imageEffects, "Texture filtering",
                "Anisotropic filtering",
                "patch_Disable anisotropic filtering");
        effectSwitch(imageEffects, "Full draw distance",
                "Off: use the reduced 40 m patch",
                "patch_Draw distance: 40 m (extreme)");

        LinearLayout startupOptions = card(page, "STARTUP");
        effectSwitch(startupOptions, "Intro videos",
                "Off: skip the opening logos", "patch_Skip startup logos");
        note(startupOptions, "Applies on next start when compatible with the installed game.");
    }

    // Junta el parche de resolución con los parches elegidos del catálogo
    // cuyas huellas coinciden con el ejecutable.
    private byte[] makePatch(String recipe, File boot, int outW, int outH) {
        // Built first; its ranges are taken over below and later patches may not overlap them.
        byte[] basePatch = makeBasePatch(recipe, boot, outW, outH);
        // Con FSR activo no se usa el parche de resolución manual.
        boolean upscalerActive = UpscalePreset.normalize(
                prefs.getInt("mobile_upscale", 0)) > 0;
        // Con FSR activo solo hay parche si el de anti-aliasing se aplica.
        boolean aaReady = !upscalerActive;
        // The header is read again for the segment size; these catalog addresses are offsets from
        // 0x400000, not from a recipe base.
        try (RandomAccessFile raf = new RandomAccessFile(boot, "r")) {
            byte[] header = new byte[16];
            raf.readFully(header);
            ByteBuffer h = ByteBuffer.wrap(header, 8, 8)
                    .order(ByteOrder.LITTLE_ENDIAN);
            long size = h.getLong();
            long payload = raf.length() - size;
            // A negative size, or a segment start closer than 16 bytes to the file start, skips
            // the catalog; without upscaling the base patch alone is used.
            if (size < 0 || payload < 16)
                return upscalerActive ? null : basePatch;
            List<long[]> ranges = new ArrayList<>();
            List<byte[]> edits = new ArrayList<>();
            if (basePatch != null) {
                ByteBuffer p = ByteBuffer.wrap(basePatch)
                        .order(ByteOrder.LITTLE_ENDIAN);
                // Position 16 skips the magic and base to the range count; the ranges and bytes
                // are copied out as they were built.
                p.position(16);
                long count = p.getLong();
                for (long i = 0; i < count; i++) {
                    long offset = p.getLong();
                    int length =
                            Math.toIntExact(p.getLong());
                    byte[] bytes = new byte[length];
                    p.get(bytes);
                    ranges.add(new long[]{offset, length});
                    edits.add(bytes);
                }
            }

            String executable =
                    new JSONObject(readAsset(recipe)).getString("executable");
            JSONArray catalog = new JSONObject(readAsset("recipes/bachata.json")).getJSONArray("patches");
            // A LinkedHashMap keeps the catalog order. Entries that share a name are alternative
            // versions of one patch, and at most one of them is applied.
            Map<String, List<JSONObject>> groups = new LinkedHashMap<>();
            for (int i = 0; i < catalog.length(); i++) {
                JSONObject group = catalog.getJSONObject(i);
                if (!executable.equals(group.getString("elf")))
                    continue;
                String name = group.getString("name");
                // A "Resolution:" entry is chosen only without a base patch, below 1080, and when
                // its name starts with that height, such as "Resolution: 720p ". Shadows follow
                // shadow_cascades, anti-aliasing follows disableNativeAa, and the rest follow
                // their patch_ preference.
                boolean selected = name.startsWith("Resolution:")
                        ? basePatch == null && outH < 1080 && name.startsWith("Resolution: " + outH + "p ")
                        : name.startsWith("Shadows: 2")
                        ? prefs.getInt("shadow_cascades", 0) == 1
                        : name.startsWith("Shadows: 1")
                        ? prefs.getInt("shadow_cascades", 0) == 2
                        : name.equals("Disable anti-aliasing")
                        ? UpscalePreset.disableNativeAa(prefs.getInt("mobile_upscale", 0), prefs.getBoolean("patch_" + name, false))
                        : prefs.getBoolean("patch_" + name, false);
                if (!selected)
                    continue;
                groups.computeIfAbsent(name,
                        ignored -> new ArrayList<>()).add(group);
            }

            // Por debajo de 1080p sin parche base hace falta uno de resolución.
            boolean resolutionReady = basePatch != null || outH == 1080;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (Map.Entry<String, List<JSONObject>> selection
                    : groups.entrySet()) {
                JSONObject chosen = null;
                int matches = 0;
                // Every version of a group is hashed against the executable; a version matches
                // only if all its writes are in range and hash-equal.
                for (JSONObject candidate : selection.getValue()) {
                    JSONArray writes = candidate.getJSONArray("writes");
                    boolean matched = true;
                    for (int i = 0; matched && i < writes.length(); i++) {
                        JSONObject write = writes.getJSONObject(i);
                        long offset = Long.decode(
                                write.getString("address")) - 0x400000L;
                        int length = write.getInt("length");
                        // Comparing offset with size minus length avoids the overflow that offset
                        // plus length could hit.
                        if (offset < 0 || length <= 0
                                || offset > size - length) {
                            matched = false;
                            break;
                        }
                        byte[] expected = new byte[length];
                        raf.seek(payload + offset);
                        raf.readFully(expected);
                        matched = hex(digest.digest(expected))
                                .equals(write.getString("sha256"));
                    }
                    if (matched) {
                        matches++;
                        chosen = candidate;
                    }
                }
                // Exactly one version must match; with none or several the group is logged and
                // skipped.
                if (matches != 1) {
                    Log.w("Patches", executable + ": "
                            + selection.getKey() + " skipped ("
                            + matches + " matching versions)");
                    continue;
                }

                JSONArray writes = chosen.getJSONArray("writes");
                List<long[]> newRanges = new ArrayList<>();
                List<byte[]> newBytes = new ArrayList<>();
                boolean valid = true;
                for (int i = 0; i < writes.length(); i++) {
                    JSONObject write = writes.getJSONObject(i);
                    long offset = Long.decode(
                            write.getString("address")) - 0x400000L;
                    byte[] patch = unhex(write.getString("bytes"));
                    if (patch.length != write.getInt("length")) {
                        valid = false;
                        break;
                    }
                    // Each write must not overlap accepted ranges or earlier writes of this group.
                    // With (100,8) taken, a write at 104 of length 4 fails both tests and is
                    // rejected.
                    for (long[] range : ranges)
                        valid &= offset >= range[0] + range[1]
                                || range[0] >= offset + patch.length;
                    for (long[] range : newRanges)
                        valid &= offset >= range[0] + range[1]
                                || range[0] >= offset + patch.length;
                    newRanges.add(new long[]{offset, patch.length});
                    newBytes.add(patch);
                }
                // One bad write drops the whole group, so a patch is never applied in part.
                if (!valid)
                    continue;
                ranges.addAll(newRanges);
                edits.addAll(newBytes);
                if (selection.getKey().startsWith("Resolution:"))
                    resolutionReady = true;
                if (selection.getKey().equals("Disable anti-aliasing"))
                    aaReady = true;
                Log.i("Patches", executable + ": "
                        + selection.getKey() + " verified and enabled");
            }
            // Returns null when below 1080 no resolution patch was applied, or when an upscale
            // mode is active and no anti-aliasing patch was applied.
            if (!resolutionReady || !aaReady)
                return null;

            // addExact throws on overflow, which the catch turns into the fallback result.
            int payloadLength = 24;
            for (byte[] bytes : edits)
                payloadLength = Math.addExact(payloadLength,
                        bytes.length + 16);
            ByteBuffer patch = ByteBuffer.allocate(payloadLength)
                    .order(ByteOrder.LITTLE_ENDIAN);
            // The combined patch always declares base 0x400000, whatever base the recipe used.
            patch.put("BBPATCH2".getBytes("US-ASCII"))
                    .putLong(0x400000L).putLong(ranges.size());
            for (int i = 0; i < ranges.size(); i++) {
                patch.putLong(ranges.get(i)[0])
                        .putLong(edits.get(i).length)
                        .put(edits.get(i));
            }
            return patch.array();
        } catch (Exception e) {
            // Any catalog failure is logged, and the fallback returns the base patch unless an
            // upscale mode is active.
            Log.w("Patches", "Catalog: " + e.getMessage());
            // Sin catálogo se usa el parche base, salvo con FSR activo.
            return upscalerActive ? null : basePatch;
        }
    }

    private static String hex(byte[] data) {
        StringBuilder out = new StringBuilder();
        for (byte b : data)
            out.append(String.format(Locale.ROOT, "%02x", b));
        return out.toString();
    }

    private static byte[] unhex(String encoded) {
        // A trailing odd character is dropped; "0a1" decodes to the single byte 0x0a.
        byte[] decoded = new byte[encoded.length() / 2];
        for (int i = 0; i < decoded.length; i++)
            decoded[i] = (byte) Integer.parseInt(
                    encoded.substring(i * 2, i * 2 + 2), 16);
        return decoded;
    }

    // CPUs del clúster rápido según cpufreq; null si no se leen o si el
    // núcleo más lento llega a 3/4 del más rápido.
    private static String fastCpus() {
        List<Integer> cpus = new ArrayList<>();
        List<Long> clocks = new ArrayList<>();
        // Scans cpu0 to cpu63 and stops at the first cpuN directory that does not exist; a CPU
        // whose max-frequency file is unreadable is skipped.
        for (int cpu = 0; cpu < 64; cpu++) {
            String max = readText(new File("/sys/devices/system/cpu/cpu" + cpu
                    + "/cpufreq/cpuinfo_max_freq")).trim();
            if (max.isEmpty()) {
                if (!new File("/sys/devices/system/cpu/cpu" + cpu).exists())
                    break;
            } else {
                cpus.add(cpu);
                clocks.add(Long.parseLong(max));
            }
        }
        if (cpus.isEmpty()) return null;
        long slowest = Long.MAX_VALUE, fastest = 0;
        for (long clock : clocks) {
            slowest = Math.min(slowest, clock);
            fastest = Math.max(fastest, clock);
        }
        // Null when the cores are close. Slowest 2,400,000 and fastest 3,000,000 give 9.6M ≥ 9.0M,
        // so null; with 1,800,000 the cores faster than the slowest are listed.
        if (4 * slowest >= fastest * 3) return null;
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < cpus.size(); i++) {
            // Every core faster than the slowest is included, so a middle cluster is listed along
            // with the fastest one.
            if (clocks.get(i) > slowest) {
                out.append(out.length() > 0 ? "," : "");
                out.append(cpus.get(i));
            }
        }
        return out.length() > 0 ? out.toString() : null;
    }

    private String defaultFpsLimit() {
        return "60";
    }

    // Ajustes compartidos con el juego, en líneas clave=valor.
    private File iniFile() {
        // Shared with the game; iniGet and iniPut read the whole file on each call.
        return new File(files, "bbport.ini");
    }

    private String iniGet(String key) {
        File ini = iniFile();
        if (!ini.exists()) return null;
        try {
            for (String line : new String(Files.readAllBytes(ini.toPath()), "UTF-8").split("\n")) {
                int eq = line.indexOf('=');
                // The first line whose trimmed key matches wins. Lines without '=' or starting
                // with '=' are ignored, and a missing file or read error gives null.
                if (eq > 0 && line.substring(0, eq).trim().equals(key))
                    return line.substring(eq + 1).trim();
            }
        } catch (IOException ignored) {}
        return null;
    }

    // Reescribe el fichero sin líneas vacías; la clave queda en su primera
    // aparición o al final si no estaba.
    private void iniPut(String key, String value) {
        File ini = iniFile();
        StringBuilder out = new StringBuilder();
        boolean found = false;
        if (ini.exists()) {
            try {
                for (String line : new String(Files.readAllBytes(ini.toPath()), "UTF-8").split("\n")) {
                    int eq = line.indexOf('=');
                    // Keeps the key at its first position and drops its later duplicates; other
                    // non-blank lines are kept trimmed and blank lines are removed.
                    if (eq > 0 && line.substring(0, eq).trim().equals(key)) {
                        if (!found)
                            out.append(key).append('=').append(value).append('\n');
                        found = true;
                    } else if (!line.trim().isEmpty()) {
                        out.append(line.trim()).append('\n');
                    }
                }
            } catch (IOException ignored) {}
        }
        if (!found)
            out.append(key).append('=').append(value).append('\n');
        // writeText turns a failed write into a RuntimeException on the calling thread.
        writeText(ini, out.toString());
    }

    // Escribe argumentos, entorno y parches de cada juego y abre GameActivity.
    private void play() {
        // Without storage access the flow starts with PLAY pending; SetupFlow can return to play()
        // after access is granted.
        if (!storageAccess()) {
            runSetupAction(setupFlow.begin(SetupFlow.PLAY, false));
            return;
        }
        // An unprepared or changed folder sends control through prepare(true), which calls play()
        // again when it finishes.
        if (!prepared()) {
            prepare(true);
            return;
        }
        prefs.edit().putString("extra_env", extraEnv.getText().toString()).apply();
        String gameDir = folder();
        String root = files.getAbsolutePath();
        int upscale = prefs.getInt("mobile_upscale", 0);
        // UpscalePreset.input returns a WxH string for the mode and the manual resolution; the
        // width and height feed the patches, file names and env.
        String[] input = UpscalePreset.input(upscale, chosenResolution()).split("x");
        int width = Integer.parseInt(input[0]);
        int height = Integer.parseInt(input[1]);
        boolean belowNative = height < 1080;
        new File(files, "patches").mkdirs();
        new File(files, "user").mkdirs();
        StringBuilder warnings = new StringBuilder();
        String[] gameEnv = new String[GAMES.length];
        for (int g = 0; g < GAMES.length; g++) {
            String[] game = GAMES[g];
            String dir = game[2].isEmpty() ? root : root + "/" + game[2];
            // Each game is patched against its own prepared boot-linked.bin with its recipe.
            byte[] patch = makePatch(game[3], new File(dir, "boot-linked.bin"), width, height);
            String patchPath = null;
            // A recipe that does not fit is reported only below 1080p; at native height a missing
            // patch changes nothing visible.
            if (patch == null) {
                if (belowNative) {
                    warnings.append(game[0].toUpperCase(Locale.ROOT));
                    warnings.append(": the resolution recipe does not fit this version of the executable, it runs at 1920x1080 without patches. ");
                }
            } else if (patch.length > 24) {
                // The name includes the game id and size, such as patches/u2-1280x720.bin, so each
                // resolution keeps its own file.
                File out = new File(files, "patches/" + game[0] + "-" + width + "x" + height + ".bin");
                try (FileOutputStream stream = new FileOutputStream(out)) {
                    stream.write(patch);
                    patchPath = out.getAbsolutePath();
                } catch (IOException e) {
                    warnings.append(game[0].toUpperCase(Locale.ROOT));
                    warnings.append(": cannot write its patches. ");
                }
            }
            // One token per line: executable, content profile, game folder, user folder, timeout
            // and log path, then --patches only when a file was written.
            StringBuilder args = new StringBuilder();
            args.append(dir).append("/boot-linked.bin\n--content-profile\n");
            args.append(dir).append("/content.bin\n--app0\n");
            args.append(gameDir).append("\n--user\n");
            args.append(root).append("/user\n--timeout\n0\n--log\n");
            args.append(root).append("/uncharted-daedalus.log\n");
            if (patchPath != null)
                args.append("--patches\n").append(patchPath).append('\n');
            writeText(new File(files, "args-" + game[0] + ".txt"), args.toString());
            // args.txt is a copy of the selected game's file; the per-game files are written for
            // all three.
            if (game[0].equals(prefs.getString("selected_game", "u1")))
                writeText(new File(files, "args.txt"), args.toString());
            // BB_VDEC_CONTENT is set only when a patch file exists and the size is below 1080;
            // otherwise a "-BB_VDEC_CONTENT" line is written.
            String env = patchPath != null && belowNative
                    ? "BB_VDEC_CONTENT=" + width + "x" + height + "\n"
                    : "-BB_VDEC_CONTENT\n";
            // With an upscale mode and a patch, render and output sizes are written; an upscale
            // mode without a patch also gets BB_UPSCALER=none.
            if (upscale > 0 && patch != null)
                env += "BB_RENDER_RES=" + width + "x" + height + "\nBB_OUTPUT_RES=" + UpscalePreset.OUTPUT + "\n";
            else
                env += "-BB_RENDER_RES\n-BB_OUTPUT_RES\n";
            if (upscale > 0 && patch == null)
                env += "BB_UPSCALER=none\n";
            // u2 gets BB_TINY_READBACK=1 unless the user's extra variables mention that name
            // anywhere.
            if (game[0].equals("u2") && !extraEnv.getText().toString().contains("BB_TINY_READBACK"))
                env += "BB_TINY_READBACK=1\n";
            gameEnv[g] = env;
        }
        // The common env starts with fixed values; the last one, BB_DUMP_REQUEST, is left open and
        // completed with a path after the ini update.
        StringBuilder env = new StringBuilder("BB_MOBILE_UPSCALE=0\n# Written by the launcher on every start; edit the settings there.\nBB_FULLSCREEN=1\nBB_FPS_LOG=0\nBB_THERMAL_LOG=0\nBB_MIDFRAME_FLUSH=10\nBB_DEFERRED_SUBMIT=1\nBB_SKIN_BATCH=1\nBB_CS_SPLIT=256:8f067540\nBB_OBJECT_MOTION=0\nBB_THREAD_NICE=0\nBB_MAX_FRAMES_AHEAD=2\nBB_DUMP_REQUEST=");
        // The ini gets the matching upscaler state: preset is the mode minus one when active, and
        // 0 with "off" otherwise.
        if (upscale > 0) {
            iniPut("output_res", UpscalePreset.OUTPUT);
            iniPut("upscaler", "fsr3");
            iniPut("preset", Integer.toString(upscale - 1));
        } else {
            iniPut("preset", "0");
            iniPut("upscaler", "off");
        }
        env.append(root).append("/dump-request\n");
        String cpus = fastCpus();
        if (cpus != null)
            env.append("BB_RENDER_CPUS=").append(cpus).append('\n');
        File lossless = new File(files, "Lossless.dll");
        if (lossless.isFile())
            env.append("BB_LSFG_DLL=").append(lossless.getAbsolutePath()).append('\n');
        // "auto" is resolved here on every start, which can install the bundled package on the
        // first call.
        String chosen = driver();
        if (chosen.equals("auto"))
            chosen = automaticDriver();
        if (chosen.equals("turnip")) {
            env.append("BB_VK_DRIVER=libvulkan_freedreno.so\n");
        } else if (chosen.startsWith("pkg:")) {
            // A package without its library only adds a warning; no BB_VK_DRIVER line is written
            // then.
            File pkg = new File(driversDir(), chosen.substring(4));
            String library = packageLibrary(pkg);
            if (library != null) {
                env.append("BB_VK_DRIVER=").append(library)
                   .append("\nBB_VK_DRIVER_DIR=").append(pkg.getAbsolutePath()).append('\n');
            } else {
                warnings.append("The chosen driver package is missing or broken: the system driver is used. ");
            }
        }
        if (uncapped.isChecked())
            env.append("BB_VBLANK_HZ=0\n");
        // The user's variables come last in env.txt, after every line the launcher wrote.
        env.append("BB_SHOW_FPS=").append(showFps.isChecked() ? 1 : 0).append('\n')
           .append(extraEnv.getText().toString().trim()).append('\n');
        writeText(new File(files, "env.txt"), env.toString());
        for (int g = 0; g < GAMES.length; g++)
            writeText(new File(files, "env-" + GAMES[g][0] + ".txt"), gameEnv[g]);
        // loadexec.txt is deleted before each start, so it can never carry over from the previous
        // run.
        new File(files, "loadexec.txt").delete();
        // The checked fps and touch-pad buttons are written to the ini again; with nothing
        // checked, the ini keeps its old value.
        RadioButton limit = fpsLimit.findViewById(fpsLimit.getCheckedRadioButtonId());
        if (limit != null)
            iniPut("fps_limit", (String) limit.getTag());
        RadioButton pad = touchPad.findViewById(touchPad.getCheckedRadioButtonId());
        if (pad != null)
            iniPut("touch_pad", (String) pad.getTag());
        if (warnings.length() > 0)
            status(warnings.toString());
        Intent intent = new Intent(this, GameActivity.class);
        // A new task with GameActivity as root is what resumeGame looks for; the launcher then
        // finishes.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    // ---- drivers de Vulkan ----

    private File driversDir() {
        // Under the internal files directory, unlike files, which may be on external storage.
        File dir = new File(getFilesDir(), "drivers");
        dir.mkdirs();
        return dir;
    }

    // Elección guardada; las configuraciones con la vieja casilla "turnip"
    // se traducen a turnip/system.
    private String driver() {
        // A stored driver value wins; otherwise the "turnip" boolean, if present, maps to "turnip"
        // or "system", and else to "auto".
        String chosen = prefs.getString("driver", null);
        if (chosen == null) {
            if (prefs.contains("turnip"))
                chosen = prefs.getBoolean("turnip", false) ? "turnip" : "system";
            else
                chosen = "auto";
        }
        return chosen;
    }

    // Adreno 8xx (familia 68): instala una vez el paquete incluido en los
    // assets; otras Adreno usan Turnip; sin Adreno, el driver del sistema.
    private String automaticDriver() {
        // Only a top byte of 68 uses the packaged driver; if installing fails the status line
        // reports it and "turnip" is used.
        if (gpuChip >>> 24 == 68L) {
            try {
                // The marker file holds the id of the package installed from assets; it is reused
                // while its library is still present.
                File marker = new File(driversDir(), ".gen8-v38-patched");
                String installed = marker.isFile() ? readText(marker).trim() : "";
                if (!installed.isEmpty()
                        && packageLibrary(new File(driversDir(), installed)) != null)
                    return "pkg:" + installed;
                String id;
                try (InputStream in = getAssets().open("drivers/Turnip_Gen8_V38_Patched.zip")) {
                    id = installDriver(in, "Turnip_Gen8_V38_Patched");
                }
                writeText(marker, id);
                return "pkg:" + id;
            } catch (Exception e) {
                status("Automatic Gen8 driver failed: " + e.getMessage() + ". Using bundled Turnip.");
                return "turnip";
            }
        }
        // The /dev/kgsl-3d0 node decides between the bundled driver and the system one.
        return new File("/dev/kgsl-3d0").exists() ? "turnip" : "system";
    }

    private static JSONObject packageMeta(File dir) {
        try {
            String text = readText(new File(dir, "meta.json"));
            // An empty or missing meta.json gives null; a malformed one is caught and also gives
            // null.
            if (!text.isEmpty()) return new JSONObject(text);
        } catch (Exception ignored) {}
        return null;
    }

    // Nombre de la biblioteca del paquete, o null si falta.
    private static String packageLibrary(File dir) {
        // A package counts as usable only when meta.json names a libraryName that exists as a file
        // in the package folder.
        JSONObject meta = packageMeta(dir);
        String library = meta != null ? meta.optString("libraryName", "") : "";
        return library.isEmpty() || !new File(dir, library).isFile() ? null : library;
    }

    private void buildDriverList() {
        driverList.removeAllViews();
        drivers = new RadioGroup(this);
        boolean adreno = new File("/dev/kgsl-3d0").exists();
        List<String[]> choices = new ArrayList<>();
        choices.add(new String[]{"auto",
                AppLanguage.text("Automatic") + ": " + (gpuChip >>> 24 == 68L
                ? "Turnip Gen8 V38 Patched (Adreno 8xx)"
                : adreno ? AppLanguage.text("Bundled Turnip") + " (Adreno)"
                : AppLanguage.text("System Vulkan driver"))});
        choices.add(new String[]{"turnip",
                AppLanguage.text("Bundled Turnip") + " · Mesa 26.2.5 · Adreno"
                + (adreno ? "" : " · " + AppLanguage.text("Adreno GPU not detected"))});
        choices.add(new String[]{"system",
                AppLanguage.text("System Vulkan driver")
                + (adreno ? " · " + AppLanguage.text("Untested with these games") : "")});
        // Installed packages are listed after the three fixed choices and sorted by folder name.
        File[] packages = driversDir().listFiles(File::isDirectory);
        if (packages != null) {
            Arrays.sort(packages);
            for (File pkg : packages) {
                JSONObject meta = packageMeta(pkg);
                String name = meta != null ? meta.optString("name", pkg.getName()) : pkg.getName();
                String details = meta != null ? meta.optString("driverVersion", "") : "";
                String author = meta != null ? meta.optString("author", "") : "";
                if (details.isEmpty()) details = author;
                else if (!author.isEmpty()) details = details + ", " + author;
                if (!details.isEmpty()) name = name + " (" + details + ")";
                if (packageLibrary(pkg) == null)
                    name = name + " · " + AppLanguage.text("Driver library is missing");
                choices.add(new String[]{"pkg:" + pkg.getName(), name});
            }
        }
        // The listener is attached before the initial check, so building the list writes the
        // checked id back to prefs; an unknown saved id is replaced by "auto" below.
        drivers.setOnCheckedChangeListener((group, id) -> {
            RadioButton selected = group.findViewById(id);
            if (selected != null)
                prefs.edit().putString("driver", (String) selected.getTag()).apply();
        });
        String saved = prefs.getString("driver", "auto");
        for (String[] choice : choices) {
            RadioButton rb = new RadioButton(this);
            rb.setText(AppLanguage.text(choice[1]));
            rb.setId(View.generateViewId());
            rb.setTag(choice[0]);
            drivers.addView(rb);
            if (choice[0].equals(saved)) drivers.check(rb.getId());
        }
        // When the saved id matches nothing, such as a removed package, the first choice, "auto",
        // is checked.
        if (drivers.getCheckedRadioButtonId() == View.NO_ID)
            drivers.check(drivers.getChildAt(0).getId());
        driverList.addView(drivers);
        styleChildren(driverList);
    }

    // Descomprime el zip en una carpeta temporal (sin subcarpetas ni ficheros
    // ocultos, máximo 256 MB), lo valida con meta.json y lo renombra al
    // nombre del paquete. Devuelve ese nombre.
    private String installDriver(InputStream in, String fallbackName) throws IOException {
        // The staging name starts with a dot, which the directory filter does not skip, so a
        // leftover staging folder would appear as a package.
        File staging = new File(driversDir(), ".new-" + System.currentTimeMillis());
        if (!staging.mkdirs())
            throw new IOException("cannot create " + staging);
        try {
            long total = 0;
            try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(in))) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    if (entry.isDirectory()) continue;
                    // Directory parts are stripped, so "a/b/lib.so" lands as "lib.so"; a later
                    // entry with the same name overwrites the earlier one, and dot-files are
                    // skipped.
                    String name = new File(entry.getName()).getName();
                    if (name.isEmpty() || name.startsWith(".")) continue;
                    try (OutputStream out = new FileOutputStream(new File(staging, name))) {
                        byte[] buf = new byte[65536];
                        int r;
                        while ((r = zip.read(buf)) > 0) {
                            out.write(buf, 0, r);
                            total += r;
                            // The limit counts decompressed bytes across all entries; 256L << 20
                            // is 268,435,456 bytes.
                            if (total > 256L << 20)
                                throw new IOException("the package is over 256 MB");
                        }
                    }
                }
            }
            JSONObject meta = packageMeta(staging);
            if (meta == null)
                throw new IOException("no meta.json in the package (not a driver package?)");
            if (packageLibrary(staging) == null)
                throw new IOException("the library named in meta.json is not in the package");
            // Runs of other characters become one underscore; "My driver (v2)" becomes
            // "My_driver_v2_". The id is capped at 60 characters and cannot start with a dot.
            String id = meta.optString("name", fallbackName).replaceAll("[^A-Za-z0-9._-]+", "_");
            if (id.isEmpty() || id.startsWith(".")) id = "driver";
            if (id.length() > 60) id = id.substring(0, 60);
            File target = new File(driversDir(), id);
            // An existing package with the same id is deleted and replaced by the new one.
            if (target.exists()) deleteTree(target);
            if (!staging.renameTo(target))
                throw new IOException("cannot rename to " + target);
            return id;
        } finally {
            // Runs on success as well; after a rename the staging folder no longer exists, so only
            // failed installs are cleaned up.
            if (staging.exists()) deleteTree(staging);
        }
    }

    // Busca zips en las últimas versiones de cada repositorio de DRIVER_SOURCES.
    private void downloadDriver() {
        status("Looking up the driver releases ...");
        new Thread(() -> {
            List<String[]> found = new ArrayList<>();
            StringBuilder errors = new StringBuilder();
            for (String source : DRIVER_SOURCES) {
                try {
                    // The driver_api preference can replace the GitHub API base URL; each
                    // repository is asked for its six newest releases.
                    JSONArray releases = new JSONArray(fetch(
                            prefs.getString("driver_api", "https://api.github.com")
                                    + "/repos/" + source + "/releases?per_page=6"));
                    for (int i = 0; i < releases.length(); i++) {
                        JSONObject release = releases.getJSONObject(i);
                        JSONArray assets = release.getJSONArray("assets");
                        for (int j = 0; j < assets.length(); j++) {
                            JSONObject asset = assets.getJSONObject(j);
                            String name = asset.getString("name");
                            long size = asset.getLong("size");
                            // Only .zip assets of at most 256 MB are offered, matching
                            // installDriver's unpacked limit.
                            if (!name.toLowerCase(Locale.ROOT).endsWith(".zip") || size > 256L << 20)
                                continue;
                            String owner = source.substring(0, source.indexOf('/'));
                            String published = release.optString("published_at", "");
                            found.add(new String[]{
                                    owner + ": " + name + "  (" + published.replaceAll("T.*", "")
                                            + ", " + Math.max(1L, size >> 20) + " MB)",
                                    asset.getString("browser_download_url"),
                                    name});
                        }
                    }
                } catch (Exception e) {
                    errors.append(source).append(": ").append(e.getMessage()).append(". ");
                }
            }
            runOnUiThread(() -> {
                if (found.isEmpty()) {
                    status("No packages found. " + errors);
                    return;
                }
                // Failed sources are still reported when others returned packages.
                status(errors.toString());
                CharSequence[] labels = new CharSequence[found.size()];
                for (int i = 0; i < labels.length; i++)
                    labels[i] = found.get(i)[0];
                new ExpeditionDialog(this)
                        .setTitle(AppLanguage.text("Download a driver package"))
                        .setItems(labels, (d, which) ->
                                fetchDriver(found.get(which)[1], found.get(which)[2]))
                        .setNegativeButton("Cancel", null).show();
            });
        }).start();
    }

    private void fetchDriver(String url, String fileName) {
        status("Downloading " + fileName + " ...");
        new Thread(() -> {
            try (InputStream in = open(url).getInputStream()) {
                // A trailing ".zip", in any case, is removed for the fallback name used when
                // meta.json has no name.
                String id = installDriver(in, fileName.replaceAll("(?i)\\.zip$", ""));
                prefs.edit().putString("driver", "pkg:" + id).apply();
                runOnUiThread(this::buildDriverList);
                status("Driver package installed and selected: " + id);
            } catch (Exception e) {
                status("Downloading failed: " + e.getMessage());
            }
        }).start();
    }

    private void removeDriver() {
        String chosen = driver();
        // Only installed packages can be removed; the built-in choices only get a status message.
        if (!chosen.startsWith("pkg:")) {
            status("Select an installed package to remove it.");
            return;
        }
        File pkg = new File(driversDir(), chosen.substring(4));
        new ExpeditionDialog(this)
                .setTitle(AppLanguage.text("Remove the driver package"))
                .setMessage(AppLanguage.text("Remove " + pkg.getName() + "?"))
                .setPositiveButton("Remove", (d, which) -> {
                    deleteTree(pkg);
                    // After removal the choice falls back to "turnip" when /dev/kgsl-3d0 exists
                    // and "system" otherwise, not to "auto".
                    prefs.edit().putString("driver",
                            new File("/dev/kgsl-3d0").exists() ? "turnip" : "system").apply();
                    buildDriverList();
                    status("Removed " + pkg.getName());
                })
                .setNegativeButton("Cancel", null).show();
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // 15 s to connect and 60 s to read. Any status other than 200 throws with the code and
        // host after disconnecting.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(60000);
        connection.setRequestProperty("User-Agent", "uncharted-android");
        connection.setRequestProperty("Accept", "application/vnd.github+json, */*");
        if (connection.getResponseCode() != 200) {
            IOException refused = new IOException("HTTP " + connection.getResponseCode()
                    + " from " + new URL(url).getHost());
            connection.disconnect();
            throw refused;
        }
        return connection;
    }

    private static String fetch(String url) throws IOException {
        try (InputStream in = open(url).getInputStream()) {
            // The whole response is read into memory as UTF-8 text for JSON parsing.
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    // ---- partidas ----

    private void exportSaves() {
        // Checked before the system picker opens; the export branch checks the same folder again
        // on its worker thread.
        if (!new File(files, "user").isDirectory()) {
            status("There are no saves to export yet.");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/zip");
        // The suggested name carries a second-precision timestamp, such as "-20250101-120000"; the
        // user can change it in the picker.
        intent.putExtra(Intent.EXTRA_TITLE, "Uncharted-Daedalus-Saves-"
                + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date())
                + ".zip");
        startActivityForResult(intent, PICK_SAVE_ZIP);
    }

    private void importSaves() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/zip",
                "application/x-zip-compressed", "application/octet-stream"});
        // Read access is requested for the picked document; onActivityResult shows the
        // confirmation before anything is replaced.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, PICK_SAVE_IMPORT);
    }

    private static File backups() {
        // Lives in shared external storage under Documents, outside the app's files, so removing
        // the app leaves it in place.
        return new File(Environment.getExternalStorageDirectory(), "Documents/uncharted-android");
    }

    // Copia las partidas a una carpeta con fecha; devuelve su ruta o null.
    private String backupSaves() {
        File user = new File(files, "user");
        if (!user.isDirectory()) return null;
        // The timestamp has one-second precision; two backups in the same second would be merged
        // into one folder.
        String when = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
        File target = new File(backups(), "saves-" + when);
        try {
            copyTree(user, target);
            return target.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }

    private String exportLog() {
        File log = new File(files, "uncharted.log");
        if (!log.isFile()) return null;
        String when = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
        File target = new File(backups(), "Uncharted-" + when + ".log");
        try {
            // Unlike backupSaves, this creates the backup folder first; copyTree on a single file
            // copies that file.
            backups().mkdirs();
            copyTree(log, target);
            return target.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }

    // Restaura la copia más reciente, guardando antes las partidas actuales.
    private void restoreSaves() {
        File[] saved = backups().listFiles(
                f -> f.isDirectory() && f.getName().startsWith("saves-"));
        if (saved == null || saved.length == 0) {
            status("No backups in " + backups());
            return;
        }
        // The timestamp format sorts chronologically by name, so the last entry is the newest
        // backup.
        Arrays.sort(saved);
        File latest = saved[saved.length - 1];
        new ExpeditionDialog(this)
                .setTitle(AppLanguage.text("Restore saves"))
                .setMessage(AppLanguage.text("Replace the app's saves with " + latest.getName()
                        + "? The current ones are backed up first."))
                .setPositiveButton("Restore", (d, which) -> {
                    File user = new File(files, "user");
                    // If the current saves exist and cannot be backed up, nothing is deleted.
                    if (user.isDirectory() && backupSaves() == null) {
                        status("Backing up the current saves failed: nothing was changed.");
                        return;
                    }
                    try {
                        // Delete then copy: if the copy fails part way, the user folder is left
                        // incomplete, but the earlier backup still holds the old saves.
                        deleteTree(user);
                        copyTree(latest, user);
                        status("Saves restored from " + latest.getName());
                    } catch (IOException e) {
                        status("Restoring failed: " + e.getMessage());
                    }
                })
                .setNegativeButton("Cancel", null).show();
    }

    private static void copyTree(File from, File to) throws IOException {
        if (from.isDirectory()) {
            // Folders are created as needed and files are copied byte for byte; existing target
            // files are overwritten.
            if (!to.isDirectory() && !to.mkdirs())
                throw new IOException("cannot create " + to);
            String[] children = from.list();
            if (children != null)
                for (String child : children)
                    copyTree(new File(from, child), new File(to, child));
        } else {
            try (InputStream in = new FileInputStream(from);
                 OutputStream out = new FileOutputStream(to)) {
                byte[] buf = new byte[65536];
                int r;
                while ((r = in.read(buf)) > 0)
                    out.write(buf, 0, r);
            }
        }
    }

    private static void deleteTree(File file) {
        // Removes children depth first; individual delete failures are ignored.
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                deleteTree(child);
        file.delete();
    }

    private void showLicenses() {
        String licenses = readAsset("licenses.txt");
        ScrollView scroll = new ScrollView(this);
        TextView body = new TextView(this);
        // readAsset returns "" for a missing asset, and then the build note is shown instead.
        body.setText(AppLanguage.text(licenses.isEmpty()
                ? "This build has no license file (build.sh PUBLIC=1 with licenses.sh's output)."
                : licenses));
        body.setTextSize(12f);
        body.setTypeface(Typeface.MONOSPACE);
        body.setPadding(dp(16), dp(16), dp(16), dp(16));
        body.setTextIsSelectable(true);
        scroll.addView(body);
        new ExpeditionDialog(this).setTitle(AppLanguage.text("Licenses"))
                .setView(scroll).setPositiveButton("Close", null).show();
    }

    // Del intent, solo las variables del juego (BB_) y no las que le indican
    // código que cargar: esas las pone el launcher según el driver y la DLL elegidos.
    private static String gameVariables(String env) {
        StringBuilder kept = new StringBuilder();
        for (String line : env.split("\n")) {
            // ArmCompatibility.key supplies the key of each line; only keys starting with BB_ and
            // outside the four load-path names are kept.
            String key = ArmCompatibility.key(line.trim());
            if (key.startsWith("BB_") && !Arrays.asList("BB_VK_DRIVER", "BB_VK_DRIVER_DIR",
                    "BB_LSFG_DLL", "BB_NATIVE_LIB_DIR").contains(key))
                kept.append(line).append('\n');
        }
        return kept.toString();
    }

    private static String readText(File file) {
        try (InputStream in = new FileInputStream(file)) {
            return new String(in.readAllBytes(), "UTF-8");
        } catch (IOException e) {                         // ausente/ilegible = vacío
            // Any read error, including a missing file, gives "", and callers treat that as
            // absent.
            return "";
        }
    }

    private static void writeText(File file, String text) {
        try (FileWriter fw = new FileWriter(file)) {
            fw.write(text);
        } catch (IOException e) {
            // A failed write is raised as an unchecked exception, so play() and prepare stop at
            // the point of failure.
            throw new RuntimeException(e);
        }
    }

    private byte[] readAssetBytes(String name) {
        try (InputStream in = getAssets().open(name)) {
            // null marks a missing asset; readAsset turns it into "".
            return in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    private String readAsset(String name) {
        byte[] data = readAssetBytes(name);
        try { return data != null ? new String(data, "UTF-8") : ""; }
        catch (IOException e) { return ""; }
    }

    private boolean copyAsset(String name, File dest) {
        byte[] data = readAssetBytes(name);
        // Returns false when the asset is missing or the copy fails.
        if (data == null) return false;
        try (OutputStream fos = new FileOutputStream(dest)) {
            fos.write(data);
        } catch (IOException e) { return false; }
        return true;
    }

    // Implementado en libbbprepare.so: prepara un juego en outDir;
    // devuelve null si todo fue bien o el error.
    static native String prepareGame(String gameDir, String content,
                                     String outDir);

    // Valor de param.sfo del juego; null si no se puede leer.
    static native String sfoValue(String gameDir, String key);

    // Id del chip de la GPU; la familia va en los bits altos.
    static native long gpuChipId();

    /**
     * Translates single-choice items and the positive and negative button texts; titles, messages,
     * neutral buttons and setItems labels are not translated here, so callers translate those
     * themselves.
     */
    private final class ExpeditionDialog extends AlertDialog.Builder {
        ExpeditionDialog(Context context) { super(context); }

        @Override public AlertDialog.Builder setSingleChoiceItems(
                CharSequence[] items, int checked,
                DialogInterface.OnClickListener listener) {
            CharSequence[] localized = new CharSequence[items.length];
            for (int i = 0; i < items.length; i++)
                localized[i] = AppLanguage.text(items[i]);
            return super.setSingleChoiceItems(localized, checked, listener);
        }

        @Override public AlertDialog.Builder setNegativeButton(
                CharSequence text, DialogInterface.OnClickListener listener) {
            return super.setNegativeButton(AppLanguage.text(text), listener);
        }

        @Override public AlertDialog.Builder setPositiveButton(
                CharSequence text, DialogInterface.OnClickListener listener) {
            return super.setPositiveButton(AppLanguage.text(text), listener);
        }

        @Override public AlertDialog show() {
            // Every dialog shown is recorded as activeDialog, so a configuration change dismisses
            // only the latest one.
            AlertDialog dialog = super.show();
            activeDialog = dialog;
            if (dialog.getWindow() != null) {
                GradientDrawable surface = new GradientDrawable();
                surface.setColor(0xFF191F19);
                surface.setCornerRadius(dp(22));
                surface.setStroke(dp(1), 0xFF62563D);
                dialog.getWindow().setBackgroundDrawable(surface);
            }
            // getButton gives null for a button the dialog does not have, and those are skipped.
            for (int button : new int[]{AlertDialog.BUTTON_POSITIVE,
                                        AlertDialog.BUTTON_NEGATIVE,
                                        AlertDialog.BUTTON_NEUTRAL}) {
                Button target = dialog.getButton(button);
                if (target != null) {
                    target.setTextColor(accent);
                    target.setMinHeight(dp(48));
                }
            }
            return dialog;
        }
    }

}

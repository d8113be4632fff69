/*
 * Hosts the native game in an SDL activity. Before SDL starts, onCreate builds the argument list
 * and the process environment from text files in the app's files directory. A pending loadexec.txt
 * request picks the game and is consumed; otherwise args.txt is used, and with no arguments at all
 * the launcher opens instead. gameStarted, exportLogToFolder and quitGame move their work onto the
 * UI thread. GameManager state hints follow the lifecycle, and restartApp hands off to Restart to
 * start a fresh process.
 */
package dev.obterix.game;

import android.app.Activity;
import android.app.GameManager;
import android.app.GameState;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.system.Os;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.libsdl.app.SDLActivity;

public class GameActivity extends SDLActivity {
    /**
     * Filled only in onCreate and passed to SDL through getArguments; the first entry is treated
     * as the boot image path.
     */
    private final List<String> bootArgs = new ArrayList<>();
    /**
     * Set once gameStarted runs; until then onResume reports a loading state.
     */
    private boolean gameReady;

    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(AppLanguage.attach(base));
    }

    /**
     * Any runtime failure from GameManager is swallowed, so a missing or failing hint never stops
     * the game.
     */
    private void gameState(boolean loading, int quality) {
        try {
            GameManager manager = getSystemService(GameManager.class);
            if (manager != null) manager.setGameState(new GameState(loading, quality));
        } catch (RuntimeException ignored) {}
    }

    public void gameStarted() {
        runOnUiThread(() -> {
            gameReady = true;
            gameState(false, GameState.MODE_GAMEPLAY_INTERRUPTIBLE);
        });
    }

    @Override protected void onPause() {
        gameState(false, GameState.MODE_NONE);
        super.onPause();
    }

    public void exportLogToFolder() {
        runOnUiThread(() -> LogExport.pick(this));
    }

    public void quitGame() {
        runOnUiThread(() -> {
            finishAndRemoveTask();
            // End the process shortly after the task is closed.
            new Handler(Looper.getMainLooper()).postDelayed(
                    () -> Process.killProcess(Process.myPid()), 200);
        });
    }

    /**
     * LogExport claims its own results; anything it does not handle goes on to SDL.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!LogExport.result(this, requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    // Reassert immersive sticky (hide status/nav bars) and landscape on every
    // return to the game.
    @Override protected void onResume() {
        super.onResume();
        // Reports loading while the game has not yet signalled gameStarted.
        gameState(!gameReady, GameState.MODE_GAMEPLAY_INTERRUPTIBLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        View decor = getWindow().getDecorView();
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    private File dir() {
        File external = getExternalFilesDir(null);
        // Falls back to internal storage when external storage is unavailable.
        return external != null ? external : getFilesDir();
    }

    private static List<String> lines(File file, boolean skipComments) {
        List<String> out = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Lines are trimmed and blanks skipped, and with skipComments lines starting with
                // # are skipped too; a missing or unreadable file gives an empty list, which
                // callers treat as absent.
                if (line.isEmpty() || (skipComments && line.startsWith("#"))) continue;
                out.add(line);
            }
        } catch (IOException ignored) {}
        return out;
    }

    // Game key from a boot-image path (.../files/<game>/...), for the per-game config.
    private static String gameOf(String path) {
        File parent = new File(path).getParentFile();
        String name = parent != null ? parent.getName() : "";
        // Only a parent folder named u2 or u3 counts; e.g. ".../files/u3/boot.bin" gives "u3", and
        // ".../files/boot.bin" gives "u1".
        return name.equals("u2") || name.equals("u3") ? name : "u1";
    }

    // Rebuilds the shared argument list for a game's staged boot image: the first
    // argument becomes its linked boot file, a content profile points at its
    // content.bin, and a patch list is dropped.
    private static List<String> derived(List<String> source, String files, String game) {
        List<String> kept = new ArrayList<>();
        // Example with game u2: ["/x/boot.elf", "--content-profile", "/x/c.bin", "--patches",
        // "p.txt", "-v"] becomes [files/u2/boot-linked.bin, --content-profile,
        // files/u2/content.bin, -v]; a trailing flag with no value is kept as is.
        for (int i = 0; i < source.size(); i++) {
            String value = source.get(i);
            if (i == 0) kept.add(files + "/" + game + "/boot-linked.bin");
            else if (value.equals("--content-profile") && i + 1 < source.size()) {
                kept.add(value);
                kept.add(files + "/" + game + "/content.bin");
                i++;
            } else if (value.equals("--patches") && i + 1 < source.size()) i++;
            else kept.add(value);
        }
        return kept;
    }

    @Override protected void onCreate(Bundle state) {
        // All setup runs before super.onCreate, because SDL reads getArguments and the native code
        // reads the environment once it starts.
        String files = dir().getAbsolutePath();
        new File(files, "user").mkdirs();
        String home = files + "/home";
        new File(home, ".local/share").mkdirs();
        File job = new File(files, "loadexec.txt");
        List<String> argv = lines(job, false);
        String game = null;
        if (!argv.isEmpty()) {
            // Renaming consumes the request, so the next start without a new request falls through
            // to args.txt.
            job.renameTo(new File(files, "loadexec-last.txt")); // consume; keep a copy of the last request
            // argv[0] is the game's boot image; its filename selects the per-game config.
            game = new File(argv.get(0)).getName().toLowerCase(Locale.ROOT);
            // Names are matched after lowercasing, so "BIG2..." and "big2..." both give u2.
            if (game.startsWith("big2")) game = "u2";
            else if (game.startsWith("big3")) game = "u3";
            else game = "u1";
            // Only the boot image is passed on for the second and third game.
            if (!game.equals("u1")) argv = argv.subList(0, 1);
            // Per-game arguments take precedence over the shared args.txt; # comment lines are
            // allowed.
            bootArgs.addAll(lines(new File(files, "args-" + game + ".txt"), true));
            // Fall back to the shared args.txt when the game has a staged linked boot image.
            if (bootArgs.isEmpty() && !game.equals("u1") && new File(files, game + "/boot-linked.bin").isFile()) {
                bootArgs.addAll(derived(lines(new File(files, "args.txt"), true), files, game));
            }
            // The guest argv file is written only for a request, and is passed with --guest-argv
            // below; a write failure aborts startup.
            try (FileWriter w = new FileWriter(new File(files, "guest-argv.txt"))) {
                for (String a : argv) w.write(a + "\n");
            } catch (IOException e) { throw new RuntimeException(e); }
        }
        if (bootArgs.isEmpty()) {
            bootArgs.addAll(lines(new File(files, "args.txt"), true));
        }
        // super.onCreate still runs before the switch to the launcher, since an activity must call
        // it even when finishing at once.
        if (bootArgs.isEmpty()) {
            super.onCreate(state);
            startActivity(new Intent(this, Launcher.class));
            finish();
            return;
        }
        if (!argv.isEmpty()) {
            bootArgs.add("--guest-argv");
            bootArgs.add(files + "/guest-argv.txt");
        }
        // Without a request, the game key comes from the folder holding the first boot argument.
        if (game == null) game = gameOf(bootArgs.get(0));
        try {
            // A true third argument overwrites an existing value; false keeps whatever the process
            // already has.
            Os.setenv("HOME", home, true);
            Os.setenv("XDG_DATA_HOME", home + "/.local/share", true);
            Os.setenv("BB_CONFIG", files + "/bbport.ini", true);
            Os.setenv("BB_UI_LANGUAGE", AppLanguage.code(), true);
            // Defaults only; env.txt may override them.
            Os.setenv("BB_VELOCITY_PS", "f4b18264", false);
            Os.setenv("BB_UPSCALE_BEFORE_CS", "aec539f0", false);
            Os.setenv("BB_HUDLESS_PS", "484cdbf5", false);
            Os.setenv("BB_NATIVE_LIB_DIR", getApplicationInfo().nativeLibraryDir, true);
            Os.setenv("BB_LOADEXEC_FILE", files + "/loadexec.txt", true);
            Os.setenv("BB_PEEK_FILE", files + "/peek.txt", false);
            // Remove the keys managed by the launcher, then apply global and
            // per-game user entries before the managed values are regenerated.
            for (String owned : ArmCompatibility.OWNED) Os.unsetenv(owned);
            for (String key : RendererOptions.KEYS) Os.unsetenv(key);
            // The global file is applied first and the per-game file second, so per-game entries
            // win. Only the per-game file loses owned and renderer keys, and the three ARM values
            // are regenerated afterwards in any case.
            String[] envfiles = {"env.txt", "env-" + game + ".txt"};
            for (String envfile : envfiles) {
                List<String> env = lines(new File(files, envfile), true);
                if (!envfile.equals("env.txt")) {
                    env = ArmCompatibility.cleanPerGame(env);
                    env = RendererOptions.cleanPerGame(env);
                }
                for (String entry : env) {
                    int eq = entry.indexOf('=');
                    // "-KEY" unsets the key; a line with no '=' or with '=' first is ignored.
                    if (entry.startsWith("-")) Os.unsetenv(entry.substring(1));
                    else if (eq > 0)
                        Os.setenv(entry.substring(0, eq), entry.substring(eq + 1), true);
                }
            }

            SharedPreferences settings = getSharedPreferences("launcher", MODE_PRIVATE);
            // Each toggle counts as on when it has never been stored.
            String armEnvironment = ArmCompatibility.environment(game,
                settings.getBoolean("arm_uma_readback", true),
                settings.getBoolean("arm_flush_draws", true),
                settings.getBoolean("arm_job_spin", true));
            for (String entry : armEnvironment.split("\n")) {
                int eq = entry.indexOf('=');
                if (eq > 0) Os.setenv(entry.substring(0, eq), entry.substring(eq + 1), true);
            }
            String rendererEnvironment = RendererOptions.environment(game);
            for (String entry : rendererEnvironment.split("\n")) {
                int eq = entry.indexOf('=');
                if (eq > 0) Os.setenv(entry.substring(0, eq), entry.substring(eq + 1), true);
            }

            // Optional startup-logo skip; only applies to the third game.
            boolean skipLogos = "u3".equals(game)
                    && settings.getBoolean("patch_Skip startup logos", false);
            // Always written, so a value left by the env files is replaced.
            Os.setenv("BB_U3_SKIP_LOGOS", skipLogos ? "1" : "0", true);
            boolean u2Defer = "u2".equals(game);
            // u2 gets sync 2 and defer 1; every other game gets 0 for both.
            Os.setenv("BB_SCALAR_COPY64_SYNC", u2Defer ? "2" : "0", true);
            Os.setenv("BB_SCALAR_COPY64_DEFER", u2Defer ? "1" : "0", true);
            // The system locale is passed so regional variants can be chosen, e.g. app "pt" with
            // region PT gives 7.
            Os.setenv("BB_LANGUAGE",
                    Integer.toString(GameLanguage.id(AppLanguage.code(),
                            Resources.getSystem().getConfiguration().getLocales().get(0))), true);
        } catch (Exception e) {
            // Any failure while setting the environment aborts creation.
            throw new RuntimeException(e);
        }
        super.onCreate(state);
    }
    @Override protected String[] getLibraries() {
        // Listed in load order, with dependencies before main.
        return new String[]{
            "c++_shared",
            "SDL3",
            "avutil",
            "swresample",
            "swscale",
            "avcodec",
            "avformat",
            "main",
        };
    }
    @Override protected String[] getArguments() {
        return bootArgs.toArray(new String[0]);
    }

    // Hands our pid to Restart, which kills this process and relaunches the game.
    public void restartApp() {
        Intent i = new Intent(this, Restart.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The pid lets Restart wait until this exact process is gone before starting the game
        // again.
        i.putExtra("pid", Process.myPid());
        startActivity(i);
    }

    // Kills the given process, waits for it to go away, then starts GameActivity
    // in a fresh task and exits.
    public static class Restart extends Activity {
        @Override protected void onCreate(Bundle state) {
            super.onCreate(state);
            // A missing extra reads as 0, which skips both the kill and the wait.
            int pid = getIntent().getIntExtra("pid", 0);
            if (pid > 0) {
                Process.killProcess(pid);
                // Wait until that process is gone, capped at about five seconds.
                for (int i = 0; i < 200 && new File("/proc/" + pid).exists(); i++) {
                    try { Thread.sleep(25); } catch (InterruptedException e) { break; }
                }
            }
            Intent i = new Intent(this, GameActivity.class);
            // CLEAR_TASK starts the game in a task with no leftover activities.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            finish();
            // The start request is made first; exiting then ends the process hosting Restart as
            // well.
            Runtime.getRuntime().exit(0);
        }
    }
}

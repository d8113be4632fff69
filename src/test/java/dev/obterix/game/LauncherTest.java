package dev.obterix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.system.OsConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowOs;

/** The launcher's jobs, started as Android starts them, on a copy of the sample game folder. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Rule public TemporaryFolder sdcard = new TemporaryFolder();
    File game;

    @Before public void device() throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(sdcard.getRoot().toPath());
        ShadowEnvironment.addExternalDir(sdcard.getRoot().getPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        ShadowOs.setSysconfValue(OsConstants._SC_PAGESIZE, 4096);
        game = sdcard.newFolder("game");
        Path from = new File("src/test/resources/game").toPath();
        try (Stream<Path> all = Files.walk(from)) {
            for (Path path : (Iterable<Path>) all.filter(Files::isRegularFile)::iterator) {
                Path copy = game.toPath().resolve(from.relativize(path).toString());
                Files.createDirectories(copy.getParent());
                Files.copy(path, copy);
            }
        }
    }

    Launcher start(Intent intent) {
        return Robolectric.buildActivity(Launcher.class, intent.putExtra("game_dir", game.getPath())).setup().get();
    }

    /** Runs the main looper until the launcher's status reads the expected start. */
    static String awaitStatus(Launcher launcher, String start) throws Exception {
        Field field = Launcher.class.getDeclaredField("statusText");
        field.setAccessible(true);
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String text = ((TextView) field.get(launcher)).getText().toString();
            if (text.startsWith(start)) return text;
            Thread.sleep(25);
        }
        throw new AssertionError("Status never read " + start);
    }

    static View shown(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shown(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    static void tap(Launcher launcher, String text) {
        View view = shown(launcher.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void tabsSwitchPages() {
        Launcher launcher = start(new Intent());
        tap(launcher, "Patches");
        assertNotNull(shown(launcher.getWindow().getDecorView(), "Shadow quality · Original"));
        tap(launcher, "Settings");
        assertNotNull(shown(launcher.getWindow().getDecorView(), "Test Collection  CUSA02320"));
        tap(launcher, "Home");
        assertNotNull(shown(launcher.getWindow().getDecorView(), "CONTINUE ADVENTURE"));
    }

    @Test public void prepareAndPlayStartGameActivityWithWrittenArguments() throws Exception {
        Launcher launcher = start(new Intent().putExtra("prepare", true).putExtra("play", true));
        awaitStatus(launcher, "The game's files are ready.");
        File files = launcher.getExternalFilesDir(null);
        for (String name : new String[]{"prepared.txt", "args.txt", "bbport.ini", "u2/boot-linked.bin"})
            assertTrue(name, new File(files, name).isFile());
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        String[] args = Robolectric.buildActivity(GameActivity.class, started).create().get().getArguments();
        assertTrue(Arrays.toString(args), Arrays.asList(args).contains("--app0"));
    }

    @Test public void missingExecutableIsReportedWithoutPreparing() throws Exception {
        new File(game, "big2-ps4_Shipping.elf").delete();
        Launcher launcher = start(new Intent().putExtra("prepare", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(awaitStatus(launcher, "").contains("big2-ps4_Shipping.elf"));
        assertTrue(!new File(launcher.getExternalFilesDir(null), "prepared.txt").exists());
    }

    @Test public void gameActivityWithoutArgumentsReturnsToLauncher() {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).create().get();
        assertEquals(Launcher.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test public void spanishNamesTheTabs() {
        RuntimeEnvironment.getApplication().getSharedPreferences("launcher", 0).edit().putString("app_language", "es").commit();
        Launcher launcher = start(new Intent());
        assertNotNull(shown(launcher.getWindow().getDecorView(), "Parches"));
        assertNotNull(shown(launcher.getWindow().getDecorView(), "Ajustes"));
    }
}

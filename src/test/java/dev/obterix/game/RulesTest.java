/*
 * Checks the rules behind the launcher's jobs by calling its helper classes directly, as plain
 * JUnit tests with no Android host. A temporary folder gives the path and save-import checks real
 * files. zip builds a one-entry archive in memory for the importer.
 */
package dev.obterix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules the jobs rest on. */
public class RulesTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * With no access, the first begin asks for permission, and a second one while an action is
     * parked returns NONE. A refusal, a trip to settings and a resume still without access drop
     * the parked action, and once access is there, begin returns its action directly.
     */
    @Test public void setupFlowKeepsOneParkedActionAndDropsItOnASecondRefusal() {
        SetupFlow flow = new SetupFlow();
        assertEquals(SetupFlow.REQUEST, flow.begin(SetupFlow.UPDATE, false));
        assertEquals(SetupFlow.NONE, flow.begin(SetupFlow.FOLDER, false));
        flow.permission(false);
        flow.openSettings();
        assertEquals(SetupFlow.NONE, flow.resumed(false));
        assertEquals(SetupFlow.FOLDER, flow.begin(SetupFlow.FOLDER, true));
    }

    @Test public void gameLanguageFollowsTheRegion() {
        // One language code maps to different ids by country, 3 for Spain and 20 for Mexico, and
        // an unknown code falls back to 1.
        assertEquals(3, GameLanguage.id("es", new Locale("es", "ES")));
        assertEquals(20, GameLanguage.id("es", new Locale("es", "MX")));
        assertEquals(1, GameLanguage.id("xx", Locale.US));
    }

    @Test public void appLanguageTakesTheSystemsWhenSupportedElseEnglish() {
        // auto follows the system language only when it is supported, else English; an explicit
        // choice wins over the locale.
        assertEquals("es", AppLanguage.resolve("auto", new Locale("es", "MX")));
        assertEquals("en", AppLanguage.resolve("auto", new Locale("nl", "NL")));
        assertEquals("pt", AppLanguage.resolve("pt", Locale.US));
    }

    @Test public void upscalePresetClampsAndForcesItsSize() {
        // Preset 0 keeps the chosen resolution, while the out-of-range 9 yields 640x360.
        assertEquals("1920x1080", UpscalePreset.input(0, "1920x1080"));
        assertEquals("640x360", UpscalePreset.input(9, "1920x1080"));
        // Preset 2 turns native anti-aliasing off even when the second argument is false.
        assertTrue(UpscalePreset.disableNativeAa(2, false));
        assertFalse(UpscalePreset.disableNativeAa(0, false));
    }

    @Test public void storagePathsStayOnTheirVolumeAndFindTheGame() throws IOException {
        File primary = folder.getRoot();
        // Only primary: ids under the root are accepted; a .. escape, an id without a volume and a
        // slash before the colon are each rejected.
        assertEquals(new File(primary, "Games").getCanonicalFile(), StoragePaths.external("primary:Games", primary));
        assertThrows(IOException.class, () -> StoragePaths.external("primary:../x", primary));
        assertThrows(IOException.class, () -> StoragePaths.external("Games", primary));
        assertThrows(IOException.class, () -> StoragePaths.external("a/b:x", primary));
        // A folder under the root holding eboot.bin and u1data is found as the game folder from
        // the root alone.
        File game = folder.newFolder("CUSA02320", "u1data").getParentFile();
        new File(game, "eboot.bin").createNewFile();
        assertEquals(game.getCanonicalFile(), StoragePaths.gameFolder(primary));
    }
    @Test public void armSwitchesApplyToTheirGamesAndOwnTheirKeys() {
        // The same first two switches give different values per game: u1 gets readback 0 and flush
        // 0, u2 gets 1 and 100; the third switch sets 256,20 when on and 0 when off.
        assertEquals("BB_UMA_READBACK=0\nBB_FLUSH_DRAWS=0\nBB_JOB_SPIN=256,20\n",
                ArmCompatibility.environment("u1", true, true, true));
        assertEquals("BB_UMA_READBACK=1\nBB_FLUSH_DRAWS=100\nBB_JOB_SPIN=0\n",
                ArmCompatibility.environment("u2", true, true, false));
        // Entries for the class's own keys are dropped whether they set or unset the key, and
        // other keys are kept.
        assertEquals(Arrays.asList("MY_KEY=1"),
                ArmCompatibility.cleanPerGame(Arrays.asList("BB_JOB_SPIN=0", "-BB_FLUSH_DRAWS", "MY_KEY=1")));
    }

    @Test public void rendererOptionsOwnTheirKeys() {
        assertEquals(Arrays.asList("MY_KEY=1"), RendererOptions.cleanPerGame(
                Arrays.asList("BB_DRIVER_CACHE=0", "-BB_PREP_COMPILE", "MY_KEY=1")));
    }

    @Test public void saveImportTakesOnlyUserFilesAndKeepsTheOldSaves() throws IOException {
        File files = folder.newFolder("files");
        // Entries outside user/, escaping with .., or that are only a directory are rejected.
        assertThrows(IOException.class, () -> SaveZipImporter.importZip(zip("other/a.bin"), files));
        assertThrows(IOException.class, () -> SaveZipImporter.importZip(zip("user/../a.bin"), files));
        assertThrows(IOException.class, () -> SaveZipImporter.importZip(zip("user/"), files));
        assertEquals(1, SaveZipImporter.importZip(zip("user/savedata0/SAVE.bin"), files));
        assertEquals(1, SaveZipImporter.importZip(zip("user/savedata1/SAVE.bin"), files));
        assertTrue(new File(files, "user/savedata1/SAVE.bin").isFile());
        // Exactly one folder starting user-before-import- remains after the two imports.
        assertEquals(1, files.list((dir, name) -> name.startsWith("user-before-import-")).length);
    }

    static InputStream zip(String name) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            // A directory entry, whose name ends in a slash, gets no data.
            if (!name.endsWith("/")) zip.write(1);
        }
        return new ByteArrayInputStream(bytes.toByteArray());
    }
}

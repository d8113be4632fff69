package dev.obterix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules the jobs rest on. */
public class RulesTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test public void setupFlowParksTheActionUntilAccessIsGranted() {
        SetupFlow flow = new SetupFlow();
        assertEquals(SetupFlow.FOLDER, flow.begin(SetupFlow.FOLDER, true));
        assertEquals(SetupFlow.REQUEST, flow.begin(SetupFlow.PKG, false));
        assertEquals(SetupFlow.NONE, flow.begin(SetupFlow.FOLDER, false));
        assertEquals(SetupFlow.OFFER_SETTINGS, flow.permission(false));
        assertEquals(SetupFlow.OPEN_SETTINGS, flow.openSettings());
        assertEquals(SetupFlow.PKG, flow.resumed(true));
        assertFalse(flow.busy());
        flow.begin(SetupFlow.UPDATE, false);
        flow.permission(false);
        flow.openSettings();
        assertEquals(SetupFlow.NONE, flow.resumed(false));
        assertEquals(SetupFlow.FOLDER, flow.begin(SetupFlow.FOLDER, true));
    }

    @Test public void gameLanguageFollowsTheRegion() {
        assertEquals(3, GameLanguage.id("es", new Locale("es", "ES")));
        assertEquals(20, GameLanguage.id("es", new Locale("es", "MX")));
        assertEquals(10, GameLanguage.id("zh", new Locale("zh", "TW")));
        assertEquals(1, GameLanguage.id("xx", Locale.US));
    }

    @Test public void upscalePresetClampsAndForcesItsSize() {
        assertEquals("1920x1080", UpscalePreset.input(0, "1920x1080"));
        assertEquals("640x360", UpscalePreset.input(9, "1920x1080"));
        assertEquals("Off", UpscalePreset.label(-3));
        assertTrue(UpscalePreset.disableNativeAa(2, false));
        assertFalse(UpscalePreset.disableNativeAa(0, false));
    }

    @Test public void storagePathsStayOnTheirVolumeAndFindTheGame() throws IOException {
        File primary = folder.getRoot();
        assertEquals(new File(primary, "Games").getCanonicalFile(), StoragePaths.external("primary:Games", primary));
        assertThrows(IOException.class, () -> StoragePaths.external("primary:../x", primary));
        assertThrows(IOException.class, () -> StoragePaths.external("Games", primary));
        assertThrows(IOException.class, () -> StoragePaths.external("a/b:x", primary));
        File game = folder.newFolder("CUSA02320", "u1data").getParentFile();
        new File(game, "eboot.bin").createNewFile();
        assertEquals(game.getCanonicalFile(), StoragePaths.gameFolder(primary));
    }
}

/*
 * Checks GameApp's save round trip in a temporary folder set as EngineFixture.localFolder:
 * loadSaveBytes gives null before any save, and a second saveData replaces the first entirely.
 */
package com.solravel.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solravel.engine.EngineFixture;
import com.solravel.engine.EngineFixture.RecordingApp;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The save file in the game's local storage (a temporary folder here) is written over as a whole
 * and read back; before the first save there is none.
 */
public class SaveFileTest {

    @Rule
    public final TemporaryFolder local = new TemporaryFolder();

    @Test
    public void theSaveFileIsWrittenOverAndReadBack() throws Exception {
        RecordingApp app = EngineFixture.start();
        // Set before any load or save so both use the temporary folder.
        EngineFixture.localFolder = local.getRoot();
        assertNull(app.loadSaveBytes());

        GameApp.saveData(new byte[] {1, 2, 3, 4});
        GameApp.saveData(new byte[] {5, 6});

        // The shorter second save leaves none of the first save's trailing bytes (3, 4).
        assertArrayEquals(new byte[] {5, 6}, app.loadSaveBytes());
        assertTrue(new File(EngineFixture.localFolder, "CXESaveGame.dat").isFile());
    }
}

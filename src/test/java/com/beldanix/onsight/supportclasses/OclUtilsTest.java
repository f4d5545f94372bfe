/*
 * Checks OclUtils against a temporary folder: recursive copy, move, and delete with or without
 * removing folders. It also checks the file-name string helpers and the platform feature checks
 * against Robolectric's PackageManager.
 */
package com.beldanix.onsight.supportclasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OclUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Parent folders are created first so nested paths such as sub/b.txt can be written.
     */
    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void copyMoveAndDeleteFolders() throws IOException {
        File src = folder.newFolder("src");
        write(new File(src, "a.txt"), "alpha");
        write(new File(src, "sub/b.txt"), "beta");
        File copy = new File(folder.getRoot(), "copy");

        // copyFolder creates the destination and copies nested folders along with their files.
        OclUtils.copyFolder(src, copy);
        assertEquals("alpha", read(new File(copy, "a.txt")));
        assertEquals("beta", read(new File(copy, "sub/b.txt")));
        // FileExists takes a folder and a path relative to it.
        assertTrue(OclUtils.FileExists(copy.getPath(), "sub/b.txt"));

        File moved = new File(folder.getRoot(), "moved.txt");
        OclUtils.moveFile(new File(copy, "a.txt"), moved);
        assertEquals("alpha", read(moved));
        // A move that can't be made is an error, not a silent no-op.
        try {
            // The target's parent folder does not exist, so the move throws IOException and the
            // source file stays in place.
            OclUtils.moveFile(moved, new File(folder.getRoot(), "missing/moved.txt"));
            fail();
        } catch (IOException expected) {
            assertTrue(moved.exists());
        }

        // Without deleteDirectories the folder stays, emptied, subfolders included.
        OclUtils.deleteFile(copy, false);
        assertTrue(copy.isDirectory());
        assertEquals(0, copy.list().length);
        // Passing true removes the folder itself as well.
        OclUtils.deleteFile(copy, true);
        assertFalse(copy.exists());
    }

    @Test
    public void fileNameHelpers() {
        assertEquals("/a/b", OclUtils.Path("/a", "b"));
        // The extension is the text after the last dot, and a name whose only dot comes first,
        // such as ".profile", has none and keeps its whole name.
        assertEquals("wav", OclUtils.getFileExtension("a.b.wav"));
        assertEquals("", OclUtils.getFileExtension(".profile"));
        assertEquals("a.b", OclUtils.removeFileExtension("a.b.wav"));
        assertEquals(".profile", OclUtils.removeFileExtension(".profile"));
        // getStackString includes the exception's message and returns "" for null.
        assertTrue(OclUtils.getStackString(new IllegalStateException("boom")).contains("boom"));
        assertEquals("", OclUtils.getStackString(null));
    }

    @Test
    public void platformChecks() {
        Context.Initialize(RuntimeEnvironment.getApplication(), "App");
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        FeatureInfo gles = new FeatureInfo();
        // FeatureInfo keeps the major GL ES version in the upper 16 bits, so 0x30000 is 3.0, which
        // meets the 2.0 check.
        gles.reqGlEsVersion = 0x30000;
        shadowOf(pm).addSystemAvailableFeature(gles);

        // With Bluetooth LE and GL ES 3.0 declared, all three checks pass.
        assertTrue(OclUtils.platformSupportsCube());
        assertTrue(OclUtils.isBluetoothLeSupported());
        assertTrue(OclUtils.isOpenGLES20Supported(RuntimeEnvironment.getApplication()));
    }
}

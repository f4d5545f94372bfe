/*
 * Checks the folder layout that Context derives from the application's files directory and the
 * given app name. It also checks that SetDataPath overrides that layout and that every path is
 * null when no application is given. Context holds this state statically, so each test calls
 * Initialize first and tearDown clears any override.
 */
package com.beldanix.onsight.supportclasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContextTest {

    @After
    public void tearDown() {
        // Clears the data-path override so it cannot leak into the next test through static state.
        Context.SetDataPath(null);
    }

    @Test
    public void pathsLieUnderTheRootFolderOfTheFilesDirectory() {
        Application app = RuntimeEnvironment.getApplication();
        Context.Initialize(app, "App");
        String files = app.getFilesDir().getPath();

        // The internal path is the files directory itself, while the others sit under a folder
        // named after the app name, for example files/App/Calls.
        assertEquals(files, Context.GetInternalDataPath());
        assertEquals(files + "/App/Calls", Context.GetDataPath());
        assertEquals(files + "/App/Private", Context.GetPrivateDataPath());
        assertEquals(files + "/App/Preferences", Context.GetConfigPath());
        assertEquals(files + "/App/Logs", Context.GetLogPath());
        assertEquals(files + "/App/DeviceProfiles", Context.GetDeviceProfilesPath());
        // The device-profiles folder exists on disk, not only as a path string.
        assertTrue(new File(Context.GetDeviceProfilesPath()).isDirectory());
        assertTrue(Context.GetExternalDocumentsPath().endsWith("Documents"));
        assertTrue(Context.GetConnectivityService() != null);
    }

    @Test
    public void setDataPathOverridesAndCreatesTheFolderUntilCleared() {
        Application app = RuntimeEnvironment.getApplication();
        Context.Initialize(app, "App");
        String custom = new File(app.getCacheDir(), "calls/here").getPath();

        Context.SetDataPath(custom);
        assertEquals(custom, Context.GetDataPath());
        // SetDataPath creates the missing folders, both calls and here.
        assertTrue(new File(custom).isDirectory());

        // An empty string clears the override, so the data path falls back to files/App/Calls.
        Context.SetDataPath("");
        assertEquals(app.getFilesDir().getPath() + "/App/Calls", Context.GetDataPath());
    }

    @Test
    public void beforeInitializeEveryPathIsNull() {
        // A null application leaves every path and the connectivity service null, while the name
        // is kept as given.
        Context.Initialize(null, "");

        assertNull(Context.GetDataPath());
        assertNull(Context.GetInternalDataPath());
        assertNull(Context.GetDeviceProfilesPath());
        assertNull(Context.GetConnectivityService());
        assertEquals("", Context.GetApplicationName());
    }
}

/*
 * Checks how Device picks a profile for the current Build. The model id is matched regardless of
 * case, the longest matching id is preferred, then the SDK nearest the running one, and
 * DefaultProfile is the fallback. It also checks that the choice stays cached until resetProfile
 * and is written as <profileName>.xml into the profiles folder. A saved file replaces the built-in
 * profile only when its version is newer. ShadowBuild supplies the manufacturer and model for each
 * test.
 */
package com.beldanix.onsight.supportclasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    @Before
    public void setUp() {
        Context.Initialize(RuntimeEnvironment.getApplication(), "App");
        // The chosen profile is cached statically, so it is reset after Context is set up, and
        // each test's Build values then lead to a fresh pick.
        Device.resetProfile();
    }

    @Test
    public void matchingDeviceGetsItsBuiltInProfileWithTheLongestModelId() {
        ShadowBuild.setManufacturer("LGE");
        ShadowBuild.setModel("Nexus 5X");

        // "nexus 5" also matches, but the longer "nexus 5x" wins.
        assertTrue(Device.getProfile() instanceof Device.Nexus5XProfile);
    }

    @Test
    public void otherDeviceGetsTheDefaultProfile() {
        ShadowBuild.setManufacturer("acme");
        ShadowBuild.setModel("Anvil 3");

        // The exact class is compared, so a subclass of DefaultProfile would fail this test.
        assertEquals(Device.DefaultProfile.class, Device.getProfile().getClass());
    }

    @Test
    public void nearestSdkWinsAmongEqualModelIds() {
        // Nexus5Profile (sdk 0) and Nexus5LollipopProfile (sdk 21) share "nexus 5".
        ShadowBuild.setManufacturer("lge");
        ShadowBuild.setModel("Nexus 5");

        // Robolectric runs at SDK 35 here (see deviceInfoXmlDescribesTheBuild), and 21 is nearer
        // to 35 than 0 is.
        assertTrue(Device.getProfile() instanceof Device.Nexus5LollipopProfile);
    }

    @Test
    public void chosenProfileIsSavedAndKeptUntilReset() {
        Device.Profile first = Device.getProfile();

        // The first getProfile call writes the chosen profile's file.
        assertTrue(new File(Context.GetDeviceProfilesPath(), first.profileName() + ".xml").exists());
        assertSame(first, Device.getProfile());
        Device.resetProfile();
        assertNotSame(first, Device.getProfile());
    }

    @Test
    public void newerProfileFileOverridesTheBuiltInOneAndIsReadOnce() {
        Device.Nexus5XProfile onDisk = new Device.Nexus5XProfile();
        // The assertions below show that version 3 counts as newer than the built-in
        // Nexus5XProfile, and camera API 2 is what turns useCamera2Api on.
        onDisk.m_version = 3;
        onDisk.m_cameraApiVersion = 2;
        onDisk.save(Context.GetDeviceProfilesPath());
        File file = new File(Context.GetDeviceProfilesPath(), onDisk.profileName() + ".xml");
        assertTrue(file.exists());

        ShadowBuild.setManufacturer("LGE");
        ShadowBuild.setModel("Nexus 5X");
        Device.Profile profile = Device.findProfile(Device.loadProfiles(), onDisk.profileName());

        assertEquals(3, profile.version());
        assertTrue(profile.useCamera2Api());
        // The file is deleted once it has been read, yet getProfile still yields the Nexus 5X
        // class.
        assertFalse(file.exists());
        assertTrue(Device.getProfile() instanceof Device.Nexus5XProfile);
    }

    @Test
    public void profileFileWithoutMinBuildVersionKeepsOverridingAfterItIsSavedBack() throws Exception {
        Device.VuzixM400Profile onDisk = new Device.VuzixM400Profile();
        onDisk.m_version = 3;
        onDisk.save(Context.GetDeviceProfilesPath());
        File file = new File(Context.GetDeviceProfilesPath(), onDisk.profileName() + ".xml");
        // Strips the empty minBuildVersion attribute so the file has none at all, and
        // Build.DISPLAY is set so a build version is present.
        Files.writeString(file.toPath(), Files.readString(file.toPath()).replace("minBuildVersion=\"\"", ""));
        ShadowBuild.setManufacturer("Vuzix");
        ShadowBuild.setModel("Vuzix M400");
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY", "2.1.0");

        assertEquals(3, Device.getProfile().version());
        Device.resetProfile();
        // After the reset the profile is picked again and is still at version 3, so a file without
        // the attribute keeps overriding after being saved back.
        assertEquals(3, Device.getProfile().version());
    }

    @Test
    public void olderProfileFileDoesNotReplaceTheBuiltInOne() {
        Device.Nexus5XProfile onDisk = new Device.Nexus5XProfile();
        // Left at its built-in version, the file is not newer, so its camera setting is ignored.
        onDisk.m_cameraApiVersion = 2;
        onDisk.save(Context.GetDeviceProfilesPath());

        Device.Profile profile = Device.findProfile(Device.loadProfiles(), onDisk.profileName());

        assertFalse(profile.useCamera2Api());
    }

    @Test
    public void deviceInfoXmlDescribesTheBuild() {
        ShadowBuild.setManufacturer("acme");
        ShadowBuild.setModel("Anvil 3");

        String xml = Device.getDeviceInfoXml();

        assertTrue(xml, xml.contains("<manufacturer>acme</manufacturer>"));
        assertTrue(xml, xml.contains("<model>Anvil 3</model>"));
        // sdk_level shows Robolectric's SDK 35, and manufacturer and model come straight from
        // Build.
        assertTrue(xml, xml.contains("<sdk_level>35</sdk_level>"));
        assertTrue(xml, xml.contains("<os_type>9</os_type>"));
    }
}

package com.beldanix.onsight.supportclasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    @Before
    public void setUp() {
        Context.Initialize(RuntimeEnvironment.getApplication(), "App");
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

        assertEquals(Device.DefaultProfile.class, Device.getProfile().getClass());
    }
}

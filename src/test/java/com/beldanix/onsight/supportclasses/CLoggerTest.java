package com.beldanix.onsight.supportclasses;

import static org.junit.Assert.assertEquals;

import nativecore.NativeCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CLoggerTest {

    @Test
    public void twoPartLineReachesTheCoreJoinedAtItsLevel() {
        CLogger.Warn("Open", "failed");

        NativeCore.LogLine line = NativeCore.logLines.get(NativeCore.logLines.size() - 1);
        assertEquals("Open - failed", line.message);
        assertEquals(CoreApi.CoreLogLevel.Warn.getValue(), line.level);
    }
}

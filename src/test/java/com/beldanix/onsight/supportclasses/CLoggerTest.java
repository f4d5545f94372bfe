/*
 * Checks that CLogger forwards each line to NativeCore.logLines with the core's numeric log level,
 * and that a tag and message are joined with " - ".
 */
package com.beldanix.onsight.supportclasses;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nativecore.NativeCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CLoggerTest {

    @Test
    public void twoPartLineReachesTheCoreJoinedAtItsLevel() {
        CLogger.Warn("Open", "failed");

        // Only the newest line is read, because this test does not reset NativeCore and earlier
        // lines may already be recorded.
        NativeCore.LogLine line = NativeCore.logLines.get(NativeCore.logLines.size() - 1);
        assertEquals("Open - failed", line.message);
        assertEquals(CoreApi.CoreLogLevel.Warn.getValue(), line.level);
    }

    @Test
    public void eachLevelReachesTheCoreWithItsCoreLogLevel() {
        // The reset makes indices 0 to 6 exactly these seven calls.
        NativeCore.reset();
        CLogger.Trace("t");
        CLogger.Debug("d");
        CLogger.Info("i");
        CLogger.Warn("w");
        CLogger.Error("e");
        CLogger.Fatal("f");
        CLogger.Verb("tag", "v");

        List<Integer> levels = new ArrayList<>();
        for (NativeCore.LogLine line : NativeCore.logLines) {
            levels.add(line.level);
        }
        // Trace through Fatal map to levels 0 to 5 in order, and Verb shares level 0 with Trace.
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 0), levels);
        assertEquals("tag - v", NativeCore.logLines.get(6).message);
    }
}

/*
 * Stand-in for the native core (not in this repo): what the core received through the project's
 * native methods, recorded by the shadows in this package and read by the example and the tests.
 */
package nativecore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class NativeCore {
    public static final class LogLine {
        public final String message;
        public final int level;

        LogLine(String message, int level) {
            this.message = message;
            this.level = level;
        }

        @Override
        public String toString() {
            return "[" + level + "] " + message;
        }
    }

    public static final class SystemCommand {
        public final long handle;
        public final int command;
        public final long value1;
        public final long value2;

        SystemCommand(long handle, int command, long value1, long value2) {
            this.handle = handle;
            this.command = command;
            this.value1 = value1;
            this.value2 = value2;
        }

        @Override
        public String toString() {
            return "handle " + handle + " command " + command + " (" + value1 + ", " + value2 + ")";
        }
    }

    public static final List<LogLine> logLines = Collections.synchronizedList(new ArrayList<>());
    public static final List<SystemCommand> systemCommands = Collections.synchronizedList(new ArrayList<>());
    /** iODManager.accessoryConnectionChange: true on connect, false on disconnect. */
    public static final List<Boolean> accessoryNotices = Collections.synchronizedList(new ArrayList<>());

    private NativeCore() {
    }

    public static void reset() {
        logLines.clear();
        systemCommands.clear();
        accessoryNotices.clear();
    }
}

/*
 * Stand-in for the native core (not in this repo): what the core received through the project's
 * native methods, recorded by the shadows in this package and read by the example and the tests.
 */
package nativecore;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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

    public static final class CubeScan {
        public final long nativeObject;
        public final String name;
        public final String btMacAddress;
        public final String macAddress;
        public final int rssi;
        public final byte[] scanRecord;
        public final boolean connectable;

        CubeScan(long nativeObject, String name, String btMacAddress, String macAddress, int rssi, byte[] scanRecord,
                boolean connectable) {
            this.nativeObject = nativeObject;
            this.name = name;
            this.btMacAddress = btMacAddress;
            this.macAddress = macAddress;
            this.rssi = rssi;
            this.scanRecord = scanRecord;
            this.connectable = connectable;
        }

        @Override
        public String toString() {
            return name + " " + btMacAddress + " wifi " + macAddress + " rssi " + rssi + (connectable ? " connectable" : "");
        }
    }

    /** One Peripheral callback: its two numbers are (reason, state), (status, mtu), (status, rssi) or (status, 0). */
    public static final class CubeEvent {
        public final String callback;
        public final long nativeObject;
        public final int first;
        public final int second;
        public final String uuid;
        public final byte[] value;

        CubeEvent(String callback, long nativeObject, int first, int second, String uuid, byte[] value) {
            this.callback = callback;
            this.nativeObject = nativeObject;
            this.first = first;
            this.second = second;
            this.uuid = uuid;
            this.value = value;
        }

        @Override
        public String toString() {
            return callback + "(" + first + ", " + second + (uuid != null ? ", " + uuid : "") + ")";
        }
    }

    public static final List<LogLine> logLines = Collections.synchronizedList(new ArrayList<>());
    public static final List<SystemCommand> systemCommands = Collections.synchronizedList(new ArrayList<>());
    /** iODManager.accessoryConnectionChange: true on connect, false on disconnect. */
    public static final List<Boolean> accessoryNotices = Collections.synchronizedList(new ArrayList<>());
    public static final List<CubeScan> cubeScans = Collections.synchronizedList(new ArrayList<>());
    public static final List<CubeEvent> cubeEvents = Collections.synchronizedList(new ArrayList<>());
    /** PCM each record source took through AudioRecordJni.PCMSourceProcessAudio, and the chunk sizes. */
    public static final Map<Long, ByteArrayOutputStream> recordedPcm = new HashMap<>();
    public static final List<Integer> recordedChunkSizes = Collections.synchronizedList(new ArrayList<>());
    /** Record sources that no longer accept data. */
    public static final Set<Long> stoppedSources = Collections.synchronizedSet(new HashSet<>());
    /** PCM queued per playback context, taken by AudioTrackJni.PCMSinkFillPlayBuffer. */
    private static final Map<Long, ArrayDeque<Byte>> playbackQueues = new HashMap<>();
    public static final Map<Long, Integer> playbackErrors = Collections.synchronizedMap(new HashMap<>());

    private NativeCore() {
    }

    public static void reset() {
        logLines.clear();
        systemCommands.clear();
        accessoryNotices.clear();
        cubeScans.clear();
        cubeEvents.clear();
        synchronized (recordedPcm) {
            recordedPcm.clear();
            recordedChunkSizes.clear();
        }
        stoppedSources.clear();
        synchronized (playbackQueues) {
            playbackQueues.clear();
        }
        playbackErrors.clear();
    }

    public static byte[] recorded(long source) {
        synchronized (recordedPcm) {
            ByteArrayOutputStream pcm = recordedPcm.get(source);
            return pcm == null ? new byte[0] : pcm.toByteArray();
        }
    }

    /** Queues PCM that the core will hand to the player of this context. */
    public static void queuePlayback(long nativeContext, byte[] pcm) {
        synchronized (playbackQueues) {
            ArrayDeque<Byte> queue = playbackQueues.computeIfAbsent(nativeContext, id -> new ArrayDeque<>());
            for (byte b : pcm) {
                queue.add(b);
            }
        }
    }

    static byte[] takePlayback(long nativeContext, int maxBytes) {
        synchronized (playbackQueues) {
            ArrayDeque<Byte> queue = playbackQueues.get(nativeContext);
            byte[] pcm = new byte[queue == null ? 0 : Math.min(maxBytes, queue.size())];
            for (int i = 0; i < pcm.length; i++) {
                pcm[i] = queue.poll();
            }
            return pcm;
        }
    }
}

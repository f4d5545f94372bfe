/*
 * Stand-in for the app's managed runtime (not rebuilt): keeps each Java peer class registered
 * with its managed type name and method table.
 */
package mono.android;

import java.util.LinkedHashMap;
import java.util.Map;

public class Runtime {
    public static final class Registration {
        public final Class<?> peerClass;
        public final String methods;

        Registration(Class<?> peerClass, String methods) {
            this.peerClass = peerClass;
            this.methods = methods;
        }
    }

    /** Managed type name to its registration, in the order they were registered. */
    public static final Map<String, Registration> registered = new LinkedHashMap<>();

    /**
     * This only records the registration, whereas the real register binds the class's native
     * methods.
     */
    public static synchronized void register(String managedType, Class<?> javaClass, String methods) {
        registered.put(managedType, new Registration(javaClass, methods));
    }
}

/*
 * Stand-in for the app's managed runtime (not rebuilt): keeps each Java peer that asked for its
 * managed object to be activated, with the managed type name.
 */
package mono.android;

import java.util.ArrayList;
import java.util.List;

public class TypeManager {
    public static final class Activation {
        public final String managedType;
        public final String signature;
        public final Object peer;
        public final Object[] arguments;

        Activation(String managedType, String signature, Object peer, Object[] arguments) {
            this.managedType = managedType;
            this.signature = signature;
            this.peer = peer;
            this.arguments = arguments;
        }
    }

    public static final List<Activation> activated = new ArrayList<>();

    /**
     * This only records the activation, whereas the real Activate creates the managed object.
     */
    public static synchronized void Activate(String managedType, String signature, Object peer, Object[] arguments) {
        activated.add(new Activation(managedType, signature, peer, arguments));
    }
}

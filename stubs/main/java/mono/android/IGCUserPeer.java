/*
 * Stand-in for the app's managed runtime (not rebuilt): the interface a Java peer of a managed
 * object implements so the runtime can keep and drop the references it holds.
 */
package mono.android;

public interface IGCUserPeer {
    void monodroidAddReference(Object obj);

    void monodroidClearReferences();
}

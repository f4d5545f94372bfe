/*
 * Checks under Robolectric the Java peer class CustomTabsServiceConnectionImpl in two ways. A real
 * bind and unbind through the Application must reach its managed handlers, which
 * ShadowCustomTabsServiceConnectionImpl records as argument arrays. Constructing exactly that
 * class must activate its managed peer through TypeManager, appear in Runtime's registry and keep
 * references in its refList field.
 */
package selvavel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;
import android.support.customtabs.CustomTabsClient;

import java.util.Arrays;

import mono.android.Runtime;
import mono.android.ShadowCustomTabsServiceConnectionImpl;
import mono.android.TypeManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CustomTabsServiceConnectionImplTest {
    /**
     * The managed type name the peer is expected to pass to TypeManager.Activate and to be
     * registered under in Runtime.registered.
     */
    private static final String MANAGED_TYPE = "BeldaNix.MCA.CustomTabsServiceConnectionImpl, App";

    @Before
    public void setUp() {
        // Both recorders are static lists shared by every test, so without clearing them the exact
        // sizes asserted below would count entries from earlier tests.
        ShadowCustomTabsServiceConnectionImpl.received.clear();
        TypeManager.activated.clear();
    }

    @Test
    public void bindingAndUnbindingReachTheManagedHandlers() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName("com.example.browser", "com.example.browser.CustomTabsService");
        Binder service = new Binder();
        // Robolectric answers a later bindService for this component with this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(name, service);
        CustomTabsServiceConnectionImpl connection = new CustomTabsServiceConnectionImpl();

        assertTrue(app.bindService(new Intent().setComponent(name), connection, Context.BIND_AUTO_CREATE));
        // Runs the connection callback that Robolectric posts to the main looper, so the connect
        // is recorded before the unbind below.
        shadowOf(Looper.getMainLooper()).idle();
        app.unbindService(connection);
        shadowOf(Looper.getMainLooper()).idle();

        // Two records are expected: the connect, which the CustomTabsServiceConnection base turns
        // into onCustomTabsServiceConnected with a CustomTabsClient, then the disconnect.
        assertEquals(2, ShadowCustomTabsServiceConnectionImpl.received.size());
        Object[] connected = ShadowCustomTabsServiceConnectionImpl.received.get(0);
        assertEquals("onCustomTabsServiceConnected", connected[0]);
        assertEquals(name, connected[1]);
        assertSame(service, ((CustomTabsClient) connected[2]).getService());
        assertArrayEquals(new Object[] {"onServiceDisconnected", name}, ShadowCustomTabsServiceConnectionImpl.received.get(1));
    }

    @Test
    public void onlyThisExactClassActivatesItsManagedPeer() {
        CustomTabsServiceConnectionImpl connection = new CustomTabsServiceConnectionImpl();
        // The anonymous subclass is a different class, so the single activation asserted next
        // shows that its construction activated nothing.
        new CustomTabsServiceConnectionImpl() { };

        assertEquals(1, TypeManager.activated.size());
        assertSame(connection, TypeManager.activated.get(0).peer);
        assertEquals(MANAGED_TYPE, TypeManager.activated.get(0).managedType);
        assertSame(CustomTabsServiceConnectionImpl.class, Runtime.registered.get(MANAGED_TYPE).peerClass);
        // Only the start of the method table string is checked.
        assertTrue(Runtime.registered.get(MANAGED_TYPE).methods.startsWith("n_onCustomTabsServiceConnected:"));

        Object kept = new Object();
        connection.monodroidAddReference(kept);
        // refList is read by reflection; after one add it holds exactly that object.
        assertEquals(Arrays.asList(kept), ReflectionHelpers.getField(connection, "refList"));
        connection.monodroidClearReferences();
        // Clearing leaves an empty list rather than null.
        assertEquals(Arrays.asList(), ReflectionHelpers.getField(connection, "refList"));
    }
}

/*
 * Stand-in for the app's managed runtime (not rebuilt): the managed handlers behind
 * CustomTabsServiceConnectionImpl's native methods, recording what the managed side receives.
 */
package mono.android;

import android.content.ComponentName;
import android.support.customtabs.CustomTabsClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import selvavel.CustomTabsServiceConnectionImpl;

@Implements(CustomTabsServiceConnectionImpl.class)
public class ShadowCustomTabsServiceConnectionImpl {
    /** Each call the managed side received: its handler name, then its arguments. */
    public static final List<Object[]> received = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    protected void n_onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
        received.add(new Object[] {"onCustomTabsServiceConnected", name, client});
    }

    @Implementation
    protected void n_onServiceDisconnected(ComponentName name) {
        received.add(new Object[] {"onServiceDisconnected", name});
    }
}

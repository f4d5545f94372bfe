/*
 * Stand-in for the support library's CustomTabsServiceConnection, which no registry reachable
 * here serves. Called members only: a ServiceConnection that hands the bound service to
 * onCustomTabsServiceConnected as a CustomTabsClient.
 */
package android.support.customtabs;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public abstract class CustomTabsServiceConnection implements ServiceConnection {

    public abstract void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client);

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The support library wraps the binder before handing it on, but this passes it raw.
        onCustomTabsServiceConnected(name, new CustomTabsClient(service, name));
    }
}

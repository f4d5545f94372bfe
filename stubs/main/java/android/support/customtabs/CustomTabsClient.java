/*
 * Stand-in for the support library's CustomTabsClient: the bound Custom Tabs service and the
 * component it came from, as CustomTabsServiceConnection hands them on.
 */
package android.support.customtabs;

import android.content.ComponentName;
import android.os.IBinder;

public class CustomTabsClient {
    private final IBinder mService;
    private final ComponentName mServiceComponentName;

    CustomTabsClient(IBinder service, ComponentName componentName) {
        mService = service;
        mServiceComponentName = componentName;
    }

    public IBinder getService() {
        return mService;
    }

    public ComponentName getComponentName() {
        return mServiceComponentName;
    }
}

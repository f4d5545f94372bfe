/*
 * Java-side peer for a CustomTabsServiceConnection whose two callbacks forward straight to native
 * methods. The static block registers those native methods with the mono.android runtime before
 * any instance exists. The reference list keeps objects passed to monodroidAddReference reachable
 * until they are cleared.
 */
package selvavel;


public class CustomTabsServiceConnectionImpl
	extends android.support.customtabs.CustomTabsServiceConnection
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each line pairs a native method name and its JNI signature with a handler name; the
		// runtime uses this table to bind the native methods.
		__md_methods = 
			"n_onCustomTabsServiceConnected:(Landroid/content/ComponentName;Landroid/support/customtabs/CustomTabsClient;)V:GetOnCustomTabsServiceConnected_Landroid_content_ComponentName_Landroid_support_customtabs_CustomTabsClient_Handler\n" +
			"n_onServiceDisconnected:(Landroid/content/ComponentName;)V:GetOnServiceDisconnected_Landroid_content_ComponentName_Handler\n" +
			"";
		mono.android.Runtime.register ("BeldaNix.MCA.CustomTabsServiceConnectionImpl, App", CustomTabsServiceConnectionImpl.class, __md_methods);
	}


	public CustomTabsServiceConnectionImpl ()
	{
		super ();
		// Activation runs only when the object is exactly this class, not a subclass.
		if (getClass () == CustomTabsServiceConnectionImpl.class)
			mono.android.TypeManager.Activate ("BeldaNix.MCA.CustomTabsServiceConnectionImpl, App", "", this, new java.lang.Object[] {  });
	}


	public void onCustomTabsServiceConnected (android.content.ComponentName p0, android.support.customtabs.CustomTabsClient p1)
	{
		n_onCustomTabsServiceConnected (p0, p1);
	}

	private native void n_onCustomTabsServiceConnected (android.content.ComponentName p0, android.support.customtabs.CustomTabsClient p1);


	public void onServiceDisconnected (android.content.ComponentName p0)
	{
		n_onServiceDisconnected (p0);
	}

	private native void n_onServiceDisconnected (android.content.ComponentName p0);

	private java.util.ArrayList refList;
	/**
	 * The list is created lazily on first use; the objects it holds stay strongly reachable until
	 * monodroidClearReferences is called.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}

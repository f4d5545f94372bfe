/*
 * Keeps the Android context and a root folder name in static fields shared by the whole process,
 * so Initialize must run before the other methods. Until then the getters return null, except
 * GetApplicationName, which returns an empty string, and most of them log an error. The service
 * getters pass getSystemService results back as plain Objects for callers to cast. The path
 * getters join the internal files directory with the root name plus a fixed subfolder through
 * OclUtils.Path. SetDataPath overrides the Calls folder that GetDataPath returns, and only it and
 * GetDeviceProfilesPath create directories.
 */
package com.beldanix.onsight.supportclasses;

import android.os.Environment;
import android.util.Log;

import java.io.File;

public class Context {
	private static String LOG_TAG = "supportclasses.Context";
	/**
	 * Null until Initialize runs; every method checks it to decide whether it is initialized.
	 */
	private static android.content.Context applicationContext;
	/**
	 * Override written by SetDataPath; when null or empty, GetDataPath falls back to the default
	 * Calls folder.
	 */
	private static String dataPath;
	/**
	 * Prefixed to each fixed subfolder name; a root of "App" passes "App/Calls" as the second
	 * argument to OclUtils.Path.
	 */
	private static String rootApplicationPath = "";
	
	/**
	 * Takes both values without checks, and a later call replaces them; passing a null context
	 * returns the class to its uninitialized state.
	 */
	public static void Initialize(android.content.Context context, String rootPath) {
		applicationContext = context;
		rootApplicationPath = rootPath;
	}
	
	/**
	 * Returns the raw getSystemService result, which the caller casts to the matching manager
	 * type; returns null when uninitialized.
	 */
	public static Object GetTelephonyService() {
		Object ret = null;
		if (null != applicationContext) {
			ret  = applicationContext.getSystemService(android.content.Context.TELEPHONY_SERVICE);
		} else {
			Log.e(LOG_TAG, "GetTelephonyService - com.beldanix.onsight.supportclasses.Context not initialized.");
		}
		return ret;
	}
	
	public static Object GetConnectivityService() {
		Object ret = null;
		if (null != applicationContext) {
			ret  = applicationContext.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		} else {
			Log.e(LOG_TAG, "GetConnectivityService - com.beldanix.onsight.supportclasses.Context not initialized.");
		}
		return ret;
	}
	
	public static Object GetUsbService() {
		Object ret = null;
		if (null != applicationContext) {
			ret  = applicationContext.getSystemService(android.content.Context.USB_SERVICE);
		} else {
			Log.e(LOG_TAG, "GetUsbService - com.beldanix.onsight.supportclasses.Context not initialized.");
		}
		return ret;
	}
	
	public static Object GetLocationService() {
		Object ret = null;
		if (null != applicationContext) {
			ret  = applicationContext.getSystemService(android.content.Context.LOCATION_SERVICE);
		} else {
			Log.e(LOG_TAG, "GetLocationService - com.beldanix.onsight.supportclasses.Context not initialized.");
		}
		return ret;
	}
	
	public static Object GetBluetoothService() {
		Object ret = null;
		if (null != applicationContext) {
			ret  = applicationContext.getSystemService(android.content.Context.BLUETOOTH_SERVICE);
		} else {
			Log.e(LOG_TAG, "GetBluetoothService - com.beldanix.onsight.supportclasses.Context not initialized.");
		}
		return ret;
	}
	
	public static Object GetWifiP2pService() {
		Object ret = null;
		if (null != applicationContext) {
			ret  = applicationContext.getSystemService(android.content.Context.WIFI_P2P_SERVICE);
		} else {
			Log.e(LOG_TAG, "GetWifiP2pService - com.beldanix.onsight.supportclasses.Context not initialized.");
		}
		return ret;
	}
	
	public static Object GetWifiService() {
		Object ret = null;
		if (null != applicationContext) {
			ret  = applicationContext.getSystemService(android.content.Context.WIFI_SERVICE);
		} else {
			Log.e(LOG_TAG, "GetWifiService - com.beldanix.onsight.supportclasses.Context not initialized.");
		}
		return ret;
	}
	
	/**
	 * Unlike the other getters, this one returns null without logging when uninitialized.
	 */
	public static String GetInternalDataPath() {
		if (null != applicationContext) {
			return applicationContext.getFilesDir().getPath();
		}
		
		return null;
	}
	
	public static String GetDataPath() {
		String ret = null;
		if (null != applicationContext) {
			// An unset or empty override falls back to the default folder, and this branch does
			// not create it on disk.
			if (null == dataPath || 0 >= dataPath.length()) {
				ret = OclUtils.Path(applicationContext.getFilesDir().getPath(), rootApplicationPath + "/Calls");
			} else {
				ret = dataPath;
			}
		} else {
			Log.e(LOG_TAG, "GetDataPath - com.beldanix.onsight.supportclasses.Context not initialized.");
		}
		return ret;
	}
	
	public static String GetPrivateDataPath() {
		String ret = null;
		if (null != applicationContext) {
			ret = OclUtils.Path(applicationContext.getFilesDir().getPath(), rootApplicationPath + "/Private");
		} else {
			Log.e(LOG_TAG, "GetPrivateDataPath - com.beldanix.onsight.supportclasses.Context not initialized.");
		}
		return ret;
	}
	
	public static void SetDataPath(String path) {
		if (null != applicationContext) {
			// Stored even when null or empty, which clears the override so GetDataPath returns the
			// default folder again.
			dataPath = path;
			if (null != dataPath && 0 < dataPath.length()) {
				File f = new File(dataPath);
				// The override is kept whether or not mkdirs succeeds.
				if (!f.exists()) {
					f.mkdirs();
				}
			}
		} else {
			Log.e(LOG_TAG, "SetDataPath - com.beldanix.onsight.supportclasses.Context not initialized.");
		}
	}
	
	public static String GetConfigPath() {
		String ret = null;
		if (null != applicationContext) {
			ret = OclUtils.Path(applicationContext.getFilesDir().getPath(), rootApplicationPath + "/Preferences");
		} else {
			Log.e(LOG_TAG, "GetConfigPath - com.beldanix.onsight.supportclasses.Context not initialized.");
		}
		return ret;
	}
	
	public static String GetLogPath() {
		String ret = null;
		if (null != applicationContext) {
			ret = OclUtils.Path(applicationContext.getFilesDir().getPath(), rootApplicationPath + "/Logs");
		} else {
			Log.e(LOG_TAG, "GetLogPath - com.beldanix.onsight.supportclasses.Context not initialized.");
		}
		return ret;
	}
	
	public static String GetDeviceProfilesPath() {
		String ret = null;
		if (null != applicationContext) {
			ret = OclUtils.Path(applicationContext.getFilesDir().getPath(), rootApplicationPath + "/DeviceProfiles");
			// Creates the folder if it is missing, on every call, so the returned path exists
			// unless mkdirs fails.
			File f = new File(ret);
			if (!f.exists()) {
				f.mkdirs();
			}
		} else {
			Log.e(LOG_TAG, "GetDeviceProfilesPath - com.beldanix.onsight.supportclasses.Context not initialized.");
		}
		return ret;
	}
	
	public static String GetExternalDocumentsPath() {
		String ret = null;
		if (null != applicationContext) {
			// getExternalFilesDir returns null when external storage is unavailable; there is no
			// path then.
			File documents = applicationContext.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
			ret = (documents == null) ? null : documents.getAbsolutePath();
		} else {
			Log.e(LOG_TAG, "GetExternalDocumentsPath - com.beldanix.onsight.supportclasses.Context not initialized.");
		}
		
		return ret;
	}
	
	/**
	 * Returns an empty string, not null, when uninitialized, and does not log.
	 */
	public static String GetApplicationName() {
		String applicationName = "";
		if (null != applicationContext)
	    {
	        applicationName = applicationContext.getApplicationInfo().loadLabel(applicationContext.getPackageManager()).toString();
	    }
	    return applicationName;
	}
	
	/**
	 * Returns null before Initialize; Network.setWebViewProxy gets its context from here.
	 */
	public static android.content.Context GetApplicationContext() {
		return applicationContext;
	}
}

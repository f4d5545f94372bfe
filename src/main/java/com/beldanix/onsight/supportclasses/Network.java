/*
 * Collects network helpers. They cover a reachability test run on a worker thread and bounded to
 * about one second, reading the system default proxy for a URL, and pushing a proxy into WebView
 * by calling its registered proxy-change receiver through reflection. They also report connection
 * state per transport through the ConnectivityManager from Context, and do small address and URL
 * conversions. Most failures are logged and turned into false, null, -1 or an empty string rather
 * than thrown.
 */
package com.beldanix.onsight.supportclasses;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ProxyInfo;
import android.util.ArrayMap;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class Network {

	static final String TAG = "Network";

	/**
	 * Runs one connection attempt on its own thread; the result becomes true only after both
	 * connect and close succeed.
	 */
	public static class NetworkTester implements Runnable {

		private boolean inetAddr = false;
		private String address;
		private int port;

		public NetworkTester(String address, int port) {
			this.address = address;
			this.port = port;
		}

		@Override
		public void run() {
			try {
				InetSocketAddress sockaddr;
				Socket sock = new Socket();
				if (address.isEmpty())
					sockaddr = new InetSocketAddress("8.8.8.8", 53);
				else
					sockaddr = new InetSocketAddress(address, port);
				
				// Try to connect the network specified by address:port, default is to connect to
				// dns address 8.8.8.8:53
				Log.d(TAG, String.format("NetworkTester: connecting the socket address %s", sockaddr.toString()));
				// The connection attempt itself gives up after 1000 milliseconds.
				sock.connect(sockaddr, 1000);
				sock.close();
				inetAddr = true;
			} catch (IOException e) {
				Log.d(TAG, String.format("NetworkTester IOException connecting the socket address: %s", e.getMessage()));
			}
		}

		public boolean get() {
			return inetAddr;
		}
	}

	public static boolean TestNetwork(String address, int port) {
		boolean ret = false;

		try {
			NetworkTester tester = new NetworkTester(address, port);
			Thread netTestThread = new Thread(tester);
			// join(1000) caps the wait. If the worker has not finished, get() returns false while
			// the thread keeps running in the background, so an unreachable host yields false
			// after about one second.
			netTestThread.start();
			// Wait for no more than 1 second
			netTestThread.join(1000); // milliseconds
			ret = tester.get();
		} catch (Exception e) {
			Log.d(TAG, String.format("TestNetwork Exception testing the address: %s", e.getMessage()));
		}

		return ret;
	}
	
	public static class ProxyServer
	{
		private String address = "";
		private int port = 0;
		
		public ProxyServer() {
			
		}
		
		/**
		 * "proxy.local:8080" gives address "proxy.local" and port 8080. "proxy.local" logs an
		 * error and keeps port 0. A non-numeric port keeps the address with port 0. Three or more
		 * tokens, such as an IPv6 literal, leave both fields at their defaults.
		 */
		public ProxyServer(String server)
		{
			// The string should be in the format address:port if the port number is specified.
			String[] tokens = server.split(":");
			
			if (tokens.length == 2 )
			{
				// Get the proxy address and port
				address = tokens[0];
				
				try 
				{
					port = Integer.parseInt(tokens[1]);
				} 
				catch (NumberFormatException e) 
				{
					CLogger.Error("ProxyServer: Incorrect format: " + e.getMessage());
				}

			}
			else if (tokens.length == 1 )
			{
				CLogger.Error("ProxyServer: Incorrect format: Port not specified");
				
				// Set only the proxy address
				address = tokens[0];
			}
			else
			{
				CLogger.Error("ProxyServer: Incorrect format");
			}
		}
		
		public ProxyServer(String address, int port)
		{
			this.address = address;
			this.port = port;
		}
		
		public String GetAddress()
		{
			return address;
		}
		
		public int GetPort()
		{
			return port;
		}
	}
	
	public static ProxyServer GetDefaultWebProxy(String urlString) {
		if (!urlString.startsWith("http"))
			urlString = "https://" + urlString;

		ProxyServer proxyServer = null;
		
		try {
			// Uses the first proxy the default selector picks for the URL;
			// returns null if it picks none
			List<Proxy> proxyList;
			proxyList = ProxySelector.getDefault().select(new URI(urlString));
			// Only the first entry is used. DIRECT gives a ProxyServer with address "" and port 0,
			// which is distinct from the null returned for an empty list or on error.
			for (Proxy proxyObj : proxyList) {
				if (proxyObj.type() == Proxy.Type.DIRECT) {
					CLogger.Debug("GetDefaultWebProxy - DIRECT");
					proxyServer = new ProxyServer();
				} else {
					CLogger.Debug("GetDefaultWebProxy - proxy address: " + proxyObj.address().toString());
					// A non-InetSocketAddress address throws ClassCastException, which is caught
					// below and leaves the result null.
					InetSocketAddress proxyAddress = (InetSocketAddress) proxyObj.address();
					proxyServer = new ProxyServer(proxyAddress.getHostString(), proxyAddress.getPort());
				}
				break;
			}
		} catch (Exception e) {
			CLogger.Error("GetDefaultWebProxy exception: " + e.getMessage());
		}
		
		return proxyServer;
	}

	/**
	 * Reads the private mLoadedApk and mReceivers fields to find registered receivers whose class
	 * name contains ProxyChangeListener. It calls their onReceive directly with a PROXY_CHANGE
	 * intent carrying the given proxy, without sending a broadcast. The stored context must be an
	 * android.app.Application, or reading the field fails. Any failure, such as a missing field,
	 * is logged and nothing changes.
	 */
	public static void setWebViewProxy(String proxyAddress, int proxyPort) {
		android.content.Context context = Context.GetApplicationContext();
		
		try {
			Field loadedApkField = Class.forName("android.app.Application").getDeclaredField("mLoadedApk");
			loadedApkField.setAccessible(true);

			Object loadedApk = loadedApkField.get(context);

			Field receiversField = Class.forName("android.app.LoadedApk").getDeclaredField("mReceivers");
			receiversField.setAccessible(true);

			// mReceivers maps each context to an inner map whose keys are receiver objects.
			ArrayMap receivers = (ArrayMap) receiversField.get(loadedApk);
			Collection values = receivers.values();
			for (Object valueObject : values) {
				ArrayMap contextReceivers = (ArrayMap) valueObject;
				Set keys = contextReceivers.keySet();
				for (Object key : keys) {
					Class receiverClass = key.getClass();
					if (receiverClass.getName().contains("ProxyChangeListener")) {
						Method onReceiveMethod = receiverClass.getDeclaredMethod("onReceive", android.content.Context.class, Intent.class);
						Intent intent = new Intent("android.intent.action.PROXY_CHANGE");

						intent.putExtra("android.intent.extra.PROXY_INFO", ProxyInfo.buildDirectProxy(proxyAddress, proxyPort));
						onReceiveMethod.invoke(key, context, intent);
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception setting proxy on WebView : " + e.getMessage());
		}
	}

	/**
	 * Returns the first network whose legacy type equals networkType; returns null when none
	 * matches or Context is uninitialized.
	 */
	private static NetworkInfo getNetworkInfo(int networkType) {
		ConnectivityManager cm = (ConnectivityManager) Context.GetConnectivityService();
		if (cm != null) {
			android.net.Network ns[] = cm.getAllNetworks();
			for (android.net.Network n : ns) {
				NetworkInfo ni = cm.getNetworkInfo(n);
				if ( (ni != null) && (ni.getType() == networkType)) {
					return ni;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * False when Context is uninitialized, when no Wi-Fi network exists, or when it is not
	 * connected; the Ethernet and mobile checks below follow the same rule.
	 */
	public static boolean isWifiConnected() {
		ConnectivityManager cm = (ConnectivityManager) Context.GetConnectivityService();
		if (cm != null) {
			NetworkInfo ni = getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (ni != null) {
				return ni.isConnected();
			}
		}
		
		return false;
	}

	public static boolean isEthernetConnected() {
		ConnectivityManager cm = (ConnectivityManager) Context.GetConnectivityService();
		if (cm != null) {			
			NetworkInfo ni = getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
			if (ni != null) {
				return ni.isConnected();
			}			
		}
		
		return false;
	}
	
	public static boolean isMobileConnected() {
		ConnectivityManager cm = (ConnectivityManager) Context.GetConnectivityService();
		if (cm != null) {			
			NetworkInfo ni = getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (ni != null) {
				return ni.isConnected();
			}			
		}
		
		return false;
	}
	
	public static int addressToInteger(String hostname) {
		try {
			byte[] addr = InetAddress.getByName(hostname).getAddress();
			return ((addr[3] & 0xFF) << 24) | ((addr[2] & 0xFF) << 16) | ((addr[1] & 0xFF) << 8) | (addr[0] & 0xFF);
		} catch (UnknownHostException ex) {
			return -1;
		}
	}

	public static String GetHostnameFromUrl(String url) {
		String host = "";
		try {
			URL sURL = new URL(url);
			host = sURL.getHost();
		}
		catch (Exception e) {
		}
		
		return host;
	}
}

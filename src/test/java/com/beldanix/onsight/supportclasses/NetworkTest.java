/*
 * Checks Network's connection-type queries against Robolectric's ConnectivityManager and its
 * default web proxy lookup through the JVM ProxySelector. It also covers TestNetwork's
 * reachability check against real loopback sockets and the host and address helpers. The proxy
 * tests replace the global ProxySelector, which tearDown puts back.
 */
package com.beldanix.onsight.supportclasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    /**
     * The JVM-wide default is captured when the test object is created and restored after each
     * test, because useProxy replaces it globally.
     */
    private final ProxySelector mDefaultSelector = ProxySelector.getDefault();

    @After
    public void tearDown() {
        ProxySelector.setDefault(mDefaultSelector);
    }

    /**
     * Installs a selector that returns the same proxy for every URI and ignores connection
     * failures.
     */
    private static void useProxy(final Proxy proxy) {
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(proxy);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
    }

    @Test
    public void connectionTypesComeFromTheConnectivityService() {
        Context.Initialize(RuntimeEnvironment.getApplication(), "App");
        ConnectivityManager cm = (ConnectivityManager) Context.GetConnectivityService();
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The shadow's networks are cleared so that the single Wi-Fi network, with id 7, is the
        // only one seen.
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(7), wifi);

        assertTrue(Network.isWifiConnected());
        assertFalse(Network.isMobileConnected());
        assertFalse(Network.isEthernetConnected());
    }

    @Test
    public void defaultWebProxyGivesTheSelectedHostAndPort() {
        // createUnresolved avoids a DNS lookup, and the host and port come back exactly as given.
        useProxy(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("proxy.example", 3128)));

        Network.ProxyServer server = Network.GetDefaultWebProxy("www.example.com");

        assertEquals("proxy.example", server.GetAddress());
        assertEquals(3128, server.GetPort());
    }

    @Test
    public void directConnectionGivesAnEmptyProxyServer() {
        useProxy(Proxy.NO_PROXY);

        // A full URL is accepted as well as a bare host, and NO_PROXY maps to an empty address
        // with port 0.
        Network.ProxyServer server = Network.GetDefaultWebProxy("https://www.example.com/a");

        assertEquals("", server.GetAddress());
        assertEquals(0, server.GetPort());
    }

    @Test
    public void testNetworkReachesAListeningServerOnly() throws IOException {
        int closedPort;
        // Binding a socket and then closing it yields a loopback port with no listener on it.
        try (ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = closed.getLocalPort();
        }
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            // The server listens on loopback with a backlog of 1 while TestNetwork connects.
            assertTrue(Network.TestNetwork("127.0.0.1", server.getLocalPort()));
        }
        assertFalse(Network.TestNetwork("127.0.0.1", closedPort));
    }

    @Test
    public void hostHelpers() {
        // Scheme, port, path and query are stripped, and input that is not a URL gives "".
        assertEquals("media.example.com", Network.GetHostnameFromUrl("https://media.example.com:8443/x?y=1"));
        assertEquals("", Network.GetHostnameFromUrl("not a url"));
        // Little-endian: the first octet is the lowest byte.
        assertEquals(0x04030201, Network.addressToInteger("1.2.3.4"));
        Context.Initialize(RuntimeEnvironment.getApplication(), "App");
        // There is no assertion here; the call only has to complete without throwing once Context
        // is initialized.
        Network.setWebViewProxy("127.0.0.1", 8080);
    }
}

/*
 * Checks how OclAudioManager turns Android audio events into system commands for the core handle
 * CORE. Wired headset plugs and Bluetooth SCO audio become AudioDeviceAvailabilityChange commands,
 * and audio focus and call state become AudioFocusChange commands, all recorded in
 * NativeCore.systemCommands. It also covers speaker routing, audio mode and the Bluetooth headset
 * proxy across initialize and deinitialize. Broadcasts reach receivers only when the main looper
 * idles, so each send is followed by an idle before results are checked.
 */
package com.beldanix.onsight.supportclasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import nativecore.NativeCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothHeadset;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OclAudioManagerTest {
    /**
     * This handle is passed to initialize, and sent() asserts that every recorded command carries
     * it.
     */
    private static final long CORE = 0x77;
    private static final int FOCUS = CoreApi.ESystemCommand.AudioFocusChange.getValue();
    private static final int DEVICES = CoreApi.ESystemCommand.AudioDeviceAvailabilityChange.getValue();

    private Application mApp;
    private AudioManager mAudioManager;
    private OclAudioManager mManager;
    private BluetoothHeadset mHeadset;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Bluetooth permissions are granted before initialize so the manager can query the headset
        // profile.
        shadowOf(mApp).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT);
        Context.Initialize(mApp, "App");
        Device.resetProfile();
        mAudioManager = (AudioManager) mApp.getSystemService(android.content.Context.AUDIO_SERVICE);
        // What a device gives at start-up: the sticky SCO state.
        mApp.sendStickyBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED));
        // The device's Bluetooth headset profile, with no headset connected yet.
        mHeadset = Shadow.newInstanceOf(BluetoothHeadset.class);
        // The adapter now hands mHeadset to any getProfileProxy request for the headset profile.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, mHeadset);
        mManager = OclAudioManager.getOclAudioManager();
    }

    @After
    public void tearDown() {
        mManager.deinitialize();
        // Wired-headset state is sticky, so an unplugged state is left behind to keep one test's
        // plug out of the next, and the idle delivers the pending broadcasts.
        mApp.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void initialize() {
        // The reset comes before initialize so only commands from this initialization on are
        // recorded, and the idle then delivers sticky broadcasts to the receivers it registered.
        NativeCore.reset();
        assertTrue(mManager.initialize(mApp, CORE));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns value1 of each recorded command with the given code, in send order; the list is
     * locked while read because it is synchronized on elsewhere.
     */
    private static List<Long> sent(int command) {
        List<Long> values = new ArrayList<>();
        synchronized (NativeCore.systemCommands) {
            for (NativeCore.SystemCommand sent : NativeCore.systemCommands) {
                assertEquals(CORE, sent.handle);
                if (sent.command == command) {
                    values.add(sent.value1);
                }
            }
        }
        return values;
    }

    @Test
    public void wiredHeadsetPlugAndUnplugReachTheCore() {
        initialize();
        // A second reset drops what initialize reported for the starting state, leaving only the
        // three changes below.
        NativeCore.reset();
        mApp.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
        shadowOf(Looper.getMainLooper()).idle();
        mApp.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 0));
        shadowOf(Looper.getMainLooper()).idle();
        mApp.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(Looper.getMainLooper()).idle();

        // A plug with a mic gives WIRED_HEADSET_MIC, a plug without one gives WIRED_HEADSET, and
        // an unplug gives DEFAULT, one command per broadcast in order.
        assertEquals(List.of((long) CoreApi.AUDIO_DEVICE_WIRED_HEADSET_MIC, (long) CoreApi.AUDIO_DEVICE_WIRED_HEADSET,
                (long) CoreApi.AUDIO_DEVICE_DEFAULT), sent(DEVICES));
    }

    @Test
    public void bluetoothHeadsetCarryingScoAudioReachesTheCore() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        ((ShadowBluetoothHeadset) Shadow.extract(mHeadset)).addConnectedDevice(device);
        // The device is connected before initialize, so the proxy query made during initialize
        // already reports it.
        initialize();
        assertTrue(mManager.headsetConnected());

        // With the device active, SCO connected marks the headset as carrying audio, and the
        // newest device command is BLUETOOTH_HEADSET.
        mHeadset.setActiveDevice(device);
        mApp.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(mManager.headsetUsedForAudio());
        assertEquals((long) CoreApi.AUDIO_DEVICE_BLUETOOTH_HEADSET, (long) sent(DEVICES).get(sent(DEVICES).size() - 1));
    }

    @Test
    public void focusGainAndRingingCallReachTheCoreButFocusLossDoesNot() {
        initialize();
        assertTrue(mManager.requestFocus());
        // The listener the manager registered is taken from the shadow so focus changes can be fed
        // to it directly.
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(mAudioManager).getLastAudioFocusRequest().listener;

        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        TelephonyManager telephony = (TelephonyManager) mApp.getSystemService(android.content.Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(mManager.isCellCallInProgress());
        // Only two commands arrive: the full loss sends nothing, the gain sends GainedAudioFocus,
        // and the ringing call sends LostAudioFocusTransient.
        assertEquals(List.of((long) CoreApi.EAudioFocusEvent.GainedAudioFocus.getValue(),
                (long) CoreApi.EAudioFocusEvent.LostAudioFocusTransient.getValue()), sent(FOCUS));
        assertTrue(mManager.abandonFocus());
    }

    @Test
    public void routingPicksTheLoudspeakerUnlessAWiredHeadsetIsPlugged() {
        initialize();
        OclAudioManager.updateAudioOutputRoute();
        // With no wired headset plugged in, routing turns the speakerphone on; after a plug with
        // no mic extra, it turns it off.
        assertTrue(mAudioManager.isSpeakerphoneOn());

        mApp.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        OclAudioManager.updateAudioOutputRoute();
        assertFalse(mAudioManager.isSpeakerphoneOn());
    }

    @Test
    public void headsetProxyIsAskedForOnEachInitializeAndOneThatComesLateIsClosed() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        ((ShadowBluetoothHeadset) Shadow.extract(mHeadset)).addConnectedDevice(device);
        // The headset profile is not up yet.
        adapter.closeProfileProxy(BluetoothProfile.HEADSET, mHeadset);
        // With the proxy closed, initialize finds no headset.
        initialize();
        assertFalse(mManager.headsetConnected());
        mManager.deinitialize();

        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, mHeadset);
        // The second initialize asks for the proxy again and now sees the device, so the earlier
        // result was not kept.
        initialize();
        assertTrue(mManager.headsetConnected());
        mManager.deinitialize();

        // A proxy that connects after deinitialize is closed again.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, mHeadset);
        // Calling the private listener directly mimics a proxy that arrives after deinitialize,
        // and the manager closes it so none stays active.
        BluetoothProfile.ServiceListener listener = ReflectionHelpers.getField(mManager, "mBTProfileListener");
        listener.onServiceConnected(BluetoothProfile.HEADSET, mHeadset);
        assertFalse(shadowOf(adapter).hasActiveProfileProxy(BluetoothProfile.HEADSET));
    }

    @Test
    public void audioModeIsSetOnlyAfterInitialize() {
        // Before initialize the mode request is ignored and the mode stays normal.
        mManager.setAudioMode(AudioManager.MODE_IN_CALL);
        assertEquals(AudioManager.MODE_NORMAL, mAudioManager.getMode());

        initialize();
        mManager.setAudioMode(AudioManager.MODE_IN_COMMUNICATION);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, mAudioManager.getMode());
    }

    @Test
    public void platformEffectsFollowTheProfile() {
        // With the profile Device picks for the Robolectric build, none of AEC, NS or AGC is
        // reported as available.
        assertFalse(OclAudioManager.platformAECAvailable());
        assertFalse(OclAudioManager.platformNSAvailable());
        assertFalse(OclAudioManager.platformAGCAvailable());
    }
}

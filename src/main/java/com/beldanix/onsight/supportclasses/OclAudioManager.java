/*
 * Keeps one shared instance that follows the device's audio outputs (a Bluetooth headset reached
 * through the headset profile proxy, its SCO audio link, a wired headset, the speakerphone) and
 * the phone call state, and reports changes to the native core through CoreApi.CoreSystemNative
 * with mCoreHandle. initialize must run first: it registers the broadcast receivers and the
 * telephony listener and asks for the headset proxy, and only the proxy's onServiceConnected
 * callback finishes Bluetooth setup by setting mIsBluetoothInitialized. Routing requests turn into
 * startSetSCOState, a timer that keeps stopping and starting SCO until headsetUsedForAudio matches
 * the target or the retries run out. deinitialize undoes the registrations while holding
 * mSetSCOStateLock, the same lock each retry tick takes. Static helpers tell callers whether the
 * platform offers its own echo cancelling, noise suppression and gain control.
 */
package com.beldanix.onsight.supportclasses;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The static routing helpers act on the single instance in mOclAudioManager and do nothing while
 * it has not been created.
 */
public class OclAudioManager
{
	private static final String TAG = "OclAudioManager";
    /**
     * Gates every Log call in the class; CLogger warnings and errors are written whatever this is
     * set to.
     */
    private static final boolean AUDIO_MANAGER_DEBUG = false;
    private static final int SET_SCO_STATE_RETRIES = 5;

    /**
     * Created lazily by getOclAudioManager; the static methods below test it for null before use.
     */
    private static OclAudioManager mOclAudioManager = null;

    private AudioManager mAudioManager = null;
    private BluetoothAdapter mBTAdapter = null;

    /**
     * Keeps initialize from asking for the headset proxy twice; it is set even when
     * getProfileProxy fails and is cleared only by deinitialize.
     */
    private boolean mBTProfileListenerRegistered = false;
    /**
     * Callbacks of the headset profile proxy; the connect callback finishes Bluetooth setup only
     * while the manager is initialized, and closes a proxy that arrives after deinitialize.
     */
    private BluetoothProfile.ServiceListener mBTProfileListener = new BluetoothProfile.ServiceListener()
    {
        @Override
        public void onServiceDisconnected(int profile)
        {
            // mContext is needed to unregister the receiver, so nothing is done once deinitialize
            // has cleared it.
            if ((BluetoothProfile.HEADSET == profile) && (null != mContext))
            {
                // The flag makes a second disconnect a no-op, e.g. the manual call from
                // deinitialize followed by the system's own callback.
                if (mHeadsetProxyConnected)
                {
                    if (AUDIO_MANAGER_DEBUG){ Log.i(TAG, "OclAudioManager.onServiceDisconnected: headset disconnected"); }
                    try
                    {
                        // Just in case we didn't get the disconnect intent.
                        mContext.unregisterReceiver(mHeadsetReceiver);
                    }
                    catch (IllegalArgumentException eObj) { /* do nothing */ }

                    // From here on headsetConnected and headsetUsedForAudio both return false.
                    mHeadsetProxyConnected = false;
                }
            }
        }
        public void onServiceConnected(int profileType, BluetoothProfile proxy)
        {
            if ((BluetoothProfile.HEADSET == profileType) && (null != mContext) && (true == mIsInitialized))
            {
                // A proxy that is already held is kept, so the first connected proxy is the one
                // queried from then on.
                if (null == mHeadsetService){ mHeadsetService = (BluetoothHeadset)proxy; }

                mHeadsetProxyConnected = true;
                if (AUDIO_MANAGER_DEBUG) { Log.i(TAG, "OclAudioManager.onServiceConnected: headset connected"); }

                IntentFilter headsetFilter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
                // this is handled by the SCO audio state update, but adding here for future reference
                headsetFilter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);

                // mHeadsetReceiver is registered only here, so headset connection broadcasts are
                // not heard until the proxy is up.
                mContext.registerReceiver(mHeadsetReceiver, headsetFilter);
                // Must be set before the calls below, because enableBluetoothAudio,
                // disableBluetoothAudio and headsetUsedForAudio do nothing or return false while
                // it is false.
                mIsBluetoothInitialized = true;

                if (AUDIO_MANAGER_DEBUG) { Log.i(TAG, "OclAudioManager.onServiceConnected: done initializing BT data"); }
                // Starts by driving SCO off: a tick every 250 ms stops SCO until no connected
                // headset reports audio, for at most five attempts.
                startSetSCOState( false );
                // Reports the availability bitmask now that the headset bit (4) can be worked out
                // from the proxy.
                audioDeviceAvailabilityUpdate();
            }
            else if (BluetoothProfile.HEADSET == profileType)
            {
                // A proxy that connects after deinitialize is not used, so it is closed at once.
                BluetoothAdapter.getDefaultAdapter().closeProfileProxy(profileType, proxy);
            }
        }
    };

    /**
     * Headset profile proxy received in onServiceConnected; cleared by deinitialize after the
     * proxy is closed.
     */
    private BluetoothHeadset mHeadsetService = null;
    /**
     * True between the proxy's connect callback and its disconnect (real or simulated by
     * deinitialize); the headset queries check it before touching mHeadsetService.
     */
    private boolean mHeadsetProxyConnected = false;

    private Context mContext = null;
    private boolean mIsInitialized = false;
    private boolean mIsBluetoothInitialized = false;
    /**
     * True only when the last SCO broadcast reported SCO_AUDIO_STATE_CONNECTED.
     */
    private boolean mScoIsConnected = false;
    /**
     * Last SCO state from mScoStateReceiver; the retry task skips a tick while it is
     * SCO_AUDIO_STATE_CONNECTING so a pending request is not interrupted.
     */
    private int mScoState = AudioManager.SCO_AUDIO_STATE_DISCONNECTED;
    /**
     * Snapshot of headsetUsedForAudio taken at each SCO broadcast.
     */
    private boolean mRoutingAudioToHeadset = false;

    private Timer mStatusTimer = null;
    private TimerTask mStatusTask = null;

    /**
     * The timer of the current SCO request; each task compares it with its own timer to learn
     * whether it has been replaced or cancelled. Volatile because the task reads it on the timer
     * thread.
     */
    private volatile Timer mSetSCOStateTimer = null;
    /**
     * Attempts left for the current request; reset by startSetSCOState and decremented by each
     * tick that issues an SCO command.
     */
    private int mSetSCOStateRetries = 5;
    /**
     * Held by each retry tick and by the teardown in deinitialize, so a tick never runs halfway
     * through teardown.
     */
    private Object mSetSCOStateLock = new Object();

    /**
     * Passed with every CoreSystemNative call; set by initialize and reset to 0 by deinitialize.
     */
    private long mCoreHandle = 0;

    private TelephonyManager mTelephonyManager = null;
    /**
     * True between initVoiceCall and deinitVoiceCall; a headset that connects starts SCO only
     * while it is true.
     */
    private boolean mVoiceCallConfiguration = false;
    /**
     * Speakerphone state saved by initVoiceCall and restored by deinitVoiceCall.
     */
    private boolean mInitialSpeakerPhoneEnable = false;

    /**
     * Static so the static routing methods can read it; written by mWiredHeadsetReceiver on each
     * plug broadcast.
     */
    private static WiredHeadsetType mWiredHeadset = WiredHeadsetType.WiredHeadset_None;
    /**
     * Timer task that logs the current audio state on each run.
     */
    class StatusTimerTask extends TimerTask
    {
        public void run()
        {
        	PrintAudioState();
        }
    }

    /**
     * Private, so the only instance is the one getOclAudioManager creates.
     */
    private OclAudioManager(){ }

    /**
     * Logs only while a headset proxy is connected; it uses Log.i directly, so the debug flag does
     * not gate it.
     */
    private void PrintAudioState()
    {
        if ((null != mAudioManager) && (null != mHeadsetService) && (true == mHeadsetProxyConnected))
        {
            Log.i(TAG, String.format("AudioState: SCO %s A2DP %s Mode %d HS Connected %s HS Used %s",
                    (mAudioManager.isBluetoothScoOn() == true) ? "On" : "Off",
                    (mAudioManager.isBluetoothA2dpOn() == false) ? "Off" : "On",
                    mAudioManager.getMode(),
                    (headsetConnected() == true) ? "Yes" : "No",
                    (headsetUsedForAudio() == false) ? "No" : "Yes"));
        }
    }

	/**
	 * Returns true if the current platform provides its own AEC.
	 */
    public static boolean platformAECAvailable() {
    	// Returns false at once for the device profile whose name matches that constant; for other
    	// devices, true when the profile declares its own echo canceller or the Android
    	// AcousticEchoCanceler reports it is available.
    	boolean available = false;
    	
    	if(Device.getProfile().deviceName().equals(Device.RealWearHmt1Profile.REALWEAR_DEVICE_NAME)) {
    		// Always use WebRTC AEC on HMT-1
    		return available;
    	}
    	
    	if(Device.getProfile().hasPlatformAec() ||
    	   AcousticEchoCanceler.isAvailable()) {
    		available = true;
    	}
    	
    	return available;
    }

	/**
	 * Returns true if the current platform provides its own NS.
	 */
    public static boolean platformNSAvailable() {
    	// Same rule as platformAECAvailable, applied to noise suppression.
    	boolean available = false;
    	
    	if(Device.getProfile().deviceName().equals(Device.RealWearHmt1Profile.REALWEAR_DEVICE_NAME)) {
    		// Always use WebRTC NS on HMT-1
    		return available;
    	}
    	
    	if(Device.getProfile().hasPlatformNs() ||
    	   NoiseSuppressor.isAvailable()) {
    		available = true;
    	}

    	return available;
    }

	/**
	 * Returns true if the current platform provides its own AGC.
	 */
    public static boolean platformAGCAvailable() {
    	// Same rule as platformAECAvailable, applied to automatic gain control.
    	boolean available = false;
    	
    	if(Device.getProfile().deviceName().equals(Device.RealWearHmt1Profile.REALWEAR_DEVICE_NAME)) {
    		// Always use WebRTC AGC on HMT-1
    		return available;
    	}
    	
    	if(Device.getProfile().hasPlatformAgc() ||
    	   AutomaticGainControl.isAvailable()) {
    		available = true;
    	}
    	
		return available;
    }

    /**
     * Enabling uses the profile's headset enable delay as both the first delay and the period;
     * disabling uses 250 ms. For a disable that never takes, ticks at 250, 500, 750, 1000 and 1250
     * ms each stop SCO, and the fifth gives up with a warning; ticks skipped while SCO is
     * connecting use no attempt.
     */
    private synchronized void startSetSCOState(final boolean enable)
    {
        // Starting a new request cancels any pending one, so only one target SCO state is ever
        // being pursued. A task of the cancelled timer that is already running ends only its own
        // timer, not this one.
        stopSetSCOState();
        // The local timer is captured by the task so it can compare itself with mSetSCOStateTimer.
        final Timer timer = new Timer("SetSCOStateTimer");
        mSetSCOStateTimer = timer;
        // Each new request gets a full five attempts.
        mSetSCOStateRetries = 5;
        // Periodically stop/start SCO until the requested state is reached or the retries run out
        mSetSCOStateTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                synchronized (mSetSCOStateLock)
                {
                    // cancel() does not stop a task that is already running, so a tick of a
                    // replaced or cancelled timer leaves here without acting.
                    if (timer != mSetSCOStateTimer) { return; }
                    // Success means the headset audio state matches the target; for a disable this
                    // also holds while Bluetooth is not initialized, since headsetUsedForAudio
                    // then returns false.
                    if (enable == headsetUsedForAudio())
                    {
                        if (AUDIO_MANAGER_DEBUG)
                        {
                            Log.d(TAG, String.format("OclAudioManager.setSCOStateTimer: successfully %s SCO connection",
                                    (enable == true) ? "enabled" : "disabled"));
                        }
                        stopSetSCOState(timer);
                    }
                    else
                    {
                        // Wait until any pending BT SCO request has been applied.
                        if (mScoState == AudioManager.SCO_AUDIO_STATE_CONNECTING) { return; }
                        if (AUDIO_MANAGER_DEBUG)
                        {
                            Log.d(TAG, String.format("OclAudioManager.setSCOStateTimer: trying to %s SCO connection",
                                    (enable == true) ? "enable" : "disable"));
                        }

                        // SCO is always stopped first, so each enable attempt starts SCO again
                        // from a stopped state.
                        disableBluetoothAudio();
                        if (enable) { enableBluetoothAudio(); }

                        // Pre-decrement: starting from 5, the fifth attempt brings the count to 0
                        // and ends the request.
                        if (--mSetSCOStateRetries <= 0)
                        {
                            CLogger.Warn(String.format("OclAudioManager.setSCOStateTimer: failed to %s SCO connection",
                                    (enable == true) ? "enable" : "disable"));
                            stopSetSCOState(timer);
                        }

                    }
                }
            }
        }, enable ? Device.getProfile().getBluetoothHeadsetEnableDelayMs() : 250L,
           enable ? Device.getProfile().getBluetoothHeadsetEnableDelayMs() : 250L
                   );
    }
    /**
     * Cancels and forgets the current request; does nothing when none is pending.
     */
    private synchronized void stopSetSCOState()
    {
        if (null != mSetSCOStateTimer)
        {
            mSetSCOStateTimer.cancel();
            mSetSCOStateTimer = null;
        }
    }

    /**
     * Stops only when the given timer is still the current one, so a finishing old task cannot
     * cancel a newer request.
     */
    private synchronized void stopSetSCOState(Timer timer)
    {
        if (timer == mSetSCOStateTimer)
        {
            stopSetSCOState();
        }
    }

    /**
     * Returns the single instance, creating it on the first call; it does nothing useful until
     * initialize succeeds.
     */
    public static OclAudioManager getOclAudioManager()
    {
        if (null == mOclAudioManager){ mOclAudioManager = new OclAudioManager(); }
        return mOclAudioManager;
    }

    /**
     * True only when Bluetooth setup is done, the proxy is held and connected, and it reports at
     * least one connected device.
     */
    public boolean headsetConnected()
    {
        boolean isConnected = ( (mIsBluetoothInitialized == false) || (mHeadsetService == null) ||
                                (mHeadsetProxyConnected == false) || (mHeadsetService.getConnectedDevices().size() <= 0)) ? false : true;
        return isConnected;
    }
    public boolean headsetUsedForAudio()
    {
        boolean isAudioConnected = false;

        // Before the proxy connects, mHeadsetService may still be null, so this check must come
        // before the loop.
        if ((false == mIsBluetoothInitialized) || (false == mHeadsetProxyConnected)) { return false; }

        // Reads the proxy through the shared instance and stops at the first connected device with
        // SCO audio; with no connected devices the result stays false.
        for (BluetoothDevice device : mOclAudioManager.mHeadsetService.getConnectedDevices())
        {
            isAudioConnected = mOclAudioManager.mHeadsetService.isAudioConnected(device);
            if (true == isAudioConnected) { break; }
        }

        return  isAudioConnected;
    }

    /**
     * Any state other than idle, i.e. ringing or off hook, counts as a call; false before
     * initialize or when no TelephonyManager was found.
     */
    public boolean isCellCallInProgress()
    {
        boolean isCallInProgress = (mIsInitialized && (null != mTelephonyManager) &&
                (mTelephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE));
        return isCallInProgress;
    }

    /**
     * Asks for lasting focus on the voice call stream; later focus changes go to
     * mAudioFocusListener. Returns false before initialize.
     */
    public boolean requestFocus()
    {
        boolean requestSuccess = false;
        if (null != mAudioManager)
        {
            requestSuccess = (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager.requestAudioFocus(mAudioFocusListener,
                                                                                 AudioManager.STREAM_VOICE_CALL,
                                                                                 AudioManager.AUDIOFOCUS_GAIN));
            if (false == requestSuccess)
            {
                CLogger.Warn("OclAudioManager.requestFocus: failed to get audio focus");
            }
        }
        return requestSuccess;
    }
    /**
     * Returns true when there is no AudioManager, since there is no focus to give up.
     */
    public boolean abandonFocus()
    {
        boolean abandonSuccess = true;
        if (null != mAudioManager)
        {
            abandonSuccess = (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager.abandonAudioFocus(mAudioFocusListener));
            if (false == abandonSuccess)
            {
                CLogger.Warn("OclAudioManager.abandonFocus: failed to abandon audio focus");
            }
        }
        return abandonSuccess;
    }

    /**
     * Does nothing and returns the current state when the context is null or the manager is
     * already initialized. Success depends only on getting the AudioManager; telephony and
     * Bluetooth are set up when available but do not affect the result.
     */
    public boolean initialize(Context context, long coreHandle)
    {
        if ((null != context) && (false == mIsInitialized))
        {
            mContext = context;
            mCoreHandle = coreHandle;
            if (AUDIO_MANAGER_DEBUG){ Log.i(TAG, "OclAudioManager.initialize: initializing audio manager"); }
            mAudioManager = (android.media.AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
            mIsInitialized = (null != mAudioManager);
            if (mIsInitialized)
            {
                // try to grab wired headset data at startup
                IntentFilter wiredHeadsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
                // Each plug broadcast sets mWiredHeadset and reports availability through
                // mWiredHeadsetReceiver.
                mContext.registerReceiver(mWiredHeadsetReceiver, wiredHeadsetFilter);

                // try to grab telephone at startup
                mTelephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
                if (null != mTelephonyManager)
                {
                    // The listener is also constructed on the main thread, because a
                    // PhoneStateListener delivers its callbacks on the looper of the thread that
                    // created it.
                    if (Looper.getMainLooper() != Looper.myLooper())
                    {
                        // must be on the main thread for TelephonyManager.listen
                        new Handler(Looper.getMainLooper()).post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // A deinitialize before this ran has nothing left to listen to.
                                if (null != mTelephonyManager)
                                {
                                    mPhoneStateListener = new CustomPhoneStateListener();
                                    mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                                }
                            }
                        });
                    }
                    else
                    {
                        mPhoneStateListener = new CustomPhoneStateListener();
                        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                    }
                }

                // try to grab Bluetooth adapter at startup, but successful retrieval isn't a determining factor
                // for mIsInitialized
                mBTAdapter = BluetoothAdapter.getDefaultAdapter();
                // Without an adapter none of the Bluetooth receivers are registered and
                // mIsBluetoothInitialized stays false, so all Bluetooth routing does nothing.
                if (null != mBTAdapter)
                {

                    // Set up an intent filter to listen to changes in BT adapter
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
                    filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
                    filter.addAction(BluetoothDevice.ACTION_CLASS_CHANGED);
                    // Register for intent broadcasts
                    mContext.registerReceiver(mBTConnectivityReceiver, filter);
                    if (AUDIO_MANAGER_DEBUG) { Log.d(TAG, "OclAudioManager.initialize: looking for profile proxy object"); }
                    if (false == mBTProfileListenerRegistered)
                    {
                        // The proxy arrives later through mBTProfileListener.onServiceConnected;
                        // until then mIsBluetoothInitialized stays false.
                        if (false == mBTAdapter.getProfileProxy(mContext, mBTProfileListener, BluetoothProfile.HEADSET))
                        {
                            CLogger.Warn("OclAudioManager.initialize: failed to get profile proxy object");
                            if (AUDIO_MANAGER_DEBUG) { Log.e(TAG, "OclAudioManager.initialize: failed to get profile proxy object"); }
                        }
                        // Set even after a failed request, so a later initialize without
                        // deinitialize does not ask again.
                        mBTProfileListenerRegistered = true;
                    }

                    IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);

                    //  A call to "Intent registerReceiver (BroadcastReceiver receiver, IntentFilter filter)" will return
                    //  the last sticky intent with an Action equal to one of the Actions in the IntentFilter provided.
                    //  It is used here to pick up the current SCO audio state.
                    Intent currentAudioStateIntent = mContext.registerReceiver(mScoStateReceiver, intentFilter);

                    // Null until the first SCO state broadcast has been sent.
                    if (null != currentAudioStateIntent)
                    {
                        // Feeding the sticky intent through the receiver sets mScoState and
                        // mScoIsConnected at once; at this point the proxy has normally not
                        // connected yet, so headsetUsedForAudio reports false.
                        mScoStateReceiver.onReceive(mContext, currentAudioStateIntent);
                    }

                }
                if (mIsInitialized && AUDIO_MANAGER_DEBUG){ Log.d(TAG, "OclAudioManager.initialize: done initializing"); }
            }
            else
            {
                CLogger.Warn("OclAudioManager.initialize: failed to get audio manager");
                if (AUDIO_MANAGER_DEBUG){ Log.e(TAG, "OclAudioManager.initialize: failed to get audio manager"); }
            }
        }
        return mIsInitialized;
    }
    public void deinitialize()
    {
        // Nothing was registered, so there is nothing to undo.
        if ((false == mIsInitialized) || (null == mContext)){ return; }

        // we should try to stop the timer just in case it exists for some reason
        stopSetSCOState();

        try
        {
            mContext.unregisterReceiver(mWiredHeadsetReceiver);
        }
        catch (IllegalArgumentException eObj){ /* do nothing */ }
        // Holding the lock means a pending tick waits, then finds mSetSCOStateTimer cleared and
        // returns without acting.
        synchronized (mSetSCOStateLock)
        {

            if (null != mBTAdapter)
            {
                try
                {
                    mContext.unregisterReceiver(mBTConnectivityReceiver);
                }
                catch (IllegalArgumentException eObj){ /* do nothing */ }
                if (null != mHeadsetService)
                {
                    mBTAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mHeadsetService);
                    // Called by hand because closing the proxy may not trigger the callback; it
                    // unregisters mHeadsetReceiver and clears mHeadsetProxyConnected, and it needs
                    // mContext, so it must run before mContext is cleared.
                    mBTProfileListener.onServiceDisconnected(BluetoothProfile.HEADSET);
                }
                // Cleared even when no proxy connected, so the next initialize asks again.
                mBTProfileListenerRegistered = false;

                try
                {
                    mContext.unregisterReceiver(mScoStateReceiver);
                }
                catch (IllegalArgumentException eObj){ /* do nothing */ }

                mBTAdapter = null;
                mHeadsetService = null;
            }
            // Cleared even without an adapter, so headset queries return false after teardown.
            mIsBluetoothInitialized = false;

            if (mTelephonyManager != null)
            {
                // The telephony listener is removed here. If initialize was called off the main
                // thread, mPhoneStateListener is assigned by a posted runnable, so it can still be
                // null at this point when deinitialize follows quickly: there is none to remove.
                if (mPhoneStateListener != null)
                {
                    mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
                }
            }

            // With mContext null and mIsInitialized false, a proxy that connects late is closed in
            // onServiceConnected instead of being used.
            mContext = null;
            mAudioManager = null;

            mTelephonyManager = null;

            mIsInitialized = false;
            // Availability or focus reports made after this carry a handle of 0.
            mCoreHandle = 0;
        }
        if (AUDIO_MANAGER_DEBUG){ Log.d(TAG, "OclAudioManager.deinitialize: done deinitializing"); }
    }

    /**
     * Hears headset connection and audio state broadcasts; registered only while the headset proxy
     * is connected.
     */
    private BroadcastReceiver mHeadsetReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            //! do we need to check the state, state right now == previous state?
            if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED))
            {
                int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED);
                int prevState = intent.getIntExtra(BluetoothHeadset.EXTRA_PREVIOUS_STATE, BluetoothHeadset.STATE_DISCONNECTED);

                if (AUDIO_MANAGER_DEBUG) { Log.e(TAG, "Base BTHeadset.ACTION_CONNECTION_STATE_CHANGED: extra state " + state + " prev state " + prevState); }
                // A newly connected headset gets SCO only during a voice call configuration;
                // otherwise its connection is ignored.
                if ((BluetoothHeadset.STATE_CONNECTED == state) && (true == mVoiceCallConfiguration))
                {
                    startSetSCOState( true );
                }
                else if (state == BluetoothHeadset.STATE_DISCONNECTED)
                {
                    // Order: pending SCO retries are dropped first, availability is reported with
                    // the headset bit as it stands, then SCO is stopped.
                    stopSetSCOState(); // interrupt any other SCO action
                    audioDeviceAvailabilityUpdate();
                    disableBluetoothAudio();
                }
            }
            //! do we need to check the state, state right now == previous state?
            else if (action.equals(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED))
            {
                // Audio state changes are only logged; SCO progress is tracked through
                // mScoStateReceiver.
                int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
                int prevState = intent.getIntExtra(BluetoothHeadset.EXTRA_PREVIOUS_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
                if (AUDIO_MANAGER_DEBUG) { Log.e(TAG, "Base BTHeadset.ACTION_AUDIO_STATE_CHANGED: extra state " + state + " prev state " + prevState); }
            }

        }
    };

    /**
     * Tracks SCO audio state broadcasts; also called directly by initialize with the sticky
     * intent.
     */
    private BroadcastReceiver mScoStateReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED))
            {
                // A missing extra gives -1, which leaves mScoIsConnected false.
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                int prevState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, -1);

                mScoState = state;
                mScoIsConnected = (AudioManager.SCO_AUDIO_STATE_CONNECTED == state);

                mRoutingAudioToHeadset = headsetUsedForAudio();

                if (AUDIO_MANAGER_DEBUG) { Log.e(TAG, "Base SCO audio state changed to " + state + " from " + prevState); }

                // Once SCO is up and a headset reports audio, any pending request is dropped,
                // whether it was enabling or disabling, and availability is reported.
                if (mScoIsConnected && mRoutingAudioToHeadset)
                {
                    stopSetSCOState();
                    audioDeviceAvailabilityUpdate();
                }

                // Always report device availability on this device
                if (Device.getProfile().deviceName().equals(Device.iSafe9101Profile.IS910_1_DEVICE_NAME)) {
                    // For the device profile named by that constant, availability is reported on
                    // every SCO broadcast, not only when SCO connects.
                    audioDeviceAvailabilityUpdate();
                }

            }
        }
    };

    /**
     * Registered in initialize for ACL and class changes; each action is only logged.
     */
    private BroadcastReceiver mBTConnectivityReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED))
            {
                if (AUDIO_MANAGER_DEBUG){ Log.e(TAG, "Base BTReceiver.onReceive:  Another device connected"); }
            }
            else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED))
            {
                if (AUDIO_MANAGER_DEBUG){ Log.e(TAG, "Base BTReceiver.onReceive:  Another device disconnected"); }
            }
            else if (action.equals(BluetoothDevice.ACTION_CLASS_CHANGED))
            {
                if (AUDIO_MANAGER_DEBUG) { Log.d(TAG, "Base BTReceiver.onReceive: Audio class changed"); }
            }
        }

    };

    /**
     * Extra keys read from the wired headset plug broadcast.
     */
    private static final String EXTRA_WIRED_HEADSET_PLUG_STATE = "state";
    private static final String EXTRA_WIRED_HEADSET_NAME = "name";
    private static final String EXTRA_WIRED_HEADSET_MIC = "microphone";

    private static final int WIRED_HEADSET_STATE_UNPLUGGED = 0;
    /**
     * Plug state values: 0 unplugged, 1 plugged.
     */
    private static final int WIRED_HEADSET_STATE_PLUGGED = WIRED_HEADSET_STATE_UNPLUGGED + 1;

    private static final int WIRED_HEADSET_STATE_NO_MIC = 0;
    /**
     * Microphone values: 0 without a microphone, 1 with one.
     */
    private static final int WIRED_HEADSET_STATE_MICROPHONE = WIRED_HEADSET_STATE_NO_MIC + 1;
    enum WiredHeadsetType
    {
        WiredHeadset_None,
        WiredHeadset_Normal,
        WiredHeadset_WithMicrophone
    };

    private BroadcastReceiver mWiredHeadsetReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            int state = intent.getIntExtra(EXTRA_WIRED_HEADSET_PLUG_STATE, WIRED_HEADSET_STATE_UNPLUGGED);
            String name = intent.getStringExtra(EXTRA_WIRED_HEADSET_NAME);
            int headsetWithMic = intent.getIntExtra(EXTRA_WIRED_HEADSET_MIC, WIRED_HEADSET_STATE_NO_MIC);

            // Any state other than 1, including a missing extra, counts as unplugged.
            if (WIRED_HEADSET_STATE_PLUGGED == state)
            {
                // A plugged headset with microphone value 1 is WithMicrophone; any other value is
                // Normal.
                mWiredHeadset = (WIRED_HEADSET_STATE_MICROPHONE == headsetWithMic) ? WiredHeadsetType.WiredHeadset_WithMicrophone : WiredHeadsetType.WiredHeadset_Normal;
                if (AUDIO_MANAGER_DEBUG) { Log.d(TAG, "Base FormsWiredHeadsetReceiver.onReceive: Wired headset plugged and use for audio"); }
            }
            else
            {
                mWiredHeadset = WiredHeadsetType.WiredHeadset_None;
                if (AUDIO_MANAGER_DEBUG) { Log.d(TAG, "Base FormsWiredHeadsetReceiver.onReceive: Wired headset unplugged"); }
            }
            // Every plug broadcast reports availability, even when the type did not change.
            audioDeviceAvailabilityUpdate();
        }
    };

    /**
     * Builds the bitmask for the core: 1 for a wired headset without a microphone, 2 for one with
     * a microphone (never both), 4 when a Bluetooth headset carries SCO audio. A wired headset
     * with a microphone plus a headset in use gives 2 | 4 = 6; nothing at all gives 0.
     */
    private void audioDeviceAvailabilityUpdate()
    {
        int deviceAvailability = 0;

        // set bit mask for wired headset available
        deviceAvailability |= (WiredHeadsetType.WiredHeadset_Normal == mWiredHeadset) ? 1 : 0;

        // set bit mask for wired headset with microphone available
        deviceAvailability |= (WiredHeadsetType.WiredHeadset_WithMicrophone == mWiredHeadset) ? 2 : 0;

        // set bit mask for bluetooth SCO peripheral in use (as opposed to "available")
        deviceAvailability |= (true == headsetUsedForAudio()) ? 4 : 0;
        // Sent with the current mCoreHandle, which is 0 when called after deinitialize.
        CoreApi.CoreSystemNative(mCoreHandle, CoreApi.ESystemCommand.AudioDeviceAvailabilityChange.getValue(), deviceAvailability, 0);
    }

    /**
     * With a Bluetooth headset connected, starts a retrying SCO enable unless it already has
     * audio; otherwise stops SCO and turns the speaker on only when no wired headset is plugged
     * in. Does nothing before the instance exists.
     */
    public static void updateAudioOutputRoute()
    {
        if (null != mOclAudioManager)
        {
            if (mOclAudioManager.headsetConnected())
            {
                // connected headset. If we are using it, nothing to do. If not, setup sco connection.
                if (!mOclAudioManager.headsetUsedForAudio())
                {
                    mOclAudioManager.startSetSCOState(true);
                }
            }
            else
            {
                mOclAudioManager.disableBluetoothAudio();

                setLoudspeakerEnable( (WiredHeadsetType.WiredHeadset_None == mWiredHeadset) ? true : false );
            }
        }
    }
    private static void setAudioOutputRoute(int outputRoute)
    {
        if (null != mOclAudioManager)
        {
            // The native route code is turned into an enum value so each route can be chosen by
            // name.
            CoreApi.EAudioOutputRoute route = CoreApi.EAudioOutputRoute.fromInt(outputRoute);
            switch (route)
            {
                case AOR_Default:
                    updateAudioOutputRoute();
                    break;

                case AOR_Bluetooth:
                    // Issues a single SCO start with no retry timer, so this route is not retried
                    // like updateAudioOutputRoute.
                    mOclAudioManager.enableBluetoothAudio();
                    setLoudspeakerEnable(false);
                    break;

                case AOR_Speaker:
                    mOclAudioManager.disableBluetoothAudio();
                    setLoudspeakerEnable(true);
                    break;

                // TODO: support device with proximity sensor (return device to proximity control)
                case AOR_ProximitySensorAuto:
                // Both routes send audio to the earpiece by turning off SCO and the speaker.
                case AOR_Receiver:
                    mOclAudioManager.disableBluetoothAudio();
                    setLoudspeakerEnable(false);
                    break;

                default:
                    CLogger.Error(String.format("OclAudioManager.setAudioOutputRoute: unknown output route %d", outputRoute));
                    break;
            }
        }
    }
    /**
     * The speaker state is saved before routing so deinitVoiceCall can restore it; the flag is set
     * only after routing, and it is what lets a newly connected headset start SCO.
     */
    private void initVoiceCall()
    {
        if (mVoiceCallConfiguration == false)
        {
            if (mAudioManager != null) {
                synchronized(mAudioManager) {
                    mInitialSpeakerPhoneEnable = mAudioManager.isSpeakerphoneOn();

                    updateAudioOutputRoute();

                    mVoiceCallConfiguration = true;
                }
            }
        }
    }

    /**
     * Restores the saved speaker state, then starts a retrying SCO disable; does nothing unless
     * initVoiceCall ran before.
     */
    private void deinitVoiceCall()
    {
        if (mVoiceCallConfiguration == true)
        {
            if (mAudioManager != null) {
                synchronized(mAudioManager) {
                    setLoudspeakerEnable(mInitialSpeakerPhoneEnable);

                    startSetSCOState(false);

                    mVoiceCallConfiguration = false;
                }
            }
        }
    }

    /**
     * Integer codes for echo control route, gain control mode and noise suppression level, each
     * group numbered from 0.
     */
    public static class WebRtcConstants
    {
        public static int AECM_ROUTE_QUIET_EARPIECE_OR_HEADSET = 0;
        public static int AECM_ROUTE_EARPIECE = 1;
        public static int AECM_ROUTE_LOUD_EARPIECE = 2;
        public static int AECM_ROUTE_SPEAKERPHONE = 3;
        public static int AECM_ROUTE_LOUD_SPEAKERPHONE = 4;

        public static int AGC_MODE_ADAPTIVE_ANALOG = 0;
        public static int AGC_MODE_ADAPTIVE_DIGITAL = 1;
        public static int AGC_MODE_FIXED_DIGITAL = 2;

        public static int NS_LEVEL_LOW = 0;
        public static int NS_LEVEL_MODERATE = 1;
        public static int NS_LEVEL_HIGH = 2;
        public static int NS_LEVEL_VERY_HIGH = 3;
    }

    /**
     * Changes the Android audio mode only after initialize and only when the device profile asks
     * for it.
     */
    public void setAudioMode(int mode)
    {
        if (false == mIsInitialized) { return; }

        if (Device.getProfile().getSetAudioMode())
        {
            mOclAudioManager.mAudioManager.getMode();
            mOclAudioManager.mAudioManager.setMode(mode);
        }
    }

    /**
     * When the speaker is already in the requested state it is first set the other way, so the
     * final call is always a change. Example: speaker on, enable true: set off, set on, read back
     * on, returns true. Returns false before initialize.
     */
    private static boolean setLoudspeakerEnable(final boolean enable)
    {
        boolean speakerWasEnabled = false;

        if ((null != mOclAudioManager) && (true == mOclAudioManager.mIsInitialized))
        {
            if (mOclAudioManager.mAudioManager.isSpeakerphoneOn() == enable)
            {
                // toggle first so that the requested setting is always applied
                mOclAudioManager.mAudioManager.setSpeakerphoneOn(!enable);
            }
            mOclAudioManager.mAudioManager.setSpeakerphoneOn(enable);

            speakerWasEnabled = (enable == mOclAudioManager.mAudioManager.isSpeakerphoneOn());
            if (AUDIO_MANAGER_DEBUG)
            {
                if (speakerWasEnabled)
                {
                    Log.d(TAG, String.format("OclAudioManager.setLoudspeakerEnable: loudspeaker %s", enable ? "enabled" :  "disabled"));
                }
                else
                {
                    Log.e(TAG, String.format("OclAudioManager.setLoudspeakerEnable: failed to %s loudspeaker", enable ? "enable" :  "disable"));
                }
            }
        }
        return speakerWasEnabled;
    }

    private void enableBluetoothAudio()
    {
        // Does nothing until the proxy has connected, when the adapter is off, or when SCO is not
        // offered outside a call.
        if ((true == mIsBluetoothInitialized) && (null != mAudioManager) && (true == mBTAdapter.isEnabled()))
        {
            if (mAudioManager.isBluetoothScoAvailableOffCall())
            {
                if (AUDIO_MANAGER_DEBUG) { Log.d(TAG, "OclAudioManager.enableBluetoothAudio: enabling SCO connection"); }
                mAudioManager.startBluetoothSco();
            }
        }
    }
    private void disableBluetoothAudio()
    {
        // Unlike enabling, this does not check that the adapter is on.
        if (true == mIsBluetoothInitialized)
        {
            if (null != mAudioManager)
            {
                mAudioManager.stopBluetoothSco();
                if (AUDIO_MANAGER_DEBUG) { Log.e(TAG, "OclAudioManager.disableBluetoothAudio: disabling SCO connection"); }
            }
        }
    }

    /**
     * Only a focus gain is passed to the core; every kind of loss is ignored here.
     */
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener()
    {
        @Override
        public void onAudioFocusChange(int focusChange)
        {
            switch (focusChange)
            {
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // focus loss is ignored
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    CoreApi.CoreSystemNative(mCoreHandle, CoreApi.ESystemCommand.AudioFocusChange.getValue(), CoreApi.EAudioFocusEvent.GainedAudioFocus.getValue(), 0);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Set in initialize, possibly later by the runnable posted to the main thread, and removed
     * from the TelephonyManager in deinitialize.
     */
    private  CustomPhoneStateListener mPhoneStateListener = null;
    /**
     * Turns cell call states into focus events for the core: ringing is a transient loss and off
     * hook a lasting loss. Idle sends nothing, so the core gets no gain event from this listener
     * when a call ends.
     */
    private class CustomPhoneStateListener extends PhoneStateListener
    {
        @Override
        public void onCallStateChanged(int state, String incomingNumber)
        {
            // only respond to ringing and off-hook states
            switch (state)
            {
                case TelephonyManager.CALL_STATE_RINGING:
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    CoreApi.EAudioFocusEvent focusEvent = (TelephonyManager.CALL_STATE_RINGING == state) ? CoreApi.EAudioFocusEvent.LostAudioFocusTransient :
                            CoreApi.EAudioFocusEvent.LostAudioFocusPermanent;
                    CoreApi.CoreSystemNative(mCoreHandle, CoreApi.ESystemCommand.AudioFocusChange.getValue(),
                            focusEvent.getValue(), 0);
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                default:
            }
        }
    }
}

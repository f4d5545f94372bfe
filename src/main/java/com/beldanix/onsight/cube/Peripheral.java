/*
 * Drives one Bluetooth Low Energy peripheral for a native core object. It bonds first when needed,
 * opens a GATT connection, checks the discovered service against the CubeGattService template and
 * subscribes to each notifiable characteristic; only then does it report the peripheral as
 * connected. Platform callbacks arrive on this BluetoothGattCallback subclass and are passed to
 * native methods keyed by mNativeObject, and those calls stop once that handle is zero. GATT
 * operations run one at a time through a FIFO of GattTask objects, and the callback that answers a
 * task calls finishTask to start the next. The core state, task queue and GATT handle are shared
 * by caller threads, platform callbacks, the RSSI timer and the Handler, so changes happen under
 * the object monitor while native notifications are made outside it.
 */
package com.beldanix.onsight.cube;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.beldanix.onsight.supportclasses.CLogger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/** Represents a Bluetooth Low Energy peripheral and encapsulates its life-cycle events.
 *  The peripheral moves to the CONNECTED state in the onDescriptorWrite callback once all
 *  notification subscriptions have been written. If an error occurs during the connection
 *  procedure, disconnect() is called to move to DISCONNECTING or DISCONNECTED.
 */

public class Peripheral extends BluetoothGattCallback {

    /**
     * Log tag and per-area switches for the V_* helpers; while a switch is false, its helper logs
     * nothing.
     */
    static final String TAG = "CubeBle";
    static final boolean VERBOSE_READ = false;
    static final boolean VERBOSE_WRITE = false;
    static final boolean VERBOSE_MISC = false;
    static final boolean VERBOSE_CONNECTION = false;
    static final boolean VERBOSE_TASK = false;

    /**
     * Core connection states, sent to native code as newCoreState. mCoreConnectState holds one of
     * these values and is tracked apart from the platform's own GATT link state.
     */
    public static final int BlePeripheralDisconnected = 0;
    public static final int BlePeripheralConnecting = 1;
    public static final int BlePeripheralConnected = 2;
    public static final int BlePeripheralDisconnecting = 3;

    /**
     * Reasons sent with each state change. mLastDisconnectReason keeps the latest one, and in
     * onDescriptorWrite any value other than BleDisconnectNormal leads to disconnect().
     */
    public static final int BleDisconnectNormal = 0;
    public static final int BleDisconnectTimeout = 1;
    public static final int BleDisconnectInvalidService = 2;
    public static final int BleDisconnectMissingCharacteristic = 3;
    public static final int BleDisconnectInvalidCharacteristicProperty = 4;
    public static final int BleDisconnectMissingDescriptor = 5;
    public static final int BleDisconnectNotificationSubscriptionFailed = 6;
    public static final int BleDisconnectBondFailed = 7;
    public static final int BleDisconnectInitialConnectFailed = 8;
    public static final int BleDisconnectUnknown = 9;

    BluetoothAdapter mAdapter = null;
    BluetoothGatt mGatt = null;
    BluetoothGattService mGattService = null;

    /**
     * Used as both the first delay and the repeat period, so the first RSSI read comes 5000 ms
     * after the link reaches CONNECTED and then every 5000 ms.
     */
    static final int READ_RSSI_INTERVAL_MS = 5000;

    String mAddress = null;
    String mName = null;
    /**
     * Handle of the native counterpart. Each native* wrapper skips its call while this is 0, and
     * deinitialize sets it to 0.
     */
    long mNativeObject = 0;
    int mLastDisconnectReason = BleDisconnectNormal;
    Timer mReadRssiTimer = null;

    /**
     * The constructor replaces this default, and the value is asked for once through
     * RequestMtuTask after services are found.
     */
    int mMtu = 517;
    int mCoreConnectState = BlePeripheralDisconnected;
    /**
     * UUIDs whose notification descriptor write is queued but not yet confirmed. connect() clears
     * the list, onServicesDiscovered fills it and onDescriptorWrite empties it; when it becomes
     * empty during CONNECTING, the link becomes CONNECTED.
     */
    ArrayList<UUID> mPendingSubscriptionCharacteristics = new ArrayList<>();

    /**
     * When true, connect() bonds with the device before opening GATT and listens for bond state
     * broadcasts to finish the job.
     */
    boolean mBondable = true;

    /**
     * Pending GATT operations in FIFO order. mCurrentTask is the one waiting for its platform
     * callback, and while it is non-null processTasks starts nothing else.
     */
    private LinkedList<GattTask> mTaskQueue = new LinkedList<>();
    private GattTask mCurrentTask = null;
    private Handler mTaskHandler;

    /**
     * Keeps registration and unregistration paired. Unregistering a receiver that is not
     * registered throws IllegalArgumentException on Android.
     */
    private boolean mBtBondReceiverRegistered = false;

    /**
     * Takes the native handle and the settings that connect() needs; nothing connects until
     * connect() is called.
     */
    public Peripheral(long nativeObject, String address, String name, int mtu, boolean bondable)
    {
        mAddress = address;
        mName = name;
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mNativeObject = nativeObject;
        mMtu = mtu;
        mBondable = bondable;

        V_MISC(String.format("Peripheral.ctor: nativeObject: 0x%X, address: %s, name: %s, bondable: %b",
                            nativeObject, mAddress, mName, mBondable));

        // Handler() binds to the Looper of the thread that builds this object, so that thread must
        // have one. Task retries, deferred queue steps and the disconnect after a failed
        // subscription all run there.
        mTaskHandler = new Handler();
    }

    /**
     * Returns whether a connection attempt was started, not whether the link is up; CONNECTED
     * arrives later through nativeOnConnectionStateChanged. There are three paths: reconnect
     * through an existing GATT handle, open GATT now when not bondable or already bonded, or
     * create a bond and let mBtBondStateReceiver open GATT on BOND_BONDED.
     */
    public synchronized boolean connect(){
        V_CONN(String.format("++Peripheral.connect[%s, %s]: mGatt: %s", mName, mAddress, mGatt));

        // getConnectionState returns platform values. BluetoothProfile.STATE_CONNECTED and
        // BlePeripheralConnected are both 2, so this test means the platform link is already up.
        if(getConnectionState() == BlePeripheralConnected) {
            V_CONN(String.format("Peripheral.connect[%s, %s]: already connected", mName, mAddress) );
            return true;
        }

        // Cleared so that a new attempt does not wait on subscriptions left from an earlier one;
        // onServicesDiscovered fills it again.
        mPendingSubscriptionCharacteristics.clear();
        boolean success = true;

        if(null != mGatt) {     // already initiated a connection previously
            // The handle survives a link loss, because onConnectionStateChange only closes it
            // after a requested disconnect. Reconnecting through it keeps this object as the
            // callback, and the same discovery and subscription steps follow.
            success = mGatt.connect();  // attempt to reconnect
            if(!success) CLogger.Warn(String.format("Peripheral.connect[%s, %s]: failed to reconnect", mName, mAddress));
        }
        else {  // need to initiate connection and configure notification subscriptions

            BluetoothDevice device = mAdapter.getRemoteDevice(mAddress);
            if(null != device) {    // right now not trying to trigger device scanning
                // Registered before any bond is created, so the BOND_BONDED broadcast that
                // finishes this attempt has a listener.
                if(mBondable)
                    registerBluetoothBondListener();    // notify of bonding state

                int bondState = device.getBondState();
                V_CONN(String.format("Peripheral.connect[%s, %s]: current bond state: %d, bondable: %b",
                        mName, mAddress, bondState, mBondable));

                // Example: bondable with BOND_NONE goes to createBond below. Not bondable goes
                // straight to connectGatt whatever the bond state is.
                if(!mBondable || bondState == BluetoothDevice.BOND_BONDED) {    // already bonded or not bondable, just connect
                    V_CONN(String.format("Peripheral.connect[%s, %s]: peripheral already bonded or not bondable, create GATT connection", mName, mAddress));

                    // autoConnect false asks for a direct connection, and passing this object
                    // routes every GATT callback here.
                    mGatt = device.connectGatt(com.beldanix.onsight.supportclasses.Context.GetApplicationContext(), false, this);
                    if(null == mGatt) {
                        CLogger.Warn(String.format("Peripheral.connect[%s, %s]: failed to start connection", mName, mAddress));
                        success = false;
                    }
                    else {
                        V_CONN(String.format("Peripheral.connect[%s, %s]: start connecting", mName, mAddress));
                        mCoreConnectState = BlePeripheralConnecting;
                    }
                }
                else {
                    switch (bondState) {
                        case BluetoothDevice.BOND_BONDING: {
                            // bonding in progress: BluetoothDevice.ACTION_BOND_STATE_CHANGED intent will result in connect
                            success = false;
                            break;
                        }
                        case BluetoothDevice.BOND_NONE: {
                            success = device.createBond();
                            if (!success) {
                                CLogger.Error(String.format("Peripheral.connect[%s, %s]: failed to create bond", mName, mAddress));
                            } else {
                                V_CONN(String.format("Peripheral.connect[%s, %s]: bonding started, wait for BONDED notification to connect GATT", mName, mAddress));
                                // Setting CONNECTING here is what lets the bond receiver open GATT
                                // on BOND_BONDED, and what lets a later BOND_NONE be reported as
                                // BleDisconnectBondFailed.
                                mCoreConnectState = BlePeripheralConnecting;
                            }

                            break;
                        }
                        // Any bond state other than BONDING or NONE counts as a failed start.
                        default: {
                            success = false;
                            break;
                        }
                    }
                }
            }
            else {
                CLogger.Warn(String.format("Peripheral.connect[%s, %s]: failed to get remote device", mName, mAddress));
                success = false;
            }
        }

        V_CONN(String.format("--Peripheral.connect[%s, %s]: connection started: %b", mName, mAddress, success));
        return(success);
    }

    /**
     * Tears things down in two phases: state changes under the monitor, then native notifications
     * outside it. When anything changed, native code first gets DISCONNECTING. DISCONNECTED
     * follows at once if the link never reached CONNECTED; otherwise the platform's
     * STATE_DISCONNECTED callback reports it later.
     */
    public void disconnect(){

        V_CONN(String.format("++Peripheral.disconnect[%s, %s]: Gatt: %s, CoreConnectState: %d",
                mName, mAddress, mGatt, mCoreConnectState));

        boolean needCoreApiCallback = false;
        int internalState;

        synchronized (this) {
            // Done first so that no later RSSI read or queued write runs against a closing link. A
            // platform callback for the dropped task then only calls finishTask on an empty queue.
            stopReadRssiTimer();
            setCurrentTask(null);
            mTaskQueue.clear();

            BluetoothDevice device = mAdapter.getRemoteDevice(mAddress);

            // if a gatt connection exists, disconnect from it
            if (mGatt != null) {
                V_CONN(String.format("Peripheral.disconnect[%s, %s]: state: %d, disconnect from device",
                        mName, mAddress, getConnectionState()));

                // Example: called during CONNECTING, for instance mid-subscription, the handle is
                // closed now and the state becomes DISCONNECTED. Called while CONNECTED, the
                // handle stays open so onConnectionStateChange can close it when the platform
                // confirms.
                mGatt.disconnect();
                if(mCoreConnectState != BlePeripheralConnected){
                    mGatt.close();
                    mGatt = null;
                    mCoreConnectState = BlePeripheralDisconnected;
                }
                else {
                    mCoreConnectState = BlePeripheralDisconnecting;
                }

                needCoreApiCallback = true;
            }
            else if (device != null && device.getBondState() != BluetoothDevice.BOND_BONDED) {
                V_CONN(String.format("Peripheral.disconnect[%s, %s]: device was never bonded, move to disconnected state",
                        mName, mAddress));

                mCoreConnectState = BlePeripheralDisconnected;
                needCoreApiCallback = true;
            }
            else
                V_CONN(String.format("Peripheral.disconnect[%s, %s]: not connected", mName, mAddress));


            // Dropped on every path, so getCharacteristic returns null until services are
            // discovered again.
            mGattService = null;
            // Copied under the lock so the notification below uses the state this call left, even
            // if a callback changes it in the meantime.
            internalState = mCoreConnectState;
        }

        // notify Core on state change - at this point either the disconnect callback is still coming, or the
        // state has been explicitly changed to disconnected
        if(needCoreApiCallback) {
            // mLastDisconnectReason holds whatever a failing step recorded, or BleDisconnectNormal
            // for a plain request after a clean connect.
            nativeOnConnectionStateChanged(mLastDisconnectReason, BlePeripheralDisconnecting);
            if(internalState == BlePeripheralDisconnected){
                nativeOnConnectionStateChanged(mLastDisconnectReason, BlePeripheralDisconnected);
            }
        }

        V_CONN(String.format("--Peripheral.disconnect[%s, %s]", mName, mAddress));
    }

    /* Called from Core to indicate that no more API calls will be coming in, release native pointer and
    *  clean up internal state by disconnecting from any device that is connected.
    */
    public synchronized void deinitialize(){

        V_CONN(String.format("++Peripheral.deinitialize: Gatt: %s, GattService: %s, NativeObject: 0x%X", mGatt, mGattService, mNativeObject));

        // Closed at once instead of waiting for the platform's callback, which
        // onConnectionStateChange would ignore anyway once mNativeObject is 0.
        if(mGatt != null){
            mGatt.disconnect();
            mGatt.close();
            mGatt = null;
        }

        mGattService = null;
        // From here on each native* wrapper does nothing and onConnectionStateChange returns
        // early.
        mNativeObject = 0;

        stopReadRssiTimer();
        unregisterBluetoothBondListener();

        V_CONN(String.format("--Peripheral.deinitialize"));
    }

    /**
     * While CONNECTED, queues an RSSI read every READ_RSSI_INTERVAL_MS; onReadRemoteRssi reports
     * it and finishes the task.
     */
    private synchronized void startReadRssiTimer() {
        // Cancels any earlier timer, so repeated CONNECTED transitions never leave two timers
        // queueing reads.
        stopReadRssiTimer();
        mReadRssiTimer = new Timer("ReadRssiTimer");
        mReadRssiTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread. queueTask is synchronized, so the read joins the
                // queue behind any pending task and is only issued after the current operation's
                // callback.
                queueTask(new ReadRssiTask());
            }
        }, READ_RSSI_INTERVAL_MS, READ_RSSI_INTERVAL_MS);
    }

    private synchronized void stopReadRssiTimer() {
        if (mReadRssiTimer != null) {
            // Timer.cancel stops future runs; a run already under way can still queue one more
            // ReadRssiTask, and that task fails to start once the GATT handle is gone.
            mReadRssiTimer.cancel();
            mReadRssiTimer = null;
        }
    }

    private synchronized void registerBluetoothBondListener() {
        if(!mBtBondReceiverRegistered) {
            // Listens app-wide for bond changes of every device; the receiver filters them by
            // mAddress.
            com.beldanix.onsight.supportclasses.Context.GetApplicationContext().registerReceiver(mBtBondStateReceiver,
                    new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));

            mBtBondReceiverRegistered = true;
        }
    }

    private synchronized void unregisterBluetoothBondListener(){
        if(mBtBondReceiverRegistered){
            com.beldanix.onsight.supportclasses.Context.GetApplicationContext().unregisterReceiver(mBtBondStateReceiver);
            mBtBondReceiverRegistered = false;
        }
    }

    /** returns one of BluetoothProfile.STATE_CONNECTED, BluetoothProfile.STATE_CONNECTING,
     *  BluetoothProfile.STATE_DISCONNECTING, and BluetoothProfile.STATE_DISCONNECTED
     */
    public int getConnectionState(){

        // Asks the platform rather than reading mCoreConnectState. Without a GATT handle it
        // returns DISCONNECTED without asking, so a peripheral that is still bonding reads as
        // disconnected.
        BluetoothManager btManager = (BluetoothManager) com.beldanix.onsight.supportclasses.Context.GetBluetoothService();

        if(null != mGatt && null != mAdapter){
            BluetoothDevice device = mAdapter.getRemoteDevice(mAddress);
            if(device != null) {
                return btManager.getConnectionState(device, BluetoothProfile.GATT);
            }
        }

        return BluetoothProfile.STATE_DISCONNECTED;
    }

    /**
     * Only changes the address used for later device lookups and bond filtering; an open GATT
     * handle keeps its device.
     */
    public void setAddress(String address){
        mAddress = address;
    }

    /**
     * Returns null for a malformed UUID string, which is logged as an error. It also returns null
     * when the characteristic is missing or services have not been discovered yet.
     */
    private BluetoothGattCharacteristic getCharacteristic(String uuidString){
        BluetoothGattCharacteristic characteristic = null;
        try {
            UUID uuid = UUID.fromString(uuidString);
            characteristic = getCharacteristic(uuid);
        }
        catch(IllegalArgumentException ex) {
            CLogger.Error(String.format("Peripheral.getCharacteristic: invalid UUID string %s", uuidString));
            return null;
        }

        return characteristic;
    }

    private BluetoothGattCharacteristic getCharacteristic(UUID uuid){

        if(mGattService != null){
            return mGattService.getCharacteristic(uuid);
        }
        else{
            return null;
        }
    }

    /**
     * Moves processTasks onto the Handler thread after delayMs, so the caller finishes before the
     * next task starts.
     */
    private void processTasks(int delayMs){

        mTaskHandler.postDelayed(new Runnable() {
            public void run() {
                processTasks();
            }
        }, delayMs);
    }

    /**
     * Starts mCurrentTask and decides what comes next. A failed start is retried after
     * mRetryIntervalMs while mNumberRetries is positive; when retries run out, the task is dropped
     * and the queue moves on. A started task that expects a callback stays current until
     * finishTask, and one that expects none is cleared and the next one is started through the
     * Handler.
     */
    private synchronized void executeCurrent(){

        V_TASK(String.format("++Peripheral.executeCurrent[%s, %s]: current task %s", mName, mAddress, mCurrentTask));

        if(mCurrentTask != null) {
            boolean success = mCurrentTask.execute();

            if (!success) {
                // Example: with mNumberRetries 2 and the default 50 ms, a task that always fails
                // runs three times, 50 ms apart, and is then dropped. With the default of 0
                // retries, one failure drops it.
                if (mCurrentTask.mNumberRetries > 0) {
                    V_TASK(String.format("Peripheral.executeCurrent[%s, %s]: current task %s failed, try %d more times with %dms delay",
                            mName, mAddress, mCurrentTask, mCurrentTask.mNumberRetries, mCurrentTask.mRetryIntervalMs));

                    mCurrentTask.mNumberRetries--;
                    // mCurrentTask stays set during the delay, so processTasks starts nothing
                    // else. If disconnect clears it first, this retry finds null and does nothing.
                    mTaskHandler.postDelayed(new Runnable() {
                        public void run() {
                            executeCurrent();
                        }
                    }, mCurrentTask.mRetryIntervalMs);
                }
                else {
                    CLogger.Error(String.format("Peripheral.executeCurrent[%s, %s]: current task %s failed", mName, mAddress, mCurrentTask));
                    // A subscription that can't be started fails the connection, as a failed
                    // descriptor write does. The task is dropped and the queue goes on.
                    if ((mCurrentTask instanceof SetSubscriptionTask) && (mCoreConnectState == BlePeripheralConnecting)) {
                        mLastDisconnectReason = BleDisconnectNotificationSubscriptionFailed;
                        // Posted, so disconnect runs only after this method has dropped the task
                        // and moved the queue on.
                        mTaskHandler.post(new Runnable() {
                            public void run() {
                                disconnect();
                            }
                        });
                    }
                    // Cleared before processTasks(0) so the deferred call can take the next task.
                    mCurrentTask = null;
                    processTasks(0);
                }
            }
            else if (!mCurrentTask.callbackExpected())
            {
                V_TASK(String.format("Peripheral.executeCurrent[%s, %s]: current task %s succeeded, no callback expected", mName, mAddress, mCurrentTask));
                mCurrentTask = null;
                mTaskHandler.postDelayed(new Runnable() {
                    public void run() {
                        processTasks();
                    }
                }, 0);
            }
            else
                V_TASK(String.format("Peripheral.executeCurrent[%s, %s]: current task %s succeeded", mName, mAddress, mCurrentTask));
        }
    }

    /**
     * Each callback that answers a GATT request calls this to clear the current task and start the
     * next. Callbacks that answer no request, such as onCharacteristicChanged, must not call it,
     * or a task still waiting would be abandoned.
     */
    protected synchronized void finishTask(){
        setCurrentTask(null);
        processTasks();
    }

    private synchronized void processTasks() {

        if(null != mCurrentTask)  // a task is in progress, do nothing
            return;

        // pollFirst returns null on an empty queue, and the processor then stays idle until the
        // next queueTask.
        mCurrentTask = mTaskQueue.pollFirst();
        V_TASK(String.format("Peripheral.processTasks[%s, %s]: %d pending tasks, next: %s", mName, mAddress, mTaskQueue.size(), mCurrentTask));

        if(mCurrentTask != null)
            executeCurrent();
    }

    private synchronized void queueTask(GattTask task) {
        queueTask(task, true);
    }

    /**
     * With processNow false, onServicesDiscovered can build the whole startup sequence before any
     * of it runs, and disconnect() can throw it away if verification fails.
     */
    private synchronized void queueTask(GattTask task, boolean processNow){

        mTaskQueue.add(task);
        if(processNow)
            processTasks();
    }

    private synchronized void setCurrentTask(GattTask task) {
        mCurrentTask = task;
    }


    /**
     * Returns true once the write is queued; the result arrives later through
     * onCharacteristicWrite and nativeOnCharacteristicWrite. It is refused unless the core state
     * is CONNECTED, which means after every startup subscription has been confirmed.
     */
    private boolean writeCharacteristic(String sUuid, byte[] value){

        V_WRITE(String.format("++Peripheral.writeCharacteristic[%s, %s]: UUID: %s, Value Length: %d, #pending: %d",
                mName, mAddress, sUuid,  value != null? value.length : -1, mTaskQueue.size()));

        boolean success = true;

        if(BlePeripheralConnected != mCoreConnectState){
            CLogger.Warn(String.format("Peripheral.writeCharacteristic[%s, %s]: not connected", mName, mAddress));
            success = false;
        }

        if(success){
            BluetoothGattCharacteristic characteristic = getCharacteristic(sUuid);

            if(characteristic != null) {
                queueTask(new WriteCharacteristicTask(characteristic, value));
                V_WRITE(String.format("--Peripheral.writeCharacteristic[%s, %s]: write task queued", mName, mAddress));
            }
            else {
                CLogger.Warn(String.format("Peripheral.writeCharacteristic[%s, %s]: couldn't retrieve characteristic %s",
                                            mName, mAddress, sUuid));
                success = false;
            }
        }

        return success;
    }

    /**
     * Same rules as writeCharacteristic: CONNECTED only, and true means queued. The value arrives
     * through onCharacteristicRead.
     */
    private boolean readCharacteristic(String sUuid) {

        V_READ(String.format("++Peripheral.readCharacteristic[%s, %s]: UUID: %s, pending: %d", mName, mAddress, sUuid, mTaskQueue.size()));

        boolean success = true;
        if(BlePeripheralConnected != mCoreConnectState){
            CLogger.Warn(String.format("Peripheral.readCharacteristic[%s, %s]: not connected", mName, mAddress));
            success = false;
        }

        if(success){
            BluetoothGattCharacteristic characteristic = getCharacteristic(sUuid);
            if(characteristic != null) {
                queueTask(new ReadCharacteristicTask(characteristic));
                V_READ(String.format("--Peripheral.readCharacteristic[%s, %s]: read task queued", mName, mAddress, sUuid, mTaskQueue.size()));
            }
            else {
                CLogger.Warn(String.format("Peripheral.readCharacteristic[%s, %s]: couldn't retrieve characteristic %s",
                                            mName, mAddress, sUuid));
                success = false;
            }
        }

        return success;
    }

    /**
     * Subscribing takes two steps. setCharacteristicNotification makes the local stack deliver
     * notifications, and writing the Client Characteristic Configuration descriptor asks the
     * peripheral to send them. Returns false with no GATT handle, with no such descriptor, or at
     * the first step that fails.
     */
    private boolean SetSubscriptionEnable(BluetoothGattCharacteristic characteristic, boolean enable){
        boolean success = true;
        BluetoothGattService service = characteristic.getService();
        V_CONN(String.format("++Peripheral.SetSubscriptionEnabled[%s, %s]: characteristic: %s, service: %s, enable: %b, IsSubscribable: %b",
                mName, mAddress, characteristic.getUuid(), characteristic.getService(), enable, IsSubscribable(characteristic)));

        if(null != mGatt && IsSubscribable(characteristic)) {

            BluetoothGattDescriptor subscriptionDescriptor = characteristic.getDescriptor(CubeGattService.ClientCharacteristicConfigurationUuid);

            success = mGatt.setCharacteristicNotification(characteristic, enable);
            if (!success) {
                CLogger.Warn(String.format("Peripheral.SetSubscriptionEnable[%s, %s]: failed to set notification state (characteristic: %s)",
                                            mName, mAddress, characteristic.getUuid().toString()) );
            }
            else {
                success = subscriptionDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (!success) {
                    CLogger.Warn(String.format("Peripheral.SetSubscriptionEnable[%s, %s]: failed to set descriptor value (characteristic: %s)",
                                                mName, mAddress, characteristic.getUuid().toString()));
                }
                else {
                    success = mGatt.writeDescriptor(subscriptionDescriptor);    // completion is reported in onDescriptorWrite
                    if (!success) {
                        CLogger.Warn(String.format("Peripheral.SetSubscriptionEnable[%s, %s]: failed to write descriptor (characteristic: %s)",
                                                    mName,  mAddress, characteristic.getUuid().toString()));
                    }
                    else {
                        V_CONN(String.format("--Peripheral.SetSubscriptionEnable[%s, %s]: subscription %s for characteristic: %s",
                                mName, mAddress, enable ? "enabled" : "disabled", characteristic.getUuid().toString()));
                    }
                }
            }
        }
        else
            success = false;

        return success;
    }

    // Checks that the device characteristic matches the required one and has all of its descriptors
    private boolean VerifyDescriptors(BluetoothGattCharacteristic deviceChar, BluetoothGattCharacteristic requiredCharacteristic){

        if(!deviceChar.getUuid().equals(requiredCharacteristic.getUuid()))
            return false;

        // Only descriptors listed in the template are checked. Extra descriptors on the device are
        // ignored, and a template characteristic with none passes on the UUID match alone.
        List<BluetoothGattDescriptor> requiredDescriptors = requiredCharacteristic.getDescriptors();
        for(BluetoothGattDescriptor desc : requiredDescriptors){
            UUID uuid = desc.getUuid();
            BluetoothGattDescriptor deviceDesc = deviceChar.getDescriptor(uuid);

            if(deviceDesc == null)
                return false;
        }

        return true;
    }

    /**
     * A characteristic counts as subscribable exactly when it carries the Client Characteristic
     * Configuration descriptor, whatever its properties say.
     */
    private boolean IsSubscribable(BluetoothGattCharacteristic characteristic){
        BluetoothGattDescriptor desc = characteristic.getDescriptor(CubeGattService.ClientCharacteristicConfigurationUuid);
        return desc != null ? true : false;
    }


    /**
     * Maps platform link events to core states and tells native code the result after leaving the
     * monitor. Platform CONNECTED only moves the core to CONNECTING, because services still have
     * to be discovered and subscribed; onDescriptorWrite sets CONNECTED.
     */
    public void onConnectionStateChange (BluetoothGatt gatt, int status, int newState){

        int coreConnectState;
        int disconnectReason;

        synchronized (this) {
            V_CONN(String.format("++Peripheral.onConnectionStateChange[%s, %s]: status: %d, newState: %d, coreState: %d, nativeObject: 0x%X",
                    mName, mAddress, status, newState, mCoreConnectState, mNativeObject));

            if(mNativeObject == 0){ // in process of deinitializing, ignore callback
                CLogger.Warn(String.format("Peripheral.onConnectionStateChange: deinitialized, ignore connection state"));
                return;
            }

            // A non-success status ends the attempt outright, and the handle is closed so a later
            // connect() builds a new one. The reason becomes InitialConnectFailed only during
            // CONNECTING; otherwise the previous reason is reported.
            if(status != BluetoothGatt.GATT_SUCCESS) {
                CLogger.Warn(String.format("Peripheral.onConnectionStateChange[%s, %s]: connection error %d, new state: %d", mName, mAddress, status, newState));
                if(mGatt != null){
                    mGatt.close();
                    mGatt = null;
                }

                if(mCoreConnectState == BlePeripheralConnecting)
                    mLastDisconnectReason = BleDisconnectInitialConnectFailed;

                mCoreConnectState = BlePeripheralDisconnected;
            } else {

                switch (newState) {
                    case BluetoothGatt.STATE_CONNECTING: {
                        break;
                    }

                    case BluetoothGatt.STATE_CONNECTED: {

                        mCoreConnectState = BlePeripheralConnecting;
                        mLastDisconnectReason = BleDisconnectNormal;
                        // Setup continues in onServicesDiscovered.
                        mGatt.discoverServices();
                        break;
                    }
                    case BluetoothGatt.STATE_DISCONNECTING: {
                        break;
                    }
                    case BluetoothGatt.STATE_DISCONNECTED: {

                        // Only a disconnect() made while CONNECTED closes the handle here. After a
                        // link loss nobody asked for, the handle is kept so connect() can
                        // reconnect through it.
                        if (mCoreConnectState == BlePeripheralDisconnecting && mGatt != null) {
                            V_CONN(String.format("Peripheral.onConnectionState[%s, %s]: close GATT connection", mName, mAddress));

                            mGatt.close();
                            mGatt = null;
                        }

                        mCoreConnectState = BlePeripheralDisconnected;
                    }
                }
            }

            // Example: a link loss while CONNECTED reports BleDisconnectNormal with DISCONNECTED,
            // stops RSSI polling and empties the queue.
            coreConnectState = mCoreConnectState;
            disconnectReason = mLastDisconnectReason;
            if (coreConnectState == BlePeripheralDisconnected) {
                stopReadRssiTimer();
                // No callback comes for a task of a dropped link, so none is left waiting.
                setCurrentTask(null);
                mTaskQueue.clear();
            }
        }

        nativeOnConnectionStateChanged(disconnectReason, coreConnectState);
    }

    /**
     * Checks the peripheral against the template and builds the startup task sequence:
     * RequestMtuTask first, then one SetSubscriptionTask for each subscribable characteristic, in
     * template order. Nothing runs until every characteristic is verified; on the first failure
     * the loop stops and disconnect() clears whatever was queued.
     */
    public void onServicesDiscovered (BluetoothGatt gatt, int status){

        boolean verified = true;

        synchronized (this) {
            V_CONN(String.format("++Peripheral.onServicesDiscovered[%s, %s]: status: %d", mName, mAddress, status));

            if (status != BluetoothGatt.GATT_SUCCESS) {
                CLogger.Warn(String.format("Peripheral.onServicesDiscovered[%s, %s]: failed to discover services, error: %d", mName, mAddress, status));
                mLastDisconnectReason = BleDisconnectInvalidService;
                verified = false;
            } else {
                // Only the service matching CubeGattService.ServiceUuid is used; if it is missing,
                // the reason becomes BleDisconnectInvalidService.
                mGattService = gatt.getService(CubeGattService.ServiceUuid);

                if(null != mGattService) {
                    queueTask(new RequestMtuTask(mMtu), false);
                    mLastDisconnectReason = BleDisconnectNormal;

                    BluetoothGattService templateService = CubeGattService.getService();
                    List<BluetoothGattCharacteristic> requiredCharacteristics = templateService.getCharacteristics();

                    for (BluetoothGattCharacteristic characteristic : requiredCharacteristics) {

                        // verify each characteristic
                        BluetoothGattCharacteristic deviceChar = mGattService.getCharacteristic(characteristic.getUuid());
                        if (deviceChar == null) {
                            verified = false;
                            mLastDisconnectReason = BleDisconnectMissingCharacteristic;
                            CLogger.Warn(String.format("Peripheral.onServicesDiscovered[%s, %s]: missing required characteristic: %s",
                                                        mName, mAddress, characteristic.getUuid().toString()));
                        } else {
                            verified = VerifyDescriptors(deviceChar, characteristic);
                            if (!verified) {
                                CLogger.Warn(String.format("Peripheral.onServicesDiscovered[%s, %s]: missing required descriptor of characteristic: %s",
                                                            mName, mAddress, characteristic.getUuid().toString()));
                                mLastDisconnectReason = BleDisconnectMissingDescriptor;
                            }
                            else {
                                // queue a notification subscription for each subscribable characteristic
                                if(IsSubscribable(deviceChar)){
                                    // Recorded as the task is queued, so the pending list counts
                                    // each subscription that onDescriptorWrite must confirm before
                                    // CONNECTED.
                                    mPendingSubscriptionCharacteristics.add(deviceChar.getUuid());
                                    queueTask(new SetSubscriptionTask(deviceChar, true), false);
                                }
                            }
                        }

                        // Stopping at the first failure keeps mLastDisconnectReason set to that
                        // characteristic's problem.
                        if(!verified)
                            break;

                        V_CONN(String.format("Peripheral.onServicesDiscovered[%s, %s]: characteristic %s verified", mName, mAddress, deviceChar.getUuid().toString()));
                    }
                }
                else {
                    mLastDisconnectReason = BleDisconnectInvalidService;
                    verified = false;
                }
            }
        }

        if(!verified) {
            CLogger.Warn(String.format("--Peripheral.onServicesDiscovered[%s, %s]: failed to enumerate service, disconnected", mName, mAddress));

            // Called outside the monitor. The core state is CONNECTING here, so disconnect closes
            // the handle at once and reports DISCONNECTING, then DISCONNECTED.
            disconnect();
        }
        else {
            V_CONN(String.format("--Peripheral.onServicesDiscovered[%s, %s]: GATT service verified", mName, mAddress));
            // Starts the MTU request; each later task starts when the callback for the one before
            // it calls finishTask.
            processTasks();
        }
    }


    /**
     * Passes the negotiated MTU and status to native code, then starts the next queued task, which
     * during setup is the first subscription.
     */
    public void onMtuChanged (BluetoothGatt gatt, int mtu, int status){
        super.onMtuChanged(gatt, mtu, status);
        V_CONN(String.format("Peripheral.onMtuChanged[%s, %s]: MTU: %d, status: %d", mName, mAddress, mtu, status));
        nativeOnMtuChanged(status, mtu);
        finishTask();
    }

    /**
     * Passes the RSSI and status to native code and ends the ReadRssiTask that asked for them.
     */
    public void onReadRemoteRssi (BluetoothGatt gatt, int rssi, int status){

        super.onReadRemoteRssi(gatt, rssi, status);
        V_MISC( String.format("Peripheral.onReadRemoteRssi[%s, %s]: RSSI: %d, status: %d", mName, mAddress, rssi, status));
        nativeOnRssiRead(status, rssi);
        finishTask();
    }

    /**
     * An unsolicited notification answers no queued task, so finishTask is not called.
     */
    public void onCharacteristicChanged (BluetoothGatt gatt, BluetoothGattCharacteristic characteristic){

        super.onCharacteristicChanged(gatt, characteristic);
        V_READ(String.format("Peripheral.onCharacteristicChanged[%s, %s]: characteristic: %s", mName, mAddress, characteristic.getUuid().toString()));
        nativeOnCharacteristicChanged(characteristic.getUuid().toString(), characteristic.getValue());
    }

    /**
     * Passes the status, UUID and value read to native code, then frees the queue for the next
     * task.
     */
    public void onCharacteristicRead (BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status){

        super.onCharacteristicRead(gatt, characteristic, status);
        V_READ(String.format("Peripheral.onCharacteristicRead[%s, %s]: characteristic: %s, status: %d", mName, mAddress, characteristic.getUuid().toString(), status));
        nativeOnCharacteristicRead(status, characteristic.getUuid().toString(), characteristic.getValue());
        finishTask();
    }

    /**
     * Reports the value the characteristic object holds, which is the one set by
     * WriteCharacteristicTask just before the write.
     */
    public void onCharacteristicWrite (BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        super.onCharacteristicWrite(gatt, characteristic, status);
        V_WRITE(String.format("Peripheral.onCharacteristicWrite[%s, %s]: characteristic: %s, status: %d", mName, mAddress, characteristic.getUuid().toString(), status));
        nativeOnCharacteristicWrite(status, characteristic.getUuid().toString(), characteristic.getValue());
        finishTask();
    }

    /**
     * Ends the current task without passing anything to native code.
     */
    public void onDescriptorRead (BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status){
        super.onDescriptorRead(gatt, descriptor, status);
        V_READ(String.format("Peripheral.onDescriptorRead[%s, %s]: descriptor: %s, status: %d", mName, mAddress, descriptor.getUuid().toString(), status));
        finishTask();
    }

    /**
     * Finishes one subscription of the startup sequence. Only Client Characteristic Configuration
     * writes during CONNECTING count: a failure records
     * BleDisconnectNotificationSubscriptionFailed, and a success removes that characteristic from
     * the pending list. Example: with A and B pending, A's success leaves B and the state
     * CONNECTING, and B's success leaves none and makes it CONNECTED.
     */
    public void onDescriptorWrite (BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        V_WRITE(String.format("Peripheral.onDescriptorWrite[%s, %s]: descriptor: %s, status: %d", mName, mAddress, descriptor.getUuid().toString(), status));

        int coreConnectState;
        int disconnectReason;

        synchronized (this) {

            UUID descriptorUuid = descriptor.getUuid();
            if (descriptorUuid.equals(CubeGattService.ClientCharacteristicConfigurationUuid) && mCoreConnectState == BlePeripheralConnecting) {
                // a subscription descriptor write completed, check if all are complete

                if(status != BluetoothGatt.GATT_SUCCESS){
                    // failed to subscribe, close up
                    CLogger.Warn(String.format("Peripheral.onDescriptorWrite[%s, %s]: failed to enable subscription, connection failed", mName, mAddress));
                    mLastDisconnectReason = BleDisconnectNotificationSubscriptionFailed;
                }
                else {
                    // find and remove characteristic from list of characteristics with pending subscription states
                    ArrayList<UUID> removeCharacteristics = new ArrayList<>();
                    // Collected first and removed afterwards, because removing from the list
                    // inside a for-each loop over it would throw ConcurrentModificationException.
                    for (UUID uuid : mPendingSubscriptionCharacteristics) {
                        if (uuid.equals(descriptor.getCharacteristic().getUuid()))
                            removeCharacteristics.add(uuid);
                    }

                    // no Exception if uuid doesn't exist in list
                    if(!removeCharacteristics.isEmpty() && mPendingSubscriptionCharacteristics.removeAll(removeCharacteristics)) {
                        V_CONN(String.format("Peripheral.onDescriptorWrite[%s, %s]: subscription complete for characteristic %s, %d remaining", mName, mAddress, descriptor.getCharacteristic().getUuid().toString(), mPendingSubscriptionCharacteristics.size()));
                    }

                    if(mPendingSubscriptionCharacteristics.size() == 0) {
                        V_CONN(String.format("Peripheral.onDescriptorWrite[%s, %s]: all subscriptions complete, connected!", mName, mAddress));
                        mCoreConnectState = BlePeripheralConnected;
                    }
                }
            }

            disconnectReason = mLastDisconnectReason;
            coreConnectState = mCoreConnectState;
        }

        // disconnect outside of synchronized block
        if(disconnectReason != BleDisconnectNormal){
            disconnect();
        }
        else if(coreConnectState == BlePeripheralConnected){
            startReadRssiTimer();
            // RSSI polling starts first, so its first read comes READ_RSSI_INTERVAL_MS after this
            // CONNECTED report.
            nativeOnConnectionStateChanged(BleDisconnectNormal, mCoreConnectState);
        }

        // Called on every path, so the descriptor write that was the current task always frees the
        // queue. After disconnect the queue is empty and nothing starts.
        finishTask();
    }

    /**
     * No task here starts a reliable write, so there is no task to finish.
     */
    public void onReliableWriteCompleted (BluetoothGatt gatt, int status){
        V_WRITE(String.format("Peripheral.onReliableWriteCompleted[%s, %s]: status: %d", mName, mAddress, status));
    }

    /**
     * Each wrapper below drops the event while mNativeObject is 0, so no callback reaches native
     * code after deinitialize.
     */
    private void nativeOnConnectionStateChanged(int reason, int state) {
        if (mNativeObject != 0) {
            nativeOnConnectionStateChanged(mNativeObject, reason, state);
        }
    }

    private void nativeOnMtuChanged(int status, int mtu){
        if (mNativeObject != 0) {
            nativeOnMtuChanged(mNativeObject, status, mtu);
        }
    }

    private void nativeOnRssiRead(int status, int rssi) {
        if(mNativeObject != 0) {
            nativeOnRssiRead(mNativeObject, status, rssi);
        }
    }

    private void nativeOnCharacteristicRead(int status, String uuid, byte[] value){
        if(mNativeObject != 0) {
            nativeOnCharacteristicRead(mNativeObject, status, uuid, value);
        }
    }

    private void nativeOnCharacteristicWrite(int status, String uuid, byte[] value){
        if(mNativeObject != 0) {
            nativeOnCharacteristicWrite(mNativeObject, status, uuid, value);
        }
    }

    private void nativeOnCharacteristicChanged(String uuid, byte[] value) {
        if(mNativeObject != 0) {
            nativeOnCharacteristicChanged(mNativeObject, uuid, value);
        }
    }

    /**
     * With its switch on, each helper logs through CLogger.Verb in release builds and through
     * android.util.Log.v in debug builds.
     */
    static void V_MISC(String message) {
        if(VERBOSE_MISC){if (!BuildConfig.DEBUG) {CLogger.Verb(TAG, message);} else {android.util.Log.v(TAG, message);}}
    }

    static void V_READ(String message) {
        if(VERBOSE_READ){if (!BuildConfig.DEBUG) {CLogger.Verb(TAG, message);} else {android.util.Log.v(TAG, message);}}
    }

    static void V_WRITE(String message) {
        if(VERBOSE_WRITE) {if (!BuildConfig.DEBUG) {CLogger.Verb(TAG, message);} else {android.util.Log.v(TAG, message);}}
    }

    static void V_CONN(String message) {
        if(VERBOSE_CONNECTION){if (!BuildConfig.DEBUG) { CLogger.Verb(TAG, message);} else {android.util.Log.v(TAG, message);}}
    }

    static void V_TASK(String message) {
        if(VERBOSE_TASK){if (!BuildConfig.DEBUG) { CLogger.Verb(TAG, message);} else {android.util.Log.v(TAG, message);}}
    }


    /**
     * One queued GATT operation. execute returns whether the platform accepted the request.
     * mNumberRetries and mRetryIntervalMs drive the retries in executeCurrent, and
     * callbackExpected tells it whether to wait for finishTask.
     */
    abstract class GattTask {
        public int mNumberRetries = 0;
        public int mRetryIntervalMs = 50;

        public GattTask() {}

        public abstract boolean execute();

        /**
         * Every task here keeps this default, so each one waits for its matching callback.
         */
        public boolean callbackExpected(){
            return true;
        }
    }


    /**
     * A setup step: if a start fails after its retries during CONNECTING, executeCurrent fails the
     * whole connection.
     */
    class SetSubscriptionTask extends GattTask {
        BluetoothGattCharacteristic mCharacteristic;
        boolean mSubscriptionEnable;

        public SetSubscriptionTask(BluetoothGattCharacteristic characteristic, boolean enable){
            mCharacteristic = characteristic;
            mSubscriptionEnable = enable;
        }

        public boolean execute() {

            return SetSubscriptionEnable(mCharacteristic, mSubscriptionEnable);
        }
    }

    class ReadCharacteristicTask extends GattTask {
        BluetoothGattCharacteristic mCharacteristic;

        public ReadCharacteristicTask(BluetoothGattCharacteristic characteristic) {
            mCharacteristic = characteristic;
        }

        /**
         * Returns false without a GATT handle, so a task that outlives the connection counts as a
         * failed start.
         */
        public boolean execute() {
            boolean success = false;

            if (mGatt != null)
                success = mGatt.readCharacteristic(mCharacteristic);

            return success;
        }
    }

    class WriteCharacteristicTask extends GattTask {
        BluetoothGattCharacteristic mCharacteristic;
        byte[] mValue;

        public WriteCharacteristicTask(BluetoothGattCharacteristic characteristic, byte[] value) {
            mCharacteristic = characteristic;
            mValue = value;
        }

        public boolean execute() {
            boolean success = false;

            // setValue puts the bytes on the shared characteristic object just before the write,
            // so each queued write sends its own value even when several target the same
            // characteristic.
            if (mGatt != null)
                success = mCharacteristic.setValue(mValue) && mGatt.writeCharacteristic(mCharacteristic);

            return success;
        }
    }

    class ReadRssiTask extends GattTask {
        public boolean execute() {
            // The result arrives in onReadRemoteRssi, which finishes the task.
            return mGatt != null && mGatt.readRemoteRssi();
        }
    }

    class RequestMtuTask extends GattTask {
        int mMtu;

        public RequestMtuTask(int mtu){
            super();
            mMtu = mtu;
        }

        /**
         * The result arrives in onMtuChanged, which finishes the task.
         */
        public boolean execute(){
            boolean success = false;
            if(mGatt != null){
                success = mGatt.requestMtu(mMtu);
            }

            return success;
        }
    }

    /**
     * Reacts only to bond changes of this peripheral, matched by address without regard to case.
     * It runs the second half of a bonding connect: BONDED opens GATT, and NONE during CONNECTING
     * reports a failed bond.
     */
    private final BroadcastReceiver mBtBondStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {

            final String action = intent.getAction();

            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {

                // BluetoothDevice.ERROR is the fallback when an extra is missing; it falls through
                // to the default branch.
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                int previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                if(device != null && device.getAddress().equalsIgnoreCase(mAddress)){

                    V_CONN(String.format("Peripheral.BtBondStateReciver: bond state change: %d -> %d for device %s [%s]",
                           previousBondState, bondState, device.getName(), device.getAddress()));

                    switch(bondState) {
                        case BluetoothDevice.BOND_BONDED: {
                            V_CONN(String.format("Peripheral.BtBondStateReceiver: peripheral bonded, start GATT connection"));

                            // Completes the bonding path of connect(). The state was already set
                            // to CONNECTING when bonding started; a disconnect() since then ended
                            // the attempt, and a GATT already open is kept.
                            synchronized (Peripheral.this) {
                                if ((mCoreConnectState == BlePeripheralConnecting) && (mGatt == null)) {
                                    mGatt = device.connectGatt(com.beldanix.onsight.supportclasses.Context.GetApplicationContext(), false, Peripheral.this);
                                }
                            }
                            break;
                        }
                        case BluetoothDevice.BOND_BONDING : {
                            break;
                        }
                        case BluetoothDevice.BOND_NONE : {
                            if(mCoreConnectState == BlePeripheralConnecting) {
                                // Only an attempt in progress is reported, so a bond removed while
                                // idle is ignored.
                                CLogger.Error(String.format("Peripheral.BtBondStateReceiver: bonding failed to device %s", device));
                                mLastDisconnectReason = BleDisconnectBondFailed;
                                nativeOnConnectionStateChanged(mLastDisconnectReason, BlePeripheralDisconnected);
                            }
                            break;
                        }

                        default: {
                            CLogger.Error(String.format("Peripheral.BtBondStateReceiver: unknown state %d", bondState));
                        }
                    }
                }
            }
        }
    };

    /// Native methods
    private static native void nativeOnConnectionStateChanged(long nativeObject, int disconnectReason, int newCoreState);
    private static native void nativeOnMtuChanged(long nativeObject, int status, int mtu);
    private static native void nativeOnRssiRead(long nativeObject, int status, int rssi);
    private static native void nativeOnCharacteristicRead(long nativeObject, int status, String uuid, byte[] value);
    private static native void nativeOnCharacteristicWrite(long nativeObject, int status, String uuid, byte[] value);
    private static native void nativeOnCharacteristicChanged(long nativeObject, String uuid, byte[] value);


}

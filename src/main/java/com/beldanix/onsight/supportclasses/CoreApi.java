/*
 * Defines the integer codes shared with native core code. These are the CoreSystemNative entry
 * point plus enums that each wrap a fixed int read through getValue. Two log-level schemes exist
 * side by side. CoreLogLevel, which CLogger uses, counts up from Trace at 0 to Fatal at 5, while
 * ESeverity counts down from Fatal at 0 and skips 1. Illumination modes are one bit each, and
 * EAudioOutputRoute is the only enum that can map an int back to its constant.
 */
package com.beldanix.onsight.supportclasses;

import java.util.HashMap;
import java.util.Map;

public class CoreApi {
    /**
     * command is an ESystemCommand number; value1 and value2 are plain longs whose meaning depends
     * on the command.
     */
    public static native boolean CoreSystemNative(long coreHandle, int command, long value1, long value2);
	
	public enum CoreLogLevel
	{
		/**
		 * Numbers rise with severity, and they are the values CLogger passes to the native logger.
		 */
		Trace(0),
		Debug(1),
		Info(2),
		Warn(3),
		Error(4),
		Fatal(5);
		
		private int value;

		private CoreLogLevel(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * These are plain, non-final static ints. ESeverity reads them when that enum is initialized,
	 * so changing a field afterwards does not change the enum constant.
	 */
	public static int ESEVERITY_FATAL = 0;
	public static int ESEVERITY_ERROR = 2;
	public static int ESEVERITY_WARN = 3;
	public static int ESEVERITY_INFO = 4;
	public static int ESEVERITY_SYSTEM = 5;
	public static int ESEVERITY_DEBUG = 6;

	public enum ESeverity
	{
		Fatal(CoreApi.ESEVERITY_FATAL),
		Error(CoreApi.ESEVERITY_ERROR),
		Warn(CoreApi.ESEVERITY_WARN),
		Info(CoreApi.ESEVERITY_INFO),
		System(CoreApi.ESEVERITY_SYSTEM),
		Debug(CoreApi.ESEVERITY_DEBUG);

		private int value;

		private ESeverity(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}
	
	public enum ESystemCommand
	{
		AppStateChange(1),
		AudioFocusChange(2),
		SetRemoteAudioSaveState(3),
		SetLocalAudioSaveState(4),
		AudioDeviceAvailabilityChange(5),
		InitializeAudioEffects(6),
		NotifyVideoInitializationEvent(7),
		VideoDeviceAvailabilityChange(8);
		
		private int value;

		private ESystemCommand(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}
	
	public enum EAudioFocusEvent
	{
		LostAudioFocusPermanent(1),
		LostAudioFocusTransient(2),
		GainedAudioFocus(3);
		
		private int value;

		private EAudioFocusEvent(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * The non-zero values are distinct bits (1, 2, 4), and 0 is the default device.
	 */
	public static final int AUDIO_DEVICE_DEFAULT = 0;
	public static final int AUDIO_DEVICE_WIRED_HEADSET = 1;
	public static final int AUDIO_DEVICE_WIRED_HEADSET_MIC = 2;
	public static final int AUDIO_DEVICE_BLUETOOTH_HEADSET = 4;
	
	public static int VIDEOINIT_FAILURE_CAMERA = 1;
	public static int VIDEOINIT_FAILURE_DECODER = 2;
	public static int VIDEOINIT_FAILURE_MEDIA_SERVICES_DIED = 3;
	public static int VIDEOINIT_CAMERA_RESTORED = 4;
	
	/**
	 * Each mode has its own bit, so modes can be ORed into one mask; OFF | TORCH_ON = 1 | 16 = 17.
	 */
	public static int ILLUM_MODE_OFF = (1 << 0);
	public static int ILLUM_MODE_ON  = (1 << 1);
	public static int ILLUM_MODE_AUTO = (1 << 2);
	public static int ILLUM_MODE_REDEYE = (1 << 3);
	public static int ILLUM_MODE_TORCH_ON = (1 << 4);
	public static int ILLUM_MODE_TORCH_AUTO = (1 << 5);
	public static int ILLUM_MODE_MACRO = (1 << 6);
	
	public enum EVideoInitEventType
	{
		VideoInitFailureCamera(CoreApi.VIDEOINIT_FAILURE_CAMERA),
		VideoInitFailureDecoder(CoreApi.VIDEOINIT_FAILURE_DECODER),
		VideoInitFailureMediaServicesDied(CoreApi.VIDEOINIT_FAILURE_MEDIA_SERVICES_DIED),
		VideoInitCameraRestored(CoreApi.VIDEOINIT_CAMERA_RESTORED);

		private int value;

		private EVideoInitEventType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}
	
	public enum EIlluminationModeFlags
	{
		IllumModeOff(CoreApi.ILLUM_MODE_OFF),
		IllumModeOn(CoreApi.ILLUM_MODE_ON),
		IllumModeAuto(CoreApi.ILLUM_MODE_AUTO),
		IllumModeRedeye(CoreApi.ILLUM_MODE_REDEYE), 
		IllumModeTorchOn(CoreApi.ILLUM_MODE_TORCH_ON),
		IllumModeTorchAuto(CoreApi.ILLUM_MODE_TORCH_AUTO),
		IllumModeMacro(CoreApi.ILLUM_MODE_MACRO);
		
		private int value;

		private EIlluminationModeFlags(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	public enum EAudioOutputRoute
	{
		AOR_Default(0),
		AOR_ProximitySensorAuto(1),
		AOR_Receiver(2),
		AOR_Speaker(3),
		AOR_Bluetooth(4);
		
		private int value;
		/**
		 * Enum constants are created before the enum's static block runs, which is why the map is
		 * filled in that block rather than in the constructor.
		 */
		private static final Map<Integer,EAudioOutputRoute> map = new HashMap<Integer,EAudioOutputRoute>();
		
		static {
	        for (EAudioOutputRoute e: EAudioOutputRoute.values()) {
	            map.put(e.value, e);
	        }
		}

		private EAudioOutputRoute(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
		
		/**
		 * Unknown codes fall back to AOR_Default instead of null; fromInt(3) gives AOR_Speaker,
		 * and fromInt(9) gives AOR_Default.
		 */
		public static EAudioOutputRoute fromInt(int i) {
	        EAudioOutputRoute ret = map.get(i);
	        if (ret == null) {
	        	ret = EAudioOutputRoute.AOR_Default;
	        }
	        return ret;
	    }
	}
}

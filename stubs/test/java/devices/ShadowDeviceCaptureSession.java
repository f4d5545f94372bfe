/*
 * Device stand-in: a Camera2 capture session that answers like a camera. Robolectric's session
 * shadow accepts requests and answers none; here each capture is started and completed with
 * focus locked and exposure converged (or, in a dim scene, still searching until a precapture
 * trigger runs it to convergence), and a capture into the JPEG reader delivers a real JPEG of
 * what the lens sees (ShadowDeviceCamera.setScene). The last repeating request is kept, as the
 * camera would run it.
 */
package devices;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.TotalCaptureResultBuilder;

@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
public class ShadowDeviceCaptureSession extends ShadowCameraCaptureSessionImpl {
    private static volatile CaptureRequest sRepeatingRequest;
    private static long sFrameNumber;
    private static volatile boolean sExposureSettled = true;

    @RealObject
    private CameraCaptureSession mSession;

    @Resetter
    public static void reset() {
        sRepeatingRequest = null;
        sExposureSettled = true;
    }

    /** A dim scene: exposure searches until a precapture sequence has run. */
    public static void setDimScene() {
        sExposureSettled = false;
    }

    /** The request the camera repeats for its preview, or null before a session runs one. */
    public static CaptureRequest repeatingRequest() {
        return sRepeatingRequest;
    }

    /**
     * This never calls back and returns 1 every time. The platform gives each request a new
     * sequence id and reports every repeated frame.
     */
    @Implementation
    @Override
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        sRepeatingRequest = request;
        return 1;
    }

    @Implementation
    @Override
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        long frame = ++sFrameNumber;
        ShadowDeviceImageReader reader = ShadowDeviceImageReader.latest();
        boolean still = reader != null && request.containsTarget(reader.reader().getSurface());
        Integer trigger = request.get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER);
        boolean precapture = trigger != null && trigger == CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START;
        int aeState = precapture ? CaptureResult.CONTROL_AE_STATE_PRECAPTURE
                : sExposureSettled ? CaptureResult.CONTROL_AE_STATE_CONVERGED : CaptureResult.CONTROL_AE_STATE_SEARCHING;
        sExposureSettled |= precapture;
        // A null handler throws here, while the platform falls back to the calling thread's
        // looper.
        handler.post(() -> {
            if (callback != null) {
                callback.onCaptureStarted(mSession, request, frame, frame);
                callback.onCaptureCompleted(mSession, request, TotalCaptureResultBuilder.newBuilder()
                        .set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED)
                        .set(CaptureResult.CONTROL_AE_STATE, aeState)
                        .build());
            }
            if (still) {
                reader.deliver(ShadowDeviceCamera.jpeg(ShadowDeviceCamera.scene()));
            }
        });
        return (int) frame;
    }
}

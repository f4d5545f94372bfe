/*
 * Device stand-in: a Camera1 camera with a flash that also works as a torch. Robolectric's
 * ShadowCamera plays it, with a fixed 30 fps range as phones list; what it lacks is a lens: autoFocus settles and takePicture delivers a
 * real JPEG of what the lens sees (a bitmap the caller gives), each on the looper of the calling
 * thread, as a real camera does. While another app holds the cameras, open fails as it does
 * there.
 */
package devices;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {
    private static Bitmap sScene;
    private static boolean sInUse;

    @RealObject
    private Camera mRealCamera;

    /** What the lens sees from now on. */
    public static void setScene(Bitmap scene) {
        sScene = scene;
    }

    /** Another app holds the cameras (true) or lets them go (false). */
    public static void setInUse(boolean inUse) {
        sInUse = inUse;
    }

    @Implementation
    protected static Camera open(int cameraId) {
        if (sInUse) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        return ShadowCamera.open(cameraId);
    }

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        if (!parameters.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            parameters.set("flash-mode-values", "auto,on,off,torch");
        }
        if (!parameters.get("preview-fps-range-values").contains("(30000,30000)")) {
            parameters.set("preview-fps-range-values", "(15000,15000),(30000,30000),(10000,30000)");
        }
        return parameters;
    }

    static Bitmap scene() {
        return sScene;
    }

    static byte[] jpeg(Bitmap scene) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        scene.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        return jpeg.toByteArray();
    }

    @Implementation
    @Override
    protected void autoFocus(Camera.AutoFocusCallback callback) {
        super.autoFocus(callback);
        // Focus always succeeds here, while a real camera can report false.
        if (callback != null) {
            new Handler(Looper.myLooper()).post(() -> callback.onAutoFocus(true, mRealCamera));
        }
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        // The raw callback is never called here. A real camera calls it, with null data when no
        // raw buffer was added.
        byte[] picture = jpeg(sScene);
        new Handler(Looper.myLooper()).post(() -> {
            if (shutter != null) {
                shutter.onShutter();
            }
            if (jpeg != null) {
                jpeg.onPictureTaken(picture, mRealCamera);
            }
        });
    }
}

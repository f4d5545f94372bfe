/*
 * Device stand-in: what a camera's characteristics also tell on a device, the keys they hold;
 * Robolectric's characteristics shadow keeps the values only. The camera lists no request or
 * result keys of its own.
 */
package devices;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCharacteristics;

@Implements(CameraCharacteristics.class)
public class ShadowDeviceCameraCharacteristics extends ShadowCameraCharacteristics {
    private final List<CameraCharacteristics.Key<?>> mKeys = new ArrayList<>();

    @Override
    public <T> void set(CameraCharacteristics.Key<T> key, T value) {
        super.set(key, value);
        // A key that is set twice is listed twice here, while the platform lists each key once.
        mKeys.add(key);
    }

    @Implementation
    protected List<CameraCharacteristics.Key<?>> getKeys() {
        return Collections.unmodifiableList(mKeys);
    }

    @Implementation
    protected List<CaptureRequest.Key<?>> getAvailableCaptureRequestKeys() {
        return Collections.emptyList();
    }

    @Implementation
    protected List<CaptureResult.Key<?>> getAvailableCaptureResultKeys() {
        return Collections.emptyList();
    }
}

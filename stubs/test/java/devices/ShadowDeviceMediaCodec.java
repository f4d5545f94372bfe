/*
 * Device stand-in: a hardware decoder renders each output buffer released with render=true to
 * the surface it was configured with, and the surface's SurfaceTexture then reports a new frame;
 * Robolectric's MediaCodec shadow renders nothing. See AvcCodecs.
 */
package devices;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.view.Surface;

import java.lang.ref.WeakReference;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaCodec.class)
public class ShadowDeviceMediaCodec extends ShadowMediaCodec {
    @Implementation
    @Override
    protected void releaseOutputBuffer(int index, boolean render) {
        super.releaseOutputBuffer(index, render);
        // Renders to one shared surface, not the surface this codec was configured with, as the
        // platform does.
        Surface surface = AvcCodecs.sDecoderSurface;
        // Only Robolectric's legacy graphics keep the SurfaceTexture behind a Surface.
        Object shadowSurface = surface == null ? null : Shadow.extract(surface);
        if (render && shadowSurface instanceof ShadowSurface) {
            SurfaceTexture texture = ((ShadowSurface) shadowSurface).getSurfaceTexture();
            if (texture != null) {
                ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                        ReflectionHelpers.ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
            }
        }
    }
}

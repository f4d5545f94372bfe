/*
 * Native core stand-in: the core's colour conversion behind AndroidCaptureManager.encodeYUV420,
 * as BufferEncoder calls it: the tightly packed RGBA frame becomes YUV 4:2:0 (BT.601, studio
 * range), the Y plane at row stride alignedWidth from the start of the output, the chroma from
 * alignedWidth * height + uvOffset: interleaved U and V at stride alignedWidth when semi-planar,
 * else the U plane and then the V plane at stride alignedWidth / 2. Returns the bytes written.
 */
package nativecore;

import com.beldanix.onsight.core.AndroidCaptureManager;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AndroidCaptureManager.class)
public class ShadowAndroidCaptureManager {
    @Implementation
    protected static int encodeYUV420(ByteBuffer rgba, ByteBuffer yuv, int width, int height, int alignedWidth,
            int uvOffset, boolean semiPlanar) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = (y * width + x) * 4;
                int r = rgba.get(p) & 0xFF;
                int g = rgba.get(p + 1) & 0xFF;
                int b = rgba.get(p + 2) & 0xFF;
                yuv.put(y * alignedWidth + x, (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
            }
        }

        int chroma = alignedWidth * height + uvOffset;
        int chromaWidth = width / 2;
        int chromaHeight = height / 2;
        int vPlane = chroma + (alignedWidth / 2) * chromaHeight;
        for (int cy = 0; cy < chromaHeight; cy++) {
            for (int cx = 0; cx < chromaWidth; cx++) {
                // The average of the 2x2 block the chroma sample covers.
                int r = 0;
                int g = 0;
                int b = 0;
                for (int dy = 0; dy < 2; dy++) {
                    for (int dx = 0; dx < 2; dx++) {
                        int p = ((2 * cy + dy) * width + 2 * cx + dx) * 4;
                        r += rgba.get(p) & 0xFF;
                        g += rgba.get(p + 1) & 0xFF;
                        b += rgba.get(p + 2) & 0xFF;
                    }
                }
                r /= 4;
                g /= 4;
                b /= 4;
                byte u = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                byte v = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                if (semiPlanar) {
                    yuv.put(chroma + cy * alignedWidth + 2 * cx, u);
                    yuv.put(chroma + cy * alignedWidth + 2 * cx + 1, v);
                } else {
                    yuv.put(chroma + cy * (alignedWidth / 2) + cx, u);
                    yuv.put(vPlane + cy * (alignedWidth / 2) + cx, v);
                }
            }
        }
        return chroma + alignedWidth * chromaHeight;
    }
}

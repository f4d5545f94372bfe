/*
 * Device stand-in: the JPEG stream of a Camera2 camera into an ImageReader. Robolectric's
 * ImageReader shadow holds no images; here the camera hands a JPEG to the reader, which tells its
 * listener on the listener's handler, and acquireNextImage gives it out as a one-plane image.
 */
package devices;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;

@Implements(ImageReader.class)
public class ShadowDeviceImageReader extends ShadowImageReader {
    private static ShadowDeviceImageReader sLatest;

    @RealObject
    private ImageReader mReader;
    private ImageReader.OnImageAvailableListener mListener;
    private Handler mHandler;
    private final ArrayDeque<byte[]> mJpegs = new ArrayDeque<>();

    /** The reader a camera session most recently began to stream into. */
    static ShadowDeviceImageReader latest() {
        return sLatest;
    }

    ImageReader reader() {
        return mReader;
    }

    @Implementation
    protected void setOnImageAvailableListener(ImageReader.OnImageAvailableListener listener, Handler handler) {
        mListener = listener;
        mHandler = handler;
        sLatest = this;
    }

    synchronized void deliver(byte[] jpeg) {
        mJpegs.add(jpeg);
        if (mListener != null) {
            mHandler.post(() -> mListener.onImageAvailable(mReader));
        }
    }

    /**
     * Unlike Android's ImageReader, which throws IllegalStateException once maxImages images are
     * acquired and not yet closed, this stub hands out queued JPEGs with no limit.
     */
    @Implementation
    protected synchronized Image acquireNextImage() {
        byte[] jpeg = mJpegs.poll();
        return jpeg == null ? null : new JpegImage(jpeg, mReader.getWidth(), mReader.getHeight());
    }

    private static final class JpegImage extends Image {
        private final Plane[] mPlanes;
        private final int mWidth;
        private final int mHeight;

        JpegImage(byte[] jpeg, int width, int height) {
            mWidth = width;
            mHeight = height;
            mPlanes = new Plane[] {new Plane() {
                @Override
                public int getRowStride() {
                    return 0;
                }

                @Override
                public int getPixelStride() {
                    return 0;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return ByteBuffer.wrap(jpeg);
                }
            }};
        }

        @Override
        public int getFormat() {
            return ImageFormat.JPEG;
        }

        @Override
        public int getWidth() {
            return mWidth;
        }

        @Override
        public int getHeight() {
            return mHeight;
        }

        @Override
        public long getTimestamp() {
            return 0;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return mPlanes;
        }

        /**
         * Closing does nothing in this stub, whereas Android's Image.close frees the image, and
         * later calls on it throw IllegalStateException.
         */
        @Override
        public void close() {
        }
    }
}

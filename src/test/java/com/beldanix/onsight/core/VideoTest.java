/*
 * Robolectric tests of the encoding, decoding and rendering paths reached through the static
 * AndroidCaptureManager, using one shadowed Camera1 back camera, installed AVC codecs and a shadow
 * GL layer. setUp registers the camera and codecs, initializes Context, resets the device profile
 * and starts the capture manager; tearDown stops any encoding before deinitializing. Encoder tests
 * pull frames through getNextEncodedFrame and decode them back to YUV to check their content.
 * Decoder and renderer tests first put the renderer on a display so its GL resources exist. Sizes
 * are checked against the 320x240 encoder setting and the 640x480 camera resolution.
 */
package com.beldanix.onsight.core;

import static com.beldanix.onsight.core.CaptureManagerCamera1Test.idle;
import static com.beldanix.onsight.core.CaptureManagerCamera1Test.jpegSize;
import static com.beldanix.onsight.core.CaptureManagerCamera1Test.startCaptureManager;
import static com.beldanix.onsight.core.CaptureManagerCamera1Test.stillState;
import static com.beldanix.onsight.core.CaptureManagerCamera1Test.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.os.Looper;

import app.AppSurfaceView;

import com.beldanix.onsight.supportclasses.BitmapLabel;
import com.beldanix.onsight.supportclasses.Context;
import com.beldanix.onsight.supportclasses.Device;

import devices.AvcCodecs;
import devices.ShadowDeviceGLES20;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoTest {
    /**
     * The encoder's size and frame rate. FPS also sets the step of 1000 / 10 = 100 ms by which the
     * pacing test advances the main looper.
     */
    private static final int WIDTH = 320;
    private static final int HEIGHT = 240;
    private static final int FPS = 10;

    private final AppSurfaceView mView = new AppSurfaceView();

    @Before
    public void setUp() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // A single back-facing Camera1 device at index 0.
        ShadowCamera.addCameraInfo(0, back);
        // The codecs use semi-planar YUV 4:2:0, the layout the frame check expects: a full Y plane
        // followed by interleaved U and V bytes.
        AvcCodecs.install(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        Context.Initialize(RuntimeEnvironment.getApplication(), "App");
        Device.resetProfile();
        startCaptureManager(0xE1, mView);
    }

    @After
    public void tearDown() {
        // Any encoding a test left running is stopped before the capture manager is torn down; a
        // test that already stopped it makes this call again.
        AndroidCaptureManager.stopEncoding();
        AndroidCaptureManager.deinitialize();
    }

    private static AndroidRenderer renderer() {
        return AndroidCaptureManager.getAndroidRenderer();
    }

    /** The renderer's view is on a display, so its GL resources exist. */
    private static void showOnDisplay() throws InterruptedException {
        // renderer() is passed as both arguments on a 1280x720 display, and the wait lasts until
        // the decoder's SurfaceTexture has been created.
        ShadowDeviceGLES20.showOnDisplay(renderer(), renderer(), 1280, 720);
        waitFor(() -> renderer().getDecoderSurfaceTexture() != null);
    }

    private static EncodedFrame nextFrame() {
        // A long wait, so the null results checked in the tests come only from their own shorter
        // waits.
        return AndroidCaptureManager.getNextEncodedFrame(10000);
    }

    @Test
    public void encodedFramesComeAtTheConfiguredRateFromTheConvertedFrames() {
        assertTrue(AndroidCaptureManager.configureEncoder(WIDTH, HEIGHT, 300000, FPS, 1));
        assertTrue(AndroidCaptureManager.startEncoding());
        // Starting the encoder also started the camera preview.
        assertTrue(AndroidCaptureManager.isCameraPreviewing());

        // One frame at the start, then one each 1/FPS of a second, and none in between.
        for (int frameNumber = 0; frameNumber < 4; frameNumber++) {
            EncodedFrame frame = nextFrame();
            assertNotNull("frame " + frameNumber, frame);
            // The bytes are copied out before the frame goes back through releaseEncodedFrame.
            byte[] data = new byte[frame.mSize];
            frame.mBuffer.get(data);
            AndroidCaptureManager.releaseEncodedFrame(frame);

            // Nothing was drawn, so the frame is black: Y 16, then interleaved U and V of 128.
            byte[] yuv = AvcCodecs.decodeFrame(data);
            // 320 × 240 × 3 / 2 = 115200 bytes: 76800 of Y followed by 38400 of interleaved U and
            // V.
            assertEquals(WIDTH * HEIGHT * 3 / 2, yuv.length);
            byte[] y = new byte[WIDTH * HEIGHT];
            Arrays.fill(y, (byte) 16);
            byte[] uv = new byte[WIDTH * HEIGHT / 2];
            Arrays.fill(uv, (byte) 128);
            assertArrayEquals(y, Arrays.copyOfRange(yuv, 0, y.length));
            assertArrayEquals(uv, Arrays.copyOfRange(yuv, y.length, yuv.length));

            // While the looper clock stands still no further frame arrives, so a short wait gets
            // null; the next frame comes only after the clock moves on by 1000 / FPS = 100 ms.
            assertNull(AndroidCaptureManager.getNextEncodedFrame(100));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000 / FPS));
        }

        assertTrue(AndroidCaptureManager.stopEncoding());
        // Stopping the encoder also stops the preview it started, and no frame is left to fetch.
        assertFalse(AndroidCaptureManager.isCameraPreviewing());
        assertNull(AndroidCaptureManager.getNextEncodedFrame(50));
    }

    @Test
    public void encoderHoldsThePreviewOnceAndGivesItBack() {
        AndroidCaptureManager.configureEncoder(WIDTH, HEIGHT, 300000, FPS, 1);
        assertEquals(WIDTH, AndroidCaptureManager.getEncoderConfig().mResolution.Width);
        assertEquals(FPS, AndroidCaptureManager.getEncoderConfig().mEncodeFrameRate);
        AndroidCaptureManager.startCameraPreview();

        // A second start while already encoding is accepted, and a single stop gives up the
        // encoder's hold; the preview started explicitly keeps running until stopCameraPreview is
        // called.
        assertTrue(AndroidCaptureManager.startEncoding());
        assertTrue(AndroidCaptureManager.startEncoding());
        assertTrue(AndroidCaptureManager.stopEncoding());
        assertTrue(AndroidCaptureManager.isCameraPreviewing());
        AndroidCaptureManager.stopCameraPreview(false);
        assertFalse(AndroidCaptureManager.isCameraPreviewing());

        // Without an encoder on the device the start fails and the hold is given back.
        ShadowMediaCodecList.reset();
        ShadowMediaCodec.clearCodecs();
        assertFalse(AndroidCaptureManager.startEncoding());
        assertFalse(AndroidCaptureManager.isCameraPreviewing());
        // The camera is not left believing it encodes, nor with the encoder's still aspect.
        Object camera = ReflectionHelpers.getStaticField(AndroidCaptureManager.class, "mCamera");
        // Read by reflection: the camera's encoding flag, and its still context's output aspect,
        // which is not positive once the failed start has been undone.
        assertFalse(ReflectionHelpers.<Boolean>getField(camera, "mEncodingState"));
        StillImageContext still = ReflectionHelpers.getField(camera, "mStillImageContext");
        assertTrue(ReflectionHelpers.<Float>getField(still, "mOutputAspect") <= 0);
    }

    @Test
    public void orientationIsLockedWhileEncodingExceptOnTheHmt1() {
        AndroidCaptureManager.configureEncoder(WIDTH, HEIGHT, 300000, FPS, 1);
        AndroidCaptureManager.startEncoding();
        // While encoding, the requested 90 is not applied and the orientation reads 0; it takes
        // effect when encoding stops.
        AndroidCaptureManager.setCameraPreviewOrientation(90);
        assertEquals(0, AndroidCaptureManager.getCameraPreviewOrientation());
        AndroidCaptureManager.stopEncoding();
        assertEquals(90, AndroidCaptureManager.getCameraPreviewOrientation());

        // A device identity is set through ShadowBuild and the profile is reset so it is picked
        // up; on that device the orientation follows the request even during encoding.
        ShadowBuild.setManufacturer("RealWear inc.");
        ShadowBuild.setModel("T1100G");
        Device.resetProfile();
        AndroidCaptureManager.startEncoding();
        AndroidCaptureManager.setCameraPreviewOrientation(180);
        assertEquals(180, AndroidCaptureManager.getCameraPreviewOrientation());
    }

    @Test
    public void encoderAlignmentOffsetsAndResolutionRules() {
        // align rounds up to the next multiple: 1080 / 16 = 67.5, so 68 × 16 = 1088. With a step
        // of 1 the value stays as it is.
        assertEquals(1088, AndroidEncoder.align(1080, 16));
        assertEquals(1080, AndroidEncoder.align(1080, 1));
        assertFalse(AndroidCaptureManager.validEncodingResolution(0, 0));
        assertTrue(AndroidCaptureManager.validEncodingResolution(WIDTH, HEIGHT));
        // A new encoder is not configured, so it has no config and refuses to start.
        AndroidEncoder encoder = new AndroidEncoder();
        // With the default profile the UV offset is 0.
        assertEquals(0, encoder.getUVOffset(176, 144));
        assertNull(encoder.getConfig());
        assertFalse(encoder.start());

        Device.DefaultProfile profile = new Device.DefaultProfile();
        // Enabling YUV offsets in the saved profile turns on the padding checked below.
        ReflectionHelpers.setField(profile, "m_encodingUseYuvOffsets", true);
        ReflectionHelpers.setField(profile, "m_version", 1);
        profile.save(Context.GetDeviceProfilesPath());
        Device.resetProfile();
        // 176 x 144 = 25344 bytes, brought up to 26624, a multiple of 2048.
        assertEquals(1280, encoder.getUVOffset(176, 144));
        // The offset is the padding: 26624 − 25344 = 1280 above. Here 1280 × 720 = 921600 is
        // already 450 × 2048, so the offset is 0.
        assertEquals(0, encoder.getUVOffset(1280, 720));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY) // keeps the SurfaceTexture behind the decoder's Surface
    public void decodedFramesReachTheRendererAndTheView() throws Exception {
        showOnDisplay();
        AndroidDecoder decoder = new AndroidDecoder();
        // Once the decoder is prepared, a second prepare is refused.
        assertTrue(decoder.prepareDecoder());
        assertFalse(decoder.prepareDecoder());
        assertTrue(decoder.glResourcesReady());
        // configure takes two short byte arrays before start is called.
        assertTrue(decoder.configure(new byte[] {0, 0, 0, 1, 0x67, 1}, new byte[] {0, 0, 0, 1, 0x68, 2}));
        assertTrue(decoder.start());

        // Three input buffers of six bytes each, ending with the frame index so no two are alike,
        // with timestamps 33333 µs apart (about 30 a second).
        for (int i = 0; i < 3; i++) {
            DecodeFrameBuffer input = decoder.getNextInputBuffer(10000);
            input.mBuffer.put(new byte[] {0, 0, 0, 1, 0x65, (byte) i});
            input.mSize = 6;
            input.mTimestampUs = i * 33333L;
            decoder.queueInputBuffer(input);
        }

        waitFor(() -> mView.notices.contains("frame " + AndroidSurfaceView.SOURCE_DECODER + " 320x240"));
        // Each frame came out of the codec and was rendered to the decoder texture.
        waitFor(() -> (Integer) ReflectionHelpers.getField(decoder, "mDecodedFrameCount") == 3);
        // No codec error is pending after the normal frames.
        assertEquals(0, decoder.getLastCodecError());

        // A buffer the codec never handed out is refused: a fatal codec error, reported once.
        decoder.queueInputBuffer(new DecodeFrameBuffer(7, null, 0, 0));
        // Reading the error clears it, so a second read gives 0.
        assertEquals(3, decoder.getLastCodecError());
        assertEquals(0, decoder.getLastCodecError());

        // Transient codec errors are reported as such, and a streak of 25 restarts the codec.
        MediaCodec.CodecException busy = ReflectionHelpers.callConstructor(MediaCodec.CodecException.class,
                ReflectionHelpers.ClassParameter.from(int.class, 0), ReflectionHelpers.ClassParameter.from(int.class, 1),
                ReflectionHelpers.ClassParameter.from(String.class, "busy"));
        // The same exception goes to the private handler each time, and each read clears the code:
        // calls 1 to 24 leave 1, and the 25th leaves 2.
        for (int error = 1; error <= 25; error++) {
            ReflectionHelpers.callInstanceMethod(decoder, "handleCodecException",
                    ReflectionHelpers.ClassParameter.from(Exception.class, busy), ReflectionHelpers.ClassParameter.from(String.class, "test"));
            assertEquals(error < 25 ? 1 : 2, decoder.getLastCodecError());
        }
        // stop(false) succeeds after the restart, and the decoder is no longer running.
        assertTrue(decoder.stop(false));
        assertFalse(decoder.isRunning());
    }

    @Test
    public void iodFrameNoticeReachesTheView() throws Exception {
        showOnDisplay();

        AndroidCaptureManager.SetIodFrameAvailable();

        // The notice is checked without waiting, so it reaches the view before
        // SetIodFrameAvailable returns.
        assertTrue(mView.notices.stream().anyMatch(notice -> notice.startsWith("frame " + AndroidSurfaceView.SOURCE_DECODER + " ")));
    }

    @Test
    public void frozenStillIsTheRenderersSnapshot() throws Exception {
        showOnDisplay();
        AndroidCaptureManager.updateCameraSurfaceTexture(new SurfaceTexture(0));
        AndroidCaptureManager.startCameraPreview();
        // The Camera1 preview reports 640x480 frames.
        waitFor(() -> mView.notices.contains("frame " + AndroidSurfaceView.SOURCE_CAPTURE_MANAGER + " 640x480"));

        assertTrue(AndroidCaptureManager.freeze(true));
        File jpeg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "frozen.jpg");
        // A height of 360 at the 4:3 aspect gives 360 × 4 / 3 = 480 wide, so the frozen still is
        // 480x360.
        AndroidCaptureManager.setStillImageResolution(360);
        assertTrue(AndroidCaptureManager.captureStill(jpeg.getPath(), 90));

        assertEquals(AndroidCaptureManager.STILL_IMAGE_CAPTURE_PROGRESS_STOPPED, stillState());
        assertEquals("480x360", jpegSize(jpeg));
        AndroidCaptureManager.freeze(false);
    }

    @Test
    public void snapshotsAreCappedAtTheMaxHeightWithTheSourceAspect() throws Exception {
        showOnDisplay();
        // 640x480 is the source size for every snapshot below.
        renderer().setCameraResolution(640, 480, false);
        // Before a freeze the freeze texture holds no picture: a blank answer, and the GL thread goes on.
        Bitmap empty = Executors.newSingleThreadExecutor().submit(() -> renderer().takeFreezeSnapshot(100, 1.0f))
                .get(10, TimeUnit.SECONDS);
        // The call runs on another thread with a 10-second limit, so a hang fails the test instead
        // of stalling it; the blank result still has the requested height of 100.
        assertEquals(100, empty.getHeight());
        AndroidCaptureManager.freeze(true);

        // A height of 240 at 640x480's aspect gives 320 wide.
        Bitmap playback = renderer().takePlaybackSnapshot(240);
        int textures = ShadowDeviceGLES20.textureCount();
        // The limit of 1000 is above the source's 480, so this snapshot keeps 640x480.
        Bitmap freeze = renderer().takeFreezeSnapshot(1000, 1.0f);
        // The snapshot deletes the texture it rendered into.
        assertEquals(textures, ShadowDeviceGLES20.textureCount());
        // A caller interrupted while it waits still gets the snapshot, and keeps its interrupt.
        String interrupted = Executors.newSingleThreadExecutor().submit(() -> {
            // The interrupt is set before the call, and Thread.interrupted afterwards reports it
            // still set, which gives "480 true".
            Thread.currentThread().interrupt();
            return renderer().takeFreezeSnapshot(1000, 1.0f).getHeight() + " " + Thread.interrupted();
        }).get(10, TimeUnit.SECONDS);
        assertEquals("480 true", interrupted);

        assertEquals(320, playback.getWidth());
        assertEquals(240, playback.getHeight());
        assertEquals(640, freeze.getWidth());
        assertEquals(480, freeze.getHeight());
    }

    @Test
    public void viewfinderPointsAndLabelsComputedOnTheCpu() throws Exception {
        showOnDisplay();
        renderer().setCameraResolution(640, 480, false);

        // 320 / 640 = 0.5 and 120 / 480 = 0.25 within the 640x480 camera resolution.
        PointF point = renderer().getNormalizedPointLocation(320, 120);
        assertEquals(0.5f, point.x, 0.001f);
        assertEquals(0.25f, point.y, 0.001f);

        BitmapLabel label = new BitmapLabel();
        // The same text at sizes 12 and 24; the larger size must give a bitmap that is both wider
        // and taller.
        Bitmap small = label.drawTextToBitmap("12:00", 12);
        Bitmap large = label.drawTextToBitmap("12:00", 24);
        assertTrue(small.getWidth() > 0);
        assertTrue(large.getWidth() > small.getWidth());
        assertTrue(large.getHeight() > small.getHeight());
    }
}

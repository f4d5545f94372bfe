/*
 * Device stand-in: the phone's H.264 ("video/avc") codecs, registered with Robolectric's
 * MediaCodecList and MediaCodec shadows. Real H.264 is not rebuilt: the encoder writes each YUV
 * frame as an Annex-B start code, a NAL header byte and the frame run-length coded (count, value
 * pairs); the decoder passes its input through and, like a hardware decoder, renders each
 * released output buffer to the surface it was configured with (see ShadowDeviceMediaCodec).
 */
package devices;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

public final class AvcCodecs {
    public static final String MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
    public static final String ENCODER = "device.avc.encoder";
    public static final String DECODER = "device.avc.decoder";
    private static final int BUFFER_SIZE = 2 * 1024 * 1024;
    static volatile Surface sDecoderSurface;

    private AvcCodecs() {
    }

    /** Registers the encoder, taking input in colorFormat, and the decoder. */
    public static void install(int colorFormat) {
        MediaFormat format = MediaFormat.createVideoFormat(MIME, 1920, 1080);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(ENCODER).setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(true).setColorFormats(new int[] {colorFormat}).build())
                .build());
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(DECODER)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setColorFormats(new int[] {
                                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
                .build());
        // The shadow looks a codec made by name up under its name.
        ShadowMediaCodec.addEncoder(ENCODER, new ShadowMediaCodec.CodecConfig(BUFFER_SIZE, BUFFER_SIZE, AvcCodecs::encode));
        ShadowMediaCodec.addDecoder(DECODER, new ShadowMediaCodec.CodecConfig(BUFFER_SIZE, BUFFER_SIZE,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, android.media.MediaCrypto crypto, int flags) {
                        sDecoderSurface = surface;
                    }
                }));
    }

    private static void encode(ByteBuffer yuv, ByteBuffer out) {
        out.put(new byte[] {0, 0, 0, 1, 0x65});
        while (yuv.hasRemaining()) {
            byte value = yuv.get();
            int count = 1;
            // Runs stop at 255 so that each count fits in one byte. For example, 600 equal bytes
            // become (255,v), (255,v), (90,v).
            while (count < 255 && yuv.hasRemaining() && yuv.get(yuv.position()) == value) {
                yuv.get();
                count++;
            }
            out.put((byte) count).put(value);
        }
    }

    /** Undoes the encoder's run-length coding of one frame (after its 5-byte header). */
    public static byte[] decodeFrame(byte[] frame) {
        ByteArrayOutputStream yuv = new ByteArrayOutputStream();
        for (int i = 5; i + 1 < frame.length; i += 2) {
            for (int n = 0; n < (frame[i] & 0xFF); n++) {
                yuv.write(frame[i + 1]);
            }
        }
        return yuv.toByteArray();
    }
}

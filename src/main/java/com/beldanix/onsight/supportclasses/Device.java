/*
 * Holds per-device settings for camera capture, video encoding, GL rendering and audio, among
 * others, and picks one set for the running handset. DefaultProfile subclasses change fields in
 * their constructors. loadProfiles gathers those subclasses and adds profiles read from XML files
 * in the device-profiles directory when a file carries a higher version. getProfile ranks the
 * resulting list against Build.MANUFACTURER, MODEL, DEVICE, SDK_INT and DISPLAY, caches the winner
 * in a static field under a lock, and writes it back to that directory as XML, which load later
 * reads and then deletes. Camera-specific answers come from a list of CameraProfile entries looked
 * up by camera id and facing, each holding resolution filters and Transform matrices chosen by
 * screen orientation.
 */
package com.beldanix.onsight.supportclasses;

import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;
import android.util.Xml;

import com.beldanix.onsight.core.AndroidCaptureManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class Device {
    private static final String TAG = "DeviceProfile";
    /**
     * Cached result of getProfile; null until the first call and again after resetProfile. It is
     * written only while mCurrentProfileMutex is held, either by bestProfileselection or by the
     * fallback in getProfile.
     */
    private static Profile mCurrentProfile;
    /**
     * Lock object for mCurrentProfile; created in the static block below so it exists before any
     * static method can synchronize on it.
     */
    private static Object mCurrentProfileMutex;

    /**
     * Element names of the profile XML. Readers compare tag names with compareTo, so the names
     * must match exactly, case included, between the toXml writers and the fromXml readers.
     */
    public static final String XML_ROOT = "device_profile";
    public static final String XML_CAMERA = "camera";
    public static final String XML_RESOLUTION = "resolution";
    public static final String XML_TRANSFORM = "transform";
    /**
     * Attribute on every list wrapper element giving how many child entries follow. The fromXml
     * readers loop exactly that many times instead of looking for the wrapper's end tag, so the
     * number must equal the children actually written.
     */
    public static final String XML_COUNT = "count";
    public static final String XML_CUBE_BLESCAN = "cube_ble_scan_settings";

    /**
     * Manufacturer strings are compared with Build.MANUFACTURER by compareToIgnoreCase in
     * bestProfileselection, so the whole string must match apart from case; a prefix or substring
     * of the reported value does not select the profile.
     */
    private static final String MANUFACTURER_HTC = "htc";

    private static final String MANUFACTURER_CAT_BULLITT = "BullittGroupLimited";
    private static final String MANUFACTURER_LGE = "lge";

    private static final String MANUFACTURER_MOTOROLA = "motorola";

    private static final String MANUFACTURER_ASUS = "asus";

    private static final String MANUFACTURER_SAMSUNG = "samsung";

    private static final String MANUFACTURER_VUZIX = "vuzix";

    /**
     * Used as manufacturer, device name and the only model id of ToughPhoneProfile, so the model
     * id substring test looks for this same text in Build.MODEL or Build.DEVICE.
     */
    private static final String MANUFACTURER_TOUGH_PHONE = "tough_phone";

    /**
     * The trailing period is part of the compared value, so Build.MANUFACTURER must report it too
     * for either profile using this constant to be considered.
     */
    private static final String MANUFACTURER_REALWEAR = "realwear inc.";

    private static final String ENCODER_QUALCOMM = "OMX.qcom";

    private static final String MANUFACTURER_BELDANIX = "beldanix";

    private static final String MANUFACTURER_SONY = "sony";

    private static final String MANUFACTURER_HUAWEI = "huawei";

    private static final String MANUFACTURER_SONIMTECH = "Sonimtech";

    public static final boolean VERBOSE_XML = false;

    /**
     * Values returned by glOffscreenType(); DefaultProfile uses the surface-texture value unless a
     * subclass or a loaded glOffscreenType attribute sets another, and no range check is applied
     * to a loaded value.
     */
    public static final int GL_OFFSCREEN_TYPE_SURFACE_TEXTURE = 0;
    public static final int GL_OFFSCREEN_TYPE_PBUFFER = 1;

    static {
        // Runs once when the class is initialised, before any synchronized block in getProfile or
        // resetProfile can use the lock.
        mCurrentProfileMutex = new Object();
    }

    /**
     * Read-only view of one device's settings plus its XML persistence. DefaultProfile is the
     * implementation shown here; camera-dependent getters take a camera id, and some also a
     * facing, which it resolves to a CameraProfile entry with wildcard matching, so such a getter
     * never fails for an unknown camera but falls back to default values.
     */
    public static interface Profile {
        /**
         * In DefaultProfile, returns true only when the file was read and fully parsed; the file
         * is deleted after reading whether or not parsing succeeds.
         */
        public boolean load(String path);

        /**
         * Writes the profile as XML into dir, named profileName() plus the .xml extension;
         * failures are logged, not thrown.
         */
        public void save(String dir);

        public void toXml(XmlSerializer serializer)
                throws IllegalArgumentException, IllegalStateException,
                IOException;

        /**
         * DefaultProfile throws UnsupportedOperationException here; device matching is done by
         * bestProfileselection from manufacturer(), modelIds(), minAndroidSdk() and
         * minBuildVersion() instead.
         */
        public boolean isDevice(String manufacturer, List<String> modelIDs,
                int minAndroidSdk, boolean strictSdk);

        /**
         * Key that links a profile file on disk to a built-in profile: findProfile compares it
         * exactly, so two profiles differing only in version share one name.
         */
        public String profileName();

        /**
         * Used twice in ranking: a disk profile replaces a built-in one of the same name only when
         * this is strictly higher, and among otherwise tied candidates a later one with a version
         * at least as high wins.
         */
        public int version();

        public int minAndroidSdk();

        /**
         * Only consulted for the single device name and model ids checked in the static
         * compareBuildVersion of Device; for every other profile that method returns EQUAL
         * whatever this value is.
         */
        public String minBuildVersion();

        public String manufacturer();

        public String deviceName();

        public List<String> modelIds();

        public int getSupportedCameraApiVersion();

        /**
         * True only when getSupportedCameraApiVersion() returns 2; the default 1 and any other
         * number give false.
         */
        public boolean useCamera2Api();

        public int previewFormat();

        public int maxPreviewFps(int cameraId);

        public AndroidCaptureManager.Resolution[] invalidPreviewResolutions(
                int cameraId);

        /**
         * DefaultProfile answers this with the camera's validPreviewAspectRatios, the list
         * checkResolution accepts against, not a list of rejected ratios.
         */
        public AndroidCaptureManager.Resolution[] invalidPreviewAspectRatios(
                int cameraId);

        public boolean checkPreviewResolution(int cameraId,
                AndroidCaptureManager.Resolution resolution);

        /**
         * Returns a new list holding the accepted sizes in input order; the list passed in is not
         * changed.
         */
        public List<Camera.Size> removeInvalidPreviewResolutions(int cameraId,
                List<Camera.Size> sizes);

        public long maxPreviewPixels(int cameraId);

        public AndroidCaptureManager.Resolution minPreviewOutputResolution(
                int cameraId);

        public boolean lockAeWbOnFocus(int cameraId, int facing);

        public boolean focusAfterPreviewStart(int cameraId, int facing);

        public boolean setRecordingHint(int cameraId, int facing);

        public AndroidCaptureManager.Resolution[] invalidPictureResolutions(
                int cameraId);

        public AndroidCaptureManager.Resolution[] invalidPictureAspectRatios(
                int cameraId);

        public boolean checkPictureResolution(int cameraId,
                AndroidCaptureManager.Resolution resolution);

        public List<Camera.Size> removeInvalidPictureResolutions(int cameraId,
                List<Camera.Size> sizes);

        public long maxPicturePixels(int cameraId);

        /**
         * One value for the whole profile, not per camera; it is neither written to nor read from
         * the XML, so every profile reports the DefaultProfile constructor value of 3840x2160.
         */
        public AndroidCaptureManager.Resolution maxPictureOutputResolution();

        public boolean focusBeforePicture(int cameraId);

        public String flashModeOnTorch(int cameraId);

        public boolean restartOnFlashModeChange(int cameraId);

        /**
         * Returns one of the GL_OFFSCREEN_TYPE_* values as stored in the profile.
         */
        public int glOffscreenType();

        public boolean glOffScreenUseFBO();

        public boolean glUseMipMaps();

        public boolean hasPlatformAec();

        public boolean hasPlatformAgc();

        public boolean hasPlatformNs();

        public boolean useWebRtcAec();

        public boolean useWebRtcAgc();

        public boolean useWebRtcNs();

        public int getWebRtcAgcDBFS();

        public int getWebRtcAgcCompressionGain();

        public boolean getWebRtcAgcLimiterEnable();

        public int getWebRtcNsLevel();

        public int getWebRtcAecRoute();

        public boolean getSetAudioMode();

        public boolean getSetAudioRecordSource();

        public int getBluetoothHeadsetEnableDelayMs();

        public int getBluetoothLEMTU();

        public CubeBleScanSettings getCubeBleScanSettings();

        public boolean getP2pGoSupported();

        public boolean getP2pAvoid24Ghz();

        public int getAudioMode();

        public int getAudioRecordSource();

        public boolean getCacheCameraEnumeration();

        public boolean previewNeedsMirror(int cameraId, int facing);

        // Transform of the preview stream, selected by camera id, camera
        // facing and the OnSight screen orientation.
        public float[] previewTransform(int cameraId, int facing,
                int onsightOrientation);

        /**
         * Unlike previewTransform, wraps the found values in an android.graphics.Matrix, or
         * returns null when no transform matches the orientation.
         */
        public Matrix pictureOutputTransform(int cameraId, int facing,
                int onsightOrientation);

        /**
         * DefaultProfile stores -1 for not set and reports it as 1, so only an explicit value from
         * a subclass or XML changes the result.
         */
        public int encodingMethod();

        public boolean encodingUseYuvOffsets();

        /**
         * DefaultProfile returns 1 here unless encodingIgnoreHwSpecificDefaults is true; only then
         * does the stored alignment come through.
         */
        public int encodingYuvWidthAlign();

        public int encodingYuvHeightAlign();

        public int encodingInputColorFormat();

        /**
         * Same lookup as previewTransform but over encodedOutputTransforms, which no built-in
         * profile fills, so it returns null unless a loaded XML profile supplies entries.
         */
        public float[] encodedOutputTransform(int cameraId, int facing,
                int onsightOrientation);

        /**
         * Profile-wide list, not per camera; DefaultProfile starts it as one 0x0 entry that
         * several subclasses overwrite in place.
         */
        public AndroidCaptureManager.Resolution[] invalidEncodingResolutions();

        public boolean flushEncoderOnStop();

        /**
         * DefaultProfile defaults this and the level below to the MediaCodecInfo.CodecProfileLevel
         * AVC baseline profile and level 4 constants; both can be overridden from XML.
         */
        public int getEncoderProfile();

        public int getEncoderProfileLevel();
    }

    /**
     * An orientation paired with a list of matrix values. Arrays of these hang off CameraProfile
     * for preview, picture and encoded output; findTransform picks one by orientation, and toXml
     * and fromXml store each as a transform element with an orientation attribute and a matrix
     * child whose text is the space-separated values.
     */
    public static class Transform {
        /**
         * Starts at -1, the same value as CameraProfile.ANY_ORIENTATION, so a Transform whose
         * orientation is never set matches every requested orientation in findTransform.
         */
        public int orientation = -1;
        /**
         * No fixed length is enforced: picture transforms use 9 values for Matrix.setValues, while
         * the default front-camera preview transform has 16.
         */
        public float[] matrix = null;

        /**
         * Writes nothing when the serializer is null or the matrix is null or empty, so such an
         * entry vanishes from saved XML. For orientation 180 and values -1, 0, 1 it writes a
         * transform element with orientation="180" around a matrix element whose text is "-1.0 0.0
         * 1.0 ".
         */
        public void toXml(XmlSerializer s) throws IllegalArgumentException,
                IllegalStateException, IOException {
            if (s != null) {
                if (matrix != null && matrix.length > 0) {
                    // Each value is appended followed by a space, leaving one trailing space;
                    // fromXml relies on String.split dropping the trailing empty token this
                    // creates.
                    String str = "";
                    s.startTag(null, XML_TRANSFORM);
                    s.attribute("", "orientation", orientation + "");

                    s.startTag(null, "matrix");
                    for (float f : matrix) {
                        str += "" + f + " ";
                    }

                    s.text(str);
                    s.endTag(null, "matrix");
                    s.endTag(null, XML_TRANSFORM);
                }
            }
        }

        /**
         * Skips null entries and returns quietly for a null array, handing each remaining entry to
         * the instance toXml.
         */
        public static void toXml(XmlSerializer s, Transform[] transforms)
                throws IllegalArgumentException, IllegalStateException,
                IOException {
            if (transforms == null)
                return;

            for (Transform transform : transforms) {
                if (transform == null)
                    continue;

                transform.toXml(s);
            }
        }

        /**
         * Reads one transform element into this object and returns this. It calls next() before
         * looking at anything, so the parser must sit just before the element, typically on the
         * parent wrapper's start tag or the previous transform's end tag. It stops on the
         * transform's own end tag, leaving the parser there so the caller's next() moves past it.
         */
        public Transform fromXml(XmlPullParser parser)
                throws XmlPullParserException, IOException {

            // Tracks only tags opened inside this call; depth 1 must be the transform element and
            // the loop ends when the stack empties again, so outer tags never reach it.
            Stack<String> currentTag = new Stack<String>();
            int eventType = parser.next();

            while (true) {
                if (eventType == XmlPullParser.START_DOCUMENT) {

                } else if (eventType == XmlPullParser.START_TAG) {
                    currentTag.push(parser.getName());
                    // The first element met must be a transform; any other start tag at depth 1
                    // throws IllegalStateException instead of being read as the wrong structure.
                    if ((currentTag.size() == 1)
                            && (currentTag.peek().compareTo(XML_TRANSFORM) != 0))
                        throw new IllegalStateException(
                                "incorrect starting tag " + currentTag.peek()
                                        + ", looking for " + XML_TRANSFORM);

                    if (currentTag.peek().compareTo(XML_TRANSFORM) == 0) {
                        // The orientation attribute is required: a missing one hands null to
                        // Integer.parseInt, which throws NumberFormatException up to the caller.
                        orientation = Integer.parseInt(parser.getAttributeValue(null,"orientation"));
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    // An end tag that empties the stack closes the transform element; breaking
                    // here without calling next() is what leaves the parser positioned for the
                    // caller.
                    currentTag.pop();
                    if (currentTag.size() == 0)
                        break;
                } else if (eventType == XmlPullParser.TEXT) {
                    // Text outside any element, such as the whitespace an indenting serializer
                    // puts between tags, arrives with an empty stack and is skipped by this check.
                    if (currentTag.size() > 0) {
                        if (currentTag.peek().compareTo("matrix") == 0) {
                            String text = parser.getText();
                            // With the text "-1.0 0.0 1.0 " the split yields three tokens, since
                            // trailing empty strings are dropped, so matrix gets length 3. Two
                            // spaces in a row would produce an empty token, which Float.parseFloat
                            // rejects with NumberFormatException.
                            String[] textSplit = text.split(" ");
                            matrix = new float[textSplit.length];
                            for (int x = 0; x < matrix.length; x++)
                                matrix[x] = Float.parseFloat(textSplit[x]);
                        }
                    }
                }
                eventType = parser.next();
            }

            return this;
        }

        /**
         * Reads exactly count consecutive transform elements, each into a new Transform. With
         * count 0 the array is empty and the parser is not moved. If count exceeds the elements
         * present, the parent's end tag reaches pop() on an empty stack, which throws
         * EmptyStackException.
         */
        public static Transform[] fromXml(XmlPullParser parser, int count)
                throws XmlPullParserException, IOException {
            Transform[] transforms = new Transform[count];

            for (int x = 0; x < transforms.length; x++) {
                transforms[x] = new Transform();
                transforms[x].fromXml(parser);
            }

            return transforms;
        }
    };

    /**
     * Settings for one camera, selected by id and facing; -1 in either field acts as a wildcard in
     * DefaultProfile.findCameraProfile. Scalars go to XML as attributes of a camera element and
     * the arrays as wrapper elements with a count, read back by the matching fromXml.
     */
    public static class CameraProfile {
        public static final int ANY_CAMERA = -1;
        public static final int ANY_FACING = -1;
        public static final int ANY_ORIENTATION = -1;

        /**
         * 1920 * 1080 = 2,073,600 pixels, the default maxPreviewPixels.
         */
        private static final long MAX_PREVIEW_PIXELS = 1920 * 1080;
        private static final int MAX_PREVIEW_FPS = 30;
        /**
         * A single instance shared by every CameraProfile built with defaults; fromXml assigns a
         * fresh Resolution before parsing, so this shared default is never the object handed to
         * Resolution.fromXml.
         */
        private static final AndroidCaptureManager.Resolution MIN_PREVIEW_OUTPUT_RESOLUTION = new AndroidCaptureManager.Resolution(
                768, 432);
        private static final long MAX_PICTURE_PIXELS_LOW = 1024 * 2048 + 1; // 2MP + 1
        /**
         * 4096 * 3072 + 1 = 12,582,913, the default maxPicturePixels.
         */
        private static final long MAX_PICTURE_PIXELS_HIGH = 4096 * 3072 + 1; // 12MP + 1

        /**
         * ANY_CAMERA by default; findCameraProfile in non-strict mode treats -1 here or in the
         * request as matching any id.
         */
        public int id;
        public int facing;

        public AndroidCaptureManager.Resolution invalidPreviewResolutions[];
        /**
         * Accepted aspect ratios: null accepts every ratio, while an empty array rejects every
         * size, as checkResolution shows.
         */
        public AndroidCaptureManager.Resolution validPreviewAspectRatios[];

        public long maxPreviewPixels;
        public boolean previewNeedsMirror;
        public int maxPreviewFps;
        /**
         * Null means findTransform finds nothing and the transform getters return null.
         */
        public Transform previewOutputTransforms[];
        public AndroidCaptureManager.Resolution minPreviewOutputResolution;
        public boolean setRecordingHint;
        public boolean lockAeWbOnFocus;
        public boolean focusAfterPreviewStart;

        public AndroidCaptureManager.Resolution invalidPictureResolutions[];
        public AndroidCaptureManager.Resolution validPictureAspectRatios[];

        public long maxPicturePixels;
        public boolean focusBeforePicture;
        public String flashModeOnTorch;
        public boolean restartOnFlashModeChange;
        public Transform pictureOutputTransforms[];
        public Transform encodedOutputTransforms[];

        /**
         * Fills every field with defaults so an entry read from XML keeps these values for any
         * attribute or child element the file omits.
         */
        public CameraProfile() {
            id = ANY_CAMERA;
            facing = ANY_FACING;
            maxPreviewPixels = MAX_PREVIEW_PIXELS;
            previewOutputTransforms = null;
            previewNeedsMirror = false;
            maxPreviewFps = MAX_PREVIEW_FPS;
            minPreviewOutputResolution = MIN_PREVIEW_OUTPUT_RESOLUTION;
            setRecordingHint = false;
            lockAeWbOnFocus = true;
            focusAfterPreviewStart = false;
            maxPicturePixels = MAX_PICTURE_PIXELS_HIGH;
            focusBeforePicture = true;
            flashModeOnTorch = Camera.Parameters.FLASH_MODE_ON;
            restartOnFlashModeChange = false;
            pictureOutputTransforms = null;
            encodedOutputTransforms = null;

            // By default accept 16:9 and 4:3 aspect ratios
            validPreviewAspectRatios = new AndroidCaptureManager.Resolution[] {
                    AndroidCaptureManager.Resolution.ASPECT_16_9,
                    AndroidCaptureManager.Resolution.ASPECT_4_3 };
            validPictureAspectRatios = new AndroidCaptureManager.Resolution[] {
                    AndroidCaptureManager.Resolution.ASPECT_16_9,
                    AndroidCaptureManager.Resolution.ASPECT_4_3 };

            // Default rejection list of one 0x0 entry; checkResolution rejects a size only when
            // size.compare returns true for one of the entries.
            invalidPreviewResolutions = new AndroidCaptureManager.Resolution[1];
            invalidPreviewResolutions[0] = new AndroidCaptureManager.Resolution(
                    0, 0);

            invalidPictureResolutions = new AndroidCaptureManager.Resolution[1];
            invalidPictureResolutions[0] = new AndroidCaptureManager.Resolution(
                    0, 0);

            // Default picture transforms for the 270 and 180 degree orientations
            pictureOutputTransforms = new Transform[2];
            // Nine values in the row-major order Matrix.setValues takes; the -1 diagonal entries
            // negate x and y, the same as a 180-degree turn about the origin.
            pictureOutputTransforms[0] = new Transform();
            pictureOutputTransforms[0].orientation = 270;
            pictureOutputTransforms[0].matrix = new float[] { -1.0f, -0.0f,
                    0f, 0.0f, -1.0f, 0f, 0f, 0f, 1f };
            pictureOutputTransforms[1] = new Transform();
            pictureOutputTransforms[1].orientation = 180;
            pictureOutputTransforms[1].matrix = new float[] { -1.0f, -0.0f,
                    0f, 0.0f, -1.0f, 0f, 0f, 0f, 1f };

        }

        /**
         * Returns the values of the first non-null entry whose orientation equals the request,
         * with -1 on either side matching anything; entries with a null matrix are skipped. With
         * the default picture list for 270 then 180, a request for 180 skips the first and returns
         * the second matrix, a request for -1 returns the first, and 90 returns null.
         */
        public static float[] findTransform(int orientation,
                Transform transforms[]) {
            if (transforms != null) {
                for (Transform t : transforms) {
                    if (t == null || t.matrix == null)
                        continue;

                    if ((t.orientation == orientation)
                            || (orientation == ANY_ORIENTATION)
                            || (t.orientation == ANY_ORIENTATION))
                        return t.matrix;
                }
            }
            return null;
        }

        /**
         * Rejects first, accepts second: a size equal to any invalid entry fails, then it passes
         * only if its aspectRatio() equals that of a listed ratio. A null ratio list accepts
         * anything not rejected, but an empty array rejects everything. The id parameter does not
         * affect the result.
         */
        public static boolean checkResolution(int id,
                AndroidCaptureManager.Resolution size,
                AndroidCaptureManager.Resolution[] invalidResolutions,
                AndroidCaptureManager.Resolution[] validAspectRatios) {
            if (invalidResolutions != null) {
                for (AndroidCaptureManager.Resolution resolution : invalidResolutions) {
                    if (size.compare(resolution))
                        return false;
                }
            }

            if (validAspectRatios != null) {
                for (AndroidCaptureManager.Resolution aspectRatio : validAspectRatios) {
                    // Ratios are compared with ==, so they must be exactly equal as returned by
                    // aspectRatio(); no tolerance is applied here.
                    if (size.aspectRatio() == aspectRatio.aspectRatio())
                        return true;
                }
            } else {
                return true;
            }

            return false;
        }

        /**
         * Writes one camera element per non-null entry in list order; a null list writes nothing.
         */
        public static void toXml(XmlSerializer s,
                List<CameraProfile> cameraProfiles)
                throws IllegalArgumentException, IllegalStateException,
                IOException {
            if (cameraProfiles == null)
                return;

            for (CameraProfile camera : cameraProfiles) {
                if (camera == null)
                    continue;

                camera.toXml(s);
            }
        }

        /**
         * Every scalar field becomes an attribute of the camera element through string
         * concatenation, so booleans appear as true or false and a null flashModeOnTorch as the
         * text null.
         */
        public void toXml(XmlSerializer s) throws IllegalArgumentException,
                IllegalStateException, IOException {

            if (s == null)
                return;
            s.startTag(null, XML_CAMERA);
            s.attribute("", "id", id + "");
            s.attribute("", "facing", facing + "");
            s.attribute("", "previewNeedsMirror", previewNeedsMirror + "");
            s.attribute("", "maxPreviewPixels", maxPreviewPixels + "");
            s.attribute("", "maxPreviewFps", maxPreviewFps + "");
            s.attribute("", "lockAeWbOnFocus", lockAeWbOnFocus + "");
            s.attribute("", "focusAfterPreviewStart", focusAfterPreviewStart
                    + "");
            s.attribute("", "setRecordingHint", setRecordingHint + "");
            s.attribute("", "maxPicturePixels", maxPicturePixels + "");
            s.attribute("", "focusBeforePicture", focusBeforePicture + "");
            s.attribute("", "flashModeOnTorch", flashModeOnTorch + "");
            s.attribute("", "restartOnFlashModeChange",
                    restartOnFlashModeChange + "");

            // List elements are written only when non-empty, and on load a missing element leaves
            // the constructor default. So an empty array does not survive a save and reload:
            // validPreviewAspectRatios set to an empty array comes back as the two default ratios.
            if (invalidPreviewResolutions != null
                    && invalidPreviewResolutions.length > 0) {
                s.startTag(null, "invalidPreviewResolutions");
                s.attribute("", XML_COUNT, invalidPreviewResolutions.length
                        + "");
                AndroidCaptureManager.Resolution.toXml(s,
                        invalidPreviewResolutions);
                s.endTag(null, "invalidPreviewResolutions");
            }
            if (validPreviewAspectRatios != null
                    && validPreviewAspectRatios.length > 0) {
                s.startTag(null, "validPreviewAspectRatios");
                s.attribute("", XML_COUNT, validPreviewAspectRatios.length
                        + "");
                AndroidCaptureManager.Resolution.toXml(s,
                        validPreviewAspectRatios);
                s.endTag(null, "validPreviewAspectRatios");
            }
            if (previewOutputTransforms != null
                    && previewOutputTransforms.length > 0) {
                s.startTag(null, "previewOutputTransforms");
                s.attribute("", XML_COUNT, previewOutputTransforms.length + "");
                Transform.toXml(s, previewOutputTransforms);
                s.endTag(null, "previewOutputTransforms");
            }

            // Wrapped in its own named element so fromXml can recognise it; the Resolution's own
            // toXml output is nested inside.
            if (minPreviewOutputResolution != null) {
                s.startTag(null, "minPreviewOutputResolution");
                minPreviewOutputResolution.toXml(s);
                s.endTag(null, "minPreviewOutputResolution");
            }

            if (invalidPictureResolutions != null
                    && invalidPictureResolutions.length > 0) {
                s.startTag(null, "invalidPictureResolutions");
                s.attribute("", XML_COUNT, invalidPictureResolutions.length
                        + "");
                AndroidCaptureManager.Resolution.toXml(s,
                        invalidPictureResolutions);
                s.endTag(null, "invalidPictureResolutions");
            }

            if (validPictureAspectRatios != null
                    && validPictureAspectRatios.length > 0) {
                s.startTag(null, "validPictureAspectRatios");
                s.attribute("", XML_COUNT, validPictureAspectRatios.length
                        + "");
                AndroidCaptureManager.Resolution.toXml(s,
                        validPictureAspectRatios);
                s.endTag(null, "validPictureAspectRatios");
            }

            if (pictureOutputTransforms != null
                    && pictureOutputTransforms.length > 0) {
                s.startTag(null, "pictureOutputTransforms");
                s.attribute("", XML_COUNT, pictureOutputTransforms.length + "");
                Transform.toXml(s, pictureOutputTransforms);
                s.endTag(null, "pictureOutputTransforms");
            }

            if (encodedOutputTransforms != null
                    && encodedOutputTransforms.length > 0) {
                s.startTag(null, "encodedOutputTransforms");
                s.attribute("", XML_COUNT, encodedOutputTransforms.length + "");
                Transform.toXml(s, encodedOutputTransforms);
                s.endTag(null, "encodedOutputTransforms");
            }
            s.endTag(null, XML_CAMERA);
        }

        /**
         * Reads count camera elements following the current parser position, typically the
         * cameraProfiles start tag, and returns them in file order.
         */
        public static List<CameraProfile> fromXml(XmlPullParser parser,
                int count) throws XmlPullParserException, IOException {
            List<CameraProfile> cameras = new LinkedList<CameraProfile>();

            for (int x = 0; x < count; x++) {
                CameraProfile c = new CameraProfile();
                c.fromXml(parser);
                cameras.add(c);
            }

            if (cameras.size() != count)
                throw new IllegalArgumentException(
                        "count does not match number of found profiles");

            return cameras;
        }

        /**
         * Same reading scheme as Transform.fromXml: next() first, the depth-1 element must be
         * camera, stop on the camera end tag. Child list elements are handed to nested readers
         * that consume their own children, so only the wrapper tags themselves are pushed and
         * popped on this stack.
         */
        public CameraProfile fromXml(XmlPullParser parser)
                throws XmlPullParserException, IOException {

            Stack<String> currentTag = new Stack<String>();
            int eventType = parser.next();

            while (true) {
                if (eventType == XmlPullParser.START_DOCUMENT) {

                } else if (eventType == XmlPullParser.START_TAG) {
                    currentTag.push(parser.getName());
                    if ((currentTag.size() == 1)
                            && (currentTag.peek().compareTo(XML_CAMERA) != 0))
                        throw new IllegalStateException(
                                "incorrect starting tag " + currentTag.peek()
                                        + ", looking for " + XML_CAMERA);

                    // id and facing are required and throw NumberFormatException when absent;
                    // every other attribute is optional and keeps the constructor default when
                    // missing.
                    if (currentTag.peek().compareTo(XML_CAMERA) == 0) {
                        id = Integer.parseInt(parser.getAttributeValue(null,
                                "id"));
                        facing = Integer.parseInt(parser.getAttributeValue(
                                null, "facing"));
                        if(parser.getAttributeValue(null, "previewNeedsMirror") != null)
                            previewNeedsMirror = Boolean.parseBoolean(parser.getAttributeValue(null, "previewNeedsMirror"));
                        // maxPreviewPixels here and maxPicturePixels below are parsed with
                        // Integer.parseInt although the fields are long, so a value above
                        // 2,147,483,647 throws NumberFormatException.
                        if(parser.getAttributeValue(null, "maxPreviewPixels") != null)
                            maxPreviewPixels = Integer.parseInt(parser.getAttributeValue(null, "maxPreviewPixels"));
                        if(parser.getAttributeValue(null, "maxPreviewFps") != null)
                            maxPreviewFps = Integer.parseInt(parser.getAttributeValue(null, "maxPreviewFps"));
                        if(parser.getAttributeValue(null, "lockAeWbOnFocus") != null)
                            lockAeWbOnFocus = Boolean.parseBoolean(parser.getAttributeValue(null, "lockAeWbOnFocus"));
                        if(parser.getAttributeValue(null, "focusAfterPreviewStart") != null)
                            focusAfterPreviewStart = Boolean.parseBoolean(parser.getAttributeValue(null, "focusAfterPreviewStart"));
                        if(parser.getAttributeValue(null, "setRecordingHint") != null)
                            setRecordingHint = Boolean.parseBoolean(parser.getAttributeValue(null, "setRecordingHint"));

                        if(parser.getAttributeValue(null, "maxPicturePixels") != null)
                            maxPicturePixels = Integer.parseInt(parser.getAttributeValue(null, "maxPicturePixels"));
                        if(parser.getAttributeValue(null, "focusBeforePicture") != null)
                            focusBeforePicture = Boolean.parseBoolean(parser.getAttributeValue(null, "focusBeforePicture"));

                        // Taken as the raw string, with no check against the Camera.Parameters
                        // flash mode names.
                        if(parser.getAttributeValue(null, "flashModeOnTorch") != null)
                            flashModeOnTorch = parser.getAttributeValue(null, "flashModeOnTorch");

                        if(parser.getAttributeValue(null, "restartOnFlashModeChange") != null)
                            restartOnFlashModeChange = Boolean.parseBoolean(parser.getAttributeValue(null, "restartOnFlashModeChange"));

                    } else if (currentTag.peek().compareTo(
                            "invalidPreviewResolutions") == 0) {
                        // Each wrapper's count attribute is required; a missing one reaches
                        // Integer.parseInt as null and throws NumberFormatException.
                        invalidPreviewResolutions = AndroidCaptureManager.Resolution
                                .fromXml(parser, Integer.parseInt(parser
                                        .getAttributeValue(null, XML_COUNT)));
                    } else if (currentTag.peek().compareTo(
                            "validPreviewAspectRatios") == 0) {
                        validPreviewAspectRatios = AndroidCaptureManager.Resolution
                                .fromXml(parser, Integer.parseInt(parser
                                        .getAttributeValue(null, XML_COUNT)));
                    } else if (currentTag.peek().compareTo(
                            "previewOutputTransforms") == 0) {
                        previewOutputTransforms = Transform.fromXml(parser,
                                Integer.parseInt(parser.getAttributeValue(null,
                                        XML_COUNT)));
                    } else if (currentTag.peek().compareTo(
                            "minPreviewOutputResolution") == 0) {
                        // A new Resolution is created first because the field still refers to the
                        // static default shared by every CameraProfile.
                        minPreviewOutputResolution = new AndroidCaptureManager.Resolution(
                                0, 0);
                        minPreviewOutputResolution.fromXml(parser);
                    } else if (currentTag.peek().compareTo(
                            "invalidPictureResolutions") == 0) {
                        invalidPictureResolutions = AndroidCaptureManager.Resolution
                                .fromXml(parser, Integer.parseInt(parser
                                        .getAttributeValue(null, XML_COUNT)));
                    } else if (currentTag.peek().compareTo(
                            "validPictureAspectRatios") == 0) {
                        validPictureAspectRatios = AndroidCaptureManager.Resolution
                                .fromXml(parser, Integer.parseInt(parser
                                        .getAttributeValue(null, XML_COUNT)));
                    } else if (currentTag.peek().compareTo(
                            "pictureOutputTransforms") == 0) {
                        pictureOutputTransforms = Transform.fromXml(parser,
                                Integer.parseInt(parser.getAttributeValue(null,
                                        XML_COUNT)));
                    } else if (currentTag.peek().compareTo(
                            "encodedOutputTransforms") == 0) {
                        // encodedOutputTransforms are only ever filled this way, since no built-in
                        // profile sets them.
                        encodedOutputTransforms = Transform.fromXml(parser,
                                Integer.parseInt(parser.getAttributeValue(null,
                                        XML_COUNT)));
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    // Popping to an empty stack means the camera end tag was reached; the loop
                    // stops there and leaves the parser on it.
                    currentTag.pop();
                    if (currentTag.size() == 0)
                        break;
                }
                eventType = parser.next();
            }

            return this;
        }

    }

    ;

    /**
     * Eight integer settings kept as attributes of one element with no children; toXml writes them
     * all and fromXml reads whichever are present.
     */
    public static class CubeBleScanSettings {

        protected static final String XML_CONNECTABLE_RSSI = "connectableRssiLevel";
        protected static final String XML_MIN_CONNECTABLE_CONSECUTIVE_RSSI = "minConnectableRssiMeasures";
        protected static final String XML_REENABLE_SCAN_TIMEOUT_SEC = "reenableScanTimeoutSec";
        protected static final String XML_SCAN_MODE = "scanMode";
        protected static final String XML_MATCH_MODE = "matchMode";
        protected static final String XML_NUM_MATCHES = "numMatches";
        protected static final String XML_REPORT_DELAY = "reportDelayMs";
        protected static final String XML_CALLBACK_TYPE = "callbackType";

        public int connectableRssiLevel;
        public int minimumConnectableConsecutiveRssiMeasures;
        public int reenableScanTimeoutSec;
        public int scanMode;
        public int matchMode;
        public int numMatches;
        public int reportDelayMs;
        public int callbackType;

        /**
         * Every DefaultProfile gets its own instance built here, and fromXml starts from one too,
         * so attributes a file leaves out fall back to these values.
         */
        public CubeBleScanSettings() {
            connectableRssiLevel = -45;
            minimumConnectableConsecutiveRssiMeasures = 1;
            reenableScanTimeoutSec = 1500;
            scanMode = 1;
            matchMode = 2;
            numMatches = 2;
            reportDelayMs = 0;
            callbackType = 1;
        }

        /**
         * Does nothing for a null serializer; otherwise writes an empty element carrying all eight
         * values as attributes.
         */
        public void toXml(XmlSerializer s) throws IllegalArgumentException,
                IllegalStateException, IOException {
            if(s != null) {
                s.startTag(null, XML_CUBE_BLESCAN);
                s.attribute("", XML_CONNECTABLE_RSSI, this.connectableRssiLevel + "");
                s.attribute("", XML_MIN_CONNECTABLE_CONSECUTIVE_RSSI, this.minimumConnectableConsecutiveRssiMeasures + "");
                s.attribute("", XML_REENABLE_SCAN_TIMEOUT_SEC, this.reenableScanTimeoutSec + "");
                s.attribute("", XML_SCAN_MODE, this.scanMode + "");
                s.attribute("", XML_MATCH_MODE, this.matchMode + "");
                s.attribute("", XML_NUM_MATCHES, this.numMatches + "");
                s.attribute("", XML_REPORT_DELAY, this.reportDelayMs + "");
                s.attribute("", XML_CALLBACK_TYPE, this.callbackType + "");
                s.endTag(null, XML_CUBE_BLESCAN);
            }
        }

        /**
         * Reads attributes of the element the parser is currently on and never calls next(), so
         * the caller's loop later sees this element's end tag and pops it. A non-integer value
         * throws NumberFormatException.
         */
        public static CubeBleScanSettings fromXml(final XmlPullParser parser)
                throws XmlPullParserException, IOException {

            CubeBleScanSettings settings = new CubeBleScanSettings();

            if (parser.getAttributeValue(null, XML_CONNECTABLE_RSSI) != null)
                settings.connectableRssiLevel = Integer.parseInt(parser.getAttributeValue(null, XML_CONNECTABLE_RSSI));

            if (parser.getAttributeValue(null, XML_MIN_CONNECTABLE_CONSECUTIVE_RSSI) != null)
                settings.minimumConnectableConsecutiveRssiMeasures = Integer.parseInt(parser.getAttributeValue(null, XML_MIN_CONNECTABLE_CONSECUTIVE_RSSI));

            if (parser.getAttributeValue(null, XML_REENABLE_SCAN_TIMEOUT_SEC) != null)
                settings.reenableScanTimeoutSec = Integer.parseInt(parser.getAttributeValue(null, XML_REENABLE_SCAN_TIMEOUT_SEC));

            if (parser.getAttributeValue(null, XML_SCAN_MODE) != null)
                settings.scanMode = Integer.parseInt(parser.getAttributeValue(null, XML_SCAN_MODE));

            if (parser.getAttributeValue(null, XML_MATCH_MODE) != null)
                settings.matchMode = Integer.parseInt(parser.getAttributeValue(null, XML_MATCH_MODE));

            if (parser.getAttributeValue(null, XML_NUM_MATCHES) != null)
                settings.numMatches = Integer.parseInt(parser.getAttributeValue(null, XML_NUM_MATCHES));

            if (parser.getAttributeValue(null, XML_REPORT_DELAY) != null)
                settings.reportDelayMs = Integer.parseInt(parser.getAttributeValue(null, XML_REPORT_DELAY));

            if (parser.getAttributeValue(null, XML_CALLBACK_TYPE) != null)
                settings.callbackType = Integer.parseInt(parser.getAttributeValue(null, XML_CALLBACK_TYPE));

            return settings;
        }

        /**
         * Single-line summary of all eight values in field declaration order.
         */
        @Override
        public String toString() {
            return String.format("RSSI: %d, #Consecutive Scans: %d, ReenableTimeoutSec: %d, ScanMode: %d, MatchMode: %d, NumMatches: %d, ReportDelay: %d, CallbackType: %d", this.connectableRssiLevel, this.minimumConnectableConsecutiveRssiMeasures, this.reenableScanTimeoutSec, this.scanMode, this.matchMode, this.numMatches, this.reportDelayMs, this.callbackType);
        }
    }

    /**
     * Settings holder that every profile here extends. Its constructor sets defaults and a
     * two-entry camera list, which subclass constructors then edit; getters resolve camera
     * settings through findCameraProfile, and toXml, save and load give a one-file XML round trip
     * keyed by profileName().
     */
    public static class DefaultProfile implements Profile {
        // default api
        private static final int DEFAULT_API_VERSION = 1;

        // default format
        private static final int DEFAULT_PREVIEW_FORMAT = ImageFormat.NV21;

        /**
         * Profile-wide cap returned by maxPictureOutputResolution; neither written to nor read
         * from XML.
         */
        private static final AndroidCaptureManager.Resolution MAX_OUTPUT_PICTURE_RESOLUTION = new AndroidCaptureManager.Resolution(
                3840, 2160);

        private static final int DEFAULT_GL_OFFSCREEN_TYPE = GL_OFFSCREEN_TYPE_SURFACE_TEXTURE;

        private static final String DEFAULT_PROFILE_NAME = "Default";

        /**
         * Profile revision compared by loadProfiles and bestProfileselection; higher wins.
         */
        protected int m_version;
        protected int m_minAndroidSdk;
        protected String m_manufacturer;
        protected String m_deviceName;
        protected String m_minBuildVersion;
        /**
         * Null in DefaultProfile itself, so a plain DefaultProfile matches no device by model id
         * and can normally only be picked as the Default manufacturer fallback.
         */
        protected List<String> m_modelIds;
        protected int m_cameraApiVersion;
        protected int m_previewFormat;
        protected AndroidCaptureManager.Resolution m_maxPictureOutputResolution;
        /**
         * -1 means not set; encodingMethod() reports it as 1.
         */
        protected int m_encodingMethod;
        protected boolean m_encodingUseYuvOffsets;
        protected int m_encodingYuvWidthAlign;
        protected int m_encodingYuvHeightAlign;

        // this is only used for encoder
        protected int m_encodingInputColorFormat;
        /**
         * Gates the two alignment fields: while false, encodingYuvWidthAlign() and
         * encodingYuvHeightAlign() return 1 whatever values are stored.
         */
        protected boolean m_encodingIgnoreHwSpecificDefaults;
        /**
         * Public and replaced in place by subclasses; each DefaultProfile builds its own array, so
         * writing element 0 in a subclass does not affect other profiles.
         */
        public AndroidCaptureManager.Resolution m_invalidEncodingResolutions[];
        protected boolean m_flushEncoderOnStop;
        public int m_encoderProfile;
        public int m_encoderProfileLevel;

        protected int m_glOffscreenType;
        protected boolean m_glOffscreenUseFBO;
        protected boolean m_glUseMipMaps;

        // AEC options
        protected boolean m_hasPlatformAec;
        protected boolean m_hasPlatformAgc;
        protected boolean m_hasPlatformNs;

        protected boolean m_useWebRtcAec;
        protected boolean m_useWebRtcAgc;
        protected boolean m_useWebRtcNs;

        protected int m_webRtcAgcDBFS;

        protected int m_webRtcAgcCompGain;
        protected boolean m_webRtcAgcLimiterEnable;
        protected int m_webRtcNsLevel;
        protected int m_webRtcAecRoute;

        protected int m_bluetoothEnableDelayMs;

        protected int m_bluetoothLEMTU;

        protected boolean m_setAudioMode;

        // Whether the audio record source is set for audio input
        protected boolean m_setAudioRecordSource;
        protected int m_audioRecordSource;
        protected int m_audioMode;
        protected CubeBleScanSettings m_cubeBleScanSettings;

        // Attempt to set the PeerToPeer GO (GroupOwner) status
        protected boolean m_p2pGoSupported;
        // Should we avoid 2.4Ghz mode for PeerToPeer
        protected boolean m_p2pAvoid24Ghz;

        // cache the camera enumeration, for devices which have issues
        // with multiple calls to camera enumeration
        protected boolean m_cacheCameraEnumeration;

        /**
         * Ordered list searched front to back by findCameraProfile; the first matching entry wins,
         * so order decides which settings a wildcard request gets.
         */
        protected List<CameraProfile> cameraProfiles;

        /**
         * Subclass constructors run after this one and override fields or edit the camera entries
         * created here, so every field already has a value when they start.
         */
        public DefaultProfile() {
            m_version = 0;
            m_minAndroidSdk = 0;
            m_minBuildVersion = "";
            m_manufacturer = DEFAULT_PROFILE_NAME;
            m_deviceName = DEFAULT_PROFILE_NAME;
            m_modelIds = null;
            m_cameraApiVersion = DEFAULT_API_VERSION;
            m_previewFormat = DEFAULT_PREVIEW_FORMAT;
            m_maxPictureOutputResolution = MAX_OUTPUT_PICTURE_RESOLUTION;
            m_encodingMethod = -1;
            m_encodingUseYuvOffsets = false;
            m_encodingYuvWidthAlign = 1;
            m_encodingYuvHeightAlign = 1;
            m_encodingInputColorFormat = 0;
            m_encodingIgnoreHwSpecificDefaults = false;
            // One-element array holding 0x0; subclasses either replace element 0 or assign a
            // longer array.
            m_invalidEncodingResolutions = new AndroidCaptureManager.Resolution[1];
            m_invalidEncodingResolutions[0] = new AndroidCaptureManager.Resolution(
                    0, 0);
            m_flushEncoderOnStop = true;
            m_encoderProfile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
            m_encoderProfileLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel4;
            m_glOffscreenType = DEFAULT_GL_OFFSCREEN_TYPE;
            m_glOffscreenUseFBO = false;
            m_glUseMipMaps = false;

            m_hasPlatformAec = false;
            m_hasPlatformAgc = false;
            m_hasPlatformNs = false;

            // WebRTC AEC Settings
            m_useWebRtcAec = false;
            m_useWebRtcAgc = true;
            m_useWebRtcNs = true;

            // AGC Settings
            m_webRtcAgcDBFS = 3;
            m_webRtcAgcCompGain = 9;
            m_webRtcAgcLimiterEnable = true;

            // Noise Suppression
            m_webRtcNsLevel = OclAudioManager.WebRtcConstants.NS_LEVEL_HIGH;

            // Mobile AEC route
            m_webRtcAecRoute = OclAudioManager.WebRtcConstants.AECM_ROUTE_LOUD_SPEAKERPHONE;

            m_setAudioMode = true;
            m_setAudioRecordSource = false;

            m_bluetoothEnableDelayMs = 500;
            m_bluetoothLEMTU = 517;

            m_cubeBleScanSettings = new CubeBleScanSettings();

            m_p2pGoSupported = false;
            m_p2pAvoid24Ghz = false;

            m_audioMode = AudioManager.MODE_IN_COMMUNICATION; //By default we ask for COMMUNICATION mode
            m_audioRecordSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;

            m_cacheCameraEnumeration = false;

            // Two entries, both with id ANY_CAMERA: back-facing first, front-facing second. A
            // lookup with ANY_FACING therefore always gets the back entry whatever camera id is
            // asked for, while a lookup with a specific facing gets that facing's entry.
            cameraProfiles = new LinkedList<CameraProfile>();
            CameraProfile cam = new CameraProfile();
            cam.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            cameraProfiles.add(cam);

            CameraProfile cam2 = new CameraProfile();
            cam2.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
            cam2.previewOutputTransforms = new Transform[1];
            cam2.previewOutputTransforms[0] = new Transform();
            cam2.previewOutputTransforms[0].orientation = CameraProfile.ANY_ORIENTATION;
            // Sixteen values, unlike the nine-value picture transforms, applied to the front
            // camera for every orientation since orientation is ANY_ORIENTATION; the diagonal
            // reads -1, 1, 1, 1.
            cam2.previewOutputTransforms[0].matrix = new float[] { -1.0f,
                    -0.0f, -0.0f, -0.0f, +0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f,
                    1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f };

            cameraProfiles.add(cam2);
        }

        public int version() {
            return m_version;
        }

        public int minAndroidSdk() {
            return m_minAndroidSdk;
        }

        public String minBuildVersion() {
            return m_minBuildVersion;
        }

        /**
         * Built as manufacturer_deviceName_sdk<minAndroidSdk>_v<version>; a plain DefaultProfile
         * gives Default_Default_sdk0_v0. Profiles sharing manufacturer and device name but
         * differing in minimum SDK get distinct names.
         */
        public String profileName() {
            return ("" + m_manufacturer + "_" + m_deviceName + "_sdk"
                    + m_minAndroidSdk + "_v" + m_version);
        }

        public String manufacturer() {
            return m_manufacturer;
        }

        public String deviceName() {
            return m_deviceName;
        }

        public List<String> modelIds() {
            return m_modelIds;
        }

        public int getSupportedCameraApiVersion() {
            return m_cameraApiVersion;
        }

        public boolean useCamera2Api() {
            return getSupportedCameraApiVersion() == 2;
        }

        public int previewFormat() {
            return m_previewFormat;
        }

        /**
         * Passes ANY_FACING, so with the default camera list this returns the back entry's value
         * for every camera id; the same holds for each getter below that passes ANY_FACING.
         */
        public int maxPreviewFps(int camera) {
            CameraProfile cam = findCameraProfile(camera, CameraProfile.ANY_FACING);
            return cam.maxPreviewFps;
        }

        public AndroidCaptureManager.Resolution[] invalidPreviewResolutions(
                int camera) {
            CameraProfile cam = findCameraProfile(camera, CameraProfile.ANY_FACING);
            return cam.invalidPreviewResolutions;
        }

        /**
         * Returns validPreviewAspectRatios, the ratios checkResolution accepts.
         */
        public AndroidCaptureManager.Resolution[] invalidPreviewAspectRatios(
                int camera) {
            CameraProfile cam = findCameraProfile(camera, CameraProfile.ANY_FACING);
            return cam.validPreviewAspectRatios;
        }

        /**
         * Feeds the resolved camera's rejection list and accepted ratios to
         * CameraProfile.checkResolution.
         */
        public boolean checkPreviewResolution(int camera,
                AndroidCaptureManager.Resolution size) {
            CameraProfile cam = findCameraProfile(camera, CameraProfile.ANY_FACING);
            return CameraProfile.checkResolution(camera, size,
                    cam.invalidPreviewResolutions, cam.validPreviewAspectRatios);
        }

        /**
         * Builds a new list of the sizes that pass checkPreviewResolution, in input order; the
         * input list is not modified and a null input throws NullPointerException.
         */
        public List<Camera.Size> removeInvalidPreviewResolutions(int camera,
                List<Camera.Size> in) {
            List<Camera.Size> out = new LinkedList<Camera.Size>();
            for (Camera.Size s : in) {
                if (checkPreviewResolution(camera,
                        new AndroidCaptureManager.Resolution(s.width, s.height)))
                    out.add(s);
            }
            return out;
        }

        public long maxPreviewPixels(int camera) {
            CameraProfile cam = findCameraProfile(camera, CameraProfile.ANY_FACING);
            return cam.maxPreviewPixels;
        }

        public AndroidCaptureManager.Resolution minPreviewOutputResolution(
                int camera) {
            CameraProfile cam = findCameraProfile(camera, CameraProfile.ANY_FACING);
            return cam.minPreviewOutputResolution;
        }

        /**
         * Unlike the getters above, passes the caller's facing, so a front-facing request reaches
         * the front entry.
         */
        public boolean lockAeWbOnFocus(int camera, int facing) {
            CameraProfile cam = findCameraProfile(camera, facing);
            return cam.lockAeWbOnFocus;
        }

        public boolean focusAfterPreviewStart(int camera, int facing) {
            CameraProfile cam = findCameraProfile(camera, facing);
            return cam.focusAfterPreviewStart;
        }

        public boolean setRecordingHint(int camera, int facing) {
            CameraProfile cam = findCameraProfile(camera, facing);
            return cam.setRecordingHint;
        }

        public AndroidCaptureManager.Resolution[] invalidPictureResolutions(
                int camera) {
            CameraProfile cam = findCameraProfile(camera, CameraProfile.ANY_FACING);
            return cam.invalidPictureResolutions;
        }

        public AndroidCaptureManager.Resolution[] invalidPictureAspectRatios(
                int camera) {
            CameraProfile cam = findCameraProfile(camera, CameraProfile.ANY_FACING);
            return cam.validPictureAspectRatios;
        }

        public boolean checkPictureResolution(int camera,
                AndroidCaptureManager.Resolution size) {
            CameraProfile cam = findCameraProfile(camera, CameraProfile.ANY_FACING);
            return CameraProfile.checkResolution(camera, size,
                    cam.invalidPictureResolutions,
                    cam.validPictureAspectRatios);
        }

        /**
         * Same filtering as removeInvalidPreviewResolutions, using the picture lists of the
         * resolved camera.
         */
        public List<Camera.Size> removeInvalidPictureResolutions(int camera,
                List<Camera.Size> in) {
            List<Camera.Size> out = new LinkedList<Camera.Size>();
            for (Camera.Size s : in) {
                if (checkPictureResolution(camera,
                        new AndroidCaptureManager.Resolution(s.width, s.height)))
                    out.add(s);
            }
            return out;
        }

        public long maxPicturePixels(int camera) {
            CameraProfile cam = findCameraProfile(camera, CameraProfile.ANY_FACING);
            return cam.maxPicturePixels;
        }

        public AndroidCaptureManager.Resolution maxPictureOutputResolution() {
            return m_maxPictureOutputResolution;
        }

        public boolean focusBeforePicture(int camera) {
            CameraProfile cam = findCameraProfile(camera, CameraProfile.ANY_FACING);
            return cam.focusBeforePicture;
        }

        public String flashModeOnTorch(int camera) {
            CameraProfile cam = findCameraProfile(camera, CameraProfile.ANY_FACING);
            return cam.flashModeOnTorch;
        }

        public boolean restartOnFlashModeChange(int camera) {
            CameraProfile cam = findCameraProfile(camera, CameraProfile.ANY_FACING);
            return cam.restartOnFlashModeChange;
        }

        public int glOffscreenType() {
            return m_glOffscreenType;
        }

        public boolean glOffScreenUseFBO() {
            return m_glOffscreenUseFBO;
        }

        public boolean glUseMipMaps() {
            return m_glUseMipMaps;
        }

        public boolean hasPlatformAec() {
            return m_hasPlatformAec;
        }

        public boolean hasPlatformAgc() {
            return m_hasPlatformAgc;
        }

        public boolean hasPlatformNs() {
            return m_hasPlatformNs;
        }

        public boolean useWebRtcAec() {
            return m_useWebRtcAec;
        }

        public boolean useWebRtcAgc() {
            return m_useWebRtcAgc;
        }

        public boolean useWebRtcNs() {
            return m_useWebRtcNs;
        }

        public int getWebRtcAgcDBFS() {
            return m_webRtcAgcDBFS;
        }

        public int getWebRtcAgcCompressionGain() {
            return m_webRtcAgcCompGain;
        }

        public boolean getWebRtcAgcLimiterEnable() {
            return m_webRtcAgcLimiterEnable;
        }

        public int getWebRtcNsLevel() {
            return m_webRtcNsLevel;
        }

        public int getWebRtcAecRoute() {
            return m_webRtcAecRoute;
        }

        public boolean getSetAudioMode() {
            return m_setAudioMode;
        }

        public boolean getSetAudioRecordSource() {
            return m_setAudioRecordSource;
        }

        public int getBluetoothHeadsetEnableDelayMs() {
            return m_bluetoothEnableDelayMs;
        }

        public int getBluetoothLEMTU() {
            return m_bluetoothLEMTU;
        }

        public CubeBleScanSettings getCubeBleScanSettings() {
            return m_cubeBleScanSettings;
        }

        public boolean getP2pGoSupported() {
            return m_p2pGoSupported;
        }

        public boolean getP2pAvoid24Ghz() {
            return m_p2pAvoid24Ghz;
        }

        public int getAudioMode() {
            return m_audioMode;
        }

        public int getAudioRecordSource() {
            return m_audioRecordSource;
        }

        public boolean getCacheCameraEnumeration() {
            return m_cacheCameraEnumeration;
        }

        public boolean previewNeedsMirror(int cameraId, int facing) {
            CameraProfile cam = findCameraProfile(cameraId, facing);
            return cam.previewNeedsMirror;
        }

        public float[] previewTransform(int cameraId, int facing,
                int onsightOrientation) {
            CameraProfile cam = findCameraProfile(cameraId, facing);
            return CameraProfile.findTransform(onsightOrientation,
                    cam.previewOutputTransforms);
        }

        /**
         * Turns the found values into a Matrix with setValues; null when no entry matches the
         * orientation or none has a matrix.
         */
        public Matrix pictureOutputTransform(int cameraId, int facing,
                int onsightOrientation) {
            CameraProfile cam = findCameraProfile(cameraId, facing);
            float[] data = CameraProfile.findTransform(onsightOrientation,
                    cam.pictureOutputTransforms);
            if (data != null) {
                Matrix m = new Matrix();
                m.setValues(data);
                return m;
            }
            return null;
        }

        /**
         * A stored -1 yields 1; a stored 0, as several subclasses set, is returned as 0.
         */
        public int encodingMethod() {
            return m_encodingMethod == -1 ? 1
                    : m_encodingMethod;
        }

        public boolean encodingUseYuvOffsets() {
            return m_encodingUseYuvOffsets;
        }

        /**
         * Returns 1 unless m_encodingIgnoreHwSpecificDefaults is true. A profile that stores 128
         * and 32 but leaves the flag false still reports 1 for both; a loaded XML with
         * encodingIgnoreHwSpecificDefaults="true" makes the stored values take effect.
         */
        public int encodingYuvWidthAlign() {
            return (!m_encodingIgnoreHwSpecificDefaults) ? 1
                    : m_encodingYuvWidthAlign;
        }

        public int encodingYuvHeightAlign() {
            return (!m_encodingIgnoreHwSpecificDefaults) ? 1
                    : m_encodingYuvHeightAlign;
        }

        public int encodingInputColorFormat() {
            return m_encodingInputColorFormat;
        }

        public float[] encodedOutputTransform(int cameraId, int facing,
                int onsightOrientation) {
            CameraProfile cam = findCameraProfile(cameraId, facing);
            return CameraProfile.findTransform(onsightOrientation,
                    cam.encodedOutputTransforms);
        }

        public AndroidCaptureManager.Resolution[] invalidEncodingResolutions() {
            return m_invalidEncodingResolutions;
        }

        public boolean flushEncoderOnStop() {
            return m_flushEncoderOnStop;
        }

        public int getEncoderProfile() {
            return m_encoderProfile;
        }

        public int getEncoderProfileLevel() {
            return m_encoderProfileLevel;
        }

        /**
         * Non-strict lookup used by all getters; it never returns null.
         */
        protected CameraProfile findCameraProfile(int camera, int facing) {
            return findCameraProfile(camera, facing, false);
        }

        /**
         * Strict mode requires exact id and facing and returns null when nothing matches.
         * Non-strict mode lets -1 on either side match and, with no match, returns a new default
         * CameraProfile that is not added to the list. Example: a request for camera 2 facing
         * front against the default list fails on the back entry's facing and matches the front
         * entry through its ANY_CAMERA id.
         */
        protected CameraProfile findCameraProfile(int camera, int facing,
                boolean strict) {
            if (cameraProfiles != null)
                for (CameraProfile profile : cameraProfiles) {
                    if (strict) {
                        if ((profile.id == camera) && (profile.facing == facing))
                            return profile;
                    } else {
                        if (((profile.id == camera)
                                || (profile.id == CameraProfile.ANY_CAMERA) || (camera == CameraProfile.ANY_CAMERA))
                                && ((profile.facing == facing)
                                        || (profile.facing == CameraProfile.ANY_FACING) || (facing == CameraProfile.ANY_FACING)))
                            return profile;
                    }
                }

            return strict ? null : new CameraProfile();
        }

        /**
         * Always throws; profile matching does not go through this method.
         */
        public boolean isDevice(String manufacturer, List<String> modelIds,
                int androidVersion, boolean strictSdk) {
            throw new UnsupportedOperationException();
        }

        /**
         * Writes the profile as one device_profile element: all scalar settings as attributes,
         * then models, invalidEncodingResolutions, cameraProfiles and the scan settings as
         * children in that order. Unlike the nested writers it does not check the serializer for
         * null.
         */
        public void toXml(XmlSerializer s) throws IllegalArgumentException,
                IllegalStateException, IOException {
            s.startTag(null, XML_ROOT);

            s.attribute("", "manufacturer", m_manufacturer);
            s.attribute("", "deviceName", m_deviceName);

            s.attribute("", "version", "" + m_version);
            s.attribute("", "minAndroidSdk", "" + m_minAndroidSdk);
            // A null minBuildVersion is written as an empty string so the attribute is always
            // present.
            s.attribute("", "minBuildVersion", (m_minBuildVersion == null) ? "" : m_minBuildVersion);

            s.attribute("", "cameraApiVersion", "" + m_cameraApiVersion);
            s.attribute("", "previewFormat", "" + m_previewFormat);

            s.attribute("", "encodingMethod", "" + m_encodingMethod);
            s.attribute("", "encodingInputColorFormat", ""
                    + m_encodingInputColorFormat);
            s.attribute("", "encodingYuvWidthAlign", "" + m_encodingYuvWidthAlign);
            s.attribute("", "encodingYuvHeightAlign", "" + m_encodingYuvHeightAlign);
            s.attribute("", "encodingUseYuvOffsets", "" + m_encodingUseYuvOffsets);
            s.attribute("", "encodingIgnoreHwSpecificDefaults", ""
                    + m_encodingIgnoreHwSpecificDefaults);
            s.attribute("", "flushEncoderOnStop", "" + m_flushEncoderOnStop);
            s.attribute("", "encoderProfile", "" + m_encoderProfile);
            s.attribute("", "encoderProfileLevel", "" + m_encoderProfileLevel);
            s.attribute("", "glOffscreenType", "" + m_glOffscreenType);
            s.attribute("", "glOffscreenUseFBO", "" + m_glOffscreenUseFBO);
            s.attribute("", "glUseMipMaps", "" + m_glUseMipMaps);

            s.attribute("", "hasPlatformAec", "" + m_hasPlatformAec);
            s.attribute("", "hasPlatformAgc", "" + m_hasPlatformAgc);
            s.attribute("", "hasPlatformNs", "" + m_hasPlatformNs);

            s.attribute("", "useWebRtcAec", "" + m_useWebRtcAec);
            s.attribute("", "useWebRtcAgc", "" + m_useWebRtcAgc);
            s.attribute("", "useWebRtcNs", "" + m_useWebRtcNs);

            s.attribute("", "webRtcAgcDBFS", "" + m_webRtcAgcDBFS);
            s.attribute("", "webRtcAgcCompGain", "" + m_webRtcAgcCompGain);
            s.attribute("", "webRtcAgcLimiterEnable", "" + m_webRtcAgcLimiterEnable);

            s.attribute("", "webRtcNsLevel", "" + m_webRtcNsLevel);

            s.attribute("", "webRtcAecRoute", "" + m_webRtcAecRoute);

            s.attribute("", "setAudioMode", "" + m_setAudioMode);
            s.attribute("", "setAudioRecordSource", "" + m_setAudioRecordSource);

            s.attribute("", "bluetoothEnableDelayMs", "" + m_bluetoothEnableDelayMs);

            s.attribute("", "bluetoothLEMTU", "" + m_bluetoothLEMTU);

            s.attribute("", "p2pGoSupported", "" + m_p2pGoSupported);
            s.attribute("", "p2pAvoid24Ghz", "" + m_p2pAvoid24Ghz);

            s.attribute("", "audioMode", "" + m_audioMode);
            s.attribute("", "audioRecordSource", "" + m_audioRecordSource);

            s.attribute("", "cacheCameraEnumeration", "" + m_cacheCameraEnumeration);

            // The models element is written only when there is at least one id; load creates
            // m_modelIds only on reading that element, so a profile saved without ids reloads with
            // null.
            if (m_modelIds != null && m_modelIds.size() > 0) {
                s.startTag(null, "models");
                for (String model : m_modelIds) {
                    s.startTag(null, "model");
                    s.attribute("", "id", "" + model);
                    s.endTag(null, "model");
                }
                s.endTag(null, "models");
            }

            if (m_invalidEncodingResolutions != null
                    && m_invalidEncodingResolutions.length > 0) {
                s.startTag(null, "invalidEncodingResolutions");
                s.attribute("", XML_COUNT,
                        m_invalidEncodingResolutions.length + "");
                AndroidCaptureManager.Resolution.toXml(s,
                        m_invalidEncodingResolutions);
                s.endTag(null, "invalidEncodingResolutions");
            }

            // Tag to wrap the camera profiles
            if (cameraProfiles != null && cameraProfiles.size() > 0) {
                // Wraps the camera list with a count so load can ask CameraProfile.fromXml for
                // exactly that many entries.
                s.startTag(null, "cameraProfiles");
                s.attribute("", XML_COUNT, cameraProfiles.size() + "");
                CameraProfile.toXml(s, cameraProfiles);
                s.endTag(null, "cameraProfiles");
            }

            // Written last; load recognises it by its element name wherever it appears under the
            // root.
            if(m_cubeBleScanSettings != null)
                m_cubeBleScanSettings.toXml(s);

            s.endTag(null, XML_ROOT);
        }

        /**
         * Serializes to an in-memory string first, so nothing is written to disk when
         * serialization fails. The file name comes from profileName(), so saving two profiles with
         * the same name into one directory leaves only the last.
         */
        public void save(String dir) {
            String xml = null;
            String error = null;

            XmlSerializer xmlSerializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            try {
                xmlSerializer.setOutput(writer);

                // Indented output puts whitespace text between elements; every reader here ignores
                // text outside the matrix element, so indented files load the same.
                xmlSerializer.startDocument("UTF-8", true);
                xmlSerializer.setFeature(
                        "http://xmlpull.org/v1/doc/features.html#indent-output", true);

                toXml(xmlSerializer);

                xmlSerializer.flush();
                xml = writer.toString();
            } catch (Exception e) {
                error = e.getMessage();
            }

            String name = OclUtils.Path(dir, profileName() + ".xml");
            boolean successful = false;

            if (xml != null) {
                FileOutputStream f = null;
                try {
                    f = new FileOutputStream(name);
                    f.write(xml.getBytes());
                    f.close();

                    successful = true;
                } catch (Exception e) {
                    error = e.getMessage();
                } finally {
                    if (f != null) {
                        try {
                            f.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }

            // Errors from either stage only reach the log; callers get no result back.
            if (!successful)
                Log.e(TAG, "Error saving device profile: " + name + ", "
                        + error);
        }

        /**
         * Reads the whole file into a string, deletes the file, then pulls the settings out of the
         * XML into this object, returning true only if every step succeeded. Attributes absent
         * from the file keep the values this object already had, typically the DefaultProfile
         * constructor defaults.
         */
        public boolean load(String filename) {
            InputStreamReader reader = null;
            FileInputStream file = null;
            String xml = null;
            String error = null;

            try {
                file = new FileInputStream(filename);

                reader = new InputStreamReader(file);
                char[] inputBuffer = new char[file.available()];
                reader.read(inputBuffer);
                xml = new String(inputBuffer);
                file.close();
                reader.close();
            } catch (Exception e) {
                error = e.getMessage();
            } finally {
                try {
                    if (file != null)
                        file.close();
                    if (reader != null)
                        reader.close();
                } catch (Exception ce) {
                    ce.getMessage();
                }
            }

            // the file has been read, delete it
            (new File(filename)).delete();

            // parse the xml
            boolean ok = false;
            // Parsing is skipped when reading failed; the file has already been deleted at this
            // point either way.
            if (xml != null && error == null) {
                try {
                    XmlPullParserFactory factory = XmlPullParserFactory
                            .newInstance();
                    // Attributes are looked up with a null namespace, which matches them by name
                    // alone, fitting how toXml writes them with an empty namespace.
                    factory.setNamespaceAware(true);
                    XmlPullParser xpp = factory.newPullParser();

                    xpp.setInput(new StringReader(xml));
                    // The parser starts on START_DOCUMENT; each pass handles the current event
                    // before calling next(), so the root start tag is handled on the second pass.
                    int eventType = xpp.getEventType();

                    Stack<String> currentTag = new Stack<String>();

                    // Unlike the nested readers, this loop runs to END_DOCUMENT and tracks every
                    // tag it sees itself, while nested fromXml calls consume the camera, transform
                    // and resolution children.
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if (eventType == XmlPullParser.START_DOCUMENT) {

                        } else if (eventType == XmlPullParser.START_TAG) {
                            currentTag.push(xpp.getName());
                            for (int x = 0; x < xpp.getAttributeCount(); x++) {
                            }

                            // minAndroidSdk and version are required: missing values reach
                            // Integer.parseInt as null and throw, as does a missing deviceName or
                            // manufacturer through the explicit check; any of these makes load
                            // return false.
                            if (currentTag.peek().compareTo(XML_ROOT) == 0) {
                                m_minAndroidSdk = Integer.parseInt(xpp
                                        .getAttributeValue(null,
                                                "minAndroidSdk"));
                                m_version = Integer.parseInt(xpp
                                        .getAttributeValue(null, "version"));
                                m_deviceName = xpp.getAttributeValue(null,
                                        "deviceName");
                                m_manufacturer = xpp.getAttributeValue(null,
                                        "manufacturer");
                                m_minBuildVersion = xpp.getAttributeValue(null,
                                        "minBuildVersion");
                                if ((m_deviceName == null)
                                        || (m_manufacturer == null))
                                    throw new IllegalStateException(
                                            "missing required attributues for "
                                                    + XML_ROOT);

                                // From here on each attribute is optional and overwrites the
                                // current value only when present.
                                if (xpp.getAttributeValue(null,
                                        "cameraApiVersion") != null)
                                    m_cameraApiVersion = Integer
                                            .parseInt(xpp.getAttributeValue(
                                                    null, "cameraApiVersion"));

                                if (xpp.getAttributeValue(null, "previewFormat") != null)
                                    m_previewFormat = Integer.parseInt(xpp
                                            .getAttributeValue(null, "previewFormat"));

                                if (xpp.getAttributeValue(null, "encodingMethod") != null)
                                    m_encodingMethod = Integer.parseInt(xpp
                                            .getAttributeValue(null, "encodingMethod"));

                                if (xpp.getAttributeValue(null, "encodingInputColorFormat") != null)
                                    m_encodingInputColorFormat = Integer.parseInt(xpp
                                            .getAttributeValue(null,
                                                    "encodingInputColorFormat"));

                                if (xpp.getAttributeValue(null, "encodingYuvWidthAlign") != null)
                                    m_encodingYuvWidthAlign = Integer.parseInt(xpp
                                            .getAttributeValue(null,
                                                    "encodingYuvWidthAlign"));

                                if (xpp.getAttributeValue(null, "encodingYuvHeightAlign") != null)
                                    m_encodingYuvHeightAlign = Integer.parseInt(xpp
                                            .getAttributeValue(null,
                                                    "encodingYuvHeightAlign"));

                                if (xpp.getAttributeValue(null, "encodingUseYuvOffsets") != null)
                                    m_encodingUseYuvOffsets = Boolean
                                            .parseBoolean(xpp.getAttributeValue(
                                                    null, "encodingUseYuvOffsets"));

                                if (xpp.getAttributeValue(null,
                                        "encodingIgnoreHwSpecificDefaults") != null)
                                    m_encodingIgnoreHwSpecificDefaults = Boolean
                                            .parseBoolean(xpp
                                                    .getAttributeValue(null,
                                                            "encodingIgnoreHwSpecificDefaults"));

                                if (xpp.getAttributeValue(null, "flushEncoderOnStop") != null)
                                    m_flushEncoderOnStop = Boolean
                                            .parseBoolean(xpp.getAttributeValue(
                                                    null, "flushEncoderOnStop"));

                                if (xpp.getAttributeValue(null, "encoderProfile") != null)
                                    m_encoderProfile = Integer.parseInt(xpp
                                            .getAttributeValue(null, "encoderProfile"));

                                if (xpp.getAttributeValue(null, "encoderProfileLevel") != null)
                                    m_encoderProfileLevel = Integer.parseInt(xpp
                                            .getAttributeValue(null, "encoderProfileLevel"));

                                if (xpp.getAttributeValue(null, "glOffscreenType") != null)
                                    m_glOffscreenType = Integer.parseInt(xpp
                                            .getAttributeValue(null, "glOffscreenType"));

                                if (xpp.getAttributeValue(null, "glOffscreenUseFBO") != null)
                                    m_glOffscreenUseFBO = Boolean
                                            .parseBoolean(xpp.getAttributeValue(
                                                    null, "glOffscreenUseFBO"));

                                if (xpp.getAttributeValue(null, "glUseMipMaps") != null)
                                    m_glUseMipMaps = Boolean.parseBoolean(xpp
                                            .getAttributeValue(null, "glUseMipMaps"));

                                if (xpp.getAttributeValue(null, "hasPlatformAec") != null)
                                    m_hasPlatformAec = Boolean.parseBoolean(xpp
                                            .getAttributeValue(null, "hasPlatformAec"));

                                if (xpp.getAttributeValue(null, "hasPlatformAgc") != null)
                                    m_hasPlatformAgc = Boolean.parseBoolean(xpp
                                            .getAttributeValue(null, "hasPlatformAgc"));

                                if (xpp.getAttributeValue(null, "hasPlatformNs") != null)
                                    m_hasPlatformNs = Boolean.parseBoolean(xpp
                                            .getAttributeValue(null, "hasPlatformNs"));

                                if (xpp.getAttributeValue(null, "useWebRtcAec") != null)
                                    m_useWebRtcAec = Boolean.parseBoolean(xpp
                                            .getAttributeValue(null, "useWebRtcAec"));

                                if (xpp.getAttributeValue(null, "useWebRtcAgc") != null)
                                    m_useWebRtcAgc = Boolean.parseBoolean(xpp
                                            .getAttributeValue(null, "useWebRtcAgc"));

                                if (xpp.getAttributeValue(null, "useWebRtcNs") != null)
                                    m_useWebRtcNs = Boolean.parseBoolean(xpp
                                            .getAttributeValue(null, "useWebRtcNs"));

                                if (xpp.getAttributeValue(null, "webRtcAgcDBFS") != null)
                                    m_webRtcAgcDBFS = Integer.parseInt(xpp
                                            .getAttributeValue(null, "webRtcAgcDBFS"));

                                if (xpp.getAttributeValue(null, "webRtcAgcCompGain") != null)
                                    m_webRtcAgcCompGain = Integer.parseInt(xpp
                                            .getAttributeValue(null, "webRtcAgcCompGain"));

                                if (xpp.getAttributeValue(null, "webRtcAgcLimiterEnable") != null)
                                    m_webRtcAgcLimiterEnable = Boolean
                                            .parseBoolean(xpp.getAttributeValue(
                                                    null, "webRtcAgcLimiterEnable"));

                                if (xpp.getAttributeValue(null, "webRtcNsLevel") != null)
                                    m_webRtcNsLevel = Integer.parseInt(xpp
                                            .getAttributeValue(null, "webRtcNsLevel"));

                                if (xpp.getAttributeValue(null, "webRtcAecRoute") != null)
                                    m_webRtcAecRoute = Integer.parseInt(xpp
                                            .getAttributeValue(null, "webRtcAecRoute"));

                                if (xpp.getAttributeValue(null, "setAudioMode") != null)
                                    m_setAudioMode = Boolean.parseBoolean(xpp
                                            .getAttributeValue(null, "setAudioMode"));

                                if (xpp.getAttributeValue(null, "setAudioRecordSource") != null)
                                    m_setAudioRecordSource = Boolean.parseBoolean(xpp
                                            .getAttributeValue(null, "setAudioRecordSource"));

                                if (xpp.getAttributeValue(null, "bluetoothEnableDelayMs") != null)
                                    m_bluetoothEnableDelayMs = Integer
                                            .parseInt(xpp.getAttributeValue(null,
                                                    "bluetoothEnableDelayMs"));

                                if (xpp.getAttributeValue(null, "bluetoothLEMTU") != null)
                                    m_bluetoothLEMTU = Integer.parseInt(xpp
                                            .getAttributeValue(null, "bluetoothLEMTU"));

                                if (xpp.getAttributeValue(null, "p2pGoSupported") != null)
                                    m_p2pGoSupported = Boolean.parseBoolean(xpp
                                            .getAttributeValue(null, "p2pGoSupported"));

                                if (xpp.getAttributeValue(null, "p2pAvoid24Ghz") != null)
                                    m_p2pAvoid24Ghz = Boolean.parseBoolean(xpp
                                            .getAttributeValue(null, "p2pAvoid24Ghz"));

                                if (xpp.getAttributeValue(null, "audioMode") != null)
                                    m_audioMode = Integer.parseInt(xpp
                                            .getAttributeValue(null, "audioMode"));

                                if (xpp.getAttributeValue(null, "audioRecordSource") != null)
                                    m_audioRecordSource = Integer.parseInt(xpp
                                            .getAttributeValue(null, "audioRecordSource"));

                                if (xpp.getAttributeValue(null, "cacheCameraEnumeration") != null)
                                    m_cacheCameraEnumeration = Boolean.parseBoolean(xpp
                                            .getAttributeValue(null, "cacheCameraEnumeration"));

                            } else if (currentTag.peek().compareTo("models") == 0)
                                m_modelIds = new ArrayList<String>();
                            else if (currentTag.peek().compareTo("model") == 0)
                                m_modelIds.add(xpp.getAttributeValue(null, "id"));
                            else if (currentTag.peek().compareTo(
                                    "invalidEncodingResolutions") == 0) {
                                // A models element starts a fresh ArrayList and each following
                                // model element appends its id, so model elements must come inside
                                // their models parent. This branch replaces the whole invalid
                                // encoding array with count entries read by Resolution.fromXml.
                                m_invalidEncodingResolutions = AndroidCaptureManager.Resolution
                                        .fromXml(
                                                xpp,
                                                Integer.parseInt(xpp
                                                        .getAttributeValue(
                                                                null,
                                                                XML_COUNT)));
                            } else if (currentTag.peek().compareTo(
                                    "cameraProfiles") == 0) {
                                // Replaces the whole default camera list, so the back and front
                                // entries from the constructor are gone and only the file's camera
                                // elements remain.
                                cameraProfiles = CameraProfile.fromXml(
                                        xpp,
                                        Integer.parseInt(xpp.getAttributeValue(
                                                null, XML_COUNT)));
                            } else if(currentTag.peek().compareTo(
                                    XML_CUBE_BLESCAN) == 0) {
                                // Reads attributes in place without advancing, so this loop's next
                                // end tag for the element pops it normally.
                                m_cubeBleScanSettings = CubeBleScanSettings.fromXml(xpp);
                            }

                        } else if (eventType == XmlPullParser.END_TAG) {
                            // Only tags this loop pushed are popped here; subtrees read by nested
                            // fromXml calls never reach this stack.
                            currentTag.pop();
                        }
                        eventType = xpp.next();
                    }
                    // Reached only when the whole document parsed without an exception; any
                    // exception, including a NumberFormatException from a malformed value, leaves
                    // ok false.
                    ok = true;
                } catch (Exception e) {
                    error = e.getMessage();
                    e.printStackTrace();
                }
            }

            if (ok)
                Log.d(TAG, "Loaded device profile: " + filename);
            else
                Log.e(TAG, "Error loading device profile: " + filename + ", "
                        + error);

            return ok;
        }

    };

    /**
     * Each device class below only changes fields after the DefaultProfile constructor has run;
     * anything it leaves alone keeps the default.
     */
    public static class ToughPhoneProfile extends DefaultProfile {
        public static final String TOUGH_PHONE_DEVICE_NAME = MANUFACTURER_TOUGH_PHONE;
        public static final String[] TOUGH_PHONE_MODEL_IDS = {
                TOUGH_PHONE_DEVICE_NAME
        };

        public ToughPhoneProfile() {
            m_manufacturer = MANUFACTURER_TOUGH_PHONE;
            m_deviceName = TOUGH_PHONE_DEVICE_NAME;
            m_modelIds = Arrays.asList(TOUGH_PHONE_MODEL_IDS);
            // Replaces the default 517.
            m_bluetoothLEMTU = 250;
        }
    }

    public static class CatS60Profile extends DefaultProfile {
        public static final String S60_DEVICE_NAME = "CatS60";
        public static final String[] S60_MODEL_IDS = { "S60", S60_DEVICE_NAME };

        public CatS60Profile() {
            m_manufacturer = MANUFACTURER_CAT_BULLITT;
            m_deviceName = S60_DEVICE_NAME;
            m_modelIds = Arrays.asList(S60_MODEL_IDS);

            m_p2pGoSupported = true;
        }
    }

    public static class VuzixM400Profile extends DefaultProfile {
        public static final String VUZIX_M400_DEVICE_NAME = "m400";
        public static final String[] VUZIX_M400_MODEL_IDS = {
                "Vuzix M400"
        };

        public VuzixM400Profile() {
            m_manufacturer = MANUFACTURER_VUZIX;
            m_deviceName = VUZIX_M400_DEVICE_NAME;
            m_modelIds = Arrays.asList(VUZIX_M400_MODEL_IDS);

            m_cameraApiVersion = 1;

            // Gives the back camera picture transforms for orientations 0 and 180 in place of the
            // defaults for 270 and 180; the 180 entry is the identity matrix, and 90 and 270 now
            // find no transform, so pictureOutputTransform returns null for them.
            for (CameraProfile cp : cameraProfiles) {
                if (cp.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cp.pictureOutputTransforms = new Transform[2];
                    cp.pictureOutputTransforms[0] = new Transform();
                    cp.pictureOutputTransforms[0].orientation = 0;
                    cp.pictureOutputTransforms[0].matrix = new float[] { -1.0f, 0.0f,
                            0f, 0.0f, -1.0f, 0f, 0f, 0f, 1f };
                    cp.pictureOutputTransforms[1] = new Transform();
                    cp.pictureOutputTransforms[1].orientation = 180;
                    cp.pictureOutputTransforms[1].matrix = new float[] { 1.0f, 0.0f,
                            0f, 0.0f, 1.0f, 0f, 0f, 0f, 1f };
                }
            }

            m_useWebRtcAec = true;
            // Stops the audio mode from being set and turns on setting the record source, which
            // stays at the default VOICE_COMMUNICATION value.
            m_setAudioMode = false;
            m_setAudioRecordSource = true;
            m_audioRecordSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;

            // Version 2, so a disk profile of the same name needs version 3 or more to replace it
            // in loadProfiles.
            m_version = 2;
        }

        /**
         * Compares dotted build strings segment by segment as integers, padding the shorter with
         * zeros. Example: 1.2_abc against 1.10 strips the suffix, compares 1 with 1 then 2 with 10
         * and returns LESS; 1.2 against 1.2.0 returns EQUAL; a non-numeric segment such as 1.x
         * returns ERROR and is logged.
         */
        public static CompareBuildVersionResult compareBuildVersion(String x, String y)
        {
            // Compare each of the '.'-separated segments
            String[] xTokens = splitBuildVersion(x);
            String[] yTokens = splitBuildVersion(y);

            int XTokensLength = xTokens.length;
            int YTokensLength = yTokens.length;
            int maxComparisons = Math.max(XTokensLength, YTokensLength);
            for(int i = 0; i < maxComparisons; ++i)
            {
                int xToken = getIntegerValue(xTokens, i);
                int yToken = getIntegerValue(yTokens, i);

                // Any negative parsed value also yields ERROR, since getIntegerValue signals a bad
                // segment with -1 and this test cannot tell the two apart.
                if ((xToken < 0) || (yToken < 0))
                {
                    Log.e(TAG, "Error comparing build versions: x: " + x + " and y: " + y);
                    return CompareBuildVersionResult.ERROR;
                }

                if(xToken < yToken)
                    return CompareBuildVersionResult.LESS;
                else if(xToken > yToken)
                    return CompareBuildVersionResult.GREATER;
            }

            return CompareBuildVersionResult.EQUAL;
        }

        /**
         * A segment too large for an int also fails Integer.parseInt and so gives -1.
         */
        private static int getIntegerValue(String[] tokens, int index)
        {
            // Missing or empty segments count as 0, non-numeric segments give -1 (error).
            int defaultValue = 0;

            if((index < tokens.length) && (!tokens[index].equals("")))
            {
                try
                {
                    return Integer.parseInt(tokens[index]);
                }
                catch(NumberFormatException ignored)
                {
                    return -1;
                }
            }
            else
                return defaultValue;
        }

        /**
         * A null version becomes empty, which splits into a single empty segment that compares as
         * 0.
         */
        private static String[] splitBuildVersion(String version)
        {
            if(version == null)
                version = "";

            // Everything from the first "_" on is stripped off before comparing.
            int index = version.indexOf('_');
            // Only an underscore after the first character cuts the string; one at index 0 stays,
            // and that segment then fails to parse.
            if(index > 0)
                version = version.substring(0, index);

            // Note the "." has special meaning in regular expressions so needs to be treated as literal string.
            String token = Pattern.quote(".");
            return version.split(token);
        }
    }

    public static class VuzixM300Profile extends DefaultProfile {
        public static final String VUZIX_M300_DEVICE_NAME = "vm300";
        public static final String[] VUZIX_M300_MODEL_IDS = {
                "M300"
        };

        public VuzixM300Profile() {
            m_manufacturer = MANUFACTURER_VUZIX;
            m_deviceName = VUZIX_M300_DEVICE_NAME;
            m_modelIds = Arrays.asList(VUZIX_M300_MODEL_IDS);

            m_cameraApiVersion = 1;
            // Turns on getCacheCameraEnumeration(); apart from identity fields, this class
            // otherwise matches the previous one's camera changes but keeps default version and
            // audio settings.
            m_cacheCameraEnumeration = true;

            for (CameraProfile cp : cameraProfiles) {
                if (cp.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cp.pictureOutputTransforms = new Transform[2];
                    cp.pictureOutputTransforms[0] = new Transform();
                    cp.pictureOutputTransforms[0].orientation = 0;
                    cp.pictureOutputTransforms[0].matrix = new float[] { -1.0f, 0.0f,
                            0f, 0.0f, -1.0f, 0f, 0f, 0f, 1f };
                    cp.pictureOutputTransforms[1] = new Transform();
                    cp.pictureOutputTransforms[1].orientation = 180;
                    cp.pictureOutputTransforms[1].matrix = new float[] { 1.0f, 0.0f,
                            0f, 0.0f, 1.0f, 0f, 0f, 0f, 1f };
                }
            }
        }
    }

    public static class AsusMeMO7Profile extends DefaultProfile {
        public static final String ASUS_MEMO_DEVICE_NAME = "asus memo";
        public static final String ASUS_MEMO_IDS[] = { "k01a", "me70c",
                "me176c", "k017", "me572c" };

        public AsusMeMO7Profile() {
            m_manufacturer = MANUFACTURER_ASUS;
            m_deviceName = ASUS_MEMO_DEVICE_NAME;
            m_modelIds = Arrays.asList(ASUS_MEMO_IDS);

            // Overwrites element 0 of the one-element array built by the DefaultProfile
            // constructor, so the list stays one entry long.
            m_invalidEncodingResolutions[0] = new AndroidCaptureManager.Resolution(
                    160, 112);
        }
    }

    public static class SonySgp312Profile extends DefaultProfile {
        public static final String SONY_SG312_DEVICE_NAME = "sgp312";
        public static final String SONY_SG312_IDS[] = { "sgp312" };

        public SonySgp312Profile() {
            m_manufacturer = MANUFACTURER_SONY;
            m_deviceName = SONY_SG312_DEVICE_NAME;
            m_modelIds = Arrays.asList(SONY_SG312_IDS);
            // 0 passes through encodingMethod() unchanged, unlike the -1 default which reads as 1.
            m_encodingMethod = 0;
            m_hasPlatformAec = true;
            m_hasPlatformAgc = true;
            m_hasPlatformNs = true;
        }
    }

    public static class HtcOneM9Profile extends DefaultProfile {
        public static final String HTC_ONE_M9_DEVICE_NAME = "htconem9";
        public static final String[] HTC_ONE_M9_MODEL_IDS = { "htc one m9" };

        public HtcOneM9Profile() {
            m_manufacturer = MANUFACTURER_HTC;
            m_deviceName = HTC_ONE_M9_DEVICE_NAME;
            m_modelIds = Arrays.asList(HTC_ONE_M9_MODEL_IDS);

            m_hasPlatformAec = true;
            m_hasPlatformAgc = true;
            m_hasPlatformNs = true;

            for (CameraProfile cp : cameraProfiles) {
                cp.setRecordingHint = false;
            }

            // 3000 ms instead of the default 500.
            m_bluetoothEnableDelayMs = 3000;
        }
    }

    public static class HtcOneM7Profile extends DefaultProfile {
        public static final String HTC_ONE_M7_DEVICE_NAME = "htcone_m7";
        public static final String[] HTC_ONE_M7_MODEL_IDS = { "m7" };

        public HtcOneM7Profile() {
            m_manufacturer = MANUFACTURER_HTC;
            m_deviceName = HTC_ONE_M7_DEVICE_NAME;
            m_modelIds = Arrays.asList(HTC_ONE_M7_MODEL_IDS);

            m_hasPlatformAec = true;
            m_hasPlatformAgc = true;
            m_hasPlatformNs = true;

            for (CameraProfile cp : cameraProfiles) {
                // Turns setRecordingHint on for both camera entries.
                cp.setRecordingHint = true;
            }

            m_bluetoothEnableDelayMs = 3000;
        }
    }

    public static class MotorolaXt910Profile extends DefaultProfile {
        public static final String MOTOROLA_XT910_DEVICE_NAME = "xt910";
        public static final String[] MOTOROLA_XT910_MODEL_IDS = { "xt910" };
        private static final AndroidCaptureManager.Resolution MOTOROLA_XT910_MIN_OUTPUT_RESOLUTION = new AndroidCaptureManager.Resolution(
                512, 288);

        public MotorolaXt910Profile() {
            m_manufacturer = MANUFACTURER_MOTOROLA;
            m_deviceName = MOTOROLA_XT910_DEVICE_NAME;
            m_modelIds = Arrays.asList(MOTOROLA_XT910_MODEL_IDS);

            for (CameraProfile cp : cameraProfiles) {
                // Both entries point at this one static Resolution instance.
                cp.minPreviewOutputResolution = MOTOROLA_XT910_MIN_OUTPUT_RESOLUTION;
            }

            m_glOffscreenUseFBO = true;

            m_hasPlatformAec = true;
            m_hasPlatformAgc = true;
            m_hasPlatformNs = true;
        }
    }

    public static class Nexus6Profile extends DefaultProfile {
        public static final String NEXUS_6_DEVICE_NAME = "shamu";
        public static final String[] NEXUS_6_MODEL_IDS = { "nexus 6", NEXUS_6_DEVICE_NAME };

        public Nexus6Profile() {
            m_manufacturer = MANUFACTURER_MOTOROLA;
            m_deviceName = NEXUS_6_DEVICE_NAME;
            m_modelIds = Arrays.asList(NEXUS_6_MODEL_IDS);

            for (CameraProfile cp : cameraProfiles) {
                // Front camera picture transforms for 270 (identity) and 90 (negated axes) replace
                // the default pair for 270 and 180, so 180 now finds no picture transform for that
                // camera.
                if (cp.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    cp.pictureOutputTransforms = new Transform[2];
                    cp.pictureOutputTransforms[0] = new Transform();
                    cp.pictureOutputTransforms[0].orientation = 270;
                    cp.pictureOutputTransforms[0].matrix = new float[] { +1.0f,
                            +0.0f, 0f, +0.0f, +1.0f, 0f, 0f, 0f, 1f };
                    cp.pictureOutputTransforms[1] = new Transform();
                    cp.pictureOutputTransforms[1].orientation = 90;
                    cp.pictureOutputTransforms[1].matrix = new float[] { -1.0f,
                            0.0f, 0f, 0.0f, -1.0f, 0f, 0f, 0f, 1f };
                }
            }
        }
    }

    public static class Nexus5XProfile extends DefaultProfile {
        public static final String NEXUS_5X_DEVICE_NAME = "bullhead";
        public static final String[] NEXUS_5X_MODEL_IDS = { "nexus 5x", NEXUS_5X_DEVICE_NAME };

        public Nexus5XProfile() {
            m_manufacturer = MANUFACTURER_LGE;
            m_deviceName = NEXUS_5X_DEVICE_NAME;
            m_modelIds = Arrays.asList(NEXUS_5X_MODEL_IDS);

            // With minAndroidSdk 23 this profile is never chosen on an older SDK, and its profile
            // name ends in _sdk23_v0.
            m_minAndroidSdk = 23;

            for (CameraProfile cp : cameraProfiles) {
                if (cp.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cp.pictureOutputTransforms = new Transform[2];
                    cp.pictureOutputTransforms[0] = new Transform();
                    cp.pictureOutputTransforms[0].orientation = 270;
                    cp.pictureOutputTransforms[0].matrix = new float[] { +1.0f,
                            +0.0f, 0f, +0.0f, +1.0f, 0f, 0f, 0f, 1f };
                    cp.pictureOutputTransforms[1] = new Transform();
                    cp.pictureOutputTransforms[1].orientation = 90;
                    cp.pictureOutputTransforms[1].matrix = new float[] { -1.0f,
                            0.0f, 0f, 0.0f, -1.0f, 0f, 0f, 0f, 1f };
                    cp.restartOnFlashModeChange = true;
                }
            }
        }
    }

    public static class Nexus6pProfile extends DefaultProfile {
        public static final String NEXUS_6P_DEVICE_NAME = "angler";
        public static final String[] NEXUS_6P_MODEL_IDS = { "nexus 6p" };

        public Nexus6pProfile() {
            m_manufacturer = MANUFACTURER_HUAWEI;
            m_deviceName = NEXUS_6P_DEVICE_NAME;
            m_modelIds = Arrays.asList(NEXUS_6P_MODEL_IDS);

            for (CameraProfile cp : cameraProfiles) {
                if (cp.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    cp.pictureOutputTransforms = new Transform[2];
                    cp.pictureOutputTransforms[0] = new Transform();
                    cp.pictureOutputTransforms[0].orientation = 270;
                    cp.pictureOutputTransforms[0].matrix = new float[] { +1.0f,
                            +0.0f, 0f, +0.0f, +1.0f, 0f, 0f, 0f, 1f };
                    cp.pictureOutputTransforms[1] = new Transform();
                    cp.pictureOutputTransforms[1].orientation = 90;
                    cp.pictureOutputTransforms[1].matrix = new float[] { -1.0f,
                            0.0f, 0f, 0.0f, -1.0f, 0f, 0f, 0f, 1f };
                } else if (cp.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cp.restartOnFlashModeChange = true;
                }
            }
        }
    }

    public static class SonimXP7700Z1Profile extends DefaultProfile {
        public static final String SONIMTECH_DEVICE_NAME = "XP7700Z1";
        public static final String[] SONIMTECH_MODEL_IDS = { "Smart-Ex 01" };

        public SonimXP7700Z1Profile() {
            m_manufacturer = MANUFACTURER_SONIMTECH;
            m_deviceName = SONIMTECH_DEVICE_NAME;
            m_modelIds = Arrays.asList(SONIMTECH_MODEL_IDS);

            // minAndroidSdk 19 gives a different profileName from the subclass below, which shares
            // manufacturer, device name and model id but uses 22.
            m_minAndroidSdk = 19;
        }
    }

    /**
     * Shares every identity field with its parent except minAndroidSdk. On SDK 22 or later both
     * match with the same id length and this one wins on the smaller SDK delta, e.g. on SDK 23 a
     * delta of 1 beats 4. Below SDK 22 it is filtered out.
     */
    public static class SonimXP7700Z1LollipopProfile extends SonimXP7700Z1Profile {

        public SonimXP7700Z1LollipopProfile() {
            m_minAndroidSdk = 22;

            m_setAudioMode = false;
        }
    }

    /**
     * Declared before its superclass, which Java allows. It keeps every change the superclass
     * constructor makes and adds minAndroidSdk 21, so on SDK 21 or later it wins the tie with its
     * parent on SDK delta.
     */
    public static class Nexus5LollipopProfile extends Nexus5Profile {

        public Nexus5LollipopProfile() {
            m_minAndroidSdk = 21;

            m_useWebRtcAec = true;
        }
    }

    public static class Nexus5Profile extends DefaultProfile {
        public static final String NEXUS_5_DEVICE_NAME = "nexus5";
        public static final String[] NEXUS_5_MODEL_IDS = { "nexus 5", "hammerhead" };

        public Nexus5Profile() {
            m_manufacturer = MANUFACTURER_LGE;
            m_deviceName = NEXUS_5_DEVICE_NAME;
            m_modelIds = Arrays.asList(NEXUS_5_MODEL_IDS);

            m_invalidEncodingResolutions[0] = new AndroidCaptureManager.Resolution(
                    160, 112);

            m_encodingMethod = 0;

            m_hasPlatformAec = true;
            m_hasPlatformAgc = true;
            m_hasPlatformNs = true;

            for (CameraProfile cp : cameraProfiles) {
                if (cp.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    // Only the back entry is limited to one ratio, but since the resolution
                    // getters pass ANY_FACING and resolve to the back entry, the limit applies to
                    // every camera id in those checks.
                    cp.validPreviewAspectRatios = new AndroidCaptureManager.Resolution[] {AndroidCaptureManager.Resolution.ASPECT_4_3};
                    cp.validPictureAspectRatios = new AndroidCaptureManager.Resolution[] {AndroidCaptureManager.Resolution.ASPECT_4_3};

                    cp.restartOnFlashModeChange = true;
                }

                cp.setRecordingHint = false;
            }
        }
    }

    public static class Nexus4Profile extends DefaultProfile {
        public static final String NEXUS_4_DEVICE_NAME = "nexus4";
        public static final String[] NEXUS_4_MODEL_IDS = { "nexus 4", "mako" };

        public Nexus4Profile() {
            m_manufacturer = MANUFACTURER_LGE;
            m_deviceName = NEXUS_4_DEVICE_NAME;
            m_modelIds = Arrays.asList(NEXUS_4_MODEL_IDS);

            m_encodingMethod = 0;

            m_hasPlatformAec = true;
            m_hasPlatformAgc = true;
            m_hasPlatformNs = true;

            // Overrides the default true returned by flushEncoderOnStop().
            m_flushEncoderOnStop = false;
        }
    }

    public static class Nexus7Profile extends DefaultProfile {
        public static final String NEXUS_7_DEVICE_NAME = "nexus7";
        public static final String[] NEXUS_7_MODEL_IDS = { "nexus 7", "tilapia" };

        public Nexus7Profile() {
            m_manufacturer = MANUFACTURER_ASUS;
            m_deviceName = NEXUS_7_DEVICE_NAME;
            m_modelIds = Arrays.asList(NEXUS_7_MODEL_IDS);
            m_useWebRtcAec = true;
        }
    }

    public static class LgG2Profile extends DefaultProfile {
        public static final String LG_G2_DEVICE_NAME = "lgg2";
        public static final String LG_G2_MODEL_IDS[] = { "g2", "lg-d800" };

        public LgG2Profile() {
            m_manufacturer = MANUFACTURER_LGE;
            m_deviceName = LG_G2_DEVICE_NAME;
            m_modelIds = Arrays.asList(LG_G2_MODEL_IDS);

            m_invalidEncodingResolutions[0] = new AndroidCaptureManager.Resolution(
                    160, 112);

            // Stored and saved to XML, but encodingYuvWidthAlign() and encodingYuvHeightAlign()
            // keep returning 1 because m_encodingIgnoreHwSpecificDefaults stays false in this
            // profile.
            m_encodingYuvWidthAlign = 128;
            m_encodingYuvHeightAlign = 32;

            for (CameraProfile cp : cameraProfiles) {
                cp.setRecordingHint = false;
            }

            m_hasPlatformAec = true;
            m_hasPlatformAgc = true;
            m_hasPlatformNs = true;

            m_useWebRtcAec = true;

            m_setAudioMode = false;
        }
    }

    public static class LgG5Profile extends DefaultProfile {
        public static final String LG_G5_DEVICE_NAME = "lgg5";
        public static final String LG_G5_MODEL_IDS[] = { "LG-H831", "h1" };

        public LgG5Profile() {
            m_manufacturer = MANUFACTURER_LGE;
            m_deviceName = LG_G5_DEVICE_NAME;
            m_modelIds = Arrays.asList(LG_G5_MODEL_IDS);

            for (CameraProfile cp : cameraProfiles) {
                // Applies to both entries, so lockAeWbOnFocus is false whatever facing is asked
                // for.
                cp.lockAeWbOnFocus = false;
            }
        }
    }

    public static class Nexus9Profile extends DefaultProfile {
        public static final String NEXUS_9_DEVICE_NAME = "flounder";
        public static final String NEXUS_9_MODEL_IDS[] = { "nexus 9" };

        public Nexus9Profile() {
            m_manufacturer = MANUFACTURER_HTC;
            m_deviceName = NEXUS_9_DEVICE_NAME;
            m_modelIds = Arrays.asList(NEXUS_9_MODEL_IDS);

            for (CameraProfile cp : cameraProfiles) {
                if (cp.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cp.restartOnFlashModeChange = true;
                }
            }
        }
    }

    public static class SamsungS2Profile extends DefaultProfile {
        public static final String SAMSUNG_GALAXY_S2_DEVICE_NAME = "galaxy_s2";
        public static final String SAMSUNG_GALAXY_S2_MODEL_IDS[] = { "SGH-I727",
                "SGH-I757", "SGH-I777", "SGH-I927", "SGH-T989", "GT-I9100",
                "GT-I9105", "GT-I9108", "GT-I9210", "SPH-D710", "SCH-R760",
                "SHW-M250", "ISW11S", "SC-02", };

        private static final AndroidCaptureManager.Resolution SAMSUNG_S2_MIN_OUTPUT_RESOLUTION = new AndroidCaptureManager.Resolution(
                512, 288);

        public SamsungS2Profile() {
            m_manufacturer = MANUFACTURER_SAMSUNG;
            m_deviceName = SAMSUNG_GALAXY_S2_DEVICE_NAME;
            m_modelIds = Arrays.asList(SAMSUNG_GALAXY_S2_MODEL_IDS);

            for (CameraProfile cp : cameraProfiles) {
                // Applies to both entries, so the single-ratio limit holds regardless of facing.
                cp.validPreviewAspectRatios = new AndroidCaptureManager.Resolution[] {AndroidCaptureManager.Resolution.ASPECT_4_3};
                cp.validPictureAspectRatios = new AndroidCaptureManager.Resolution[] {AndroidCaptureManager.Resolution.ASPECT_4_3};
                cp.minPreviewOutputResolution = SAMSUNG_S2_MIN_OUTPUT_RESOLUTION;
                cp.focusAfterPreviewStart = true;
                cp.setRecordingHint = false;
            }
            m_hasPlatformAec = true;
            m_hasPlatformAgc = true;
            m_hasPlatformNs = true;
        }
    }

    public static class SamsungS3Profile extends DefaultProfile {
        public static final String SAMSUNG_GALAXY_S3_DEVICE_NAME = "galaxy_s3";
        public static final String SAMSUNG_GALAXY_S3_MODEL_IDS[] = { "GT-I9300",
                "GT-I9305", "GT-I9308", "SGH-I747", "SGH-N064", "SGH-N035",
                "SCH-J021", "SCH-R350", "SCH-I535", "SCH-S960", "SCH-S968",
                "SCH-I939", "E210", "T999", };

        public SamsungS3Profile() {
            m_manufacturer = MANUFACTURER_SAMSUNG;
            m_deviceName = SAMSUNG_GALAXY_S3_DEVICE_NAME;
            m_modelIds = Arrays.asList(SAMSUNG_GALAXY_S3_MODEL_IDS);

            for (CameraProfile cp : cameraProfiles) {
                cp.setRecordingHint = false;
            }

            m_hasPlatformAec = true;
            m_hasPlatformAgc = true;
            m_hasPlatformNs = true;
        }
    }

    public static class SamsungS4Profile extends DefaultProfile {
        public static final String SAMSUNG_GALAXY_S4_DEVICE_NAME = "galaxy_s4";
        public static final String SAMSUNG_GALAXY_S4_MODEL_IDS[] = { "SHV-E300",
                "SHV-E330", "GT-I9502", "GT-I9505", "GT-I9506", "GT-I9508",
                "SGH-I337", "SGH-M919", "SCH-I545", "SPH-L720", "SCH-R970",
                "SCH-I959", "SGH-N045", };

        public SamsungS4Profile() {
            m_manufacturer = MANUFACTURER_SAMSUNG;
            m_deviceName = SAMSUNG_GALAXY_S4_DEVICE_NAME;
            m_modelIds = Arrays.asList(SAMSUNG_GALAXY_S4_MODEL_IDS);

            for (CameraProfile cp : cameraProfiles) {
                // Set on both entries, unlike the profiles that set it only for the back camera.
                cp.restartOnFlashModeChange = true;
            }

            m_hasPlatformAec = true;
            m_hasPlatformAgc = true;
            m_hasPlatformNs = true;
        }
    }

    public static class SamsungS5Profile extends DefaultProfile {
        public static final String SAMSUNG_GALAXY_S5_DEVICE_NAME = "galaxy_s5";
        public static final String[] SAMSUNG_GALAXY_S5_MODEL_IDS = { "SM-G900", };

        public SamsungS5Profile() {
            m_manufacturer = MANUFACTURER_SAMSUNG;
            m_deviceName = SAMSUNG_GALAXY_S5_DEVICE_NAME;
            m_modelIds = Arrays.asList(SAMSUNG_GALAXY_S5_MODEL_IDS);

            m_invalidEncodingResolutions[0] = new AndroidCaptureManager.Resolution(
                    160, 112);
        }
    }

    public static class SamsungGalaxyNoteTabletProfile extends DefaultProfile {
        public static final String SAMSUNG_GALAXY_NOTE_TABLET_DEVICE_NAME = "lt03wifiue";
        public static final String SAMSUNG_GALAXY_NOTE_TABLET_MODEL_IDS[] = { "SM-P600", };

        public SamsungGalaxyNoteTabletProfile() {
            m_manufacturer = MANUFACTURER_SAMSUNG;
            m_deviceName = SAMSUNG_GALAXY_NOTE_TABLET_DEVICE_NAME;
            m_modelIds = Arrays.asList(SAMSUNG_GALAXY_NOTE_TABLET_MODEL_IDS);

            // Replaces the array with a two-entry one instead of overwriting element 0, giving two
            // rejected encoding sizes.
            m_invalidEncodingResolutions = new AndroidCaptureManager.Resolution[2];
            m_invalidEncodingResolutions[0] = new AndroidCaptureManager.Resolution(
                    160, 112);
            m_invalidEncodingResolutions[1] = new AndroidCaptureManager.Resolution(
                    172, 144);
        }
    }

    public static class SamsungGalaxyTabActive2Profile extends DefaultProfile {
        public static final String SAMSUNG_GALAXY_TAB_ACTIVE2_DEVICE_NAME = "gtactive2wifi";
        public static final String SAMSUNG_GALAXY_TAB_ACTIVE2_MODEL_IDS[] = { "SM-T390", };

        public SamsungGalaxyTabActive2Profile() {
            m_manufacturer = MANUFACTURER_SAMSUNG;
            m_deviceName = SAMSUNG_GALAXY_TAB_ACTIVE2_DEVICE_NAME;
            m_modelIds = Arrays.asList(SAMSUNG_GALAXY_TAB_ACTIVE2_MODEL_IDS);

            m_useWebRtcAec = true;
        }
    }

    public static class MotorolaXt925Profile extends DefaultProfile {
        public static final String MOTOROLA_XT925_DEVICE_NAME = "xt925";
        public static final String[] MOTOROLA_XT925_MODEL_IDS = { "RAZR HD", "vanquish_u" };

        public MotorolaXt925Profile() {
            m_manufacturer = MANUFACTURER_MOTOROLA;
            m_deviceName = MOTOROLA_XT925_DEVICE_NAME;
            m_modelIds = Arrays.asList(MOTOROLA_XT925_MODEL_IDS);
            m_hasPlatformAec = true;
            m_hasPlatformAgc = true;
            m_hasPlatformNs = true;

            m_setAudioMode = false;
        }
    }

    public static class RealWearHmt1Profile extends DefaultProfile {
        public static final String REALWEAR_DEVICE_NAME = "HMT-1";
        public static final String[] REALWEAR_MODEL_IDS = { "T1100G" };

        public RealWearHmt1Profile() {
            m_manufacturer = MANUFACTURER_REALWEAR;
            m_deviceName = REALWEAR_DEVICE_NAME;
            m_modelIds = Arrays.asList(REALWEAR_MODEL_IDS);

            m_minAndroidSdk = 23;

            for (CameraProfile cp : cameraProfiles) {
                cp.lockAeWbOnFocus = false;
            }

            m_setAudioMode = false;

            // Version 1, so a disk copy with the same name needs version 2 or more to replace it.
            m_version = 1;
        }
    }

    public static class RealWearSimulatorProfile extends DefaultProfile {
        /**
         * Same device name text as a profile with another manufacturer; the manufacturer part
         * keeps their profileName values apart, and manufacturer matching keeps them from
         * competing on one device.
         */
        public static final String REALWEAR_DEVICE_NAME = "bullhead";
        public static final String[] REALWEAR_MODEL_IDS = { "RealWear HDK",
                REALWEAR_DEVICE_NAME };

        public RealWearSimulatorProfile() {
            m_manufacturer = MANUFACTURER_REALWEAR;
            m_deviceName = REALWEAR_DEVICE_NAME;
            m_modelIds = Arrays.asList(REALWEAR_MODEL_IDS);

            m_minAndroidSdk = 23;

            for (CameraProfile cp : cameraProfiles) {
                if (cp.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cp.pictureOutputTransforms = new Transform[2];
                    cp.pictureOutputTransforms[0] = new Transform();
                    cp.pictureOutputTransforms[0].orientation = 270;
                    cp.pictureOutputTransforms[0].matrix = new float[] { +1.0f,
                            +0.0f, 0f, +0.0f, +1.0f, 0f, 0f, 0f, 1f };
                    cp.pictureOutputTransforms[1] = new Transform();
                    cp.pictureOutputTransforms[1].orientation = 90;
                    cp.pictureOutputTransforms[1].matrix = new float[] { -1.0f,
                            0.0f, 0f, 0.0f, -1.0f, 0f, 0f, 0f, 1f };
                }
            }
        }
    }

    /**
     * Device Info XML file
     * 
     * <?xml version="1.0" encoding="UTF-8" ?>
     *  <device_info>
     *      <manufacturer></manufacturer>
     *      <device></device>
     *      <model></model>
     *      <sdk_level></sdk_level>
     *      <sdk_version></sdk_version>
     *      <os_type></os_type>
     *      <os_version></os_version>
     *  </device_info>
     *
     * @return xml string
     */
    public static String getDeviceInfoXml() {
        final int OS_TYPE_ANDROID = 9;

        // Builds a flat device_info element of build fields as text children; any serializer
        // exception skips to the empty-string return below instead of giving a partial document.
        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            xmlSerializer.setOutput(writer);

            // start document
            xmlSerializer.startDocument("UTF-8", true);

            // root
            xmlSerializer.startTag("", "device_info");
            {
                // Build.MANUFACTURER
                xmlSerializer.startTag("", "manufacturer");
                xmlSerializer.text(Build.MANUFACTURER);
                xmlSerializer.endTag("", "manufacturer");

                // Build.DEVICE
                xmlSerializer.startTag("", "device");
                xmlSerializer.text(Build.DEVICE);
                xmlSerializer.endTag("", "device");

                // Build.MODEL
                xmlSerializer.startTag("", "model");
                xmlSerializer.text(Build.MODEL);
                xmlSerializer.endTag("", "model");

                // sdk_level: Build.VERSION.SDK_INT
                xmlSerializer.startTag("", "sdk_level");
                xmlSerializer.text(Integer.toString(Build.VERSION.SDK_INT));
                xmlSerializer.endTag("", "sdk_level");

                // sdk_version
                xmlSerializer.startTag("", "sdk_version");
                // Carries the same Build.VERSION.SDK_INT value as sdk_level.
                xmlSerializer.text(Integer.toString(Build.VERSION.SDK_INT));
                xmlSerializer.endTag("", "sdk_version");

                // os_type
                xmlSerializer.startTag("", "os_type");
                xmlSerializer.text(Integer.toString(OS_TYPE_ANDROID));
                xmlSerializer.endTag("", "os_type");

                // os_version (build version)
                xmlSerializer.startTag("", "os_version");
                xmlSerializer.text(Build.VERSION.RELEASE);
                xmlSerializer.endTag("", "os_version");
            }
            xmlSerializer.endTag("", "device_info");
            xmlSerializer.endDocument();
            xmlSerializer.flush();

            // to string
            return writer.toString();
        } catch (Exception e) {
            // ignore.
        }

        // Reached only after an exception; callers cannot tell this from a device with no
        // information.
        return "";
    }

    /**
     * Exact, case-sensitive comparison of profileName(); returns the first match in list order, or
     * null for a null list or name.
     */
    public static Profile findProfile(List<Profile> profiles, String deviceName) {
        if (profiles == null || deviceName == null)
            return null;

        for (Profile profile : profiles) {
            if (profile.profileName().compareTo(deviceName) == 0)
                return profile;
        }

        return null;
    }

    /**
     * Built-in profiles are created in this fixed order, which matters because
     * bestProfileselection lets a later profile win ties. Files in the device-profiles directory
     * are then loaded and may replace or add to the list. With no application context the empty
     * list is returned and nothing on disk is touched.
     */
    public static List<Profile> loadProfiles()
    {
        List<Profile> profiles = new LinkedList<Profile>();
        if(Context.GetApplicationContext() == null)
            return profiles;

        profiles.add(new SamsungS2Profile());
        profiles.add(new SamsungS3Profile());
        profiles.add(new SamsungS4Profile());
        profiles.add(new SamsungS5Profile());
        profiles.add(new SamsungGalaxyNoteTabletProfile());
        profiles.add(new SamsungGalaxyTabActive2Profile());
        profiles.add(new MotorolaXt910Profile());
        profiles.add(new MotorolaXt925Profile());
        profiles.add(new Nexus4Profile());
        profiles.add(new Nexus5Profile());
        profiles.add(new Nexus5LollipopProfile());
        profiles.add(new Nexus5XProfile());
        profiles.add(new Nexus6Profile());
        profiles.add(new Nexus6pProfile());
        profiles.add(new Nexus7Profile());
        profiles.add(new Nexus9Profile());
        profiles.add(new SonySgp312Profile());
        profiles.add(new LgG2Profile());
        profiles.add(new LgG5Profile());
        profiles.add(new HtcOneM7Profile());
        profiles.add(new HtcOneM9Profile());
        profiles.add(new AsusMeMO7Profile());
        profiles.add(new VuzixM300Profile());
        profiles.add(new VuzixM400Profile());
        profiles.add(new ToughPhoneProfile());
        profiles.add(new CatS60Profile());
        profiles.add(new RealWearSimulatorProfile());
        profiles.add(new RealWearHmt1Profile());
        profiles.add(new iSafe910Profile());
        profiles.add(new iSafe9101Profile());
        profiles.add(new iSafe5201Profile());
        profiles.add(new SonimXP7700Z1Profile());
        profiles.add(new SonimXP7700Z1LollipopProfile());
        profiles.add(new DeviceEmulatorProfile());

        // Now look on disk
        String dir = Context.GetDeviceProfilesPath();
        File file = new File(dir);
        // listFiles returns null when the path is not a readable directory, in which case only
        // built-in profiles are used.
        File[] files = file.listFiles();
        if (files != null) {
            for (File descriptor : files) {
                // A fresh DefaultProfile per file, so attributes the file lacks take
                // DefaultProfile defaults, not those of the built-in subclass it may replace. load
                // deletes each file it reads.
                Profile diskProfile = new DefaultProfile();
                if (diskProfile.load(descriptor.getPath())) {
                    Profile hardCodedProfile = findProfile(profiles,
                            diskProfile.profileName());
                    // A disk profile is added when no built-in has its name or its version is
                    // strictly higher, and the built-in is then removed. Example: a file named
                    // like a built-in of version 2 with version 3 replaces it; with version 2 it
                    // is dropped, and since load already deleted the file it is gone from disk
                    // too.
                    if ((hardCodedProfile == null)
                            || (hardCodedProfile.version() < diskProfile
                                    .version())) {
                        profiles.add(diskProfile);
                        if (hardCodedProfile != null) {
                            profiles.remove(hardCodedProfile);
                        }
                    }
                }
            }
        }
        return profiles;
    }

    /**
     * Clears the cache so the next getProfile repeats the selection, reloading profiles and
     * rewriting the chosen one to disk.
     */
    public static void resetProfile() {
        synchronized (mCurrentProfileMutex) {
            mCurrentProfile = null;
        }
    }

    /**
     * Returns the cached profile, or on first use ranks loadProfiles() against this device, falls
     * back to the best Default profile or a new DefaultProfile, and saves the choice to the
     * device-profiles directory. All of it runs under the lock, so concurrent first calls produce
     * one selection.
     */
    public static Profile getProfile() {
        synchronized (mCurrentProfileMutex) {
            if (mCurrentProfile == null) {
                Log.i(TAG, "Searching for device profile for device:"
                        + Build.DEVICE + " model:" + Build.MODEL + " mfg:"
                        + Build.MANUFACTURER);

                // See if there is a default profile
                Profile defaultProfile = null;

                // Start the check from scratch.
                mCurrentProfile = null;

                // Convert the build fields to lowercase before comparing so it is case insensitive.
                String modelLowercase = Build.MODEL.toLowerCase(Locale.ENGLISH);
                // Lowercased with a fixed locale so the substring test against lowercased model
                // ids does not depend on the user's locale.
                String deviceLowercase = Build.DEVICE.toLowerCase(Locale.ENGLISH);
                // Build.DISPLAY serves as the current build string for the build version
                // comparison.
                String displayVersion = Build.DISPLAY;

                // Select the best profile for the current build.
                defaultProfile = bestProfileselection(loadProfiles(), modelLowercase, deviceLowercase, displayVersion, defaultProfile);

                // mCurrentProfile is still null only when no profile passed the manufacturer,
                // model, SDK and build checks.
                if (mCurrentProfile == null) {
                    if (defaultProfile != null) {
                        mCurrentProfile = defaultProfile;
                    } else {
                        mCurrentProfile = new DefaultProfile();
                    }
                }

                Log.i(TAG, "Using " + mCurrentProfile.profileName());

                // The saved file is read back, and deleted, by the next loadProfiles; with an
                // unchanged version it does not replace the built-in of the same name.
                mCurrentProfile.save(Context.GetDeviceProfilesPath());
            }

            return mCurrentProfile;
        }
    }

    /**
     * Outcome of comparing the first build string with the second; ERROR when a segment is not a
     * non-negative integer.
     */
    public enum CompareBuildVersionResult
    {
        EQUAL,
        LESS,
        GREATER,
        ERROR
    };

    /**
     * Applies the build comparison only when deviceName is VuzixM400Profile.VUZIX_M400_DEVICE_NAME
     * and modelLowercase equals one of that class's model ids lowercased; every other combination
     * returns EQUAL, so minBuildVersion has no effect on other profiles. currentKey is compared
     * against profileKey in that order.
     */
    public static CompareBuildVersionResult compareBuildVersion(String deviceName, String modelLowercase, String currentKey, String profileKey)
    {
        // Compare build version for only specific profiles
        // m400
        if((deviceName != null) && (deviceName.equals(VuzixM400Profile.VUZIX_M400_DEVICE_NAME)))
        {
            boolean match = false;
            for (String modelId : VuzixM400Profile.VUZIX_M400_MODEL_IDS)
            {
                // Exact equality after lowercasing, not the substring test used in
                // bestProfileselection; toLowerCase() here uses the default locale.
                if (modelId.toLowerCase().equals(modelLowercase))
                {
                    match = true;
                    break;
                }
            }

            if(match)
                return VuzixM400Profile.compareBuildVersion(currentKey, profileKey);
        }

        return CompareBuildVersionResult.EQUAL;
    }

    // Selects the best matching profile into mCurrentProfile and returns the
    // best "Default" manufacturer profile found.
    private static Profile bestProfileselection(List<Profile> listProfiles,
            String modelLowercase, String deviceLowercase,
            String displayVersion, Profile defaultProfile) {

        // Minimum build string of the current best; it starts empty, which compareBuildVersion
        // splits into a single segment valued 0.
        String bestMinBuildVersion = "";

        // Select the best profile as an optimal rating.
        int bestRating = Integer.MAX_VALUE;

        // bestRating starts at Integer.MAX_VALUE so the first qualifying candidate always wins;
        // the id length and version trackers start at 0.
        int bestProfileIdLength = 0;
        int bestProfileVersion = 0;

        // Profiles are walked in list order and each of their model ids separately, so one profile
        // can be selected and then re-selected through a longer id.
        for (Profile profile : listProfiles) {
            if (profile != null) {
                String manufacturer = profile.manufacturer();
                List<String> listModelIds = profile.modelIds();
                int profileMinAndroidSdk = profile.minAndroidSdk();
                String profileDeviceName = profile.deviceName();
                String profileMinBuildVersion = profile.minBuildVersion();

                // A null manufacturer matches any device; otherwise it must equal
                // Build.MANUFACTURER ignoring case.
                if ((manufacturer == null) || (Build.MANUFACTURER.compareToIgnoreCase(manufacturer) == 0))
                {
                    if (listModelIds != null)
                    {
                        // Checking against models which are in the list of one profile
                        for (String modelId : listModelIds)
                        {
                            // Lowercased with the same fixed locale as the build fields it is
                            // searched in.
                            String profileModelIdLowercase = modelId.toLowerCase(Locale.ENGLISH);

                            // In the case of the M400 we also need to compare build version.
                            CompareBuildVersionResult buildCompareResult = compareBuildVersion(profileDeviceName, profileModelIdLowercase, displayVersion, profileMinBuildVersion);

                            // Never apply a profile with minAndroidSdk greater than the device Android version,
                            // nor one whose minimum build version is above the current build.
                            if ((profileMinAndroidSdk <= Build.VERSION.SDK_INT) && ((buildCompareResult == CompareBuildVersionResult.EQUAL) || (buildCompareResult == CompareBuildVersionResult.GREATER)))
                            {

                                // Substring test on either build field: an id abc matches a model
                                // xabcy. Longer ids are preferred below, so a more specific id
                                // beats a shorter one contained in it.
                                if ((modelLowercase.contains(profileModelIdLowercase)) || (deviceLowercase.contains(profileModelIdLowercase)))
                                {
                                    // Building the profile id length
                                    int profileMatchId = profileModelIdLowercase.length();

                                    // Candidates with a shorter match than the current best are
                                    // dropped before any other criterion is checked.
                                    if (profileMatchId >= bestProfileIdLength)
                                    {
                                        // Calculate the AndroidSDK Version discrepancy
                                        int profileSdkDelta = Build.VERSION.SDK_INT - profileMinAndroidSdk;

                                        // Check if the build it is bigger in the case of a tie of minAndroidSdk
                                        CompareBuildVersionResult result = compareBuildVersion(profileDeviceName, profileModelIdLowercase, profileMinBuildVersion,
                                                bestMinBuildVersion);

                                        // To choose the best profile we select the one where (1) the profileMatchId is the best, if there is a tie:
                                        // (2) choose the one has less minSdkVersion discrepancy (3) choose one with a more recent build id and (4) if
                                        // there is again a tie choose the one that has a more recent profile version.
                                        if ((profileMatchId > bestProfileIdLength) || (profileSdkDelta < bestRating)
                                                || ((profileSdkDelta == bestRating) && (result == CompareBuildVersionResult.GREATER))
                                                || ((profileSdkDelta == bestRating) && (result == CompareBuildVersionResult.EQUAL) && (profile.version() >= bestProfileVersion)))
                                        {
                                            // If is the best profile, lets save all information.
                                            bestProfileIdLength = profileMatchId;
                                            // Example: profile A with id abc and minAndroidSdk 0,
                                            // then profile B with abc and minAndroidSdk 21, on SDK
                                            // 23: A wins first with length 3 and delta 23; B ties
                                            // on length and has delta 2 < 23, so B replaces it.
                                            // The delta test stands on its own, so an equal-length
                                            // candidate with a smaller delta wins whatever its
                                            // build comparison gives.
                                            mCurrentProfile = profile;
                                            bestProfileVersion = profile.version();
                                            bestMinBuildVersion = profile.minBuildVersion();
                                            bestRating = profileSdkDelta;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Remember the best "Default" manufacturer profile as a fallback.
                else if ((manufacturer != null) && (manufacturer.compareToIgnoreCase("Default") == 0))
                {
                    // Either there is no other default profile or this one has a higher revision and minAndroidSdk
                    if ((defaultProfile == null) || (defaultProfile.version() <= profile.version() && defaultProfile.minAndroidSdk() <= profile.minAndroidSdk()))
                    {
                        // Reached only when the manufacturer did not match the device. A Default
                        // profile replaces the current fallback when both its version and its
                        // minAndroidSdk are at least as high; otherwise the earlier one stays.
                        defaultProfile = profile;
                    }
                }
            }
        }

        // mCurrentProfile is set as a side effect; the return value is only the fallback.
        return defaultProfile;
    }

    /**
     * Calls getProfile, so the first call runs the whole selection and save.
     */
    public static boolean isDeviceEmulator() {
        return getProfile() instanceof DeviceEmulatorProfile;
    }

    /**
     * Matches a device whose Build.MANUFACTURER is unknown, ignoring case, and whose model or
     * device contains android sdk after lowercasing.
     */
    public static class DeviceEmulatorProfile extends DefaultProfile {
        public static final String EMULATOR_DEVICE_NAME = "emulator";
        public static final String EMULATOR_MANUFACTURER_NAME = "unknown";
        public static final String[] EMULATOR_MODEL_IDS = {"Android SDK"};

        public DeviceEmulatorProfile() {
            m_manufacturer = EMULATOR_MANUFACTURER_NAME;
            m_deviceName = EMULATOR_DEVICE_NAME;
            m_modelIds = Arrays.asList(EMULATOR_MODEL_IDS);
        }
    }

    /**
     * loadProfiles deletes every file it reads from the device-profiles directory; every resulting
     * profile, built-in or from disk, is then written to path.
     */
    public static void saveProfiles(String path) {
        List<Profile> profiles = loadProfiles();
        for (Profile profile : profiles) {
            profile.save(path);
        }
    }

    /**
     * Manufacturer is set to the same text as the model id, so it is considered only on a device
     * reporting that text as Build.MANUFACTURER. Its back camera gets picture transforms for 90
     * and 180 with the same negated-axes matrix.
     */
    static public class iSafe910Profile extends DefaultProfile {
        public static final String IS910_DEVICE_NAME = "IS910";
        public static final String[] IS910_MODEL_IDS = { "IS910.1" };

        public iSafe910Profile() {
            m_manufacturer = "IS910.1";
            m_deviceName = IS910_DEVICE_NAME;
            m_modelIds = Arrays.asList(IS910_MODEL_IDS);

            for (CameraProfile cp : cameraProfiles) {
                if (cp.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cp.pictureOutputTransforms = new Transform[2];
                    cp.pictureOutputTransforms[0] = new Transform();
                    cp.pictureOutputTransforms[0].orientation = 90;
                    cp.pictureOutputTransforms[0].matrix = new float[] { -1.0f,
                            +0.0f, 0f, +0.0f, -1.0f, 0f, 0f, 0f, 1f };
                    cp.pictureOutputTransforms[1] = new Transform();
                    cp.pictureOutputTransforms[1].orientation = 180;
                    cp.pictureOutputTransforms[1].matrix = new float[] { -1.0f,
                            +0.0f, 0f, +0.0f, -1.0f, 0f, 0f, 0f, 1f };
                }
            }
            // MODE_IN_CALL instead of the default MODE_IN_COMMUNICATION; the next class sets the
            // same.
            m_audioMode = AudioManager.MODE_IN_CALL;
            m_p2pGoSupported = true;
        }
    }

    /**
     * Shares its manufacturer string with the next class; their different model ids decide which
     * one a device matches.
     */
    static public class iSafe9101Profile extends DefaultProfile {
        public static final String IS910_1_DEVICE_NAME = "IS910_1";
        public static final String[] IS910_1_MODEL_IDS = { "IS910_1" };

        public iSafe9101Profile() {
            m_manufacturer = "isafe";
            m_deviceName = IS910_1_DEVICE_NAME;
            m_modelIds = Arrays.asList(IS910_1_MODEL_IDS);

            m_audioMode = AudioManager.MODE_IN_CALL;
            m_p2pGoSupported = true;
        }
    }

    static public class iSafe5201Profile extends DefaultProfile {
        public static final String IS520_1_DEVICE_NAME = "IS520_1";
        public static final String[] IS520_1_MODEL_IDS = { "IS520_1" };

        public iSafe5201Profile() {
            m_manufacturer = "isafe";
            m_deviceName = IS520_1_DEVICE_NAME;
            m_modelIds = Arrays.asList(IS520_1_MODEL_IDS);

            // The only profile here that makes getP2pAvoid24Ghz() return true.
            m_p2pAvoid24Ghz = true;
        }
    }
}

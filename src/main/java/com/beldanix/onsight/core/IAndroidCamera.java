/*
 * Declares the contract for a camera device: opening a camera by id, the main one or a default,
 * orientation, preview surface, zoom, flash, illumination, freeze, and still-image capture with
 * resolution profiles, overlays and output size. Callers can poll still-capture progress and
 * errors with getStillImageState and getStillImageError, and close(resetState) ends a session.
 */
package com.beldanix.onsight.core;

import android.graphics.SurfaceTexture;

public interface IAndroidCamera {
    enum FlashMode {
        OFF,
        ON,
        AUTO,
    }

    enum Facing {
        FRONT,
        BACK,
        EXTERNAL,
    }

    /**
     * Pairs a name with an id string; both fields are public and mutable after construction.
     */
    class CameraId {
        public String name;
        public String id;

        public CameraId(String name, String id) {
            this.name = name;
            this.id = id;
        }
    }

    String getId();

    boolean openMain();

    boolean open(String id);

    boolean open();

    void unlockOrientation(int orientation);

    void lockOrientation();

    void setSurfaceTexture(SurfaceTexture surfaceTexture);

    void setOrientation(int orientation);

    int getOrientation();

    boolean setFreeze(boolean freeze);

    boolean getFreeze();

    /**
     * Takes a timeout in milliseconds and returns an int state code rather than a boolean.
     */
    int getStillImageState(int timeoutMs);

    int getStillImageError();

    boolean setStillImageResolutionByProfile(AndroidCaptureManager.Resolution resolution);

    AndroidCaptureManager.Resolution getCurrentStillResolution();

    AndroidCaptureManager.Resolution getStillImageResolutions(int index);

    boolean captureStillImage(String filename, int jpegQuality);

    boolean getIlluminationMode();

    void setIlluminationMode(boolean on);

    int getIlluminationLevel();

    boolean setIlluminationLevel(int level);

    float getZoomFactor();

    void setZoomFactor(float zoomFactor);

    float getMaxDigitalZoom();

    FlashMode getFlashMode();

    void setFlashMode(FlashMode mode);

    void setFlashTrackIllumMode(boolean enable);

    Facing getFacing();

    /**
     * Closes the camera; resetState also clears its settings.
     */
    void close(boolean resetState);

    /**
     * Takes the same overlay arguments as StillImageContext.setOverlay.
     */
    void setOverlay(boolean enableGps, int position, String gpsText, int textSize, boolean enableDate);

    void setStillImageAspect(float aspect);

    void setStillImageMaxHeight(float height);

    void setEncodingState(boolean on);

    void updateAvailability();
}

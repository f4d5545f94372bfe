package com.beldanix.onsight.core.gl;

import android.graphics.SurfaceTexture;

public interface IOnSurfaceTextureUpdatedListener {
    /**
     * Called with the texture's new surface and its width and height.
     */
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture, int width, int height);
}

package com.beldanix.onsight.core.gl;

import android.graphics.SurfaceTexture;

public interface IOnSurfaceTextureUpdatedListener {
    /**
     * texType tells the listener which texture target the id belongs to.
     */
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture, int textureId, int texType);
}

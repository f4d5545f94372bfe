/*
 * A GL texture that renderers sample from, with its id, size, sampling matrix and GL resource
 * lifecycle.
 */
package com.beldanix.onsight.core.gl;

public interface ISourceInputTexture {
    int getSourceId();
    int getTextureId();
    int getWidth();
    int getHeight();
    boolean isEglImageExt();
    boolean isStale();
    float[] getTextureMatrix();
    void recreateGlResources();
    void releaseGlResources();
}

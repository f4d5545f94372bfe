/*
 * Lets a caller start and stop a renderer through two calls.
 */
package com.beldanix.onsight.core.gl;

public interface IEncoderInputRenderer {
    void startRendering();
    void stopRendering();
}

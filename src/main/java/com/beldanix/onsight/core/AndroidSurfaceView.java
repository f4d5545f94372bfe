/*
 * Receives frame and size reports, each frame tagged with the capture-manager (0) or decoder (1)
 * source id, plus pause and resume calls.
 */
package com.beldanix.onsight.core;

public interface AndroidSurfaceView {
	int SOURCE_CAPTURE_MANAGER = 0;
	int SOURCE_DECODER = 1;

    void frameAvailable(int sourceId, int width, int height);
	void surfaceChanged(int width, int height);

    void pause();
    void resume();
}

/*
 * Stand-in for the app's view (the app is not rebuilt): the AndroidSurfaceView that the app hands
 * to AndroidCaptureManager.setView, recording the frame and size notices it gets.
 */
package app;

import com.beldanix.onsight.core.AndroidSurfaceView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppSurfaceView implements AndroidSurfaceView {
    /** "frame source WxH", "size WxH", "pause" and "resume", in order. */
    public final List<String> notices = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void frameAvailable(int sourceId, int width, int height) {
        notices.add("frame " + sourceId + " " + width + "x" + height);
    }

    @Override
    public void surfaceChanged(int width, int height) {
        notices.add("size " + width + "x" + height);
    }

    @Override
    public void pause() {
        notices.add("pause");
    }

    @Override
    public void resume() {
        notices.add("resume");
    }
}

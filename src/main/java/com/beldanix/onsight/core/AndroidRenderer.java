/*
 * Draws one source texture, chosen from the live camera, a frozen frame or the decoder, to the
 * on-screen viewfinder and, while encoding, through a second output renderer into an encoder.
 * setOutputSources picks the source from the decoding and freeze flags under mStateLock, pushes it
 * and a target resolution to both renderers, and reports the result to the capture manager's
 * surface view. Camera and decoder frame updates arrive through the update methods, which request
 * a render only when their source is on show; drawing happens only on request. GL objects are
 * rebuilt when the surface is created, or when a probe bind fails on a size change, and the
 * encoder input is stopped on pause and restarted after rebuilding. Snapshots run on the GL thread
 * through queueEvent while the calling thread waits.
 */
package com.beldanix.onsight.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.Surface;

import com.beldanix.onsight.core.gl.BufferEncoder;
import com.beldanix.onsight.core.gl.CameraTexture;
import com.beldanix.onsight.core.gl.DecoderTexture;
import com.beldanix.onsight.core.gl.FreezeTexture;
import com.beldanix.onsight.core.gl.GLLabelTexture;
import com.beldanix.onsight.core.gl.GLUtils;
import com.beldanix.onsight.core.gl.IEncoderInputRenderer;
import com.beldanix.onsight.core.gl.IOnSurfaceTextureUpdatedListener;
import com.beldanix.onsight.core.gl.ISourceInputTexture;
import com.beldanix.onsight.core.gl.OutputRenderer;
import com.beldanix.onsight.core.gl.Overlay;
import com.beldanix.onsight.core.gl.SurfaceEncoder;
import com.beldanix.onsight.supportclasses.CLogger;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class AndroidRenderer extends GLSurfaceView implements GLSurfaceView.Renderer {
	private static final String TAG = "AndroidRenderer";
	public static final boolean VERBOSE = false;

	private Boolean mRendererPaused = false;
	private Boolean mSurfaceCreated = false;
	// The flags above are reassigned, so each is guarded by a lock object of its own.
	private final Object mRendererPausedLock = new Object();
	private final Object mSurfaceCreatedLock = new Object();
	private Boolean mFlipVertical = false;
	private AndroidCaptureManager.Resolution mSurfaceResolution = new AndroidCaptureManager.Resolution(0, 0);
	private AndroidCaptureManager.Resolution mEncoderResolution = new AndroidCaptureManager.Resolution(0, 0);
	private int mViewfinderOrientation = 0;
	private Rect mViewfinderFrame = new Rect(0, 0, 0, 0);

	private boolean mUsingCamera2Api = false;

	/**
	 * Guards mDecoding, mFreeze, mEncoderResolution and the source and resolution given to both
	 * renderers; update methods take it inside mRendererPausedLock.
	 */
	private Object mStateLock = new Object();
	private boolean mDecoding = false;
	private boolean mFreeze = false;

	private FreezeTexture mFreezeTexture = null;
	private CameraTexture mCameraTexture = null;
	private DecoderTexture mDecoderTexture = null;
	private IOnSurfaceTextureUpdatedListener mDecoderSurfaceTextureListener = null;
	private Object mDecoderSurfaceTextureListenerLock = new Object();
	private IEncoderInputRenderer mEncoderInputRenderer = null;
	private Object mEncoderInputRendererLock = new Object();

	private OutputRenderer mViewfinderRenderer = null;
	private OutputRenderer mEncoderRenderer = null;

	private GLLabelTexture mGpsGlLabel = null;
	private GLLabelTexture mDateGlLabel = null;
	private Overlay mViewfinderOverlay = null;
	private Overlay mEncoderOverlay = null;

	private Handler mMainThreadHandler = null;

	public AndroidRenderer(Context context, boolean usingCamera2Api) {
		super(context);
		mUsingCamera2Api = usingCamera2Api;

		// The EGL context is not kept across pause, so every GL object must be rebuilt in
		// onSurfaceCreated.
		setPreserveEGLContextOnPause(false);
		setEGLContextClientVersion(2);
		// 8-bit RGBA with no depth or stencil buffer.
		setEGLConfigChooser(8, 8, 8, 8, 0, 0);
		setRenderer(this);
		setRenderMode(RENDERMODE_WHEN_DIRTY);

		mMainThreadHandler = new Handler();
		mGpsGlLabel = new GLLabelTexture();
		mDateGlLabel = new GLLabelTexture();
		// Both overlays share the same two label textures, so one label update shows in the
		// viewfinder and in the encoded output.
		mViewfinderOverlay = new Overlay(mGpsGlLabel, mDateGlLabel);
		mEncoderOverlay = new Overlay(mGpsGlLabel, mDateGlLabel);

		mViewfinderRenderer = new OutputRenderer("ViewfinderRenderer", mViewfinderOverlay);
		mEncoderRenderer = new OutputRenderer("EncoderRenderer", mEncoderOverlay);
		mFreezeTexture = new FreezeTexture();
		mCameraTexture = new CameraTexture(this);
		mDecoderTexture = new DecoderTexture(this);
	}

	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		synchronized(mSurfaceCreatedLock) {
			// Runs on the GL thread and sets the flag under the same lock onPause reads, so a
			// pause sees either a finished rebuild or none.
			initializeOpenGlResources();

			mSurfaceCreated = true;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		synchronized(mRendererPausedLock) {
			mRendererPaused = false;
		}
	}

	@Override
	public void onPause() {
		// The encoder input is stopped only if a surface exists; the renderer object is kept, so
		// initializeOpenGlResources can restart it.
		synchronized(mSurfaceCreatedLock) {
			if (mSurfaceCreated) {
				synchronized(mEncoderInputRendererLock) {
					if (mEncoderInputRenderer != null) {
						mEncoderInputRenderer.stopRendering();
					}
				}
				mSurfaceCreated = false;
			}
		}
		synchronized(mRendererPausedLock) {
			// From here updateCameraTexture and updateDecoderTexture return without touching the
			// textures until onResume.
			mRendererPaused = true;
		}
		// The superclass pause runs last, after encoding has stopped feeding from the context it
		// tears down.
		super.onPause();
	}

	public void postOnMainThread(Runnable task, long delay) {
		mMainThreadHandler.postDelayed(task, delay);
	}

	/**
	 * The labels are rebuilt before the overlays that draw them, and the renderers and textures
	 * before setOutputSources hands the textures to the renderers.
	 */
	private void initializeOpenGlResources() {
		mGpsGlLabel.recreate();
		mDateGlLabel.recreate();
		mViewfinderOverlay.recreateGlResources();
		mEncoderOverlay.recreateGlResources();
		mViewfinderRenderer.recreateGlResources();
		mEncoderRenderer.recreateGlResources();
		mCameraTexture.recreateGlResources();
		mDecoderTexture.recreateGlResources();
		mFreezeTexture.recreateGlResources();

		// All textures and surfaces need to be created.
		setOutputSources();

		synchronized(mEncoderInputRendererLock) {
			if (mEncoderInputRenderer != null)
				mEncoderInputRenderer.startRendering();
		}
	}

	private boolean checkGlState() {
		// Flush error queue.
		GLES20.glGetError();
		// Try to use an object that should not fail (to detect whether onSurfaceCreated was called for a new GL context). If it does fail then something is terribly
		// wrong.
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mCameraTexture.getTextureId());
		int error = GLES20.glGetError();
		// The texture is unbound only when the bind succeeded; on failure the caller rebuilds all
		// GL objects.
		if (error == GL10.GL_NO_ERROR)
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
		return error == GL10.GL_NO_ERROR;
	}

	public void onSurfaceChanged(GL10 unused, int width, int height) {
		// mSurfaceResolution is its own lock, shared with updateViewfinderFrame.
		synchronized(mSurfaceResolution) {
			mSurfaceResolution.set(width, height);
		}
		if(!checkGlState()) {
			initializeOpenGlResources();
		}
		updateViewfinderFrame();
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		mViewfinderRenderer.draw();
	}

	public void updateCameraTexture() {
		// The paused lock is held through the texture update, so onPause cannot interleave with
		// it.
		synchronized(mRendererPausedLock) {
			if (mRendererPaused)
				return;

			if (mUsingCamera2Api) {
				mCameraTexture.updateSurfaceTexture(mViewfinderOrientation);
			} else {
				mCameraTexture.updateSurfaceTexture();
			}

			synchronized(mStateLock) {
				// Camera frames trigger a draw only while the live camera is the shown source, not
				// during freeze or decoding.
				if (!mFreeze && !mDecoding) {
					requestRender();
				}
			}
		}
	}

	public void updateCameraSurfaceTexture(final SurfaceTexture surfaceTexture, int width, int height) {
		// Forwarded to the capture manager on the main thread with no delay.
		postOnMainThread(new Runnable() {
			@Override
			public void run() {
				AndroidCaptureManager.updateCameraSurfaceTexture(surfaceTexture);
			}
		}, 0);
	}

	public void updateDecoderTexture() {
		synchronized(mRendererPausedLock) {
			if (mRendererPaused)
				return;

			mDecoderTexture.updateSurfaceTexture();
			synchronized(mStateLock) {
				// Decoder frames trigger a draw only while decoding.
				if (mDecoding)
					requestRender();
			}
		}
	}

	public void updateDecoderSurfaceTexture(SurfaceTexture surfaceTexture, int width, int height) {
		// The listener is read under its lock but called outside it, so the callback never runs
		// holding the lock; with no listener the frame is dropped.
		IOnSurfaceTextureUpdatedListener listener = null;
		synchronized (mDecoderSurfaceTextureListenerLock) {
			listener = mDecoderSurfaceTextureListener;
		}
		if (listener != null)
			listener.onSurfaceTextureUpdated(surfaceTexture, width, height);
	}

	public void setOverlay(boolean enableGps, int position, String gpsText, int textSize, boolean enableDate) {
		// The text size is doubled before reaching the overlays, e.g. 10 becomes 20.
		mViewfinderOverlay.updateSettings(enableGps, position, gpsText, textSize * 2, enableDate);
		mEncoderOverlay.updateSettings(enableGps, position, gpsText, textSize * 2, enableDate);
	}

	public void setFakeDigitalZoom(float zoomFactor) {
		mViewfinderRenderer.setFakeDigitalZoom(zoomFactor);
		mEncoderRenderer.setFakeDigitalZoom(zoomFactor);
	}

	/**
	 * Read under mStateLock because setOutputSources changes the output resolution.
	 */
	public AndroidCaptureManager.Resolution getViewfinderResolution() {
		synchronized(mStateLock) {
			return mViewfinderRenderer.getOutputResolution();
		}
	}

	public PointF getNormalizedPointLocation(int displayX, int displayY) {
		synchronized(mStateLock) {
			return mViewfinderRenderer.getNormalizedPointLocation(displayX, displayY);
		}
	}

	public void setViewfinderFrame(int left, int right, int bottom, int top) {
		// Stored as a Rect in view coordinates; updateViewfinderFrame turns it into the GL frame.
		mViewfinderFrame = new Rect(left, top, right, bottom);
		updateViewfinderFrame();
	}

	private void updateViewfinderFrame() {
		synchronized(mSurfaceResolution) {
			// Flips from top-left view coordinates to GL bottom-left ones, e.g. height 1000 and
			// frame top 100, bottom 900 give GL bottom 100 and top 900; left and right are clamped
			// to the surface.
			int leftOffset = Math.max(mViewfinderFrame.left, 0);
			int rightOffset = Math.min(mViewfinderFrame.right, mSurfaceResolution.Width);
			int topOffset = mSurfaceResolution.Height - mViewfinderFrame.top;
			int bottomOffset = mSurfaceResolution.Height - mViewfinderFrame.bottom;
			mViewfinderRenderer.setFrame(leftOffset, rightOffset, bottomOffset, topOffset);
			// The surface view is told the viewfinder output size after every frame change.
			AndroidCaptureManager.getSurfaceView().surfaceChanged(mViewfinderRenderer.getOutputResolution().Width,
					mViewfinderRenderer.getOutputResolution().Height);
		}
		requestRender();
	}

	public void setViewfinderOrientation(int orientation) {
		// Read only by the Camera2 path of updateCameraTexture.
		mViewfinderOrientation = orientation;
	}

	public void setViewfinderVisible(boolean visible) {
		mViewfinderRenderer.enableDrawing(visible);
		requestRender();
	}

	public void setViewfinderZoom(float zoom) {
		mViewfinderRenderer.setSurfaceZoom(zoom);
		requestRender();
	}

	public void setViewfinderPan(int dx, int dy) {
		// dy is negated to match the bottom-left GL origin used for the viewfinder frame.
		mViewfinderRenderer.setSurfacePan(dx, -dy);
		requestRender();
	}

	public void setEncodingResolution(int width, int height) {
		synchronized(mStateLock) {
			mEncoderResolution.set(width, height);
			// The encoder frame always covers the whole encode size, and this resolution is the
			// target for both renderers while not decoding.
			mEncoderRenderer.setFrame(0, width, 0, height);
		}
		setOutputSources();
	}

	public void setCameraResolution(int width, int height, Boolean flipVertical) {
		mFlipVertical = flipVertical;
		mCameraTexture.setTextureResolution(width, height);
		setOutputSources();
	}

	public void setDecoderResolution(int width, int height) {
		// Decoder frames are never flipped vertically, unlike camera frames.
		mFlipVertical = false;
		mDecoderTexture.setTextureResolution(width, height);
		setOutputSources();
	}

	public void setDecoderSurfaceTextureListener(IOnSurfaceTextureUpdatedListener decoderSurfaceTextureListener) {
		synchronized(mDecoderSurfaceTextureListenerLock) {
			mDecoderSurfaceTextureListener = decoderSurfaceTextureListener;
		}
	}

	public SurfaceTexture getDecoderSurfaceTexture() {
		return mDecoderTexture.getSurfaceTexture();
	}

	public void startEncode(AndroidEncoder encoder, Surface inputSurface, int width, int height, int fps) {
		synchronized(mEncoderInputRendererLock) {
			// If surface given then use it for buffer sharing. If surface is null then we need to use a byte buffer (dequeue/queue) method.
			if (inputSurface != null) {
				// A non-null input surface selects SurfaceEncoder; a null one selects
				// BufferEncoder, and only that path gets a horizontal flip.
				mEncoderInputRenderer = new SurfaceEncoder(this, mEncoderRenderer, inputSurface, width, height, fps);
			} else {
				mEncoderInputRenderer = new BufferEncoder(encoder, this, mEncoderRenderer, width, height, fps);
			}
			mEncoderRenderer.enableFlipHorizontal(inputSurface == null);
			mEncoderInputRenderer.startRendering();
		}
		mEncoderRenderer.enableDrawing(true);
	}

	public void stopEncode() {
		synchronized(mEncoderInputRendererLock) {
			// Repeated calls are harmless: with no encoder input the call only turns drawing off.
			if (mEncoderInputRenderer != null) {
				mEncoderInputRenderer.stopRendering();
				mEncoderInputRenderer = null;
			}
		}
		mEncoderRenderer.enableDrawing(false);
	}

	public void setFreeze(boolean freeze) {
		synchronized(mStateLock) {
			// Only a change of state does anything, apart from the final render request.
			if (mFreeze != freeze) {
				mFreeze = freeze;

				mViewfinderOverlay.setFreeze(mFreeze);
				mEncoderOverlay.setFreeze(mFreeze);

				if (mFreeze) {
					// The frozen frame is copied from the camera texture on the GL thread, then
					// the sources switch to it.
					queueEvent(new Runnable() {
						@Override
						public void run() {
							mFreezeTexture.create(mCameraTexture, mFlipVertical);
							setOutputSources();
						}
					});
				} else {
					// On unfreeze the texture is cleared at once, while its GL objects are
					// released on the GL thread, before the sources switch back.
					mFreezeTexture.clearTexture();

					queueEvent(new Runnable() {
						@Override
						public void run() {
							mFreezeTexture.releaseGlResources();
							setOutputSources();
						}
					});
				}
			}
		}

		requestRender();
	}

	public void enableDecode(boolean decoding) {
		// Leaving decode drops the listener first, so no further decoder frames are forwarded.
		if (!decoding) {
			synchronized (mDecoderSurfaceTextureListenerLock) {
				mDecoderSurfaceTextureListener = null;
			}
		}
		synchronized(mStateLock) {
			if (mDecoding != decoding) {
				mDecoding = decoding;
				// Overlays are hidden while decoding, and the source switch runs on the GL thread.
				mViewfinderOverlay.enableDrawing(!decoding);
				mEncoderOverlay.enableDrawing(!mDecoding);
				queueEvent(new Runnable() {
					@Override
					public void run() {
						setOutputSources();
					}
				});
			}
		}
	}

	public Bitmap takeFreezeSnapshot(int maxHeight, float zoomFactor) {
		return takeSnapshot(mFreezeTexture, maxHeight, zoomFactor);
	}

	public Bitmap takePlaybackSnapshot(int maxHeight) {
		// Snapshots whatever the viewfinder currently shows, without zoom.
		ISourceInputTexture texture = null;
		synchronized(mStateLock) {
			texture = mViewfinderRenderer.getOutputSource();
		}
		return takeSnapshot(texture, maxHeight, 1.0f);
	}

	private Bitmap takeSnapshot(ISourceInputTexture source, int maxHeight, float zoomFactor) {
		TakeSnapshotHandler takeSnapshotHandler = new TakeSnapshotHandler(source, maxHeight, zoomFactor);

		// The caller holds the handler's lock until wait releases it, and the loop checks mDone,
		// so a notify from the GL thread cannot be missed.
		synchronized(takeSnapshotHandler) {
			// execute the take-snapshot handler on the GL thread
			queueEvent(takeSnapshotHandler);

			// wait here until the snapshot has been taken; an interrupt does not end the wait
			// early, since there is no bitmap before then, and is kept for the caller
			boolean interrupted = false;
			while (!takeSnapshotHandler.mDone) {
				try {
					takeSnapshotHandler.wait();
				} catch (InterruptedException e) {
					CLogger.Error(TAG + ": takeSnapshot exception: " + e.toString());
					interrupted = true;
				}
			}
			if (interrupted) {
				Thread.currentThread().interrupt();
			}
		}

		// The snapshot is done, so the bitmap can be built on the calling thread.
		return takeSnapshotHandler.getBitmap();
	}

	/**
	 * Filled on the GL thread and read by the caller only after mDone is set; the shared lock
	 * makes the fields visible to the caller.
	 */
	private class TakeSnapshotHandler implements Runnable {
		private ByteBuffer mPictureBuff = null;
		private ISourceInputTexture mSource = null;
		private int mHeight;
		private int mWidth;
		private int mMaxHeight;
		private float mZoomFactor;
		private boolean mDone = false;

		public TakeSnapshotHandler(ISourceInputTexture source, int maxHeight, float zoomFactor) {
			mSource = source;
			mMaxHeight = maxHeight;
			mZoomFactor = zoomFactor;
		}

		public Bitmap getBitmap() {
			// Convert to bitmap.
			Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
			if (mPictureBuff != null) {
				mPictureBuff.rewind();
				bitmap.copyPixelsFromBuffer(mPictureBuff);
			}
			return bitmap;
		}

		@Override
		public void run() {
			// Caps height at maxHeight and keeps aspect ratio, e.g. 1920x1080 with max 720 gives
			// 1280x720. A source with no picture yet has no size or aspect: like a source with no
			// texture, it is answered with a blank result, maxHeight square.
			if (mSource.getHeight() > 0) {
				// A source shorter than maxHeight keeps its own height, so no upscaling is done.
				mHeight = Math.min(mMaxHeight, mSource.getHeight());
				mWidth = mSource.getWidth() * mHeight / mSource.getHeight();
				mPictureBuff = handleTakeSnapshot(mWidth, mHeight);
			} else {
				mWidth = mHeight = mMaxHeight;
			}

			synchronized(this) {
				mDone = true;
				this.notify();
			}
		}

		/**
		 * Renders the source at the given size into a temporary texture-backed framebuffer, reads
		 * the pixels, then deletes the renderer, framebuffer and texture; it returns null when no
		 * texture can be allocated.
		 */
		private ByteBuffer handleTakeSnapshot(int width, int height) {
			CLogger.Debug(TAG, "handleTakeSnapshot - width: " + width + ", height: " + height);
			if (mSource.getTextureId() <= 0 && width > 0 && height > 0) {
				return null;
			}
			// Setup framebuffer
			int texId = GLUtils.generateAndAllocTextureObject(GLES20.GL_TEXTURE_2D, width, height, null);
			if (texId <= 0) {
				return null;
			}

			int fbo = GLUtils.generateFramebufferObject(texId);

			// Instantiate Dedicated renderer.
			OutputRenderer renderer = new OutputRenderer("StillPictureRenderer", mViewfinderOverlay);
			renderer.enableFlipHorizontal(true);
			renderer.recreateGlResources();
			renderer.setOutputSource(mSource);
			renderer.setOutputResolution(width, height);
			renderer.enableDrawing(true);
			renderer.setFrame(0, width, 0, height);
			renderer.setFakeDigitalZoom(mZoomFactor);

			// Render to framebuffer.
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo);
			renderer.draw();

			// Copy frame out.
			ByteBuffer buff = GLUtils.readPixels(0, 0, width, height);
			// The default framebuffer is rebound before the temporary one is deleted.
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

			renderer.releaseGlResources();

			// Cleanup framebuffer and its texture.
			GLES20.glDeleteFramebuffers(1, new int[] { fbo }, 0);
			GLES20.glDeleteTextures(1, new int[] { texId }, 0);

			GLUtils.checkError("handleTakeSnapshot");
			CLogger.Debug(TAG, "handleTakeSnapshot 4");
			return buff;
		}
	}

	public void cameraStarted() {
		mCameraTexture.cameraStarted();
	}

	public void cameraStopped() {
		mCameraTexture.cameraStopped();
	}

	/**
	 * Called on the GL thread from queued events and also directly from the resolution setters.
	 */
	private void setOutputSources() {
		synchronized(mStateLock) {
			ISourceInputTexture sourceTexture;
			AndroidCaptureManager.Resolution targetResolution;
			// Decoding takes precedence over freeze, e.g. decoding with freeze on still shows the
			// decoder at its own size; otherwise the camera or frozen frame is scaled to the
			// encoder resolution.
			if (!mDecoding) {
				if (!mFreeze)
					sourceTexture = mCameraTexture;
				else
					sourceTexture = mFreezeTexture;
				targetResolution = mEncoderResolution;
			} else {
				sourceTexture = mDecoderTexture;
				targetResolution = new AndroidCaptureManager.Resolution(mDecoderTexture.getWidth(), mDecoderTexture.getHeight());
			}

			mViewfinderRenderer.getOutputResolution();

			mViewfinderRenderer.setOutputSource(sourceTexture);
			mViewfinderRenderer.setOutputResolution(targetResolution.Width, targetResolution.Height);
			mViewfinderRenderer.enableFlipVertical(mFlipVertical);

			mEncoderRenderer.setOutputSource(sourceTexture);
			mEncoderRenderer.setOutputResolution(targetResolution.Width, targetResolution.Height);
			mEncoderRenderer.enableFlipVertical(mFlipVertical);

			AndroidCaptureManager.Resolution surfaceResolution = mViewfinderRenderer.getOutputResolution();
			// The surface view learns the output size and which source id now feeds it.
			AndroidCaptureManager.getSurfaceView().surfaceChanged(surfaceResolution.Width, surfaceResolution.Height);
			AndroidCaptureManager.getSurfaceView().frameAvailable(sourceTexture.getSourceId(), surfaceResolution.Width, surfaceResolution.Height);
		}
	}

	/*
	 * Reports a decoder frame of the current decoder size to the surface view.
	 * */
	public void setIodFrameAvailable() {
		int width = mDecoderTexture.getWidth();
		int height = mDecoderTexture.getHeight();
		AndroidCaptureManager.getSurfaceView().frameAvailable(AndroidSurfaceView.SOURCE_DECODER, width, height);
	}
}

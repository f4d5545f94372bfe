/*
 * Draws one source texture as a centred quad inside a sub-rectangle of the GL surface, then lets
 * an optional Overlay draw on top of it. Setters can be called from any thread: they change state
 * under the instance lock and only raise dirty flags. draw runs on the GL thread and reads that
 * state under the same lock. It uploads projection, model-view and buffer data for whatever is
 * dirty, then issues the quad draw after leaving the lock. recreateGlResources must run before
 * draw because it creates both buffer objects and marks all GL-side state for rebuild.
 */
package com.beldanix.onsight.core.gl;

import android.graphics.PointF;
import android.graphics.Rect;
import android.opengl.GLES20;

import com.beldanix.onsight.core.AndroidCaptureManager;
import com.beldanix.onsight.supportclasses.PerfTimer;

//////////////////////////////////////////////////////////////////////

public class OutputRenderer 
{
	private static final String TAG = "OutputRenderer";
	private static final boolean VERBOSE = false;
	private static final boolean ENABLE_PERF_TIMER = false;
	
	private String mName = "";
	
	// shared
	private boolean mUpdateOrthoView = false;
	/**
	 * Viewport in GL window coordinates, stored through Rect.set(left, top, right, bottom) so top
	 * holds the larger y; width is right - left and height is top - bottom, and zero width or
	 * height suppresses drawing.
	 */
	private Rect    mFrame = new Rect(0,0,0,0);
	private boolean mDrawingEnabled = false;
	/**
	 * Raised by setters and cleared by draw once the matching data is uploaded, so several changes
	 * between two frames cost a single upload.
	 */
	private boolean mUpdateVertexBufferData = false;
	private boolean mUpdateTextureBufferData = false;
	private AndroidCaptureManager.Resolution mOutputResolution = new AndroidCaptureManager.Resolution(0,0);
	/**
	 * Size of the source texture, taken from setOutputSource; the output resolution falls back to
	 * it for any dimension given as zero or never set.
	 */
	private AndroidCaptureManager.Resolution mPreviewResolution = new AndroidCaptureManager.Resolution(0,0);
	
	// current state  
	private boolean mFlipHorizontal = false;
	private boolean mImgExtTexFlipVertical = false;
	private boolean mUpdateModelView = false;
	private int mX = 0;
	private int mY = 0;
	private float mZoom = 1;
	/**
	 * Crops the texture about its centre instead of scaling the quad: a value of 2 samples only
	 * the middle half of each texture axis.
	 */
	private float mFakeDigitalZoom = 1;
	
	private Overlay mOverlay = null;
	
	//////////////////////////////////////////////////////////////////////
	// OpenGL Resources
	//////////////////////////////////////////////////////////////////////
	
	private BasicGLProgram m2dImgTexProgram = null;
	private BasicGLProgram mImgExtTexProgram = null;
	
	private int mOutputVertexCoordBuffId = -1;
	private int mOutputTextureCoordBuffId = -1;
	
	//////////////////////////////////////////////////////////////////////
	// output data
	//////////////////////////////////////////////////////////////////////
	private BasicGLProgram mOutputProgram = null; 
	private ISourceInputTexture mOutputSource = null;
	
	// Performance Profiler
	protected PerfTimer mDrawTimer = null;
	
	//////////////////////////////////////////////////////////////////////
	
	public OutputRenderer(String name, Overlay overlay)
	{
		mName = name;
		mOverlay = overlay;
		
		m2dImgTexProgram = new BasicGLProgram(mName, false);
		mImgExtTexProgram = new BasicGLProgram(mName, true);
		mDrawTimer = new PerfTimer(mName);
	}

	// called from GL Thread
	//////////////////////////////////////////////////////////////////////
	public void recreateGlResources()
	{
		m2dImgTexProgram.recreate();
		mImgExtTexProgram.recreate();
		
		mOutputVertexCoordBuffId = GLUtils.generateBufferObject();
		mOutputTextureCoordBuffId = GLUtils.generateBufferObject();
		
		// A fresh context has empty buffers and default matrices, so every piece of GL state is
		// marked for upload on the next draw.
		mUpdateOrthoView = true;
		mUpdateModelView = true;
		mUpdateVertexBufferData = true;
		mUpdateTextureBufferData = true;
	}
	
	// called from GL Thread
	//////////////////////////////////////////////////////////////////////
	public void releaseGlResources()
	{
		m2dImgTexProgram.release();
		mImgExtTexProgram.release();
		
		if(mOutputVertexCoordBuffId >= 0)
		{
			GLES20.glDeleteBuffers(1, new int[]{mOutputVertexCoordBuffId}, 0);
			mOutputVertexCoordBuffId = -1;
		}
		
		if(mOutputTextureCoordBuffId >= 0)
		{
			GLES20.glDeleteBuffers(1, new int[]{mOutputTextureCoordBuffId}, 0);
			mOutputTextureCoordBuffId = -1;
		}
	}
	
	//////////////////////////////////////////////////////////////////////
	public void setFrame(int left, int right, int bottom, int top)
	{		
		synchronized (this) 
		{
			if(mFrame.left != left || mFrame.right != right || 
				mFrame.bottom != bottom || mFrame.top != top)
			{
				mUpdateOrthoView = true;
				mFrame.set(left, top, right, bottom);
			}
		}
	}
	
	//////////////////////////////////////////////////////////////////////
	public void fit()
	{
		synchronized (this) 
		{
			int viewWidth = mFrame.right - mFrame.left;
			int viewHeight = mFrame.top - mFrame.bottom;
			
			if(viewWidth == 0 || viewHeight == 0)
			{
				return;
			}
			
			// Picks the zoom that fits the whole output inside the frame: a 1000x1000 frame and
			// 1920x1080 output give ratios 0.52 and 0.93, so zoom becomes 0.52 and the image is
			// letterboxed.
			float xRatio = (float)viewWidth/ mOutputResolution.Width;
			float yRatio = (float)viewHeight/ mOutputResolution.Height;
			
			mZoom = Math.min(xRatio, yRatio);
			mUpdateModelView = true;
		}
	}
	
	//////////////////////////////////////////////////////////////////////
	public void enableDrawing(boolean enable)
	{
		synchronized (this) 
		{
			mDrawingEnabled = enable;
		}
	}
	
	//////////////////////////////////////////////////////////////////////
	public PointF getNormalizedPointLocation(int x, int y)
	{
		synchronized (this) 
		{
			float xNorm = 0;
			float yNorm = 0;
			
			// Maps output pixel coordinates into 0..1, e.g. x 960 of width 1920 gives 0.5; a zero
			// dimension yields 0 instead of dividing by zero.
			xNorm = mOutputResolution.Width != 0 ? (float)x / (float)mOutputResolution.Width : 0;
			yNorm = mOutputResolution.Height != 0 ? (float)y / (float)mOutputResolution.Height : 0;
			
			return new PointF(xNorm,yNorm);
		}
	}

	////////////////////////////////////////////////////////////////////////////
	public void setOutputResolution(int width, int height)
	{
		synchronized (this) 
		{
			// A zero width or height means use the preview size for that dimension; a new size
			// invalidates both the quad geometry and the texture crop.
			if(width == 0)
			{
				width = mPreviewResolution.Width;
			}
			
			if(height == 0)
			{
				height = mPreviewResolution.Height;
			}
			
			if(mOutputResolution.Width != width || mOutputResolution.Height != height)
			{
				mOutputResolution.set(width, height);
				
				mUpdateVertexBufferData = true;
				mUpdateTextureBufferData = true;
			}
		}
	}
	
	//////////////////////////////////////////////////////////////////////
	public AndroidCaptureManager.Resolution getOutputResolution()
	{
		synchronized (this) 
		{
			return new AndroidCaptureManager.Resolution(mOutputResolution);
		}
	}
	
	////////////////////////////////////////////////////////////////////////////
	private void setPreviewResolution(int width, int height)
	{
		synchronized (this) 
		{
			if(mPreviewResolution.Width != width || mPreviewResolution.Height != height)
			{
				mPreviewResolution.set(width, height);
				
				// An unset output resolution follows the preview, so a source can be shown before
				// any explicit output size; the nested call re-enters the lock this thread already
				// holds.
				if(mOutputResolution.Width == 0 || mOutputResolution.Height == 0)
				{
					setOutputResolution(width, height);
				}
				
				mUpdateTextureBufferData = true;
			}
		}
	}
	
	//////////////////////////////////////////////////////////////////////
	public void setSurfacePan(int x, int y)
	{
		synchronized (this) 
		{
			if(x != mX || y != mY)
			{
				mUpdateModelView = true;
				mX = x;
				mY = y;
			}
		}
	}
	
	//////////////////////////////////////////////////////////////////////
	public void setSurfaceZoom(float zoom)
	{
		synchronized (this) 
		{
			if(zoom != mZoom)
			{
				mUpdateModelView = true;
				mZoom = zoom;
			}
		}
	}
	
	//////////////////////////////////////////////////////////////////////
	public float getSurfaceZoom()
	{
		return mZoom;
	}
	
	//////////////////////////////////////////////////////////////////////
	public void setFakeDigitalZoom(float zoom)
	{
		synchronized (this) 
		{
			if(zoom != mFakeDigitalZoom)
			{
				mFakeDigitalZoom = zoom;
				mUpdateTextureBufferData = true;
			}
		}
	}
	
	//////////////////////////////////////////////////////////////////////
	public void enableFlipHorizontal(boolean enable)
	{
		synchronized (this) 
		{
			if(mFlipHorizontal != enable)
			{
				mFlipHorizontal = enable;
				mUpdateModelView = true;
			}
		}
	}
	
	//////////////////////////////////////////////////////////////////////
	public void enableFlipVertical(boolean enable)
	{
		synchronized (this) 
		{
			if(mImgExtTexFlipVertical != enable)
			{
				mImgExtTexFlipVertical = enable;
				mUpdateModelView = true;
			}
		}
	}
	
	//////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////
	
	
	//////////////////////////////////////////////////////////////////////
	public ISourceInputTexture getOutputSource()
	{
		return mOutputSource;
	}
	
	
	//////////////////////////////////////////////////////////////////////
	public void setOutputSource(ISourceInputTexture source)
	{
		mOutputSource = source;
		// Sources backed by an EGL image external texture use the program built with the external
		// flag, all others the 2D program; the preview size is then read from the source.
		mOutputProgram = (source.isEglImageExt() ? mImgExtTexProgram : m2dImgTexProgram);
		setPreviewResolution(source.getWidth(), source.getHeight());
	}
	
	//////////////////////////////////////////////////////////////////////
	// called from GL Thread
	public void draw()
	{
		// clear screen to black
		GLES20.glClearColor(0.0f,  0.0f,  0.0f, 1.0f);
		// Clearing happens before any early return, so a disabled or stale renderer leaves the
		// surface black rather than showing the last frame.
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		
		int outputWidth = 0;
		int outputHeight = 0;
		
		synchronized (this) 
		{
			if(!mDrawingEnabled || 
					(mFrame.left == mFrame.right) || (mFrame.top == mFrame.bottom) ||
					mOutputSource == null ||
					mOutputSource.isStale())
			{
				return;
			}
			
			// The output size is copied while the lock is held because the overlay draws after it
			// is released.
			outputWidth = mOutputResolution.Width;
			outputHeight = mOutputResolution.Height;
			
			GLES20.glViewport(mFrame.left, 
								mFrame.bottom,
								mFrame.right - mFrame.left, 
								mFrame.top - mFrame.bottom);
			
			if(mUpdateOrthoView)
			{
				mUpdateOrthoView = false;
				
				int viewWidth = mFrame.right - mFrame.left;
				int viewHeight = mFrame.top - mFrame.bottom;
				
				if(viewWidth == 0 || viewHeight == 0)
				{
					return;
				}
				
				// The orthographic volume is centred on the origin in pixel units, e.g. a
				// 1920x1080 frame gives -960..960 by -540..540, matching the centred quad built
				// below.
				int left = -viewWidth / 2;
				int right = viewWidth / 2;
				int bottom = -viewHeight / 2;
				int top = viewHeight / 2;
				
				mImgExtTexProgram.setOrthoView(left, right, bottom, top);
				m2dImgTexProgram.setOrthoView(left, right, bottom, top);
			}

			if(mUpdateModelView)
			{
				mUpdateModelView = false;
				
				// Unit zoom, no pan and no flips give both programs the identity; otherwise the 2D
				// program never receives the vertical flip, which applies only to the external
				// texture.
				if(mZoom == 1 && mX == 0 && mY == 0 && !mFlipHorizontal && !mImgExtTexFlipVertical)
				{
					mImgExtTexProgram.setModelViewIdentity();
					m2dImgTexProgram.setModelViewIdentity();
				}
				else
				{
					mImgExtTexProgram.setModelView(mZoom, mX, mY, 
												mFlipHorizontal, mImgExtTexFlipVertical);
					
					m2dImgTexProgram.setModelView(mZoom, mX, mY, mFlipHorizontal, false);
				}
			}

			if(mUpdateVertexBufferData)
			{
				mUpdateVertexBufferData = false;
				
				// Quad corners in pixels around the origin, ordered bottom-left, bottom-right,
				// top-left, top-right; a 1280x720 output spans -640..640 by -360..360.
				int width = mOutputResolution.Width/2;
				int height = mOutputResolution.Height/2;
				
				float[] verts = new float[8];
				
                // V1 - bottom left
                verts[0] = -width;
                verts[1] = -height;
                
                // V2 - bottom right
                verts[2] = width;
                verts[3] = -height;
                
                // V3 - top left
                verts[4] = -width;
                verts[5] = height;
                
                // V4 - top right
                verts[6] = width;
                verts[7] = height;
                
                GLUtils.initFloatArrayBufferData(mOutputVertexCoordBuffId, verts, GLES20.GL_STATIC_DRAW);
			}
			
			if(mUpdateTextureBufferData)
			{
				mUpdateTextureBufferData = false;
				
				float windowAspectRatio = mOutputResolution.aspectRatio();
				float videoAspectRatio = mPreviewResolution.aspectRatio();
				
				// coord2 and coord1 end as the low and high texture coordinates of the centred
				// crop, 0.5 -/+ 0.5/zoom: zoom 1 gives 0..1 and zoom 2 gives 0.25..0.75.
				float coord1 = .5f;
				float coord2 = 1 - coord1 - (coord1/mFakeDigitalZoom);
				coord1 = .5f + coord1 / mFakeDigitalZoom;
				
				float[] verts = null;
				// When the aspect ratios differ, the relatively wider axis is trimmed so the
				// texture is not stretched; the fake digital zoom still crops the other axis
				// through coord1 and coord2.
				if(Math.abs(videoAspectRatio - windowAspectRatio) < .001)
				{
					//matching aspect ratios so use whole texture
					verts = new float[]{coord2,coord2,
							coord1,coord2,
							coord2,coord1,
							coord1,coord1};
				}
				else if(videoAspectRatio > windowAspectRatio)
				{
					//use horizontal slice
					float diff   = 1 - (windowAspectRatio / videoAspectRatio);
					float x,y;
					// diff is the fraction of texture width to discard: preview ratio 1.778 and
					// output ratio 1.333 give diff 0.25, so u runs from 0.125 to 0.875 at zoom 1.
					x = (.5f - (diff / 2)) / mFakeDigitalZoom;
					y = .5f - x;
					x += .5f;
					
					verts = new float[]{y,coord2,
							x,coord2,
							y,coord1,
							x,coord1};
				}
				else
				{
					//use vertical slice
					float diff   = 1 - (videoAspectRatio / windowAspectRatio);
					float x,y;

					// Same derivation on the v axis when the output ratio exceeds the preview's:
					// ratios 1.333 and 1.778 give diff 0.25 and v from 0.125 to 0.875.
					x = (.5f - (diff / 2)) / mFakeDigitalZoom;
					y = .5f - x;
					x += .5f;
					
					verts = new float[]{coord2,y,
							coord1,y,
							coord2,x,
							coord1,x};
				}
				GLUtils.initFloatArrayBufferData(mOutputTextureCoordBuffId, verts, GLES20.GL_STATIC_DRAW);
			}
		}
		
		// The GL draw runs outside the lock and relies on mOutputSource and mOutputProgram, which
		// setOutputSource assigns together.
		mOutputProgram.drawQuad(mOutputSource.getTextureId(),
								mOutputSource.getTextureMatrix(), 
								mOutputVertexCoordBuffId, 
								mOutputTextureCoordBuffId);
		
		// draw any overlay graphics on top
		if(mOverlay != null)
		{
			// The overlay gets the output resolution as its frame size, so its label rectangles
			// share the centred pixel space of the quad.
			mOverlay.draw(m2dImgTexProgram, outputWidth, outputHeight);
		}
	}
	
}

//////////////////////////////////////////////////////////////////////

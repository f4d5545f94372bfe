/*
 * Keeps two text labels, a GPS string and a live date-time stamp, and draws them with alpha
 * blending in a corner of the output frame. Settings arrive from any thread through
 * updateSettings, which always records them in CurrentSettings but applies them to the labels only
 * when not frozen; unfreezing replays the recorded values. Each Label guards its text with its own
 * lock. On the GL thread, its draw updates the texture and recomputes the corner rectangle and
 * vertex buffer only when size, spacing, frame, position or stacking level changed.
 */
package com.beldanix.onsight.core.gl;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;

import com.beldanix.onsight.core.AndroidCaptureManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/** This class will display overlays 
*/
public class Overlay
{
    public static enum LabelPosition
    {
        TOP_LEFT, BOTTOM_LEFT, TOP_RIGHT, BOTTOM_RIGHT;
        /**
         * Out-of-range values such as 7 or -1 fall back to TOP_LEFT.
         */
        public static LabelPosition fromInteger(int x)
        {
            switch (x)
            {
                case 0:   return TOP_LEFT;
                case 1:   return BOTTOM_LEFT;
                case 2:   return TOP_RIGHT;
                case 3:   return BOTTOM_RIGHT;
            }
            return TOP_LEFT;
        }
    }
    
	private Label mGpsLabel = null;
	private Label mDateLabel = null;
	private boolean mGpsEnabled = false;
	private boolean mDateEnabled = false;
	private boolean mDrawingEnabled = true;
	private boolean mFreeze = false;
	
	private CurrentSettings mCurrentSettings = null;
	
	/**
	 * Last requested settings, recorded even while frozen so setFreeze(false) can reapply them.
	 */
	public static class CurrentSettings
	{
		public boolean enableGps = false;
		public int position = 0;
		public String gpsText = "";
		public int textSize = 0;
		public boolean enableDate = false;
		
		public void set(boolean gps, int pos, String text, int size, boolean date)
		{
			enableGps = gps;
			position = pos;
			gpsText = text;
			textSize = size;
			enableDate = date;
		}
	}

	public Overlay(GLLabelTexture glTextGps, GLLabelTexture glTextDate)
	{
		mGpsLabel = new Label(glTextGps);
		mDateLabel = new Label(glTextDate);
		
		mCurrentSettings = new CurrentSettings();
	}
	
	public void enableDrawing(boolean enabled)
	{
		synchronized (this)
		{
			mDrawingEnabled = enabled;
		}
	}
	
	public void setFreeze(boolean freeze)
	{
		synchronized (this)
		{
			if (freeze != mFreeze)
			{
				mFreeze = freeze;

				// Only the change to unfrozen replays settings; freezing leaves the labels showing
				// what they already had.
				if (!mFreeze)
				{
					updateSettings(	mCurrentSettings.enableGps,
									mCurrentSettings.position,
									mCurrentSettings.gpsText,
									mCurrentSettings.textSize,
									mCurrentSettings.enableDate);
				}
			}
		}
	}
	
	// called from GL Thread
	///////////////////////////////////////////////////////////////////////////////////	

	public void recreateGlResources()
    {
		mGpsLabel.recreateGlResources();
		mDateLabel.recreateGlResources();
    }   
    
    ///////////////////////////////////////////////////////////////////////////////////
    public void releaseGlResources()
    {
    	mGpsLabel.releaseGlResources();
    	mDateLabel.releaseGlResources();
    }

    ///////////////////////////////////////////////////////////////////////////////////
	public void updateSettings(	boolean enableGps,  
								int position, 
								String gpsText, 
								int textSize, 
								boolean enableDate)
	{
		synchronized (this)
		{
			mCurrentSettings.set(enableGps, position, gpsText, textSize, enableDate);
			if (!mFreeze)
			{
                LabelPosition labelPosition = LabelPosition.fromInteger(position);
				mGpsEnabled = enableGps;
				mDateEnabled = enableDate;
				
				if (mGpsEnabled)
				{
					// When both labels are on, getLevel stacks them so the date is always the
					// higher one: nearest the edge at top corners, one level up at bottom corners.
					mGpsLabel.updateText(gpsText, textSize, labelPosition, getLevel(true, mDateEnabled, true, labelPosition));
				}
				
				if (mDateEnabled)
				{
					mDateLabel.updateText(getDateString(), textSize, labelPosition, getLevel(mGpsEnabled, true, false, labelPosition));
				}
			}
		}
	}	

	///////////////////////////////////////////////////////////////////////////////////
	public void draw(BasicGLProgram program, int width, int height)
	{
		boolean gps = false;
		boolean date = false;
        
		synchronized (this)
		{
			if (!mDrawingEnabled) return;
			
			gps = mGpsEnabled;
			date = mDateEnabled;
			
			// The date text is refreshed every drawn frame, so while frozen the stamp stays at the
			// last shown time.
			if (mDateEnabled && !mFreeze)
			{
               mDateLabel.updateText(getDateString());
			}
		}
		
		// Blending composites the label alpha over the video quad and is switched off afterwards
		// so later draws in the context are not blended.
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        if (gps) mGpsLabel.draw(program, width, height);   
        if (date) mDateLabel.draw(program, width, height);   
        GLES20.glDisable(GLES20.GL_BLEND);
	}
	
	///////////////////////////////////////////////////////////////////////////////////
    public static String getDateString()
    {
        // A new formatter per call means no SimpleDateFormat instance is shared between the GL
        // thread and updateSettings callers; the default time zone and locale apply.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        return sdf.format(Calendar.getInstance().getTime());
    }
    
    ///////////////////////////////////////////////////////////////////////////////////
    public static int getLevel(boolean gps, boolean date, boolean forGps, LabelPosition pos)
    {
    	// Both labels at a bottom corner give GPS 0 and date 1; at a top corner GPS 1 and date 0;
    	// a lone label is always level 0.
    	if (pos == LabelPosition.BOTTOM_LEFT || pos == LabelPosition.BOTTOM_RIGHT)
    		return forGps ? 0 : (gps ? 1 : 0);
    	else
    		return forGps ? (date ? 1 : 0) : 0;
    }
    
    
////////////////////////////////////////////////////////////////////////////

	private class Label
	{
		private String mText = "";
		private float mTextSize = 0;
		private LabelPosition mPosition = LabelPosition.BOTTOM_LEFT;
		private int mLevel = 0;
		/**
		 * Set when position or level changes so the next GL-thread update rebuilds the rectangle
		 * even if the texture size is unchanged.
		 */
		private boolean mPositionChanged = false;
		private GLLabelTexture mGlLabel = null;
		
		private int mVertexCoordsBuffId = -1;	
		
		private float mFontSpacing = 0;
		/**
		 * Label corner in the renderer's centred GL pixel space, from calculateOpenglPositionRect,
		 * with top holding the larger y.
		 */
		private Rect mPositionRect = new Rect(0,0,0,0);
		private AndroidCaptureManager.Resolution mFrameResolution = new AndroidCaptureManager.Resolution(0,0);

		public Label(GLLabelTexture label)
		{
			mGlLabel = label;
		}
		
		public void updateText(String text)
		{
			synchronized (this)
			{
				mText = text;
			}
		}
		
		public void updateText(String text, float size, LabelPosition position, int level)
		{
			synchronized (this)
			{
				mText = text;
				mTextSize = size;
				
				if (position != mPosition || mLevel != level)
				{
					mPosition = position;
					mLevel = level;
					
					mPositionChanged = true;
				}
			}
		}
		
		// called from GL Thread
		///////////////////////////////////////////////////////////////////////////////////	

		public void recreateGlResources()
		{
			mVertexCoordsBuffId = GLUtils.generateBufferObject();
			
			// Uploads the last computed rectangle so a recreated context can draw before the next
			// updateTexture rebuild.
			GLUtils.initFloatArrayBufferData(mVertexCoordsBuffId, 
					getPositionRectArray(), 
					GLES20.GL_STATIC_DRAW);
		}
		
		///////////////////////////////////////////////////////////////////////////////////	

		public void releaseGlResources()
		{
			if (mVertexCoordsBuffId != -1)
			{
				GLES20.glDeleteBuffers(1, new int[]{mVertexCoordsBuffId}, 0);
				mVertexCoordsBuffId = -1;
			}	
		}
		
		///////////////////////////////////////////////////////////////////////////////////
		private void updateTexture(int frameWidth, int frameHeight)
		{
			String text;
			float size;
			LabelPosition position;
			int level;
			boolean updatePosition = false;
			
			synchronized (this)
			{
				text = mText;
				size = mTextSize;
				position = mPosition;
				level = mLevel;
				
				// Reading and clearing the flag under the lock keeps any change made during the GL
				// work below for the next frame.
				updatePosition  = mPositionChanged;
				mPositionChanged = false;
			}
			
			mGlLabel.update(text, size);
			
			// Geometry is left alone when texture dimensions, font spacing and frame size match
			// the last rebuild and no position change is pending.
			if (!updatePosition && mGlLabel.getWidth() == mPositionRect.width() &&
					mGlLabel.getHeight() == mPositionRect.height() &&
					mGlLabel.getFontSpacing() == mFontSpacing &&
					mFrameResolution.Width == frameWidth && 
					mFrameResolution.Height == frameHeight)
			{
				return;
			}
			
			
			mFontSpacing = mGlLabel.getFontSpacing(); 
			mFrameResolution.set(frameWidth, frameHeight);
			mPositionRect = calculateOpenglPositionRect(
			     new Point(mFrameResolution.Width, mFrameResolution.Height), mGlLabel.getSize(), position, level, mFontSpacing);
			GLUtils.initFloatArrayBufferData(mVertexCoordsBuffId, 
					getPositionRectArray(), 
					GLES20.GL_STATIC_DRAW);
						
		}	
		
		// called from GL Thread
		///////////////////////////////////////////////////////////////////////////////////	
		public void draw(BasicGLProgram glProgram, int frameWidth, int frameHeight)
		{			
			updateTexture(frameWidth, frameHeight);
			mGlLabel.draw(glProgram, mVertexCoordsBuffId);
		}
		
		/**
		 * Corners in the bottom-left, bottom-right, top-left, top-right order the renderer also
		 * uses for its quad.
		 */
		private float[] getPositionRectArray()
		{
			float[] verts = 
				{
					mPositionRect.left,  mPositionRect.bottom,  // bottom left
					mPositionRect.right, mPositionRect.bottom,  // bottom right
					mPositionRect.left,  mPositionRect.top,     // top left
					mPositionRect.right, mPositionRect.top      // top right
				};
			return verts;
		}		     

	}
	
	///////////////////////////////////////////////////////////////////////////////////
	public static RectF calculateBitmapPositionRect(Point frame, Point bitmapDim, 
	     LabelPosition position, int level, float padding)
	{
	    // sizes are scaled relative to a frame height of 1080
	    float factor = frame.y / 1080.0f; 
        // Bitmap-space variant with the origin at the top-left and y growing down; every size is
        // scaled by frame height / 1080, so a 720-high frame gives 0.667.
        float x0 = 0, x1 = 0, y0 = 0, y1 = 0;
	    
        switch (position)
        {
	        case TOP_LEFT:
	        case TOP_RIGHT:
	        {
	            // Level n places the label n+1 paddings from the edge: a 1080 frame, padding 40,
	            // level 1 and a 50-pixel bitmap give y from 80 to 130.
	            y0 = (level + 1) * padding * factor;
	            y1 = y0 + bitmapDim.y * factor;
	            break;
	        }
	        case BOTTOM_LEFT:
	        case BOTTOM_RIGHT:
            {
                y1 = frame.y - (level + 1) * padding * factor;
                y0 = y1 - bitmapDim.y * factor;
                break;
            }
        }
        
        switch (position)
        {
            case TOP_LEFT:
            case BOTTOM_LEFT:
            {
                x0 = padding * factor;
                x1 = x0 + bitmapDim.x * factor;
                break;
            }
            case TOP_RIGHT:
            case BOTTOM_RIGHT:
            {
                // Right-aligned labels end one padding from the right edge, e.g. a 300-wide bitmap
                // in a 1920 frame with padding 40 spans 1580..1880.
                x1 = frame.x - padding * factor;
                x0 = x1 - bitmapDim.x * factor;
                break;
            }
        }
        
        return new RectF(x0, y0, x1, y1);
                
	}
 
    public static Rect calculateOpenglPositionRect(Point frame, Point bitmapDim, 
         LabelPosition position, int level, float padding)
    {
        // sizes are scaled relative to a frame height of 1080
        float factor = frame.y / 1080.0f; 
        int x0 = 0, x1 = 0, y0 = 0, y1 = 0;
        
        switch (position)
        {
            case TOP_LEFT:
            case TOP_RIGHT:
            {
                // GL variant centred on the origin with y growing up; top corners hang down from
                // frame.y/2, e.g. a 1080 frame, padding 40, level 0 and a 50-pixel bitmap give y0
                // 500 and y1 450.
                y0 = (int)(frame.y / 2  - (level + 1) * padding * factor);
                y1 = (int)(y0 - bitmapDim.y * factor);
                break;
            }
            case BOTTOM_LEFT:
            case BOTTOM_RIGHT:
            {
                // Bottom corners rise from -frame.y/2, with y0 above y1 so Rect.top keeps the
                // larger y as getPositionRectArray expects.
                y1 = (int)(-frame.y / 2 + (level + 1) * padding * factor);
                y0 = (int)(y1 + bitmapDim.y * factor);
                break;
            }
        }
        
        switch (position)
        {
            case TOP_LEFT:
            case BOTTOM_LEFT:
            {
                // Each int cast truncates toward zero, so fractional scaled sizes can lose up to a
                // pixel.
                x0 = (int)(-frame.x / 2 + padding * factor);
                x1 = (int)(x0 + bitmapDim.x * factor);
                break;
            }
            case TOP_RIGHT:
            case BOTTOM_RIGHT:
            {
                x1 = (int)(frame.x / 2 - padding * factor);
                x0 = (int)(x1 - bitmapDim.x * factor);
                break;
            }
        }
        
        return new Rect(x0, y0, x1, y1);
                
    }
}

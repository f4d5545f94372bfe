/*
 * Renders one line of text into a transparent ARGB bitmap that is just big enough to hold it. It
 * uses a single Paint, set up once in the constructor as bold sans-serif white text with a black
 * drop shadow. Each drawTextToBitmap call resets that Paint's text size, and getFontSpacing reads
 * the same Paint.
 */
package com.beldanix.onsight.supportclasses;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

public class BitmapLabel  {
	private static final String TAG = "BitmapLabel";
	private static final boolean VERBOSE = false;
	private Paint mPaint = null;

	public BitmapLabel() {
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);  
		mPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)); 
		mPaint.setColor(Color.WHITE);
		// Every glyph gets a black shadow with a 1-pixel blur, shifted one pixel downward and not
		// sideways.
		mPaint.setShadowLayer(1f, 0.0f, 1.f, Color.BLACK);
	}

	/**
	 * Reports the spacing at the Paint's current text size. That is the size from the most recent
	 * drawTextToBitmap call, or the Paint's default size before any call.
	 */
	public float getFontSpacing() {
		return mPaint.getFontSpacing();
	}

	public Bitmap drawTextToBitmap(String text, float textSize) {
		
		mPaint.setTextSize(textSize);     
		// The width is rounded up so a fractional advance is not clipped; a measured width of 41.3
		// gives a 42-pixel-wide bitmap. An empty string measures 0 wide, and Bitmap.createBitmap
		// throws IllegalArgumentException for a zero width.
		int textWidth = (int)Math.ceil(mPaint.measureText(text));
		
		
		// ascent() is negative, so descent minus ascent is the full line height; with ascent -18.6
		// and descent 4.9 this is 23.5, rounded up to 24 rows.
		int textHeight =  (int)Math.ceil(mPaint.descent() - mPaint.ascent());
		
		Bitmap myBitmap = Bitmap.createBitmap(textWidth, textHeight, Bitmap.Config.ARGB_8888);  
		myBitmap.eraseColor(0x00000000);  // set to transparent
		Canvas myCanvas = new Canvas(myBitmap);   
		// Placing the baseline at y = -ascent puts the top of the tallest glyph on row 0; with
		// ascent -18.6 the baseline sits at y 18.6.
		myCanvas.drawText(text, 0, -mPaint.ascent(), mPaint);   

		return myBitmap;
	}	

}

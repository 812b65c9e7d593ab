/*
 * Holds a crop frame and optional limit rectangle in view coordinates and draws them over the
 * photo. A drag runs onTouchDown, then onTouchMove, then onTouchUp: the down picks a corner or the
 * body and stores the frame's ratio, and each move applies the finger's step since the last event.
 * When the photo matrix changes, onPhotoMatrixChanged maps both rectangles so they keep covering
 * the same photo pixels. The frame is held inside the limits only while setBoundsEnabled(true) is
 * on.
 */
package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

/**
 * The crop frame drawn over the crop view, in view coordinates: the area outside it is dimmed,
 * a thirds grid and the ratio label are drawn inside, and a finger drags it by its body or
 * resizes it by a corner (keeping its ratio when fixed), never leaving the photo bounds.
 */
public class CropOverlay
{
	private RectF cropRect = new RectF();
	private RectF bounds = new RectF();
	private boolean boundsEnabled = false;
	private boolean gridVisible = false;
	private boolean showHandles = true, movable = true;
	private boolean dimOutside = true, showLabel = true;
	private boolean resizable = true, keepRatio = false;
	/**
	 * Smallest width or height a corner drag can leave on the edges it moves.
	 */
	private float minSize = 60f;
	private String label = "";
	private Bitmap cornerShadow = null, sideShadow = null;

	/** -1 none, 0..3 corner (left-top, right-top, right-bottom, left-bottom), 4 the body. */
	private int dragPart = -1;
	private PointF lastPoint = new PointF();
	/**
	 * Width over height of the frame at touch down, used to derive the height while keepRatio is
	 * on.
	 */
	private float dragRatio = 1f;

	private Paint dimPaint = new Paint(), linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG), textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public CropOverlay()
	{
		dimPaint.setColor(0x99000000);
		linePaint.setColor(Color.WHITE);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(2f);
		handlePaint.setColor(Color.WHITE);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(26f);
	}

	/** minSize: smallest side in pixels (0 keeps 60); fixed: the frame can't be dragged; handles: corners resize. */
	public void setup(int minSize, boolean fixed, boolean handles)
	{
		// Only a positive value replaces the current size; 0 or less keeps it.
		if(minSize > 0)
		{
			this.minSize = minSize;
		}
		movable = !fixed;
		showHandles = handles;
	}

	public void setOptions(boolean dimOutside, boolean showLabel)
	{
		this.dimOutside = dimOutside;
		this.showLabel = showLabel;
	}

	public void setShadowBitmaps(Bitmap corner, Bitmap side)
	{
		cornerShadow = corner;
		sideShadow = side;
	}

	public void reset()
	{
		// An empty frame makes draw paint nothing until setCropRect is called again.
		cropRect.setEmpty();
		bounds.setEmpty();
		boundsEnabled = false;
		gridVisible = false;
		dragPart = -1;
		label = "";
	}

	public void setBounds(float left, float top, float right, float bottom)
	{
		bounds.set(left, top, right, bottom);
	}

	public void setBoundsEnabled(boolean flag)
	{
		boundsEnabled = flag;
	}

	public void setGridVisible(boolean flag)
	{
		gridVisible = flag;
	}

	public void setCropRect(float left, float top, float right, float bottom)
	{
		cropRect.set(left, top, right, bottom);
	}

	/** A copy: callers may map it freely. */
	public RectF getCropRect()
	{
		return new RectF(cropRect);
	}

	public void setFixedRatio(boolean resizable, boolean keepRatio)
	{
		this.resizable = resizable;
		this.keepRatio = keepRatio;
	}

	public void setLabel(String text)
	{
		label = text;
	}

	/** Keeps the frame on the same part of the photo when the photo matrix goes from before to after. */
	public void onPhotoMatrixChanged(Matrix before, Matrix after)
	{
		if(before == null || after == null)
		{
			return;
		}
		// Maps back through the inverse of before to photo pixels, then forward through after:
		// with before scaling by 2 and after by 3, an edge at x=100 goes to 50, then to 150.
		Matrix m = new Matrix();
		before.invert(m);
		m.postConcat(after);
		m.mapRect(cropRect);
		m.mapRect(bounds);
	}

	public void draw(Canvas canvas)
	{
		if(cropRect.isEmpty())
		{
			return;
		}
		RectF r = cropRect;
		if(dimOutside)
		{
			// The top and bottom bands span the full width, and the side bands only span between
			// r.top and r.bottom, so no area is dimmed twice.
			float w = canvas.getWidth(), h = canvas.getHeight();
			canvas.drawRect(0, 0, w, r.top, dimPaint);
			canvas.drawRect(0, r.bottom, w, h, dimPaint);
			canvas.drawRect(0, r.top, r.left, r.bottom, dimPaint);
			canvas.drawRect(r.right, r.top, w, r.bottom, dimPaint);
		}
		if(sideShadow != null)
		{
			float sh = sideShadow.getHeight();
			// The side shadow is stretched along the top and bottom edges, just outside the frame.
			canvas.drawBitmap(sideShadow, null, new RectF(r.left, r.top - sh, r.right, r.top), bitmapPaint);
			canvas.drawBitmap(sideShadow, null, new RectF(r.left, r.bottom, r.right, r.bottom + sh), bitmapPaint);
		}
		if(cornerShadow != null)
		{
			float cw = cornerShadow.getWidth(), ch = cornerShadow.getHeight();
			canvas.drawBitmap(cornerShadow, r.left - cw, r.top - ch, bitmapPaint);
			canvas.drawBitmap(cornerShadow, r.right, r.top - ch, bitmapPaint);
			canvas.drawBitmap(cornerShadow, r.left - cw, r.bottom, bitmapPaint);
			canvas.drawBitmap(cornerShadow, r.right, r.bottom, bitmapPaint);
		}
		canvas.drawRect(r, linePaint);
		if(gridVisible)
		{
			for(int i = 1; i < 3; i++)
			{
				// Lines at one and two thirds: a frame from left 0 with width 300 gets x=100 and
				// x=200.
				float x = r.left + r.width() * i / 3f, y = r.top + r.height() * i / 3f;
				canvas.drawLine(x, r.top, x, r.bottom, linePaint);
				canvas.drawLine(r.left, y, r.right, y, linePaint);
			}
		}
		if(showHandles && resizable)
		{
			for(int i = 0; i < 4; i++)
			{
				canvas.drawCircle(cornerX(i), cornerY(i), 10f, handlePaint);
			}
		}
		if(showLabel && label.length() > 0)
		{
			canvas.drawText(label, r.centerX(), r.centerY(), textPaint);
		}
	}

	private float cornerX(int i)
	{
		// Corners 1 and 2 lie on the right edge, corners 2 and 3 on the bottom edge.
		return (i == 1 || i == 2) ? cropRect.right : cropRect.left;
	}

	private float cornerY(int i)
	{
		return (i >= 2) ? cropRect.bottom : cropRect.top;
	}

	public void onTouchDown(float x, float y)
	{
		dragPart = -1;
		lastPoint.set(x, y);
		// A frame with zero height gives a ratio of 1.
		dragRatio = cropRect.height() > 0 ? cropRect.width() / cropRect.height() : 1f;
		if(showHandles && resizable)
		{
			for(int i = 0; i < 4; i++)
			{
				// Corners are tested first, in order 0 to 3, within 40 pixels, so a press near a
				// corner resizes even when it is also inside the body.
				if(Math.hypot(x - cornerX(i), y - cornerY(i)) < 40f)
				{
					dragPart = i;
					return;
				}
			}
		}
		if(movable && cropRect.contains(x, y))
		{
			dragPart = 4;
		}
	}

	public void onTouchMove(float x, float y)
	{
		float dx = x - lastPoint.x, dy = y - lastPoint.y;
		lastPoint.set(x, y);
		if(dragPart == 4)
		{
			cropRect.offset(dx, dy);
			if(boundsEnabled)
			{
				// Pushes the frame back by its overshoot: with bounds.left 0 and a frame left of
				// -15, it moves 15 to the right.
				cropRect.offset(Math.max(0, bounds.left - cropRect.left) + Math.min(0, bounds.right - cropRect.right),
						Math.max(0, bounds.top - cropRect.top) + Math.min(0, bounds.bottom - cropRect.bottom));
			}
		}
		else if(dragPart >= 0)
		{
			RectF r = new RectF(cropRect);
			// Corners 0 and 3 move the left edge, at most to right minus minSize: with right 200
			// and minSize 60 the left stops at 140.
			if(dragPart == 0 || dragPart == 3) r.left = Math.min(r.left + dx, r.right - minSize);
			else r.right = Math.max(r.right + dx, r.left + minSize);
			if(dragPart <= 1) r.top = Math.min(r.top + dy, r.bottom - minSize);
			else r.bottom = Math.max(r.bottom + dy, r.top + minSize);
			if(keepRatio)
			{
				// the width leads; the height follows from the ratio, from the fixed edge
				float h = r.width() / dragRatio;
				// The edge opposite the fixed one takes the height: width 120 with ratio 1.5 gives
				// 80, so top corners set top to bottom minus 80.
				if(dragPart <= 1) r.top = r.bottom - h;
				else r.bottom = r.top + h;
			}
			// A candidate leaving the bounds is dropped whole, so the frame keeps its last fitting
			// size.
			if(!boundsEnabled || (r.left >= bounds.left && r.top >= bounds.top && r.right <= bounds.right && r.bottom <= bounds.bottom))
			{
				cropRect.set(r);
			}
		}
	}

	public void onTouchUp()
	{
		// With dragPart -1 neither branch of onTouchMove runs until the next touch down.
		dragPart = -1;
	}
}

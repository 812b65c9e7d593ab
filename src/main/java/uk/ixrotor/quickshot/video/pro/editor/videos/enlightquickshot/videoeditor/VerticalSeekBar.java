package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar turned upright: the bottom is 0 and the top is the maximum. The listener hears
 * each value while dragging and the last one when the finger lifts.
 */
public class VerticalSeekBar extends SeekBar
{
	public interface SeekListener
	{
		void onProgress(int newProgress);
		void onTouchUp(int newProgress);
	}

	private SeekListener listener = null;

	public VerticalSeekBar(Context context)
	{
		super(context);
	}

	public void setListener(SeekListener l)
	{
		listener = l;
	}

	/** Sets the value without telling the listener, and moves the thumb. */
	public void setNewProgress(int progress)
	{
		setProgress(progress);
		// Calling onSizeChanged (with the swap below) makes the SeekBar re-place its thumb for the
		// new value.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		// The SeekBar sees swapped sizes, so its track runs along the view's height.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Measured as a horizontal bar with the specs swapped, then the result is swapped back.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected synchronized void onDraw(Canvas canvas)
	{
		canvas.rotate(-90);
		// Together with the rotation, this makes the bar's x axis run from the bottom edge to the
		// top.
		canvas.translate(-getHeight(), 0);
		super.onDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// The action is unmasked, so pointer actions match no case and are consumed without
		// effect.
		switch(event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				// The usable height is at least 1, so the division below can't be by zero.
				int h = Math.max(1, getHeight() - getPaddingTop() - getPaddingBottom());
				float y = Math.min(Math.max(event.getY() - getPaddingTop(), 0), h);
				// The top gives the maximum. For example, max 100, h 200 and y 50 give 100 - 25 =
				// 75.
				setNewProgress(getMax() - Math.round(getMax() * y / h));
				if(listener != null)
				{
					if(event.getAction() == MotionEvent.ACTION_UP)
					{
						listener.onTouchUp(getProgress());
					}
					else
					{
						listener.onProgress(getProgress());
					}
				}
				break;
		}
		// Every event is consumed, so the bar keeps the whole gesture.
		return true;
	}
}

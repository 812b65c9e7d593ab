package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;

import java.util.Random;

/**
 * Sparkles shown over the photo once a look is applied: factor sparkles at random places of the
 * photo rectangle, each starting at a random moment in the first second and growing then
 * fading over 800 ms. Drawn from the mark bitmaps; without them nothing is drawn.
 */
public class TwinkleAnim
{
	/**
	 * Both values are in milliseconds. Every sparkle has ended within SPREAD + LIFE = 1800 ms of
	 * initialize.
	 */
	private static final long LIFE = 800, SPREAD = 1000;

	private Bitmap[] bitmaps = null;
	private float[] xs, ys, sizes;
	private long[] starts;
	private int[] kinds;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

	public TwinkleAnim(Context context)
	{
	}

	public void setBitmaps(Bitmap[] set)
	{
		bitmaps = set;
	}

	public void initialize(int factor, RectF rect)
	{
		Random random = new Random();
		long now = SystemClock.uptimeMillis();
		xs = new float[factor];
		ys = new float[factor];
		sizes = new float[factor];
		starts = new long[factor];
		kinds = new int[factor];
		// The base size is a twelfth of the shorter side, at least 8 px. For example, a 600x900
		// rect gives 50, and sparkle sizes range from 25 to 75.
		float base = Math.max(8f, Math.min(rect.width(), rect.height()) / 12f);
		for(int i = 0; i < factor; i++)
		{
			xs[i] = rect.left + random.nextFloat() * rect.width();
			ys[i] = rect.top + random.nextFloat() * rect.height();
			sizes[i] = base * (0.5f + random.nextFloat());
			starts[i] = now + (long)(random.nextFloat() * SPREAD);
			kinds[i] = random.nextInt(3);
		}
	}

	public boolean allFinished()
	{
		long now = SystemClock.uptimeMillis();
		// Before initialize, starts is null and this reports finished.
		for(int i = 0; starts != null && i < starts.length; i++)
		{
			if(now < starts[i] + LIFE)
			{
				return false;
			}
		}
		return true;
	}

	public void draw(Canvas canvas)
	{
		long now = SystemClock.uptimeMillis();
		// Once bitmaps are set, initialize must have run first, because starts is read here.
		for(int i = 0; bitmaps != null && i < starts.length; i++)
		{
			float t = (now - starts[i]) / (float)LIFE;
			if(t < 0f || t > 1f)
			{
				continue;
			}
			// grows to full size at mid-life while staying opaque, then fades out
			float size = sizes[i] * Math.min(1f, t * 2f);
			// Alpha stays 255 until t = 0.5, then falls linearly. For example, t = 0.75 gives 127.
			paint.setAlpha((int)(255 * Math.min(1f, (1f - t) * 2f)));
			// kinds holds 0..2; the modulo keeps it inside a set of fewer than 3 bitmaps.
			canvas.drawBitmap(bitmaps[kinds[i] % bitmaps.length], null, new RectF(xs[i] - size / 2, ys[i] - size / 2, xs[i] + size / 2, ys[i] + size / 2), paint);
		}
	}
}

package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * View animations of the panels and photos: fly in from / out to a side, fade in / out. The
 * visibility changes at once (in: VISIBLE, out: GONE); the parent keeps drawing the animation.
 */
public class AnimationWali_library
{
	public enum Direction { LEFT, RIGHT, BOTTOM }

	public static void flyIn(View view, long duration, Direction from)
	{
		// With RELATIVE_TO_SELF, -1 starts one view width to the left, 1 one width to the right,
		// and BOTTOM one height below. The animation always ends at the view's own place.
		start(view, duration, View.VISIBLE, new TranslateAnimation(Animation.RELATIVE_TO_SELF, dx(from),
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, dy(from), Animation.RELATIVE_TO_SELF, 0f));
	}

	public static void flyOut(View view, long duration, Direction to)
	{
		// Moves from the view's place to one width or height off the given side.
		start(view, duration, View.GONE, new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, dx(to), Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, dy(to)));
	}

	public static void fadeIn(View view, long duration)
	{
		start(view, duration, View.VISIBLE, new AlphaAnimation(0f, 1f));
	}

	public static void fadeOut(View view, long duration)
	{
		start(view, duration, View.GONE, new AlphaAnimation(1f, 0f));
	}

	private static float dx(Direction d)
	{
		// LEFT and RIGHT move only horizontally. BOTTOM moves only vertically.
		return d == Direction.LEFT ? -1f : (d == Direction.RIGHT ? 1f : 0f);
	}

	private static float dy(Direction d)
	{
		return d == Direction.BOTTOM ? 1f : 0f;
	}

	private static void start(View view, long duration, int visibility, Animation anim)
	{
		// The duration is in milliseconds.
		anim.setDuration(duration);
		view.startAnimation(anim);
		// The visibility is set right after the start, so callers never wait for the end of the
		// animation.
		view.setVisibility(visibility);
	}
}

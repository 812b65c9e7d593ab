package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor;

import android.view.View;

/**
 * View animations of the panels and photos: fly in from / out to a side, fade in / out. The
 * "in" calls make the view visible; the "out" calls hide it (GONE) when they end and put the
 * view back in place for its next showing.
 */
public class AnimationWali_library
{
	public enum Direction { LEFT, RIGHT, BOTTOM }

	public static void flyIn(View view, long duration, Direction from)
	{
		view.setVisibility(View.VISIBLE);
		view.setTranslationX(dx(from) * view.getWidth());
		view.setTranslationY(dy(from) * view.getHeight());
		view.animate().translationX(0f).translationY(0f).setDuration(duration);
	}

	public static void flyOut(final View view, long duration, Direction to)
	{
		view.animate().translationX(dx(to) * view.getWidth()).translationY(dy(to) * view.getHeight())
				.setDuration(duration).withEndAction(hide(view));
	}

	public static void fadeIn(View view, long duration)
	{
		view.setVisibility(View.VISIBLE);
		view.setAlpha(0f);
		view.animate().alpha(1f).setDuration(duration);
	}

	public static void fadeOut(View view, long duration)
	{
		view.animate().alpha(0f).setDuration(duration).withEndAction(hide(view));
	}

	private static float dx(Direction d)
	{
		return d == Direction.LEFT ? -1f : (d == Direction.RIGHT ? 1f : 0f);
	}

	private static float dy(Direction d)
	{
		return d == Direction.BOTTOM ? 1f : 0f;
	}

	private static Runnable hide(final View view)
	{
		return new Runnable() {
			@Override
			public void run()
			{
				view.setVisibility(View.GONE);
				view.setTranslationX(0f);
				view.setTranslationY(0f);
				view.setAlpha(1f);
			}
		};
	}
}

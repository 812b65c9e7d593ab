/*
 * Routes logcat messages and short toasts through one static flag, enabled, which starts false, so
 * every method does nothing until init(true, context) runs.
 */
package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi;

import android.content.Context;
import android.widget.Toast;

public class Log {
	public static boolean enabled = false;
	public static Context context = null;
	
	public static void init(boolean enable, Context context) {
		Log.enabled = enable;
		Log.context = context;
	}
	
	public static void d(String tag, String msg) {
		if (enabled) {
			android.util.Log.d(tag, msg);
		}
	}
	
	public static void w(String tag, String msg) {
		if (enabled) {
			android.util.Log.w(tag, msg);
		}
	}
	
	public static void e(String tag, String msg) {
		if (enabled) {
			android.util.Log.e(tag, msg);
		}
	}
	
	public static void d(Exception ex) {
		if (enabled) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Uses the context stored by init, so init must have supplied one before this is called with
	 * logging on.
	 */
	public static void showMsg(String msg) {
		if (enabled) {
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		}
	}
	
	public static void showMsg(Context ctx, String msg) {
		if (enabled) {
			Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
		}
	}
}

/*
 * Applies a native mask filter, chosen by index and strength, to the photo held in native code and
 * copies the result into the parent view's bitmap. selectMask picks a mask and applies it at
 * strength 50, and setStrength reapplies it at a new strength. commitMask either pushes the bitmap
 * back to native code to keep the change or reloads it to discard it. Each application runs as an
 * AsyncTask behind a loading dialog owned by this class.
 */
package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor;

import android.app.Dialog;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.AsyncTask;

import com.yubitu.android.YouFace.NativeFunc;

public class MaskEffect {
	
	private Mera_Makeup_Ka_View view;
	
	public MaskEffect(Mera_Makeup_Ka_View parent) {
		view = parent;
		reset();
	}
	
	public void reset()
	{
		state=0;
	}
	
	//Mask control
	private int maskIndex=-1;
	private int maskType=-1;
	
	//Self control
	private int strength=200;
	private PointF lastPoint = new PointF();
	private int state = 0;
	
	
	//returns strength
	public Point selectMask (int index)
	{
		Point p = new Point(0,0);
		maskIndex = index;
		maskType = -1;
		// Each new mask starts at 50, and the returned Point carries that value in x for the
		// slider.
		this.strength = 50;
		this.applyFilter();
		p.x = strength;
		
		return p;
	}
	
	public void resetState()
	{
		try {
			maskIndex=-1;
			state = 0;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	//param - whether to keep changes
	public void commitMask(boolean keep)
	{
		try {
			// revertMask runs only while a mask is active. With keep true it only clears the
			// selection, and the bitmap is then written back to native code.
			if(maskIndex!=-1){
				revertMask(keep);
			}
			if(keep){
				Helpers.nativeSetPhoto(view.photoBitmap, 2);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void revertMask(boolean keep)
	{
		
		if(!keep){
			Helpers.nativeGetPhoto(view.photoBitmap, 3);	
		}
		maskIndex=-1;
		view.invalidate();
	}
	
	public void onPresetSelected(MeraM_Studio.StudioItem item){
			
	}
	
	
	public void setStrength(int pos,int value)
	{
		strength = value;
		applyFilter();
	}	
	public void applyFilter(){
		
		new AsyncTask<Void, Void, Boolean>() {

		        @Override
			        protected Boolean doInBackground(Void... arg0) {
						try {
							NativeFunc.procImageFilter(5, maskIndex, strength);
							Helpers.nativeGetPhoto(view.photoBitmap, 2);
						} catch (Exception e) {
							e.printStackTrace();
						}
						return true;
			        }

			        @Override
			        protected void onPostExecute(Boolean result) {
			            super.onPostExecute(result);                
			            
			            hideLoading();
						view.invalidate();
			        }

			        @Override
			        protected void onPreExecute() {
			        	super.onPreExecute();
			            
			            showLoading("Loading");
			        }
			        
			    }.execute();
	}
	
	/**
	 * Created on first use and then reused. It is not cancelable, so it stays up until
	 * onPostExecute dismisses it.
	 */
	private Dialog loadingDialog=null;
	
	
	public void showLoading(String message) {
		if (loadingDialog==null) {
			loadingDialog = new Dialog(view.context,R.style.DialogStyleLoading);
	    	loadingDialog.setContentView(R.layout.loading_screen);
	    	loadingDialog.setCancelable(false);
		}
		loadingDialog.show();
	}
	public void hideLoading() {
		if (loadingDialog!=null) loadingDialog.dismiss();
	}	

}

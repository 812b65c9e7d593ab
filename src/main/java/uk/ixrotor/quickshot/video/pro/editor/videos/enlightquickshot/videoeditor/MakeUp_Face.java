/*
 * Applies face retouching (slimming, smoothing, whitening, colour presets, region slimming and
 * healing) to a photo held in native code, then copies the result back into the parent view's
 * bitmap for display. selectMode picks the tool and returns the slider's starting value.
 * onSliderChanged drives the whole-face tools, and handleTouch turns a one-finger press and
 * release into a region edit between the two points. Each edit runs in an AsyncTask that shows a
 * loading indicator, calls NativeFunc, refreshes view.photoBitmap through Helpers.nativeGetPhoto
 * and invalidates the view. setLandmarks derives the points array and two eye centres from a
 * landmark array, and points is kept in screen coordinates between startEditing and stopEditing.
 */
package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.MotionEvent;

import com.yubitu.android.YouFace.NativeFunc;

import java.nio.ByteBuffer;

import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.AppUtil;

public class MakeUp_Face {
	private Mera_Makeup_Ka_View view;
	
	/**
	 * STATE_TOUCH_DOWN means exactly one finger is down. A second finger moves the gesture to
	 * STATE_MULTI_TOUCH until the final ACTION_UP, which then applies no region edit.
	 */
	private static final int STATE_IDLE 		= 0;
	private static final int STATE_TOUCH_DOWN 	= 1;
	private static final int STATE_MULTI_TOUCH 	= 2;
	
	/**
	 * In handleTouch, releasing a one-finger drag runs slimRegion in MODE_SLIM_REGION and
	 * healRegion in MODE_HEAL. Other modes act only through the slider.
	 */
	public static final int MODE_NONE = -1;
	public static final int MODE_SMOOTH = 1;
	public static final int MODE_WHITEN = 2;
	public static final int MODE_PRESET = 3;
	public static final int MODE_SLIM 	= 4;
	public static final int MODE_SLIM_REGION 	= 5;
	public static final int MODE_HEAL = 6;
	
	private int mode;
	/**
	 * Eight (x, y) pairs filled by setLandmarks. They are in image coordinates while idle and in
	 * screen coordinates, mapped through savedMatrix, while editing.
	 */
	private float[] points = null;
	private int selectedPoint;
	/**
	 * Holds the last slider value received, whatever the mode.
	 */
	private int strength = 50;
	
	private String label=null;
	/**
	 * Colour taken from Helpers.skinPalette. It is kept so that brush-size slider changes in
	 * MODE_PRESET reapply the same preset.
	 */
	private int presetValue = 0;
	
	private int brushSize = 20;
	private Paint blurPaint;
	private Paint outlinePaint;
	private Paint bitmapPaint;
	private Rect bounds = new Rect();
	private Paint dashPaint;
	private Bitmap cachedBitmap = null;
	
	
	
	/**
	 * Two (x, y) pairs from setLandmarks that slimFace uses as the anchors of its two warps.
	 */
	private float[] eyeCenters = null;
	
	private boolean slimHintShown,healHintShown;
	
	
	/**
	 * Heal circle diameter in screen pixels. The slider shows radius - 30, so the default 80
	 * appears as 50.
	 */
	private int radius = 80;
	
	
	
	/**
	 * ALPHA_8 mask reused across heal operations and rebuilt only when the requested diameter
	 * changes.
	 */
	private Bitmap brushMask = null;
	
	private Path path = new Path();
	private boolean brushVisible = false;
	private boolean idle ;
	
	/**
	 * Photo matrix that points was last mapped through; updateMatrix undoes it before applying a
	 * new one.
	 */
	private Matrix savedMatrix=null;
	private int activeHandle;
	private PointF currentTouch;
	private float dragOffsetX;
	private float dragOffsetY;
	private PointF touchDown;
	private int touchState;
	
	public MakeUp_Face(Mera_Makeup_Ka_View parent) {
		selectedPoint = -1;
		activeHandle = -1;
		idle = true;
		
		currentTouch = new PointF();
		touchDown = new PointF();
		touchState = STATE_IDLE;
		
		view = parent;
		
		selectedPoint = -1;
		mode = MODE_NONE;
		initPaints();
	}
	
	/**
	 * This also resets touchState, so calling it during a gesture means the coming ACTION_UP
	 * applies no edit.
	 */
	public void initPaints(){
		touchState = STATE_IDLE;
		
		blurPaint = new Paint();
		blurPaint.setAntiAlias(true);
		blurPaint.setColor(0xffffffff);
		blurPaint.setMaskFilter(new BlurMaskFilter(20, BlurMaskFilter.Blur.NORMAL));
		
		outlinePaint = new Paint();
		outlinePaint.setAntiAlias(true);
		outlinePaint.setColor(0xffffffff);
		outlinePaint.setStrokeWidth(2);
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setStrokeJoin(Paint.Join.ROUND);
		outlinePaint.setStrokeCap(Paint.Cap.ROUND);
		
		dashPaint = new Paint();
		dashPaint.setStrokeWidth(1.5f);
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setAntiAlias(true);
        dashPaint.setColor(0xffffffff);
        dashPaint.setPathEffect(new DashPathEffect(new float[]{10, 5}, 0));
        
        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setDither(true);
        bitmapPaint.setFilterBitmap(true);
	}
	


	/**
	 * Draws only while editing. In MODE_HEAL with one finger down, it draws a dashed circle at
	 * the press point and a solid one at the finger. Each uses radius/2, so the drawn diameter
	 * equals radius.
	 */
	public void drawOverlay(final Canvas canvas){
		try{
		    if (!idle)  {
		        
		        if (mode == MODE_HEAL && touchState == STATE_TOUCH_DOWN){
		        	canvas.drawCircle(touchDown.x, touchDown.y, radius / 2, dashPaint);
		        	canvas.drawCircle(currentTouch.x, currentTouch.y, radius / 2, outlinePaint);
		        }
		        
		        if (brushVisible){
		        	drawCursor(canvas);
		        }
		    }
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//returns slider value
	public Point selectMode (int what)
	{
		// Only x is used: it carries the slider position the caller should show for the new mode.
		Point p = new Point(0,0);
		
		mode = what;
		
		// Switching tools clears the selection and label, so state from the previous tool does not
		// carry over.
		selectedPoint=-1;
		label = null;
		switch (mode)
		{
			case MODE_SLIM:
				p.x = 1;
				break;
			case MODE_SMOOTH:
				p.x = 30;
				break;
			case MODE_WHITEN:
				p.x = 20;
				break;
			case MODE_PRESET:
				p.x = brushSize;
				break;
			case MODE_SLIM_REGION:
				// Each hint appears once per editing session, since startEditing clears both
				// flags. It is placed a third of the way into the photo rect.
				if(!slimHintShown){
					RectF r = view.getPhotoRect();
					float px = r.left + r.width()/3;
					float py = r.top + r.height()/3;
					view.showHint(px,py, R.string.maketouchdragalongtheedges);
					slimHintShown=true;
				}
				p.x = 0;
				break;
			case MODE_HEAL:
				if(!healHintShown){
					RectF r = view.getPhotoRect();
					float px = r.left + r.width()/3;
					float py = r.top + r.height()/3;
					view.showHint(px,py, R.string.usetwodragpointsonthescreen);
					healHintShown=true;
				}
				// This is the inverse of onSliderChanged's radius = value + 30, so the slider
				// reopens at the current heal size.
				p.x = radius - 30;
				break;
			default:
				break;
		}
		
		return p;
	}
		
	public void clearState()
	{
	}
	
	//param - whether to keep changes
	public void finishSelection(boolean keep)
	{
		// Discarding reloads the bitmap from native code with code 3, unlike the 2 used after each
		// edit. In both cases the mode ends and the cursor is hidden.
		if(!keep){
			Helpers.nativeGetPhoto(view.photoBitmap, 3);
		}
		mode = MODE_NONE;
		brushVisible = false;
		view.invalidate();
	}
	
	
	public void onPresetSelected(MeraM_Studio.StudioItem item){
		if(mode == MODE_PRESET){
			// Presets are ignored outside MODE_PRESET. item.index must be a valid index into
			// Helpers.skinPalette.
			presetValue = Helpers.skinPalette[item.index];
			applySkinRetouch(2,brushSize,presetValue);
		}
	}
	
	public void setBrushVisible(boolean visible){
		brushVisible = visible;
	}
	
	/**
	 * The meaning of value depends on mode: a percentage for slim, a strength for smooth and
	 * whiten, a brush size for preset, and radius - 30 for MODE_HEAL.
	 */
	public void onSliderChanged (int pos, int value)
	{
		strength = value;
	    switch (mode)
		{
			case MODE_SLIM:
				applySlim(value);
				break;
			case MODE_SMOOTH:
				applySkinRetouch(0, value ,0);
				break;
			case MODE_WHITEN:
				applySkinRetouch(1, value,0);
				break;
			case MODE_PRESET:
				// In preset mode the slider sets the brush size, so the stored presetValue is
				// reapplied at the new size.
				brushSize = value;
				applySkinRetouch(2, brushSize,presetValue);
				break;
			case MODE_SLIM_REGION:
				break;
			case MODE_HEAL:
				// There is no native call here. The new radius only changes the circles drawn by
				// drawOverlay and the mask size used on the next heal.
				radius = value + 30;
				break;
		}
	    view.invalidate();
	}	
	
	public void startEditing(){
		try
		{
			// Entering edit mode resets hints, cursor, tool and touch state. savedMatrix is a new
			// Matrix built from the view's matrix, so later changes to the view's matrix do not
			// alter it.
			idle=false;
			slimHintShown=false;
			healHintShown=false;
			brushVisible=false;
			mode = MODE_NONE;
			savedMatrix = new Matrix(view.getPhotoMatrix());
			touchState = STATE_IDLE;
			
			// Moves points from image to screen coordinates. It expects points to have been filled
			// by setLandmarks.
			savedMatrix.mapPoints(points);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void stopEditing(boolean accept){
		try
		{
			// Reverses startEditing by mapping points back to image coordinates through the
			// inverse of the view's current photo matrix.
			idle = true;
	    	Matrix inv = new Matrix();
	    	view.getPhotoMatrix().invert(inv);
	    	inv.mapPoints(points);
			
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs NativeFunc.procSkinRetouch off the UI thread, then copies the native result into
	 * view.photoBitmap. The loading indicator is shown before and hidden after, both on the UI
	 * thread. The mode parameter shadows the field of the same name.
	 */
	public void applySkinRetouch(final int mode,final int brushSizeValue,final int presetValue){
		//mode = 0 - smooth
		//mode = 1 - whiten
		//mode = 2 - color preset
		
		new AsyncTask<Void, Void, Boolean>() {

		        @Override
		        protected Boolean doInBackground(Void... arg0) {
					
					NativeFunc.procSkinRetouch(mode, brushSizeValue, presetValue);
					Helpers.nativeGetPhoto(view.photoBitmap, 2);
					return true;
		        }

		        @Override
		        protected void onPostExecute(Boolean result) {
		            super.onPostExecute(result);                
		            
		            AppUtil.hideLoading();
					view.invalidate();
		        }

		        @Override
		        protected void onPreExecute() {
		        	super.onPreExecute();
		            
		            AppUtil.showLoading(view.context);
		        }
		        
		    }.execute();
	}
	
	/**
	 * Builds a soft circular alpha brush of the given diameter. For example, diameter 40 gives r =
	 * 20 and blur = 4 (20 percent of r), so a circle of radius 16 is drawn and the blur fades it
	 * toward the edge of the 40x40 bitmap. The method returns early when the existing mask already
	 * has that width.
	 */
	public void createBrushMask(int diameter)
	{
			try {

				//create brush mask if it is not created yet
				if (brushMask == null)
				{
					brushMask = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ALPHA_8);
				}
				//check if it is the same size as we want
				else if (brushMask.getWidth()!= diameter)
				{
					
					// The old mask is recycled so its pixel memory is released before the
					// replacement is allocated.
					brushMask.recycle();
					brushMask = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ALPHA_8);
				}
				else
					return;
					
				//we are here if we need to create a new brush mask
				float r = diameter / 2.0f;
				BlurMaskFilter blurf; 
						
				//draw blurred circle on this brushMask
				float blur = r * 20 / 100.0f;
				Paint p  = new Paint();
				p.setAntiAlias(true);
				p.setColor(0xffffffff);
				blurf=new BlurMaskFilter(blur, BlurMaskFilter.Blur.NORMAL);
				p.setMaskFilter(blurf);
				Canvas c = new Canvas(brushMask);
				c.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
				c.drawCircle(r, r, r - blur, p);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		
	}
	
	/**
	 * Runs two native slim warps anchored at the eyeCenters points, the first moving right and up
	 * and the second left and up. The result stays in native memory until applySlim copies it out.
	 * For example, eye x values of 100 and 300 give w = 100, and smoothFactor 50 halves that to
	 * 50. The first warp then goes from (100, y) to (150, y - 25) and the second from (300, y') to
	 * (250, y' - 25).
	 */
	public void slimFace(int smoothFactor){
		try {
			// The cast binds before the division, so this halves the truncated distance as an
			// integer: 201.5 becomes 201, then 100.
			int w = (int)(eyeCenters[2] - eyeCenters[0])/2;
			w = (int)(w * (smoothFactor /100.0));
			
			NativeFunc.procImageSlim((int)(eyeCenters[0]), (int)(eyeCenters[1]), (int)(eyeCenters[0]) + w, (int)(eyeCenters[1]) - w/2,  1);
			
			NativeFunc.procImageSlim((int)(eyeCenters[2]), (int)(eyeCenters[3]), (int)(eyeCenters[2]) - w, (int)(eyeCenters[3]) - w/2,  2);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * slimFace does not copy the photo back, so this task calls nativeGetPhoto itself after the
	 * warp.
	 */
	public void applySlim(int smoothFactor){
		new AsyncTask<Void, Void, Boolean>() {

	        @Override
	        protected Boolean doInBackground(Void... arg0) {
				slimFace(smoothFactor);
				Helpers.nativeGetPhoto(view.photoBitmap, 2);
				return true;
	        }

	        @Override
	        protected void onPostExecute(Boolean result) {
	            super.onPostExecute(result);                
	            
	            AppUtil.hideLoading();
				view.invalidate();
	        }

	        @Override
	        protected void onPreExecute() {
	        	super.onPreExecute();
	            
	            AppUtil.showLoading(view.context);
	        }
	        
	    }.execute();
	}
	
	/**
	 * There is no nativeGetPhoto here because slimRegion refreshes the bitmap itself.
	 */
	public void applySlimRegion(final float startX,final  float startY,final  float endX, final float endY){
		new AsyncTask<Void, Void, Boolean>() {

	        @Override
	        protected Boolean doInBackground(Void... arg0) {
				slimRegion(startX,startY,endX,endY);
				return true;
	        }

	        @Override
	        protected void onPostExecute(Boolean result) {
	            super.onPostExecute(result);                
	            
	            AppUtil.hideLoading();
				view.invalidate();
	        }

	        @Override
	        protected void onPreExecute() {
	        	super.onPreExecute();
	            
	            AppUtil.showLoading(view.context);
	        }
	        
	    }.execute();
	}
	
	/**
	 * Same pattern as applySlimRegion: healRegion refreshes the bitmap itself, so the task only
	 * handles the loading indicator and redraw.
	 */
	public void applyHealRegion(final float startX,final  float startY,final  float endX, final float endY){
		new AsyncTask<Void, Void, Boolean>() {

	        @Override
	        protected Boolean doInBackground(Void... arg0) {
				healRegion(startX,startY,endX,endY);
				return true;
	        }

	        @Override
	        protected void onPostExecute(Boolean result) {
	            super.onPostExecute(result);                
	            
	            AppUtil.hideLoading();
				view.invalidate();
	        }

	        @Override
	        protected void onPreExecute() {
	        	super.onPreExecute();
	            
	            AppUtil.showLoading(view.context);
	        }
	        
	    }.execute();
	}
	
	/**
	 * Converts a screen-space drag into image coordinates through the inverse photo matrix and
	 * passes it as a single native slim warp, then refreshes view.photoBitmap. The last argument
	 * is 0 here, where slimFace passes 1 and 2.
	 */
	public void slimRegion(float startX, float startY, float endX, float endY)
	{
		try {
			Matrix inv = new Matrix();
			view.getPhotoMatrix().invert(inv);
			
			float[] P = new float[]{
					startX, startY,
					endX, endY};

			inv.mapPoints(P);

			NativeFunc.procImageSlim((int)P[0], (int)P[1], (int)P[2], (int)P[3],  0);
			Helpers.nativeGetPhoto(view.photoBitmap, 2);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Maps the press point, release point and screen radius into image space, builds a matching
	 * soft mask, and hands the points and the mask bytes to NativeFunc.procImageHeal. For example,
	 * radius 80 with the photo shown at twice its size gives r = 40 and a 40x40 mask. Each point
	 * then moves 20 pixels up and left, becoming the top-left corner of a mask square centred on
	 * the touch.
	 */
	public void healRegion(float startX, float startY, float endX, float endY)
	{
		try {
			Matrix inv = new Matrix();
			view.getPhotoMatrix().invert(inv);

			//get radius in image coord
			int r = (int)inv.mapRadius(radius);
			//create mask of this size
			createBrushMask(r);
			
			//map coordinates to real image coord
			float[] P = new float[]{
					startX, startY,
					endX, endY};

			inv.mapPoints(P);
			
			//shift coordinates by half the mask size
			P[0] -= r/2.0f;
			P[1] -= r/2.0f;
			P[2] -= r/2.0f;
			P[3] -= r/2.0f;
			
			
			
			//send mask buffer to native code
			ByteBuffer buffer = ByteBuffer.allocate(brushMask.getByteCount());
			// The heap buffer is sized by getByteCount, so its backing array holds exactly the
			// mask pixels passed to native code.
			brushMask.copyPixelsToBuffer(buffer);
			NativeFunc.procImageHeal((int)P[0], (int)P[1], (int)P[2], (int)P[3], r, 0, buffer.array());
			Helpers.nativeGetPhoto(view.photoBitmap, 2);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	//update photo matrix change and map points to new matrix
	public void updateMatrix(Matrix matrix)
	{
		try {
			// Points are remapped only while editing. When idle they are in image coordinates and
			// need no change.
			if (!idle)
			{			
				 Matrix	inv=new Matrix();
			     // The previous matrix is undone before the new one is applied, so points follow
			     // the photo through pan and zoom. For example, image x 10 shown at scale 2 sits
			     // at 20; with a new scale of 3 it maps back to 10 and then to 30.
			     savedMatrix.invert(inv);
				inv.mapPoints(points);
				matrix.mapPoints(points);
				savedMatrix = new Matrix(matrix);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Expects a flat array with at least 48 entries. Entries 44 to 47 are read as the left, top,
	 * right and bottom of bounds, and other entries anchor the points array and the eye centres.
	 */
	public void setLandmarks (float[] landmarks)
	{
		try {
				
				bounds.set ((int)landmarks[44], (int)landmarks[45], (int)landmarks[46], (int)landmarks[47]);
				points = new float[16];
				
				float w = bounds.width();
				float h = bounds.height();
				float eb1 = landmarks[27];
				float eb2 = landmarks[9];
				// ey is the mean of entries 27 and 9, so (eb1 - ey)/2 is a quarter of their
				// difference. With values 200 and 220, ey is 210 and the offset is -5, so
				// points[1] becomes y0 + 5 and points[3] becomes y0 - 5.
				float ey = (eb1+eb2)/2.0f;
					
				float x0 = (landmarks[44] + landmarks[46]) / 2.0f;
				float y0 = landmarks[45] - h / 8.0f ;
				points[0] = x0 - w/10.0f;
				points[1] = y0 - (eb1 - ey)/2.0f;
				
				points[2] = x0 + w/10.0f;
				points[3] = y0 + (eb1 - ey)/2.0f;
				
				// Takes two thirds of the gap from entry 26 to the right edge of bounds: with
				// entry 26 at 300 and the right edge at 390, x0 is 360.
				x0 = landmarks[26] + (bounds.right -  landmarks[26])/1.5f;
				y0 = landmarks[27] - h / 8.0f ;
				points[4] = x0;
				points[5] = y0  ;
				points[6] = x0;
				points[7] = landmarks[27] + h / 4.0f  ;
				
				points[8] = landmarks[0] + w / 12.0f ;
				points[9] = landmarks[1]+ h/ 32.0f - (eb2 - ey)/2.0f;
				
				points[10] = landmarks[0] - w / 12.0f ;
				points[11] = landmarks[1]+ h/ 32.0f + (eb2 - ey)/2.0f;
				
				x0 = landmarks[8] - (landmarks[8] - bounds.left)/1.5f;
				
				points[12] = x0;
				points[13] = landmarks[9] + h / 4.0f ;
				
				points[14] = x0;
				points[15] = landmarks[9] - h / 8.0f ;
				
				eyeCenters = new float[4];
				eyeCenters[0] = (landmarks[44] + landmarks[32])/2;
				// 36 + 3 is index 39, which both eye centres use in their y average.
				eyeCenters[1] = (landmarks[33] + landmarks[36 + 3])/2;
				
				eyeCenters[2] = (landmarks[46] + landmarks[36])/2;
				eyeCenters[3] = (landmarks[37] + landmarks[36 + 3])/2;
				
				clearState();
				
			}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void drawCursor (Canvas canvas)
	{
		
	}
	
	public void beginDrag(float x, float y) {
		try {
			
			if (brushVisible) {
				
				activeHandle = -1;
				dragOffsetY = dragOffsetX = 0.0f;
				
			}
			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void updateDrag(float x,float y)
	{
		try {
			float dx = x-touchDown.x;
			float dy = y-touchDown.y;
			// Offsets are stored only while a handle index is 0 or more, and they are measured
			// from the press point.
			if (activeHandle>=0){
				 dragOffsetX = dx;
				  dragOffsetY = dy;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void endDrag() {
		try {
			activeHandle = -1;
			dragOffsetX = dragOffsetY = 0.0f;
			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	 
	/**
	 * Translates raw touch events into the tool's touch state. Every event ends with an
	 * invalidate, so drawOverlay follows the finger.
	 */
	public void handleTouch(MotionEvent event)
	{
		try
		{
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
	        	case MotionEvent.ACTION_DOWN:
	        			touchDown.set(event.getX(), event.getY());
	        			beginDrag(event.getX(), event.getY());
	        			touchState = STATE_TOUCH_DOWN;
	        		break;
	        	// A second finger turns the gesture into a multi-touch one, so the later ACTION_UP
	        	// applies no edit.
	        	case MotionEvent.ACTION_POINTER_DOWN:
	        			touchState = STATE_MULTI_TOUCH;
	        		break;
	        	case MotionEvent.ACTION_UP:
	        		if(touchState == STATE_TOUCH_DOWN && mode == MODE_SLIM_REGION){
	        			// The press and release points are screen coordinates; the apply methods
	        			// map them into image space.
	        			applySlimRegion(touchDown.x, touchDown.y, event.getX(), event.getY());
	        		}else if (touchState == STATE_TOUCH_DOWN && mode == MODE_HEAL){
	        			applyHealRegion(touchDown.x, touchDown.y, event.getX(), event.getY());
	        		}
	            	endDrag();
	            	touchState = STATE_IDLE;
	                break;
	        	case MotionEvent.ACTION_MOVE:
	        		// currentTouch is recorded on every move, even with two fingers down, and
	        		// feeds the solid circle in drawOverlay.
	        		currentTouch.set(event.getX(), event.getY());
	        		if(touchState == STATE_TOUCH_DOWN){
	        			updateDrag(event.getX(), event.getY());
	        		}
	        		break;
	        	}
				
				view.invalidate();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		
	}
}

/*
 * Hosts a photo (held by the base crop view) and routes every makeup command to one of nine
 * decoration or effect helpers, chosen by the integer etMode. A session runs in order: applyEtMode
 * starts a mode, then setDecoValue, applyItem and handleTouch dispatch to that mode's helper, and
 * commitEdit closes it and returns to mode 0. Whenever userMatrix changes, updateMatrix pushes the
 * combined photo matrix to the helpers so their drawings follow pans and zooms. onDraw layers the
 * helpers over the on-screen photo, while renderToBitmap paints the same layers into photoBitmap
 * itself. The two preset loaders parse a JSON file on a background task and feed its values to the
 * helpers, with native photo calls before and after.
 */
package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.texfilter.BeautyFilter;
import com.yubitu.android.YouFace.NativeFunc;

import org.json.JSONObject;

import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.AppUtil;
import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.Log;
import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.ResMgr;

public class Mera_Makeup_Ka_View extends CropBaseView
{
	/**
	 * Overwritten by every constructor call, so it always points at the most recently built view;
	 * the constructor hands it to each helper.
	 */
	public static Mera_Makeup_Ka_View instance = null;
	public Context context = null;
	public ImageView hintView = null;
	/**
	 * Loaded once in the constructor and replayed by each showHint call.
	 */
	Animation hintAnim = null;
	/**
	 * Replaced by each startTwinkle call; onDraw keeps drawing it and requesting redraws until
	 * allFinished reports true.
	 */
	public TwinkleAnim twinkleAnim = null;
	public Bitmap[] animBitmaps = null;
	
	/**
	 * Drawn stretched from coverRect, its full bounds, onto the photo rectangle, above every other
	 * layer.
	 */
	public Bitmap frameCover = null;
    public Rect coverRect = new Rect();
    /**
     * Swapped by setOverlayBitmap, which recycles the previous bitmap after the swap.
     */
    public Bitmap overlayBitmap = null;
    
    public Paint extraPaint = new Paint();
    /**
     * Reset to 128 whenever the overlay is cleared with null.
     */
    public int overlayAlpha = 128;
    
    /**
     * The four tone values feed getToneColor; at these defaults the result is the identity:
     * contrast 0 gives scale 1 and offset 0, brightness 0 adds nothing, saturation 1 keeps colour,
     * hue 0 skips rotation.
     */
    public float contrast = 0.0f;
	public float brightness = 0.0f;
	public float saturation = 1.0f;
	public float hueColor = 0.0f;
	private float[] tmpValues = new float[4];
	
	public Paint paint;
	
	public DecoLips lipsDeco;
	public DecoEyes eyesDeco;
	public DecoBrow browDeco;
	public MakeUp_Face faceDeco;
	public DecoHair hairDeco;
	public ToneDeco toneDeco;
	public ItemEditor cosplayDeco;
	public MaskEffect maskEffect;
	public Bty_Makeup_PPP beautyEffect;
	
	/**
	 * When true, onDraw still lets the base class draw the photo but skips the twinkle, every
	 * helper layer and the frame cover.
	 */
	public boolean skipDraw = false;
	/**
	 * Mode codes as tested by the predicates below: 0 none, 1 brow, 2 eyes, 3 lips, 4 hair, 5
	 * tone, 10 cosplay, 11 mask, 15 face, 16 beauty, 17 item.
	 */
	public int etMode = 0;
	/**
	 * Filled field by field from a preset's JSON by the loaders, and cleared by resetAll.
	 */
	public MakeupData makeupData = new MakeupData();
	
	/**
	 * Snapshot of userMatrix taken when a gesture begins; each pinch move restores it before
	 * scaling, so the zoom is measured from the gesture start and does not compound across move
	 * events.
	 */
	private Matrix savedMatrix = new Matrix();
	private int touchMode = 0;      // 0 idle, 1 drag, 2 pinch
	private PointF downPoint = new PointF(); //first finger position at touch down, then at pinch start
	private PointF midPoint = new PointF(); //the mid point of the last 2 point
	private float pinchDistance = 1f; //finger distance at pinch start
	private float startAngle = 0f;

	/**
	 * The context and the static instance must be set before the helpers are built, since each
	 * helper receives this view.
	 */
	public Mera_Makeup_Ka_View(Context context) 
	{
		super(context);
		
		etMode = 0;
		
		this.context = context;
		instance = this;
		
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setFilterBitmap(true);
		
		// The hint animation is loaded here once and reused by every showHint call.
		hintAnim = AnimationUtils.loadAnimation(this.context, R.anim.hint_anim);

		// Every helper is built around this view; the view keeps them for its whole life and calls
		// them only through the mode dispatchers below.
		lipsDeco = new DecoLips(instance);
		eyesDeco = new DecoEyes(instance);
		browDeco = new DecoBrow(instance);
		faceDeco = new MakeUp_Face(instance);		
		hairDeco = new DecoHair(instance);
		toneDeco = new ToneDeco(instance);
		cosplayDeco = new ItemEditor(instance);
		maskEffect = new MaskEffect(instance);
		beautyEffect = new Bty_Makeup_PPP(instance);
	}
	
	public void setBitmap(Bitmap bmp)
	{
		setPhoto(bmp, true);
	}
	
	public void setListener(EditListener l)
	{
		try
		{
			listener = l;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void setHintView(ImageView view)
	{
		hintView = view;
	}
	
	public void setAnimBitmaps(Bitmap[] set)
	{
		animBitmaps = set;
	}
	
	public void setMoveIcon(Bitmap icon)
	{
		hairDeco.setHandleBitmap(icon);
	}
	
	public void setEtMode(int mode)
	{
		etMode = mode;
	}
	
	public int getEtMode()
	{
		return etMode;
	}
	
	/**
	 * Zoom as a percentage: the base scale times the user scale times 100, rounded; e.g. base 0.5
	 * and user 2.0 give 100.
	 */
	public int getZoomVal()
	{
		return Math.round(getMatrixScale(baseMatrix) * getMatrixScale(userMatrix) * 100.0f);
	}
	
	/**
	 * The factor is taken from the scale before centering, as target over current percent; e.g. at
	 * 50 percent, a request of 100 gives factor 2, applied about the view centre.
	 */
	public void setZoomVal(int val)
	{
		try
		{
			float zoom = (float)val / (getMatrixScale(baseMatrix) * getMatrixScale(userMatrix) * 100.0f);
			center(true, true);
			
			float cx = getWidth() / 2.0f;
			float cy = getHeight() / 2.0f;
			
			userMatrix.postScale(zoom, zoom, cx, cy);
			// The image matrix must be refreshed before updateMatrix, so the photo and the helper
			// layers move together.
			setImageMatrix(getPhotoMatrix());
			updateMatrix();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Each predicate below compares etMode with one fixed code; only one can be true at a time.
	 */
	public boolean isNoneMode()
	{
		return (etMode == 0);
	}
	
	public boolean isLipsMode()
	{
		return (etMode == 3);
	}

	public boolean isBrowMode()
	{
		return (etMode == 1);
	}
	
	public boolean isEyesMode()
	{
		return (etMode == 2);
	}
	
	public boolean isFaceMode()
	{
		return (etMode == 15);
	}
	
	public boolean isHairMode()
	{
		return (etMode == 4);
	}
	
	public boolean isToneMode()
	{
		return (etMode == 5);
	}
	
	public boolean isCosplayMode()
	{
		return (etMode == 10);
	}
	
	public boolean isMaskMode()
	{
		return (etMode == 11);
	}
	
	public boolean isBeautyMode()
	{
		return (etMode == 16);
	}
	
	public boolean isItemMode()
	{
		return (etMode == 17);
	}
	
	/**
	 * Maps the bitmap's bounds through the photo matrix into view coordinates; e.g. a 1000x500
	 * photo at scale 0.5 shifted 40 px right gives (40, 0, 540, 250). photoBitmap must be set.
	 */
	public RectF getPhotoRect()
	{
		int w = photoBitmap.getWidth();
		int h = photoBitmap.getHeight();
		Matrix photoMatrix = getPhotoMatrix();
		Rect r1 = new Rect(0, 0, w, h);
		RectF r2 = new RectF(r1);
		photoMatrix.mapRect(r2);
		
		return r2;
	}
	
	/**
	 * Same mapping as getPhotoRect, but each edge is cut to an int toward zero, so 40.7 becomes
	 * 40.
	 */
	public Rect getBoundsRect()
	{
		Matrix m = getPhotoMatrix();
		Rect r1 = new Rect(0, 0, photoBitmap.getWidth(), photoBitmap.getHeight());
		RectF r2 = new RectF(r1);
		m.mapRect(r2);
		
		return new Rect((int)r2.left, (int)r2.top, (int)r2.right, (int)r2.bottom);
	}
	
	/**
	 * Passes viewId to the active mode's helper and returns its point; in none and item modes the
	 * result is a fresh (0,0). A redraw is always requested.
	 */
	public Point getDecoPoint(int viewId)
	{
		Point out = new Point();
		if(isFaceMode())
		{
			out = faceDeco.selectMode(viewId);
		}
		else if(isBrowMode())
		{
			out = browDeco.selectMode(viewId);
		}
		else if(isEyesMode())
		{
			out = eyesDeco.selectEye(viewId);
		}
		else if(isLipsMode())
		{
			out = lipsDeco.selectMode(viewId);
		}
		else if(isHairMode())
		{
			out = hairDeco.selectMode(viewId);
		}
		else if(isToneMode())
		{
			out = toneDeco.selectMode(viewId);
		}
		else if(isCosplayMode())
		{
			out = cosplayDeco.selectItem(viewId);
		}
		else if(isMaskMode())
		{
			out = maskEffect.selectMask(viewId);
		}
		else if(isBeautyMode())
		{
			out = beautyEffect.selectMode(viewId);
		}
		
		invalidate();
		
		return out;
	}
	
	/**
	 * Forwards the flag to the active helper; mask, beauty, item and none modes only redraw.
	 */
	public void setAdjusting(boolean flag)
	{
		if(isFaceMode())
		{
			faceDeco.setBrushVisible(flag);
		}
		else if(isBrowMode())
		{
			browDeco.setShowing(flag);
		}
		else if(isEyesMode())
		{
			eyesDeco.setTouchEnabled(flag);
		}
		else if(isLipsMode())
		{
			lipsDeco.setEditing(flag);
		}
		else if(isHairMode())
		{
			hairDeco.setShowControls(flag);
		}
		else if(isToneMode())
		{
			toneDeco.setEditing(flag);
		}
		else if(isCosplayMode())
		{
			cosplayDeco.setEditing(flag);
		}
		
		invalidate();
	}
	
	/**
	 * The hint is hidden first, and the native side is told 1 or 0 in every mode, even none.
	 */
	public void endSubMode(boolean flag)
	{
		hideHint();
		
		if(isFaceMode())
		{
			faceDeco.finishSelection(flag);
		}
		else if(isBrowMode())
		{
			browDeco.setActive(flag);
		}
		else if(isEyesMode())
		{
			eyesDeco.finishEye(flag);
		}
		else if(isLipsMode())
		{
			lipsDeco.setActive(flag);
		}
		else if(isHairMode())
		{
			hairDeco.setPreviewMode(flag);
		}
		else if(isToneMode())
		{
			toneDeco.setActive(flag);
		}
		else if(isCosplayMode())
		{
			cosplayDeco.finishSelection(flag);
		}
		else if(isMaskMode())
		{
			maskEffect.revertMask(flag);
		}
		else if(isBeautyMode())
		{
			beautyEffect.restoreOriginal(flag);
		}
		
		NativeFunc.onEndSubMode(flag ? 1 : 0);
	}
	
	/**
	 * Logs the item's name and path, then hands the item to the active helper; none and item modes
	 * take no further action.
	 */
	public void applyItem(MeraM_Studio.StudioItem item)
	{
		Log.showMsg("Item: " + item.name + ". File: " + item.path);
		
		if(isFaceMode())
		{
			faceDeco.onPresetSelected(item);
		}
		else if(isBrowMode())
		{
			browDeco.onItemSelected(item);
		}
		else if(isEyesMode())
		{
			eyesDeco.applyChoice(item);
		}
		else if(isLipsMode())
		{
			lipsDeco.onItemSelected(item);
		}
		else if(isHairMode())
		{
			hairDeco.applySelection(item);
		}
		else if(isToneMode())
		{
			toneDeco.onItemSelected(item);
		}
		else if(isCosplayMode())
		{
			cosplayDeco.applyPreset(item);
		}
		else if(isMaskMode())
		{
			maskEffect.onPresetSelected(item);
		}
		else if(isBeautyMode())
		{
			beautyEffect.applyEffect(item);
		}
		else if(isItemMode())
		{
		}
	}
	
	/**
	 * Ignored unless hair mode is active.
	 */
	public void setHairColor(int index, int colorVal)
	{
		if(isHairMode())
		{
			hairDeco.onValueChanged(index, colorVal);
		}
	}
	
	/**
	 * Clamps the slider to 1..99 before dispatch, e.g. 0 becomes 1 and 150 becomes 99, so helpers
	 * never see 0 or 100.
	 */
	public void setDecoValue(int index, int val)
	{
		val = AppUtil.clamp(val, 1, 99);
		if(isFaceMode())
		{
			faceDeco.onSliderChanged(index, val);
		}
		else if(isBrowMode())
		{
			browDeco.setBrowValue(index, val);
		}
		else if(isEyesMode())
		{
			eyesDeco.setIntensity(index, val);
		}
		else if(isLipsMode())
		{
			lipsDeco.onSliderChanged(index, val);
		}
		else if(isHairMode())
		{
			hairDeco.applyValue(index, val);
		}
		else if(isToneMode())
		{
			toneDeco.onSliderChanged(index, val);
		}
		else if(isCosplayMode())
		{
			cosplayDeco.setAlpha(index, val);
		}
		else if(isMaskMode())
		{
			maskEffect.setStrength(index, val);
		}
		else if(isBeautyMode())
		{
			beautyEffect.setStrength(index, val);
		}
	}
	
	/**
	 * Every layer helper except face, mask and beauty gets the matrix whatever the mode, so stored
	 * layers stay aligned; the face helper is updated only while face mode is active. Call this
	 * after any change to userMatrix.
	 */
	public void updateMatrix()
	{
		Matrix m = getPhotoMatrix();
		lipsDeco.onMatrixChanged(m);
		browDeco.transform(m);
		eyesDeco.transformAll(m);
		hairDeco.applyMatrix(m);
		toneDeco.onMatrixChanged(m);
		cosplayDeco.updateMatrix(m);
		
		if(isFaceMode())
		{
			faceDeco.updateMatrix(m);
		}
		
		if(listener != null)
		{
			listener.onMatrixUpdated();
		}
		
		invalidate();
	}
	
	/**
	 * The same landmark array reaches seven helpers; mask and beauty are not given landmarks here.
	 */
	public void setFaceLandmarks(float[] landMapping)
	{
		faceDeco.setLandmarks(landMapping);
		browDeco.setFacePoints(landMapping);
		lipsDeco.setLandmarks(landMapping);
		eyesDeco.setLandmarks(landMapping);
		hairDeco.setFacePoints(landMapping);
		toneDeco.setLandmarks(landMapping);
		cosplayDeco.setFacePoints(landMapping);
	}
	
	/**
	 * Places the icon x,y pixels from the parent's top-left through RelativeLayout margins, so the
	 * hint view must sit in a RelativeLayout. If hintView was never set, the failure is caught and
	 * printed.
	 */
	public void showHint(float x, float y, int iconId)
	{
		try
		{
			hintView.setImageResource(iconId);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					      RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lp.setMargins((int)x, (int)y, 0, 0);
			hintView.setLayoutParams(lp);
			hintView.setVisibility(View.VISIBLE);
			hintView.startAnimation(hintAnim);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void hideHint()
	{
		try
		{
			// The animation is cleared before hiding, so a running hint animation stops along with
			// the view.
			hintView.setAnimation(null);
			hintView.setVisibility(View.GONE);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * The mode is stored first so the predicates below test the new mode; then that helper's start
	 * hook runs.
	 */
	public void applyEtMode(int mode)
	{
		setEtMode(mode);
		if(isLipsMode())
		{
			lipsDeco.startColorMode();
		}
		else if(isBrowMode())
		{
			browDeco.startEditing();	
		}
        else if(isEyesMode())
        {
        	eyesDeco.cancelEdit();
        }
        else if(isFaceMode())
        {
           faceDeco.startEditing();
        }
        else if(isHairMode())
        {
        	hairDeco.startEditing();
        }
        else if(isToneMode())
        {
        	toneDeco.startEditing();
        }
        else if(isCosplayMode())
        {
        	cosplayDeco.cancelEdit();
        }
        else if(isMaskMode())
        {
        	maskEffect.resetState();
        }
        else if(isBeautyMode())
        {
        	beautyEffect.release();
        }
        
        invalidate();
	}
	
	/**
	 * Ends the active helper's edit with the flag, then returns to mode 0 and hides the hint. If a
	 * helper throws, the catch skips both steps and the mode stays set.
	 */
	public void commitEdit(boolean flag)
	{
		try
		{
			if(isLipsMode())
			{
				lipsDeco.endEdit(flag);
			}
			else if(isBrowMode())
			{
				browDeco.finishEdit(flag);
		    }
		    else if(isEyesMode())
		    {
		    	eyesDeco.applyEdit(flag);
		    }
		    else if(isFaceMode())
		    {
		    	faceDeco.stopEditing(flag);
		    }
		    else if(isHairMode())
		    {
		    	hairDeco.endEditing(flag);
		    }
		    else if(isToneMode())
		    {
		    	toneDeco.endEdit(flag);
		    }
		    else if(isCosplayMode())
		    {
		    	cosplayDeco.commit(flag);
		    }
		    else if(isMaskMode())
		    {
		    	maskEffect.commitMask(flag);
		    }
		    else if(isBeautyMode())
		    {
		    	beautyEffect.applyPhoto(flag);
		    }
			
			setEtMode(0);
			hideHint();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Each of the four setters stores its value and rebuilds the whole filter from all four
	 * values.
	 */
	public void setContrast(float val)
	{
		contrast = val;
		refreshColorFilter();
	}
	
	public void setBrightness(float val)
	{
		brightness = val;
		refreshColorFilter();
	}
	
	public void setSaturation(float val)
	{
		saturation = val;
		refreshColorFilter();
	}
	
	public void setHueColor(float val)
	{
		hueColor = val;
		refreshColorFilter();
	}
	
	/**
	 * Clamps the value to plus or minus 180 degrees and converts to radians; e.g. 90 gives h =
	 * pi/2, so cos 0 and sin 1. With value 0 the identity matrix is returned unchanged.
	 */
	public ColorMatrix buildHueMatrix(float value) {
        float h = clampValue(value, 180f) / 180f * (float) Math.PI;
        // Basic Hue rotation matrix
        float cosVal = (float) Math.cos(h);
        float sinVal = (float) Math.sin(h);
        float lumR = 0.213f;
        float lumG = 0.715f;
        float lumB = 0.072f;
        
        ColorMatrix hueMatrix = new ColorMatrix();
        
        if(h != 0f)
        {
	        // Each colour row sums to 1 for any angle, because the cosine and sine terms cancel
	        // across the row, so grey pixels stay grey while hues rotate.
	        float m[] =
		        { (lumR + (cosVal * (1 - lumR))) + (sinVal * (-lumR)), (lumG + (cosVal * (-lumG))) + (sinVal * (-lumG)), (lumB + (cosVal * (-lumB))) + (sinVal * (1 - lumB)), 0, 0, (lumR + (cosVal * (-lumR))) + (sinVal * (0.143f)), (lumG + (cosVal * (1 - lumG))) + (sinVal * (0.140f)), (lumB + (cosVal * (-lumB))) + (sinVal * (-0.283f)), 0, 0, (lumR + (cosVal * (-lumR))) + (sinVal * (-(1 - lumR))), (lumG + (cosVal * (-lumG))) + (sinVal * (lumG)), (lumB + (cosVal * (1 - lumB))) + (sinVal * (lumB)), 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1 };
	        hueMatrix = new ColorMatrix(m);
        }
        
        return hueMatrix;
	}
	
	/**
	 * Symmetric clamp: with limit 180, 200 becomes 180 and -250 becomes -180.
	 */
	private float clampValue(float value, float limit) {
        return Math.min(limit, Math.max(-limit, value));
    }
	
	/**
	 * Builds contrast, then brightness, saturation and hue, joined with postConcat so each stage
	 * acts on the previous stage's output.
	 */
	public ColorMatrix getToneColor()
	{
		ColorMatrix mat = new ColorMatrix();
		// Contrast pivots on mid grey 127.5; e.g. contrast 50 gives scale 1.5 and offset -63.75,
		// so 127.5 stays 127.5 and 200 becomes 236.25.
		float cVal = contrast / 100.0f + 1.0f;
		float tVal = 0.5f * (1.0f - cVal) * 255.0f;
		
		float[] cMat = new float[] {
			cVal,0.0f,0.0f,0.0f,tVal,
			0.0f,cVal,0.0f,0.0f,tVal,
			0.0f,0.0f,cVal,0.0f,tVal,
			0.0f,0.0f,0.0f,1.0f,0.0f};
		mat.set(cMat);
		
		ColorMatrix bMat = new ColorMatrix();
		// Brightness is added straight to each colour channel in 0..255 units; alpha is untouched.
		float[] bVal = new float[] {
			1.0f,0.0f,0.0f,0.0f,brightness,
			0.0f,1.0f,0.0f,0.0f,brightness,
			0.0f,0.0f,1.0f,0.0f,brightness,
			0.0f,0.0f,0.0f,1.0f,0.0f};
		
		bMat.set(bVal);
		mat.postConcat(bMat);
		
		ColorMatrix sMat = new ColorMatrix();
		sMat.setSaturation(saturation);
		mat.postConcat(sMat);
		
		ColorMatrix hMat = buildHueMatrix(hueColor);
		mat.postConcat(hMat);
		
		return mat;
	}
	
	/**
	 * Clears the old filter, then installs a filter built from the current four tone values.
	 */
	public void refreshColorFilter()
	{
		clearColorFilter();
		ColorMatrix mat = getToneColor();
		setColorFilter(new ColorMatrixColorFilter(mat));
	}
	
	/**
	 * The previous cover is recycled before the new one is stored; passing null clears the cover
	 * and leaves coverRect as it was.
	 */
	public void setFrameCover(Bitmap cover)
    {
        try
        {
            if(frameCover != null)
            {
                frameCover.recycle();
            }
            
            frameCover = cover;
            
            if(frameCover != null)
            {
                coverRect.set(0, 0, frameCover.getWidth(), frameCover.getHeight());
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * The old bitmap is recycled only after the field points at the new one.
     */
    public void setOverlayBitmap(Bitmap ovBmp)
    {
        try
        {
        	Bitmap oldBitmap = overlayBitmap;
            overlayBitmap = ovBmp;
            
            if(overlayBitmap == null)
            {
            	overlayAlpha = 128;
            }
            
            if(oldBitmap != null)
            {
            	oldBitmap.recycle();
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Each call builds a new animation, adds the bitmaps only if setAnimBitmaps was called, and
     * sizes it to the photo rectangle at the time of the call.
     */
    public void startTwinkle(int factor)
    {
    	try
    	{
    		twinkleAnim = new TwinkleAnim(context);
    		if(animBitmaps != null)
    		{
    			twinkleAnim.setBitmaps(animBitmaps);
    		}
    		
    		RectF mRect = getPhotoRect();
        	twinkleAnim.initialize(factor, mRect);
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}
    }
    
    public void setSkipDraw(boolean flag)
    {
    	skipDraw = flag;
    	invalidate();
    }
	
	/**
	 * The base class draws the photo first, then the twinkle, then the helper layers in fixed
	 * order, with the face overlay only in face mode and the frame cover last, on top.
	 */
	@Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        
        try
        {
	        if(!skipDraw)
	        {
		        if(twinkleAnim != null && twinkleAnim.allFinished() == false)
		        {
			    	twinkleAnim.draw(canvas);
					// Requesting another frame while the animation is unfinished keeps onDraw
					// running each frame until it completes.
					invalidate();
			    }
				
			    lipsDeco.draw(canvas);
			    browDeco.draw(canvas);
			    eyesDeco.draw(canvas);
			    cosplayDeco.draw(canvas);
			    hairDeco.drawHair(canvas);
			    toneDeco.draw(canvas);
			    
			    if(isFaceMode())
			    {
			        faceDeco.drawOverlay(canvas);
			    }
			    else if(isNoneMode())
			    {
					
			    }
				
				if(frameCover != null)
				{
					RectF mRect = getPhotoRect();
		        	canvas.drawBitmap(frameCover, coverRect, mRect, paint);
				}
	        }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
	
	/**
	 * Resets the six layer helpers and drops the frame cover; the face, mask and beauty helpers
	 * are not touched here.
	 */
	public void releaseResources()
	{	
		try
		{	
			lipsDeco.reset();
			browDeco.reset();
			eyesDeco.clearEyes();
			hairDeco.clearHair();
			toneDeco.reset();
			cosplayDeco.initItems();
			
			if(frameCover != null)
			{
				frameCover.recycle();
			}
			
			frameCover = null;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Clears the preset data and the layers, then calls the native photo helpers with indices 0
	 * and then 1 before redrawing.
	 */
	public void resetAll()
	{
		try
		{
			makeupData.reset();
			releaseResources();
			
			Helpers.nativeGetPhoto(photoBitmap, 0);
			Helpers.nativeSetPhoto(photoBitmap, 1);
			
			invalidate();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * onPreExecute runs on the UI thread and resets, starts the native editor and shows the
	 * dialog; parsing and helper calls run on the background thread; onPostExecute returns to the
	 * UI thread.
	 */
	public void loadYoulookItem(final int id, final String path)
	{
		Log.d("Mera_Makeup_Ka_View", "# doLoadYoulookItem... " + path);
		
		new AsyncTask<Void, Void, Boolean>(){
			
            @Override
            protected Boolean doInBackground(Void... arg0)
            {
            	return parseItemData(arg0);
            }
            
            @Override
            protected void onPostExecute(Boolean result)
            {
                onItemLoaded(result);
            }

            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
                
                resetAll();
                NativeFunc.onStartEditor(20);
                showLoading("Loading");
            }
            
            protected Boolean parseItemData(Void... params)
            {
            	try
                {
                    // The file bytes are decoded with the platform default charset before JSON
                    // parsing.
                    byte[] bytes= ResMgr.getDataPath(path);
                    String jsonData = new String(bytes);
                    JSONObject dataObj = new JSONObject(jsonData);
                    
                    makeupData.id = id;
                    makeupData.name = dataObj.optString("name","");
                    makeupData.type = dataObj.optString("type","");

                    // optInt returns 0 for a missing key, so the beauty filter runs at level 0
                    // unless the JSON holds a negative level.
                    makeupData.beautyLevel = dataObj.optInt("beauty_level");
                    if (makeupData.beautyLevel >= 0){
                        BeautyFilter beautyFilter = new BeautyFilter(makeupData.beautyLevel);
                        Bty_Makeup_PPP.applyFilterOnImage(beautyFilter, photoBitmap);
                    }

                    // Only the literal "none" skips the lookup filter; filter_val is a percent, so
                    // 75 becomes strength 0.75.
                    makeupData.filterName = dataObj.optString("filter_name","");
                    makeupData.filterVal = dataObj.optInt("filter_val",0);
                    if (!makeupData.filterName.equals("none")){
                        float filterVal = makeupData.filterVal / 100.0f;
                        Bty_Makeup_PPP.applyFilterOnImage(Bty_Makeup_PPP.getLookupFilter(String.format("beauty_texfilter/%s.png", makeupData.filterName), filterVal), photoBitmap);
                    }

                    // The photo, with both filters applied, is handed to the native side before
                    // the lip and eye layers are applied.
                    Helpers.nativeSetPhoto(photoBitmap, 3);

                    // A missing lipcolor_id reads as 0 and still applies a colour; only a negative
                    // id skips it.
                    makeupData.lipColorId = dataObj.optInt("lipcolor_id");
                    makeupData.lipColorVal = dataObj.optInt("lipcolor_val", 0);
                    if (makeupData.lipColorId >=0) {
                        int pos = makeupData.lipColorId;
                        int lipcolorVal = makeupData.lipColorVal;
                        lipsDeco.applyColor(pos, lipcolorVal);
                    }
                    // Teeth whitening runs only for positive values; a missing key gives 0 and
                    // skips it.
                    makeupData.teethWhiten = dataObj.optInt("teeth_whiten",0);
                    if (makeupData.teethWhiten>0){
                        lipsDeco.whitenTeeth(makeupData.teethWhiten);
                    }

                    makeupData.blusherTex = dataObj.optString("blusher_tex","");
                    makeupData.blusherTid = dataObj.optInt("blusher_tid",0);
                    makeupData.blusherVal = dataObj.optInt("blusher_val",0);
                    // Each texture block below follows one rule: skipped only when the name is
                    // exactly "none", otherwise its folder prefix is joined to the name.
                    if (!makeupData.blusherTex.equals("none")){
                        String filePath = "face_blusher/" + makeupData.blusherTex;
                        int id = makeupData.blusherTid;
                        int blusherValue = makeupData.blusherVal;
                        lipsDeco.loadPresetImage(id, filePath, blusherValue);
                    }

                    makeupData.eyebrowTex = dataObj.optString("eyebrow_tex","");
                    makeupData.eyebrowTid = dataObj.optInt("eyebrow_tid",0);
                    makeupData.eyebrowCid = dataObj.optInt("eyebrow_cid",0);
                    makeupData.eyebrowVal = dataObj.optInt("eyebrow_val",0);
                    makeupData.eyebrowClean = dataObj.optInt("eyebrow_clean",0);
                    if (!makeupData.eyebrowTex.equals("none")){
                        String filePath = "eyes_eyebrow/" + makeupData.eyebrowTex;
                        int id = makeupData.eyebrowTid;
                        int eyebrowCid = makeupData.eyebrowCid;
                        int eyebrowVal = makeupData.eyebrowVal;
                        int eyebrowCleanVal = makeupData.eyebrowClean;
                        browDeco.applyBrowStyle(filePath, id, eyebrowCid, eyebrowVal, eyebrowCleanVal);
                    }

                    makeupData.eyelineTex = dataObj.optString("eyeline_tex","");
                    makeupData.eyelineTid = dataObj.optInt("eyeline_tid",0);
                    makeupData.eyelineVal = dataObj.optInt("eyeline_val",0);
                    if (!makeupData.eyelineTex.equals("none")){
                        String filePath = "eyes_eyeline/" + makeupData.eyelineTex;
                        int eyelineid = makeupData.eyelineTid;
                        int eyelineVal = makeupData.eyelineVal;
                        // The first setEye argument selects the eye layer used by the blocks
                        // below: 1 eyeline, 3 eyelid, 2 eyelash, 4 eyeshadow, 5 eyeball.
                        eyesDeco.setEye(1,eyelineid,filePath,eyelineVal);
                    }

                    // These JSON keys are spelled "eyedlid", and the folder is "eyes_eyedlid/".
                    makeupData.eyelidTex = dataObj.optString("eyedlid_tex","");
                    makeupData.eyelidTid = dataObj.optInt("eyedlid_tid",0);
                    makeupData.eyelidVal = dataObj.optInt("eyedlid_val",0);
                    if (!makeupData.eyelidTex.equals("none")){
                        String filePath = "eyes_eyedlid/" + makeupData.eyelidTex;
                        int eyelidid = makeupData.eyelidTid;
                        int eyelidVal = makeupData.eyelidVal;
                        eyesDeco.setEye(3,eyelidid,filePath,eyelidVal);
                    }

                    makeupData.eyelashTex = dataObj.optString("eyelash_tex","");
                    makeupData.eyelashTid = dataObj.optInt("eyelash_tid",0);
                    makeupData.eyelashVal = dataObj.optInt("eyelash_val",0);
                    if (!makeupData.eyelashTex.equals("none")){
                        String filePath = "eyes_eyelash/" + makeupData.eyelashTex;
                        int id = makeupData.eyelashTid;
                        int eyelashVal = makeupData.eyelashVal;
                        eyesDeco.setEye(2,id,filePath,eyelashVal);
                    }

                    makeupData.eyeshadowTex = dataObj.optString("eyeshadow_tex","");
                    makeupData.eyeshadowTid = dataObj.optInt("eyeshadow_tid",0);
                    makeupData.eyeshadowVal = dataObj.optInt("eyeshadow_val",0);
                    if (!makeupData.eyeshadowTex.equals("none")){
                        String filePath = "eyes_shadow/" + makeupData.eyeshadowTex;
                        int eyeshadId = makeupData.eyeshadowTid;
                        int eyeshadowVal = makeupData.eyeshadowVal;
                        eyesDeco.setEye(4,eyeshadId,filePath,eyeshadowVal);
                    }

                    makeupData.eyeballTex = dataObj.optString("eyeball_tex", "");
                    makeupData.eyeballTid = dataObj.optInt("eyeball_tid", 0);
                    makeupData.eyeballVal = dataObj.optInt("eyeball_val", 0);
                    if (!makeupData.eyeballTex.equals("none")){
                        String filePath = "eyes_eyeball/" + makeupData.eyeballTex;
                        int eyeballId = makeupData.eyeballTid;
                        int eyeballVal = makeupData.eyeballVal;
                        eyesDeco.setEye(5,eyeballId,filePath,eyeballVal);
                    }
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
                
                // True is returned whether or not parsing failed, so completion is always reported
                // as success.
                return true;
            }
			
			// Hides the dialog, ends the native editor, reads the photo back into photoBitmap,
			// then notifies the listener.
			protected void onItemLoaded(Boolean result)
			{
				super.onPostExecute(result);
				hideLoading();
				NativeFunc.onEndEditor(1);
				Helpers.nativeGetPhoto(photoBitmap, 1);
				if(listener != null)
				{
					listener.onLoadFinished();
				}
			}
			
		}.execute();
	}

	/**
	 * Same flow as loadYoulookItem, but it applies a native curve filter and cosplay and hair
	 * layers instead of face makeup.
	 */
	public void loadCosplayItem(final int id, final String path)
	{
		Log.d("Mera_Makeup_Ka_View", "# doLoadCosplayItem... " + path);
		
		new AsyncTask<Void, Void, Boolean>(){
	            
            @Override
            protected Boolean doInBackground(Void... arg0)
            {
            	return parseCosplayData(arg0);
            }
            
            @Override
            protected void onPostExecute(Boolean result)
            {
                onCosplayLoaded(result);
            }

            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
                
                resetAll();
                NativeFunc.onStartEditor(20);
                showLoading("Loading");
            }
            
            protected Boolean parseCosplayData(Void... params)
            {
            	try
                {
                    byte[] bytes= ResMgr.getDataPath(path);
                    String jsonData = new String(bytes);
                    JSONObject dataObj = new JSONObject(jsonData);
                    
                    makeupData.id = id;
                    makeupData.name = dataObj.optString("name","");
                    makeupData.type = dataObj.optString("type","");

                    makeupData.filterName = dataObj.optString("filter_name","");
                    makeupData.filterVal = dataObj.optInt("filter_val",0);
                    if (!makeupData.filterName.equals("none")){
                        // The percent becomes a 0..255 strength, truncated; e.g. 50 gives 127.5,
                        // which becomes 127.
                        int filterValue = (int) (makeupData.filterVal / 100.0 * 255.0);
                        String fileName = String.format("beauty_curves/%s", makeupData.filterName);
                        Bty_Makeup_PPP.nativeCurveFilter(fileName, filterValue);
                    }
                    // The curve result is read back into photoBitmap before the cosplay layers are
                    // added.
                    Helpers.nativeGetPhoto(photoBitmap, 3);

                    makeupData.cosEyesTex = dataObj.optString("cos_eyes_tex","");
                    makeupData.cosEyesTid = dataObj.optInt("cos_eyes_tid",0);
                    makeupData.cosEyesVal = dataObj.optInt("cos_eyes_val",0);
                    if (!makeupData.cosEyesTex.equals("none")){
                        String filePath = "cosplay_eyes/" + makeupData.cosEyesTex;
                        int id = makeupData.cosEyesTid;
                        int itemVal = makeupData.cosEyesVal;
                        // The first loadItem argument selects the cosplay layer used by the blocks
                        // below: 1 eyes, 2 lips, 3 draw, 4 hallo.
                        cosplayDeco.loadItem(1, id, filePath, itemVal);
                    }

                    makeupData.cosLipsTex = dataObj.optString("cos_lips_tex","");
                    makeupData.cosLipsTid = dataObj.optInt("cos_lips_tid",0);
                    makeupData.cosLipsVal = dataObj.optInt("cos_lips_val",0);
                    if (!makeupData.cosLipsTex.equals("none")){
                        String filePath = "cosplay_lips/" + makeupData.cosLipsTex;
                        int id = makeupData.cosLipsTid;
                        int itemVal = makeupData.cosLipsVal;
                        cosplayDeco.loadItem(2, id, filePath, itemVal);
                    }

                    makeupData.cosDrawTex = dataObj.optString("cos_draw_tex","");
                    makeupData.cosDrawTid = dataObj.optInt("cos_draw_tid",0);
                    makeupData.cosDrawVal = dataObj.optInt("cos_draw_val",0);
                    if (!makeupData.cosDrawTex.equals("none")){
                        String filePath = "cosplay_draw/" + makeupData.cosDrawTex;
                        int id = makeupData.cosDrawTid;
                        int itemVal = makeupData.cosDrawVal;
                        cosplayDeco.loadItem(3, id, filePath, itemVal);
                    }

                    makeupData.cosHalloTex = dataObj.optString("cos_hallo_tex","");
                    makeupData.cosHalloTid = dataObj.optInt("cos_hallo_tid",0);
                    makeupData.cosHalloVal = dataObj.optInt("cos_hallo_val",0);
                    if (!makeupData.cosHalloTex.equals("none")){
                        String filePath = "cosplay_hallo/" + makeupData.cosHalloTex;
                        int id = makeupData.cosHalloTid;
                        int itemVal = makeupData.cosHalloVal;
                        cosplayDeco.loadItem(4, id, filePath, itemVal);
                    }

                    makeupData.hairTex = dataObj.optString("hair_tex","");
                    makeupData.hairTid = dataObj.optInt("hair_tid",0);
                    makeupData.hairColor = dataObj.optInt("hair_color",0);
                    if (!makeupData.hairTex.equals("none")){
                        String fileName = makeupData.hairTex;
                        int id = makeupData.hairTid;
                        int colorVal = makeupData.hairColor;
                        // The hair file name is passed as read, with no folder prefix added.
                        hairDeco.setHairStyle(id, fileName, colorVal);
                    }
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
                
                // As in the other loader, true is returned even after a caught failure.
                return true;
            }
                    	
			// Hides the dialog and stores photoBitmap back to the native side under index 1 before
			// the listener is told.
			protected void onCosplayLoaded(Boolean result)
            {
                super.onPostExecute(result);
                hideLoading();
                Helpers.nativeSetPhoto(photoBitmap, 1);
                if(listener != null)
                {
                    listener.onLoadFinished();
                }
            }
		
		}.execute();
	}	
	
	/**
	 * Paints the six layer helpers into photoBitmap itself, in the same order as onDraw, using
	 * each helper's photo-space drawing; the face overlay and twinkle are not included. A Canvas
	 * needs a mutable bitmap, so an immutable photo throws and the failure is caught.
	 */
	public void renderToBitmap()
    {
        try
        {	  
            Canvas canvas = new Canvas(photoBitmap);
			
            lipsDeco.redraw(canvas);
            browDeco.drawMatrixed(canvas);
            eyesDeco.drawInPhotoSpace(canvas);
            cosplayDeco.drawMapped(canvas);
            hairDeco.drawHairPreview(canvas);
            toneDeco.redraw(canvas);
            			
            if(frameCover != null)
            {
            	// Here the cover is stretched over the full bitmap, not the on-screen photo
            	// rectangle.
            	RectF mRect = new RectF(0, 0, photoBitmap.getWidth(), photoBitmap.getHeight());
	        	canvas.drawBitmap(frameCover, coverRect, mRect, paint);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
	
	/**
	 * The active helper sees the event first; the pan and zoom handling below then runs in every
	 * mode, so both react to the same touch.
	 */
	public void handleTouch(MotionEvent event)
	{
		if(isLipsMode())
		{
			lipsDeco.onTouchEvent(event);
		}
		else if(isBrowMode())
		{
			browDeco.handleTouch(event);
		}
    	else if(isEyesMode())
    	{
    		eyesDeco.onTouchEvent(event);
    	}
    	else if(isFaceMode())
    	{
    		faceDeco.handleTouch(event);
    	}
    	else if(isHairMode())
    	{
    		hairDeco.onTouchEvent(event);
    	}
    	else if(isToneMode())
    	{
    		toneDeco.onTouchEvent(event);
    	}
    	else if(isCosplayMode())
    	{
    		cosplayDeco.onTouchEvent(event);
    	}
		
		try
		{
			// Masking removes the pointer index bits so that the second finger's down and up
			// events match their cases.
			switch (event.getAction() & MotionEvent.ACTION_MASK) 
	        {
	            case MotionEvent.ACTION_DOWN:   // first finger down only
	                savedMatrix.set(userMatrix);
	                downPoint.set(event.getX(), event.getY());
	                hideHint();
	                
	                touchMode = 1; // movement mode
	                break;
	            case MotionEvent.ACTION_UP:
	            case MotionEvent.ACTION_POINTER_UP:
	                //re-center when not zoomed in
	            	
	                if(getScale() <= 1.0f)
					{
	                	center(true, true);
	            		updateMatrix();
					}
	            	 
	                touchMode = 0;
	                break;
	            case MotionEvent.ACTION_POINTER_DOWN: // second finger down
	                pinchDistance = getPinchDistance(event); // calculates the starting distance
	                // Pinch mode starts only when the fingers are more than 10 px apart, which
	                // keeps the later division by this distance away from tiny values.
	                if (pinchDistance > 10f) 
	                {
	                    savedMatrix.set(userMatrix);
	                    downPoint.set(event.getX(0), event.getY(0));
	                    computeMidpoint(midPoint, event);
	                    touchMode = 2; // pinch mode
	                }
					startAngle = getRotationAngle(event);
	                break;
	            case MotionEvent.ACTION_MOVE:
	                // one finger only
	            	if (touchMode == 1) // movement mode
	                {
	                	
	                }
	                else if (touchMode == 2) 
	                { // two fingers: pinch zoom
	                    float newdist = getPinchDistance(event);
	                    if (newdist > 10f)
	                    {
	                        // The scale is relative to the start distance; e.g. fingers moving
	                        // from 100 px to 150 px apart give 1.5.
	                        float scale = newdist/pinchDistance;
	                        userMatrix.set(savedMatrix); // restore the original matrix
	                        
	                        // The pan offset is the first finger's movement since the pinch began.
	                        // It is applied before the scale about the pinch-start midpoint.
	                        float x1 = event.getX(0) - downPoint.x;
    	                    float y1 = event.getY(0) - downPoint.y;
	    	                 
	    	                userMatrix.postTranslate(x1, y1);
	                        userMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
	                        setImageMatrix(getPhotoMatrix());
	                    	updateMatrix();
	                    }
	                }
	                break;
	        }
			
			invalidate();
			
			if(getParent() != null)
			{
				((ViewGroup)getParent()).invalidate();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Straight-line distance between the first two pointers; e.g. (0,0) and (30,40) give 50. The
	 * event must hold two pointers.
	 */
	private float getPinchDistance(MotionEvent event) 
    {
        double x = event.getX(0) - event.getX(1);
        double y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Writes the average of the first two pointers into the given point, e.g. (0,0) and (30,40)
     * give (15,20).
     */
    private void computeMidpoint(PointF point, MotionEvent event) 
    {
    	float x = (event.getX(0) + event.getX(1)) / 2.0f;
        float y = (event.getY(0) + event.getY(1)) / 2.0f;
        point.set(x, y);
    }
    
    /**
     * The angle of the line from the second pointer to the first, in degrees from -180 to 180, via
     * atan2.
     */
    private float getRotationAngle(MotionEvent me) 
    {
        double deltaX = (me.getX(0) - me.getX(1));
        double deltaY = (me.getY(0) - me.getY(1));
        double radians = Math.atan2(deltaY, deltaX);
        return (float)Math.toDegrees(radians);
    }
    
    /**
     * Built on first use and reused after that; it cannot be cancelled by the user, so hideLoading
     * must be called.
     */
    private Dialog loadingDialog = null;
    public void showLoading(String message)
    {
        if(loadingDialog == null)
        {
        	loadingDialog = new Dialog(context,R.style.Theme_Dialog);
        	loadingDialog.setContentView(R.layout.loading_panel);
        	loadingDialog.setCancelable(false);
        }
        
        loadingDialog.show();
    }
    
    /**
     * Does nothing if the dialog was never shown.
     */
    public void hideLoading()
    {
        if(loadingDialog != null)
        {
            loadingDialog.dismiss();
        }
        
    }
}

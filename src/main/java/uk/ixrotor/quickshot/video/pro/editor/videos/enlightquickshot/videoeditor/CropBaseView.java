package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.widget.ImageView;

/**
 * ImageView base of the photo view and the crop view. The photo is drawn through
 * baseMatrix (fits the whole bitmap centred in the view) followed by userMatrix (the user's
 * pan and zoom). Touches are not consumed here; the screens forward them to handleTouch.
 */
public class CropBaseView extends ImageView
{
	/**
	 * Callbacks of the views: the photo view reports matrix changes and a finished look load,
	 * the crop view reports photo (matrix) changes.
	 */
	public interface EditListener
	{
		default void onMatrixUpdated() {}
		default void onPhotoChanged() {}
		void onLoadFinished();
	}

	public Bitmap photoBitmap = null;
	public Matrix baseMatrix = new Matrix();
	public Matrix userMatrix = new Matrix();
	public EditListener listener = null;
	private float[] matrixValues = new float[9];

	public CropBaseView(Context context)
	{
		super(context);
		// Only the MATRIX scale type makes setImageMatrix take effect.
		setScaleType(ScaleType.MATRIX);
	}

	/**
	 * Shows bmp fitted to the view; resetZoom drops the user's pan and zoom. Once the view has a
	 * size, initCropArea() runs for the new photo.
	 */
	public void setPhoto(Bitmap bmp, boolean resetZoom)
	{
		photoBitmap = bmp;
		if(resetZoom)
		{
			userMatrix.reset();
		}
		setImageBitmap(bmp);
		// This does nothing until the view has a size. onSizeChanged fits the photo later.
		fitPhoto();
	}

	/** Product of base and user matrix, from bitmap pixels to view coordinates (a new copy). */
	public Matrix getPhotoMatrix()
	{
		Matrix m = new Matrix(baseMatrix);
		// The base is applied first, so the user's pan in userMatrix is in view pixels.
		m.postConcat(userMatrix);
		return m;
	}

	public float getMatrixScale(Matrix m)
	{
		m.getValues(matrixValues);
		// Length of the first column, which reads the same under rotation. For example, scale 2
		// turned 90° gives MSCALE_X 0 and MSKEW_Y 2, so the result is 2. One shared array is
		// reused for every call.
		return (float)Math.hypot(matrixValues[Matrix.MSCALE_X], matrixValues[Matrix.MSKEW_Y]);
	}

	/** The user's zoom over the fitted size: 1 means not zoomed. */
	public float getScale()
	{
		return getMatrixScale(userMatrix);
	}

	/**
	 * Pans the photo so that on each asked axis it is centred when smaller than the view, or
	 * leaves no empty border when larger.
	 */
	public void center(boolean horizontal, boolean vertical)
	{
		if(photoBitmap == null)
		{
			return;
		}
		RectF r = new RectF(0, 0, photoBitmap.getWidth(), photoBitmap.getHeight());
		getPhotoMatrix().mapRect(r);
		float dx = 0, dy = 0;
		if(horizontal)
		{
			dx = centerDelta(r.left, r.right, getWidth());
		}
		if(vertical)
		{
			dy = centerDelta(r.top, r.bottom, getHeight());
		}
		// Only userMatrix moves. baseMatrix stays the fitted one.
		userMatrix.postTranslate(dx, dy);
		setImageMatrix(getPhotoMatrix());
	}

	private static float centerDelta(float start, float end, int size)
	{
		if(end - start < size)
		{
			// Centres a smaller photo. For example, a photo spanning 100..500 in a 1000-wide view
			// gets (1000 - 400) / 2 - 100 = 200, so it ends at 300..700.
			return (size - (end - start)) / 2 - start;
		}
		// A larger photo closes the gap on the start side first, then on the end side.
		if(start > 0)
		{
			return -start;
		}
		if(end < size)
		{
			return size - end;
		}
		return 0;
	}

	/** Hook run after the photo was fitted to the view. */
	public void initCropArea()
	{
	}

	private void fitPhoto()
	{
		if(photoBitmap == null || getWidth() == 0 || getHeight() == 0)
		{
			return;
		}
		float w = photoBitmap.getWidth(), h = photoBitmap.getHeight();
		// The smaller ratio keeps the whole bitmap visible. For example, 2000x1000 in a 1000x1000
		// view scales by 0.5 and is shifted down by 250.
		float scale = Math.min(getWidth() / w, getHeight() / h);
		baseMatrix.reset();
		baseMatrix.postScale(scale, scale);
		baseMatrix.postTranslate((getWidth() - w * scale) / 2, (getHeight() - h * scale) / 2);
		setImageMatrix(getPhotoMatrix());
		// Runs only after a successful fit, so the crop area always sees a sized view and a photo.
		initCropArea();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		fitPhoto();
	}
}

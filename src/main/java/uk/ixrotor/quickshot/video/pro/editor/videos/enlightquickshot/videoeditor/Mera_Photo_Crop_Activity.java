/*
 * Lets the user crop, rotate and flip one photo, then writes the result as a PNG in the cache
 * directory and returns that file's path to the caller. onCreate builds the crop view and picks
 * the image source: the intent's data URI, a "PhotoFile" extra, or a gallery pick whose answer
 * arrives in onActivityResult. loadPhoto decodes the image on a background task and hands it to
 * the crop view. The tool buttons change the crop mode or replace or alter the shared bitmap
 * field. Done sends the crop rectangle to saveCrop, which writes the file, sets the result and
 * closes the screen.
 */
package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.BitmapHelper;
import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.Log;
import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.UriToUrl;

public class Mera_Photo_Crop_Activity extends Activity {
	
	
    /**
     * Static reference set in onCreate; the crop view, UriToUrl and the toasts use it as their
     * Context.
     */
    public static Mera_Photo_Crop_Activity activity   	= null;
    
	private Bitmap					bitmap				= null;
	private MCropView				cropView			= null;
	/**
	 * Fixed file name, so each save overwrites the previous crop.
	 */
	private String					tempPath			= null;
	private boolean					hasPendingResult	= false;
	private ProgressDialog			progressDialog		= null;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_photo);
        // Must be set before setupViews, because setupViews builds the crop view with this static
        // reference.
        activity 			= this;
        tempPath			= getCacheDir()+"/TempCrop";
        setupViews();
        try {
        	Intent intent		= getIntent();
        	// Missing extras are replaced by an empty bundle, so the lookups below return null
        	// instead of throwing.
        	Bundle b 			= intent.getExtras() != null ? intent.getExtras() : new Bundle();
            String type			= (String)b.get("EditTool");
            // Only the value "1" makes the tool row visible; any other value or none leaves it as
            // the layout defines it.
            if (type!=null && type.equals("1")) { 
            	ViewGroup toolView  = (ViewGroup) findViewById(R.id.crop_tools_layout);
            	toolView.setVisibility(View.VISIBLE);
            }
        	Uri imageUri 		= intent.getData();
        	if (imageUri!=null) {
        		loadPhoto(imageUri, null);
        	} else {
                String photoFile	= (String)b.get("PhotoFile");
            	if (photoFile!=null) { 
            		loadPhoto(null, photoFile);
            	} else {
            		// Fallback when no image was supplied; the chosen image comes back in
            		// onActivityResult under request code 3010.
            		Intent pickIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            		startActivityForResult(pickIntent, 3010);
            	}
        	}
        } catch (Exception e) {
            e.printStackTrace();
        }
    } 
 
	public void setupViews() {
		cropView				= new MCropView(Mera_Photo_Crop_Activity.activity);
    	ViewGroup cropLayout 	= (ViewGroup) findViewById(R.id.crop_image_view_layout);
    	RelativeLayout.LayoutParams params 	= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    	params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        cropLayout.addView(cropView, params);
		ViewGroup  hliteLayer 	= (ViewGroup) findViewById(R.id.crop_highlight_layer);
		hliteLayer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		final Button b1 = (Button) findViewById(R.id.crop_action_mode_custom);
		b1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The crop view's tag holds the mode button that is highlighted now. Each mode
				// button resets that button's background, highlights itself, stores itself as the
				// tag and sets its mode: custom 0, 1:1 1, 16:9 2, 3:2 3, 4:3 4.
				Button lastModeButton = (Button)cropView.getTag();
	    		if (lastModeButton!=null) lastModeButton.setBackgroundResource(R.drawable.selectbox1_normal);
				b1.setBackgroundResource(R.drawable.selectbox2_highlight);
				cropView.setTag(b1);
		    	cropView.setCropMode(0);
			}
		});
		final Button b2 = (Button) findViewById(R.id.crop_action_mode_1_1);
		b2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Button lastModeButton = (Button)cropView.getTag();
	    		if (lastModeButton!=null) lastModeButton.setBackgroundResource(R.drawable.selectbox1_normal);
				b2.setBackgroundResource(R.drawable.selectbox2_highlight);
				cropView.setTag(b2);
		    	cropView.setCropMode(1);
			}
		});
		final Button b3 = (Button) findViewById(R.id.crop_action_mode_16_9);
		b3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Button lastModeButton = (Button)cropView.getTag();
	    		if (lastModeButton!=null) lastModeButton.setBackgroundResource(R.drawable.selectbox1_normal);
				b3.setBackgroundResource(R.drawable.selectbox2_highlight);
				cropView.setTag(b3);
		    	cropView.setCropMode(2);
			}
		});
		final Button b4 = (Button) findViewById(R.id.crop_action_mode_3_2);
		b4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Button lastModeButton = (Button)cropView.getTag();
	    		if (lastModeButton!=null) lastModeButton.setBackgroundResource(R.drawable.selectbox1_normal);
				b4.setBackgroundResource(R.drawable.selectbox2_highlight);
				cropView.setTag(b4);
		    	cropView.setCropMode(3);
			}
		});
		final Button b5 = (Button) findViewById(R.id.crop_action_mode_4_3);
		b5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Button lastModeButton = (Button)cropView.getTag();
	    		if (lastModeButton!=null) lastModeButton.setBackgroundResource(R.drawable.selectbox1_normal);
				b5.setBackgroundResource(R.drawable.selectbox2_highlight);
				cropView.setTag(b5);
		    	cropView.setCropMode(4);
			}
		});
		// Starts with the 1:1 button as the selected one, so the first press of another mode
		// button resets the 1:1 button's background.
		cropView.setTag(b2);
		ImageButton rotateCwButton = (ImageButton) findViewById(R.id.crop_action_rotate_cw_90);
		rotateCwButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Rotation makes a new bitmap. The old one is recycled only when rotation returned
				// a result, so a failed rotation keeps the current image on screen.
				Bitmap rotated = BitmapHelper.getRotate(bitmap, 90.0f);
				if (rotated!=null) {
					if (bitmap!=null) { bitmap.recycle(); }
					bitmap = rotated;
					cropView.setImage(bitmap);
				}
			}
		});
		ImageButton rotateCcwButton = (ImageButton) findViewById(R.id.crop_action_rotate_ccw_90);
		rotateCcwButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bitmap rotated = BitmapHelper.getRotate(bitmap, -90.0f);
				if (rotated!=null) {
					if (bitmap!=null) { bitmap.recycle(); }
					bitmap = rotated;
					cropView.setImage(bitmap);
				}
			}
		});
		ImageButton flipHButton = (ImageButton) findViewById(R.id.crop_action_flip_h);
		flipHButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The return value is not kept and the view only redraws, so the flip must change
				// the same bitmap object the view already holds.
				BitmapHelper.flipH(bitmap);
				cropView.invalidate();
			}
		});
		ImageButton flipVButton = (ImageButton) findViewById(R.id.crop_action_flip_v);
		flipVButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BitmapHelper.flipV(bitmap);
				cropView.invalidate();
			}
		});
        Button doneButton = (Button)findViewById(R.id.crop_tools_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The rectangle may be null; saveCrop then writes the whole bitmap uncropped.
				Rect rect  = cropView.getCropRect();
				saveCrop(bitmap, rect);
			}
		});
	}
	
	
	@Override 
	protected void onStart() { // called after onCreate
		super.onStart(); 
	}  
	
    @Override
    protected void onStop() {
    	super.onStop();
    }
    
	@Override
	protected void onResume() {
		super.onResume();
		Log.d("Mera_Photo_Crop_Activity", "## onResume().....");
	}
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode==3010) {
			// A cancelled pick closes the screen.
			if (resultCode == RESULT_OK) {
				// Loads the picked image through the same URI path as an image passed in the
				// launching intent.
				Uri imageUri = data.getData();
				loadPhoto(imageUri, null);
			} else {
				finish();
			}
		}
	}
	 
	@Override 
	public boolean onTouchEvent(MotionEvent ev) {
		// Touches reach the crop view before the default handling, so the crop view sees every
		// event the activity gets.
		cropView.handleTouch(ev);
		return super.onTouchEvent(ev);
	}
	 
	
	public void loadPhoto(final Uri uri, final String path) {
		Log.d("Mera_Photo_Crop_Activity", "# addNewPhoto  fileURI = "+uri);
		// Untyped AsyncTask; the cast to Void[] in doInBackground works because execute is called
		// with a Void array.
		new AsyncTask() {
			String label = "";  
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showProgress("Loading...  ");
			}
			@Override
			protected Object doInBackground(Object... params)  {
				return decodeInBackground((Void[]) params);
			}    
			@Override  
			protected void onPostExecute(Object result)  {
				onLoaded((Bitmap)result);
			}    
			protected Bitmap decodeInBackground (Void... voids)  {
				Bitmap decodeBitmap = null;
				try {
					if (uri!=null) {
						// The decoder is given the limits 1200 and 1500, the same for URIs and
						// files.
						decodeBitmap = BitmapHelper.decodeBitmapFromURI(uri, 1200, 1500); 
					} else {
						decodeBitmap = BitmapHelper.decodeBitmapFromFile(path, 1200, 1500); 
					}
					String url = null;
					// Orientation is read from a path: a URI is resolved through UriToUrl, and a
					// file uses its own path. With no path the decoded bitmap is returned without
					// orientation handling.
					if (uri!=null) url = UriToUrl.get(Mera_Photo_Crop_Activity.activity, uri);
					else { url = path; }
					if (url!=null) {
						Bitmap oriBitmap = BitmapHelper.modifyOrientation(decodeBitmap, url);
						return oriBitmap;
					}
					return decodeBitmap;
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Any exception gives null, and onLoaded then shows an error and closes the
				// screen.
				return null;
			}
			// Runs on the main thread through onPostExecute, so it is safe to touch the views
			// here.
			protected void onLoaded (Bitmap bitmap)  {
				super.onPostExecute(bitmap);
				hideProgress();
				if (bitmap!=null) {
					// The parameter shadows the field, so the field is set through the outer class
					// reference.
					Mera_Photo_Crop_Activity.this.bitmap = bitmap;
					cropView.setImage(Mera_Photo_Crop_Activity.this.bitmap);
				} else {
					Toast.makeText(Mera_Photo_Crop_Activity.activity, "Error occurred!", Toast.LENGTH_LONG).show();
					finish();
				}
			}
		}.execute(new Void[0]);
	}
	
	
	public void saveCrop(final Bitmap targetBitmap, final Rect cropRect) {
		Log.d("Mera_Photo_Crop_Activity", "# doSaveCropBitmap...");
		new AsyncTask() {
			String label = "";  
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showProgress("Loading...  ");
			}
			@Override
			protected Object doInBackground(Object... params)  {
				return saveInBackground((Void[]) params);
			}    
			@Override  
			protected void onPostExecute(Object result)  {
				onSaved((Boolean)result);
			}    
			protected Boolean saveInBackground (Void... voids)  {
				Boolean success = false;
				try {
					if (cropRect!=null) {
						// The cropped copy is recycled once written; the source bitmap is recycled
						// later, in onSaved.
						Bitmap croppedBitmap = Mera_Photo_Crop_Activity.this.cropBitmap(targetBitmap, cropRect);
						BitmapHelper.saveBitmapPNG(croppedBitmap, tempPath);
						croppedBitmap.recycle();
					} else {
						BitmapHelper.saveBitmapPNG(targetBitmap, tempPath);
					}
					success = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				return success;
			}
			protected void onSaved (Boolean success)  {
				super.onPostExecute(success);
				hideProgress();
				// The view is hidden before the source bitmap is recycled, so it no longer draws
				// that bitmap.
				cropView.setVisibility(View.GONE);
				if (targetBitmap != null) targetBitmap.recycle();
				if (success) {
					Intent intent = new Intent();
					// The caller reads the saved file's location from the "FilePath" extra.
					intent.putExtra("FilePath", tempPath);
					setResult(Activity.RESULT_OK, intent);
				} else {
					Toast.makeText(Mera_Photo_Crop_Activity.activity, "Error occurred!", Toast.LENGTH_LONG).show();
				}
				// The screen closes on failure too; the result is then not set here and stays at
				// the default cancelled result.
				finish();
			}
		}.execute(new Void[0]);
	}

	
    /**
     * Copies the srcRect part of the source into a new bitmap of the same config, placed at the
     * origin. For example, the rect (100, 50, 500, 350) gives a 400×300 bitmap. If allocation or
     * drawing throws, the error is caught here and the method returns null or an incompletely
     * drawn bitmap.
     */
    public Bitmap cropBitmap(Bitmap srcImgBitmap, Rect srcRect) {
    	Bitmap dstImgBitmap = null;
    	try { 
        	int w = srcRect.width();
        	int h = srcRect.height();
        	dstImgBitmap 		= Bitmap.createBitmap(w, h, srcImgBitmap.getConfig());
            Canvas canvas 		= new Canvas(dstImgBitmap);
        	Rect  dstRect = new   Rect(0, 0, w, h);
            canvas.drawBitmap(srcImgBitmap, srcRect, dstRect, null);
    	} catch (OutOfMemoryError e) {
    		e.printStackTrace();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return dstImgBitmap;
    }
    
    
    public void showProgress(String msg) {
    	// The dialog is made once and reused; later calls only change its message. It cannot be
    	// cancelled, so it stays until hideProgress.
    	if (progressDialog==null) {
    		progressDialog = new ProgressDialog(this);
        	progressDialog.setIndeterminate(true);
        	progressDialog.setCancelable(false);
    	}
    	progressDialog.setMessage(msg);
    	progressDialog.show();
    }
    
    public void hideProgress() {
    	if (progressDialog!=null) {
    		progressDialog.dismiss();
    	}
    	// Clearing the field makes the next showProgress build a new dialog.
    	progressDialog = null;
    }
    
    
}

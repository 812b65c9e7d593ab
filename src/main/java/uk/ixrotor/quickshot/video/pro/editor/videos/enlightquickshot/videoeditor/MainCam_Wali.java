/*
 * Camera screen that shows a live preview through a GLSurfaceView tied to a TexImage; CameraHelper
 * opens the camera in onResume and releases it in onPause. The shutter button or either volume key
 * captures a JPEG. An AsyncTask then decodes it, rotates it, mirrors it when CameraHelper reports
 * a flip, and writes it as a PNG to a fixed file under the app's files directory. It then opens
 * MeraM_Studio with that path and closes this screen. The gallery button opens a system image
 * picker instead, and the chosen Uri is passed to MeraM_Studio, which again closes this screen.
 */
package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.texfilter.TexImage;

import java.io.File;

import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.AppUtil;
import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.BitmapHelper;
import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.Log;

public class MainCam_Wali extends Activity {

    // ==========================================================
    // Fields
    // ==========================================================
  public static MainCam_Wali instance = null;
  public final String TAG = "MainCam_Wali";

  private TextView titleView;
  private ViewGroup previewContainer;
  private TexImage texImage;
  private GLSurfaceView glView;

  private CameraHelper cameraHelper;
  /**
   * Set once in onCreate to a single fixed file, so each capture overwrites the previous one.
   */
  private String photoPath = null;
  private int pendingRequest = -1;
  public final int REQUEST_GALLERY = 3001;

  /**
   * Created by showProgress when it is missing or not showing, and reset to null by hideProgress.
   */
  private ProgressDialog progressDialog = null;
  private Dialog dialog = null;

  // ==========================================================
  // Methods
  // ==========================================================
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.activity_camearb);
    // Set before setupViews, which passes it to TexImage, GLSurfaceView and CameraHelper.
    instance = this;
    photoPath = getFilesDir().getAbsolutePath() + "/PicCam";       
    
    AppUtil.changeAppBrightness(instance, 0.6f);
    setupViews();  
  }
  
  
  public void setupViews() {
    this.titleView = (TextView) findViewById(R.id.page_title);
        
    // Full-size layout params, so the GL view fills the preview container.
    final ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    texImage = new TexImage(instance);
    glView = new GLSurfaceView(instance);
    texImage.setGLSurfaceView(glView);
    this.previewContainer = (ViewGroup) findViewById(R.id.preview_container);
    previewContainer.addView(glView, lp);  
    
    // The camera isn't opened here: onResume, which follows onCreate, calls setUpCamera, and
    // onPause releases it.
    cameraHelper = new CameraHelper(instance, texImage);
    ImageButton v;
    v = (ImageButton) findViewById(R.id.btn_switch_camera);
    v.setOnClickListener(new View.OnClickListener() {      
      @Override
      public void onClick(View v) {
        cameraHelper.switchCamera();
      }
    });
    
    v = (ImageButton) findViewById(R.id.btn_camera_gallery);
    v.setOnClickListener(new View.OnClickListener() {      
      @Override
      public void onClick(View v) {
        openGallery(REQUEST_GALLERY);   
      }
    });
        
    v = (ImageButton) findViewById(R.id.btn_camera_shutter);
    v.setOnClickListener(new View.OnClickListener() {      
      @Override
      public void onClick(View v) {
        takePicture();
      }
    });
  }

  
  
  public void openGallery(int requestCode) {
      try {
          // API 19 and later use the document picker, and older versions use ACTION_PICK on
          // external images; both report back through onActivityResult with requestCode.
          if(Build.VERSION.SDK_INT >= 19) {
              Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
              intent.addCategory(Intent.CATEGORY_OPENABLE);
              intent.setType("image/*");
              startActivityForResult(intent, requestCode);
          } else {
              Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
              startActivityForResult(intent, requestCode);
          }
      } catch(Exception e) {
          e.printStackTrace();
      }
  }
  
  
  
  /**
   * Only the JPEG callback does any work, since the shutter callback is empty and the raw callback
   * is null. If the camera isn't set up, the exception is caught and logged.
   */
  public void takePicture() {
    try {
      cameraHelper.camera.takePicture(new Camera.ShutterCallback() {
        
        @Override
        public void onShutter() {
        }
      }, null, new Camera.PictureCallback() {  
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
          // The flip flag is read when the picture arrives, so it matches the camera in use at
          // that moment.
          final boolean flip = cameraHelper.isFlipHorizontal();
          saveCameraImageAsync(photoPath, data, flip);
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      Log.d(TAG, "# onActivityResult");
      // Only a successful gallery pick is acted on; a cancel leaves this screen open.
      if(requestCode == REQUEST_GALLERY && resultCode == RESULT_OK) {
          Uri uri = data.getData();
          Intent intent = new Intent(instance, MeraM_Studio.class);
          intent.putExtra("Mode", "CAM_MAKEUP");
          intent.setData(uri);
          startActivity(intent);
          finish();
      }
      super.onActivityResult(requestCode, resultCode, data);
  }

  
  
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    try {
      int action = event.getAction();
      int keyCode = event.getKeyCode();  
      // Both volume keys are consumed on down and up, so they don't change the volume here; only
      // the down event takes a picture.
      switch (keyCode) {  
      case KeyEvent.KEYCODE_VOLUME_UP:  
        if (action == KeyEvent.ACTION_DOWN) {  
            takePicture();
        }
        return true;  
      case KeyEvent.KEYCODE_VOLUME_DOWN:         
        if (action == KeyEvent.ACTION_DOWN) {  
            takePicture();
        }
        return true;
      default:
        break;
      }
    } catch(Exception e) {
      e.printStackTrace();
    }
    return super.dispatchKeyEvent(event);  
  }
  
  @Override
  protected void onPause() {
      super.onPause();
      cameraHelper.releaseCamera();
      
  }

  @Override
  protected void onResume() {
      super.onResume();
      cameraHelper.setUpCamera();
  }

  @Override
  protected void onDestroy() {
      super.onDestroy();
      
  }
  

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if ( keyCode == KeyEvent.KEYCODE_BACK) {
        this.finish();
        return true;
    }
    return super.onKeyDown(keyCode, event);
  }
    
    
    
  /**
   * Posts to the UI thread through the static instance. It asks the media scanner to index the
   * file, then inserts it into MediaStore images when the insert flag is set and BitmapHelper
   * finds no existing content Uri for it.
   */
  private void scanMedia(final String path, final boolean mInsertToGallery) {
    MainCam_Wali.instance.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
            MediaScannerConnection.scanFile(getApplicationContext(),
              new String[] { path }, null, null);

          if (mInsertToGallery && !BitmapHelper.isExistContentUri(instance, new File(path))) {
              MediaStore.Images.Media.insertImage(
                  MainCam_Wali.this.getContentResolver(), path, "", "");
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
  }
  
  /**
   * Runs on the background thread. It decodes the JPEG with limits 1200 and 1500, rotates it 90
   * degrees (or -90 and then mirrors it when flip is set), saves it as PNG to sPath and recycles
   * both bitmaps. Any exception makes it return false.
   */
  public boolean decodeAndSave(final String sPath, byte[] data, boolean flip) {
    try {
      Bitmap decoded = BitmapHelper.decodeBitmapFromData(data, 1200, 1500);
      Matrix matrix = new Matrix();
      if (flip)
        matrix.postRotate(-90);
      else
        matrix.postRotate(90);
      Bitmap rotated = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true); 
      // The source is recycled as soon as the rotated copy exists, so only one full bitmap is held
      // during saving.
      decoded.recycle();
      if (flip) {
        BitmapHelper.flipH(rotated);
      }
      BitmapHelper.saveBitmapPNG(rotated, sPath);
      rotated.recycle();
      System.gc();
      return true;
    } catch(Exception e) {
      e.printStackTrace();
    }
    return false;
  }
  
  /**
   * The progress dialog shows on the UI thread, decodeAndSave runs in the background, and
   * finishSave runs back on the UI thread with its result.
   */
  public void saveCameraImageAsync(final String sPath, final byte[] data, final boolean flip) {
    Log.d(TAG, "# procSaveCameraImage...");
    new AsyncTask<Void, Void, Boolean>() {
        
          @Override
          protected void onPreExecute() {
              super.onPreExecute();
              showProgress("Loading...  ");
          }
          
          @Override
          protected Boolean doInBackground(Void... params) {
            return saveInBackground(params);
          }

          protected Boolean saveInBackground(final Void... params) {
            return decodeAndSave(sPath, data, flip);
          }

          @Override
          protected void onPostExecute(Boolean success) {
            finishSave(success);
          }

          protected void finishSave(Boolean b) {
              super.onPostExecute(b);
              hideProgress();
          
              if (!b) {
                Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG).show();
              } else {                
                Intent intent = new Intent(instance, MeraM_Studio.class);
                intent.putExtra("Mode", "INTERNAL");
                intent.putExtra("PhotoFile", sPath);
                startActivity(intent);      
              }
              // finish() runs on both outcomes, so a failed save shows the toast and then closes
              // the screen.
              finish();
          }
        
    }.execute();
  }
  
  
  /**
   * Builds a new indeterminate dialog when there is none or the old one is hidden; a dialog that
   * is already showing only gets its message updated.
   */
  public void showProgress(String msg) {
      if(this.progressDialog == null || (this.progressDialog != null && !this.progressDialog.isShowing())) {
         this.progressDialog = new ProgressDialog(this);
         this.progressDialog.setIndeterminate(true);
      }
      this.progressDialog.setMessage(msg);
      this.progressDialog.show();
  }
  

  /**
   * Dismisses any current dialog and clears the reference, so the next showProgress builds a fresh
   * one.
   */
  public void hideProgress() {
      if(this.progressDialog != null) {
          this.progressDialog.dismiss();    
      }
      this.progressDialog = null;
  }
  

}

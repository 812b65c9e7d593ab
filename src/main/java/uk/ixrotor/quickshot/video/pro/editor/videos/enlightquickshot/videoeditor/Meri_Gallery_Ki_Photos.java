/*
 * Lists picture files from the app's base folder in a three-column grid and lets the user view,
 * delete or share each one. onCreate sizes the cells, then loadPhotos fills the static photoFiles
 * list on a background thread. Only after that does it attach a PhotoAdapter, which reads the same
 * list for its count, paths and thumbnails. Tapping a cell opens ImageViewer, and a long press
 * opens an options dialog placed over the cell. Delete from that dialog goes through a
 * confirmation that removes the file, then the list entry, then the media store record.
 */
package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.cloud.FbMgr;
import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.AdsMgr;
import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.AppUtil;
import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.FbItem;
import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.Log;
import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.SysHelper;

@SuppressWarnings("deprecation")
public class Meri_Gallery_Ki_Photos extends Activity {

	/**
	 * Null until loadPhotos has finished. Long-press and delete only act on cells that exist once
	 * it is set.
	 */
	public PhotoAdapter adapter = null;

	public GridView gridView;
	/**
	 * Cell size in pixels, computed once in onCreate and applied to each newly inflated grid cell.
	 */
	public int columnWidth;
	public int columnHeight;

	private ProgressDialog progressDialog = null;
	private Dialog dialog = null;

	/**
	 * Static, so it outlives this activity. The adapter, the click handlers and the delete action
	 * all read it by grid position, and each load replaces the whole list.
	 */
	public static List<FbItem> photoFiles = new ArrayList<FbItem>();

	public static String logTag = "Meri_Gallery_Ki_Photos";
	/**
	 * Set in onCreate and used as the Context for intents, dialogs, toasts and the media scanner
	 * callback.
	 */
	public static Meri_Gallery_Ki_Photos instance = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.my_gallery_photos_screen);

		instance = this;

		// Three columns share the screen width left after 60dp is taken off. With a 1080px screen
		// and dp2Px(60) giving 180px, each cell is (1080 - 180) / 3 = 300px wide and 300 * 4 / 3 =
		// 400px tall.
		this.columnWidth = (Meri_Main_Launcher_Activity.screenWidth - AppUtil.dp2Px(60.0F)) / 3;
		this.columnHeight = this.columnWidth * 4 / 3;
		// FbMgr is given this activity as its context before the Facebook option in the long-press
		// dialog can post.
		FbMgr.setContext(instance);

		// The grid must exist before loadPhotos runs, because the load's completion step sets the
		// adapter on it.
		initLayout();
		loadPhotos();
	}

	@SuppressWarnings("deprecation")
	private void initLayout() {
		Log.d(logTag, "## initLayout... ");

		// Back
		((ViewGroup) findViewById(R.id.btnBack)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Back
		((Button) findViewById(R.id.btnHome)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// gridView
		gridView = (GridView) findViewById(R.id.gridView1);
		gridView.setFastScrollEnabled(true);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The click reads photoFiles directly. Any failure, such as an out-of-range
				// position, is swallowed and nothing opens.
				try {
					FbItem item = Meri_Gallery_Ki_Photos.photoFiles.get(position);
					String path = item.getPath();
					openViewer(position, path);
				} catch (Exception e) {
				}
			}
		});
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Meri_Gallery_Ki_Photos.this.showOptionsDialog(view, position);
				// Returning true consumes the long press, so no ordinary click follows it.
				return true;
			}
		});

	}

	public void openViewer(int position, String path) {
		// The position is sent as a string extra, so ImageViewer receives e.g. "5" rather than an
		// int, along with mode "Gallery" and the file path. Failures to start the viewer are
		// ignored.
		try {
			Intent i = new Intent(instance, ImageViewer.class);
			i.putExtra("Mode", "Gallery");
			i.putExtra("Position", "" + position);
			i.putExtra("PhotoFile", path);
			startActivity(i);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(logTag, "### onStart().....");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(logTag, "### onPause().....");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(logTag, "### onResume().....");

		ViewGroup adsView = (ViewGroup) findViewById(R.id.adView);
		// The banner is requested on every resume, not only once in onCreate.
		AdsMgr.showAdsBanner(instance, adsView);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;

		// Back is consumed here and simply finishes the screen. Every other key keeps the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			result = true;
			finish();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	public void loadPhotos() {
		Log.d(logTag, "## loadMeri_Gallery_Ki_Photos().....");

		// The task's String parameter and Bitmap result carry nothing: the work is filling
		// photoFiles, and onPostExecute always receives null.
		AsyncTask<String, Boolean, Bitmap> task = new AsyncTask<String, Boolean, Bitmap>() {

			@Override
			protected Bitmap doInBackground(String... params) {
				return this.loadPhotosInBackground(params);
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				this.onPhotosLoaded(result);
			}

			@Override
			protected void onPreExecute() {
				// Runs on the UI thread before the background step, so the spinner is up while
				// files are scanned.
				Meri_Gallery_Ki_Photos.this.showProgress("Loading...   ");
			}

			protected Bitmap loadPhotosInBackground(String... params) {
				System.gc();
				// Replaces the shared list with a fresh scan of the base folder. On the first load
				// no adapter is attached yet, so no view reads the list while it is swapped.
				Meri_Gallery_Ki_Photos.photoFiles = AppUtil.getPicFiles(Meri_Main_Launcher_Activity.baseFolder);
				return null;
			}

			protected void onPhotosLoaded(Bitmap result) {
				Meri_Gallery_Ki_Photos.this.hideProgress();
				// A new adapter is built after each load rather than notifying an old one, so the
				// grid reads the freshly assigned list.
				Meri_Gallery_Ki_Photos.this.adapter = new PhotoAdapter(Meri_Gallery_Ki_Photos.instance);
				Meri_Gallery_Ki_Photos.this.gridView.setAdapter(Meri_Gallery_Ki_Photos.this.adapter);
			}
		};

		task.execute(new String[] { "" });
	}

	@SuppressLint("NewApi")
	public void removeFromMediaStore(String path) {
		try {
			// From API 14 the path is scanned, and the content Uri the scanner returns is deleted
			// through the content resolver. A null Uri means nothing was indexed, so nothing is
			// deleted. Older versions instead broadcast a media-mounted intent for the file so the
			// index is refreshed. Errors are ignored.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				MediaScannerConnection.scanFile(instance, new String[] { path }, null,
						new MediaScannerConnection.OnScanCompletedListener() {
							@Override
							public void onScanCompleted(String path, Uri uri) {
								if (uri != null) {
									instance.getContentResolver().delete(uri, null, null);
								}
							}
						});
			} else {
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + path)));
			}
		} catch (Exception e) {
		}
	}

	public void showDeleteDialog(final int position) {
		Log.d(Meri_Gallery_Ki_Photos.logTag, "## showDeleteDialog().....");

		final Dialog dialog = new Dialog(Meri_Gallery_Ki_Photos.instance, R.style.MyDialogStyle);
		dialog.setContentView(R.layout.mera_popup_screen);

		TextView titleView = (TextView) dialog.findViewById(R.id.titleView);
		titleView.setText(" Delete photo?");

		TextView detailView = (TextView) dialog.findViewById(R.id.detailView);
		detailView.setText("Are you sure to delete this photo ?");
		detailView.setGravity(Gravity.LEFT);

		Button button = (Button) dialog.findViewById(R.id.btnHome);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		Button btnYes = (Button) dialog.findViewById(R.id.btnOk);
		btnYes.setVisibility(View.VISIBLE);
		btnYes.setText("Yes");
		btnYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog closes first, so it is gone whether the deletion succeeds or fails.
				dialog.dismiss();

				try {
					String path = Meri_Gallery_Ki_Photos.photoFiles.get(position).getPath();

					File file = new File(path);
					// File.delete returns false rather than throwing, so a failure is turned into
					// an exception here. The list, grid and media store are then left untouched
					// and only the error toast shows.
					if (!file.delete()) throw new IOException("Not deleted: " + path);
					// The list entry is removed only after the file is gone, and the adapter is
					// told so the grid loses that cell.
					Meri_Gallery_Ki_Photos.photoFiles.remove(position);
					Meri_Gallery_Ki_Photos.this.adapter.notifyDataSetChanged();

					removeFromMediaStore(path);
					Toast.makeText(Meri_Gallery_Ki_Photos.instance, "Deleted", Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					Toast.makeText(Meri_Gallery_Ki_Photos.instance, "Error occurred!", Toast.LENGTH_SHORT).show();
				}
			}
		});

		Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
		// This popup shows only the Yes and Close buttons; Cancel is hidden.
		btnCancel.setVisibility(View.GONE);

		Button btnClose = (Button) dialog.findViewById(R.id.btnClose);
		btnClose.setVisibility(View.VISIBLE);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	protected void showOptionsDialog(View v, final int position) {
		final Dialog dialog = new Dialog(this, R.style.MyDialogStyle);
		dialog.setContentView(R.layout.option_dialog_screen);
		dialog.setCanceledOnTouchOutside(true);
		// The path is captured once when the dialog opens, so view, share and post all act on the
		// file that was long-pressed.
		final String imageFile = photoFiles.get(position).getPath();

		View btnDelete = dialog.findViewById(R.id.btnDelete);
		btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Delete does not act directly; it opens the confirmation dialog for the same
				// position.
				showDeleteDialog(position);
				dialog.dismiss();
			}
		});

		View btnShow = dialog.findViewById(R.id.btnShow);
		btnShow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Meri_Gallery_Ki_Photos.this.openViewer(position, imageFile);
				dialog.dismiss();
			}
		});

		View btnInstagram = dialog.findViewById(R.id.instaButton);
		btnInstagram.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				SysHelper.shareToInstagram(instance, imageFile);
			}
		});

		View btnTwitter = dialog.findViewById(R.id.twitterButton);
		// The Twitter option is hidden and the Facebook one shown.
		btnTwitter.setVisibility(View.GONE);

		View btnFacebook = dialog.findViewById(R.id.facebookButton);
		btnFacebook.setVisibility(View.VISIBLE);
		btnFacebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();

				try {
					// Posting happens only when FbMgr reports a signed-in user. Otherwise a toast
					// asks the user to log in, and errors are printed rather than shown.
					if (FbMgr.isSignedIn()) {
						FbMgr.postPhotoToWall(imageFile, "Makeup Photo Editor - Makeover Studio");
					} else {
						Toast.makeText(instance, "Please login Facebook!", Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		View btnShare = dialog.findViewById(R.id.btnShare);
		btnShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SysHelper.sharePhotoChooser(instance, imageFile);
				dialog.dismiss();
			}
		});

		Button btnCancel = (Button) dialog.findViewById(R.id.btnHome);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// Puts the dialog's top-left corner at the screen position of the pressed cell, so the
		// menu opens over that cell.
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		final int[] screenPos = new int[2];
		v.getLocationOnScreen(screenPos);

		params.gravity = Gravity.LEFT | Gravity.TOP;
		params.x = screenPos[0];
		params.y = screenPos[1];
		dialog.show();
	}

	public void showProgress(String message) {
		// A dialog that is still showing is reused and only its message changes. A missing or
		// dismissed one is replaced by a new indeterminate spinner.
		if ((this.progressDialog == null) || (this.progressDialog.isShowing() == false)) {
			this.progressDialog = new ProgressDialog(this);
			this.progressDialog.setIndeterminate(true);
		}

		this.progressDialog.setMessage(message);
		this.progressDialog.show();
	}

	public void hideProgress() {
		if (this.progressDialog != null) {
			this.progressDialog.dismiss();
		}
		// Cleared even when already null, so the next showProgress starts a new dialog.
		this.progressDialog = null;
	}

	/**
	 * Caches a cell's child views in the cell's tag, so recycled cells skip findViewById.
	 */
	public class ViewHolder {
		ImageView image;
		ImageView checkMark;
		ProgressBar progressBar;
	}

	/**
	 * Grid adapter backed directly by the static photoFiles list. Its count and paths follow that
	 * list, so it must be notified after the list changes.
	 */
	public class PhotoAdapter extends BaseAdapter {
		public boolean showCheck = false;

		private Context context;
		private LayoutInflater inflater;
		private DisplayImageOptions options;

		public PhotoAdapter(Context context) {
			this.context = context;
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Thumbnails are cached in memory only, not on disk, and decoded as RGB_565, which
			// takes two bytes per pixel instead of four.
			this.options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(false).bitmapConfig(Bitmap.Config.RGB_565).build();
		}

		@Override
		public int getCount() {
			return Meri_Gallery_Ki_Photos.photoFiles.size();
		}

		@Override
		public Object getItem(int position) {
			// Items are file path strings, and ids are the positions themselves.
			return this.getPath(position);
		}

		public String getPath(int position) {
			FbItem item = Meri_Gallery_Ki_Photos.photoFiles.get(position);
			String selectedPath = item.getPath();
			return selectedPath;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;

			// Only a newly inflated cell gets the fixed column size and a new holder. Recycled
			// cells keep both from their first use.
			if (convertView == null) {
				convertView = this.inflater.inflate(R.layout.my_gallery_photo_item, null);
				convertView.setLayoutParams(new AbsListView.LayoutParams(Meri_Gallery_Ki_Photos.this.columnWidth, Meri_Gallery_Ki_Photos.this.columnHeight));

				holder = new ViewHolder();
				holder.image = (ImageView) convertView.findViewById(R.id.imageView1);
				holder.checkMark = (ImageView) convertView.findViewById(R.id.imageViewCheck);
				holder.progressBar = (ProgressBar) convertView.findViewById(R.id.holder_progress);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The position tag and check mark visibility are set on every call, since a recycled
			// cell may still carry another position's values.
			holder.image.setTag(Integer.valueOf(position));
			if (this.showCheck) {
				holder.checkMark.setVisibility(View.VISIBLE);
			} else {
				holder.checkMark.setVisibility(View.GONE);
			}

			String imageFile = photoFiles.get(position).getPath();

			ImageLoader.getInstance().displayImage("file://" + imageFile, holder.image, this.options,
					new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							super.onLoadingStarted(imageUri, view);
							holder.progressBar.setVisibility(View.VISIBLE);
							// Clearing the image when loading starts keeps a recycled cell from
							// briefly showing the previous photo while the spinner runs.
							holder.image.setImageDrawable(null);
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							// Hides the spinner once the bitmap has been loaded.
							holder.progressBar.setVisibility(View.GONE);
						}
					});

			return convertView;
		}
	}
}

/*
 * Wires the buttons of a settings and extras screen: help, about, rating, email support, legal
 * pages and Facebook sign-in; the Twitter and Instagram rows are hidden. The Facebook row's label
 * and buttons follow FbMgr's sign-in state. initLayout sets them from the current state, and a
 * sign-out click resets them directly. updateFbStatus switches them to the signed-in look when
 * login completes, and it is called from both the auth listener and onActivityResult. onResume
 * hands FbMgr this activity and a fresh listener every time, and shows the ad banner.
 */
package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.cloud.FbMgr;
import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.AdsMgr;
import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.AppShare;
import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.AppUtil;
import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.Log;
import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.SysHelper;

public class More_Opt_Screen extends Activity {
	/**
	 * Set in onCreate. The click handlers and FbMgr callbacks use it as the Context for toasts and
	 * intents.
	 */
	public static More_Opt_Screen instance = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("Meri_Main_Launcher_Activity", "## onCreate ...");
		setContentView(R.layout.more_opt_screen);
		instance = this;

		// Buttons are wired after setContentView, since each lookup needs the inflated layout.
		this.initLayout();
	}

	public void initLayout() {
		Log.d("Meri_Main_Launcher_Activity", "## initLayout ... ");
		ViewGroup btnBack = (ViewGroup) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Button btnHome = (Button) findViewById(R.id.btnHome);
		btnHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Facebook like
		ViewGroup btnFacebookLike = (ViewGroup) findViewById(R.id.btnFacebookLike);
		btnFacebookLike.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				SysHelper.showFacebookLike();
			}
		});

		// Google+1
		ViewGroup btnGplusLike = (ViewGroup) findViewById(R.id.btnGplus);
		btnGplusLike.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				SysHelper.showGPlusLike();
			}
		});

		// Twitter
		ViewGroup btnTwitterLike = (ViewGroup) findViewById(R.id.twitterButton);
		TextView tvTwitterName = (TextView) findViewById(R.id.tv_Twittername);
		Button btnTwitter = (Button) findViewById(R.id.btnTwitter);
		Button btnTwitterLogout = (Button) findViewById(R.id.btnTwitterLogout);
		// The Twitter row and all its controls are hidden, so none of them get click handlers.
		btnTwitterLike.setVisibility(View.GONE);
		tvTwitterName.setVisibility(View.GONE);
		btnTwitter.setVisibility(View.GONE);
		btnTwitterLogout.setVisibility(View.GONE);

		// Facebook
		ViewGroup facebookRow = (ViewGroup) findViewById(R.id.facebookButton);
		final TextView tvFacebookName = (TextView) findViewById(R.id.tv_Facebookname);
		final Button btnFacebook = (Button) findViewById(R.id.btnFacebook);
		final Button btnFacebookLogout = (Button) findViewById(R.id.btnFacebookLogout);
		// The row is forced visible, and its contents then follow whether FbMgr reports a
		// signed-in user. Signed in shows the user name, "Logout" and a visible second button;
		// signed out shows "Facebook", "Login" and hides that button.
		facebookRow.setVisibility(View.VISIBLE);
		if (FbMgr.isSignedIn()) {
			tvFacebookName.setText(FbMgr.getUserName());
			btnFacebook.setText("Logout");
			btnFacebookLogout.setVisibility(View.VISIBLE);
		} else {
			tvFacebookName.setText("Facebook");
			btnFacebook.setText("Login");
			btnFacebookLogout.setVisibility(View.GONE);
		}

		btnFacebook.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Both sign-in and sign-out need a connection. Without one only a toast appears
				// and the state is unchanged.
				if (!AppUtil.hasInternet()) {
					Toast.makeText(instance, "No Internet connection", Toast.LENGTH_SHORT).show();
					return;
				}

				// Signing out updates the row at once, while signing in only starts authorization.
				// The row changes later, when the auth listener or onActivityResult calls
				// updateFbStatus.
				if (FbMgr.isSignedIn()) {
					FbMgr.signOut();
					tvFacebookName.setText("Facebook");
					btnFacebook.setText("Login");
					btnFacebookLogout.setVisibility(View.GONE);
				} else {
					FbMgr.startAuthor();
				}
			}
		});

		btnFacebookLogout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Also requires a connection, then calls FbMgr.shareOnWall with a fixed title and
				// the app's store page.
				if (!AppUtil.hasInternet()) {
					Toast.makeText(instance, "No Internet connection", Toast.LENGTH_SHORT).show();
					return;
				}
				FbMgr.shareOnWall("Makeup Photo Editor - Makeover Studio", "https://play.google.com/store/apps/details?id=uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor");
			}
		});

		// Instagram
		ViewGroup btnInstagramLike = (ViewGroup) findViewById(R.id.instaButton);
		TextView tvInstagramName = (TextView) findViewById(R.id.tv_Instaname);
		Button btnInstagram = (Button) findViewById(R.id.btnInstagram);

		btnInstagramLike.setVisibility(View.GONE);
		tvInstagramName.setVisibility(View.GONE);
		btnInstagram.setVisibility(View.GONE);

		ViewGroup btnHelp = (ViewGroup) findViewById(R.id.btnHelp);
		btnHelp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Help tips come from a static helper on the launcher activity, given this screen
				// as its host.
				Meri_Main_Launcher_Activity.showHelpTipsDialog(instance);
			}
		});

		ViewGroup btnAbout = (ViewGroup) findViewById(R.id.btnAbout);
		btnAbout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				More_Opt_Screen.this.showAboutDialog();
			}
		});

		ViewGroup btnRate = (ViewGroup) findViewById(R.id.btnRate);
		btnRate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Opens the app's store listing through SysHelper using a market: URI.
				SysHelper.openMarketStore("market://details?id=uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor");
			}
		});

		ViewGroup btnLanguage = (ViewGroup) findViewById(R.id.btnLanguage);
		btnLanguage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
			}
		});

		ViewGroup btnEmail = (ViewGroup) findViewById(R.id.btnEmail);
		btnEmail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				try {
					// Builds a plain-text send intent with a fixed recipient, subject and body,
					// and shows a chooser so the user picks the mail app. A failure is only
					// printed.
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.setType("text/plain");
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@appstudio.example" });
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Makeup Photo Editor support");
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "...");
					instance.startActivity(Intent.createChooser(emailIntent, "Send Message"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		ViewGroup btnTOS = (ViewGroup) findViewById(R.id.btnTOS);
		btnTOS.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The browser screen receives a page name in the "WebUrl" extra; the terms and
				// privacy buttons differ only in that name.
				Intent i = new Intent(instance, Mera_Browser_Wala.class);
				i.putExtra("WebUrl", "LegalNotices");
				More_Opt_Screen.this.startActivity(i);
			}
		});

		ViewGroup btnDevPolicy = (ViewGroup) findViewById(R.id.btnDevPolicy);
		btnDevPolicy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent i = new Intent(instance, Mera_Browser_Wala.class);
				i.putExtra("WebUrl", "PrivacyPolicy");
				More_Opt_Screen.this.startActivity(i);
				if (!Meri_Main_Launcher_Activity.isGold()) {
					Log.showMsg("Shared reset!");
					AppShare.resetShared();
				}
			}
		});

		ViewGroup btnGoogleSignin = (ViewGroup) findViewById(R.id.btnGoogleSignin);
		btnGoogleSignin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Toast.makeText(instance, "Done", Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Shows the about layout in a styled dialog whose home button only closes it.
	 */
	public void showAboutDialog() {
		Log.d("Meri_Main_Launcher_Activity", "## showAboutDialog ... ");
		final Dialog dialog = new Dialog(this, R.style.MyDialogStyle);
		dialog.setContentView(R.layout.about_screen);

		Button button = (Button) dialog.findViewById(R.id.btnHome);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d("Meri_Main_Launcher_Activity", "### onStart().....");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d("Meri_Main_Launcher_Activity", "### onPause().....");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("Meri_Main_Launcher_Activity", "### onResume().....");

		// Redone on each resume so FbMgr holds this activity and a listener that updates this
		// screen. A login success gives a welcome toast plus updateFbStatus, a login error gives a
		// fixed toast, and any other result shows its message as a toast.
		FbMgr.setContext(instance);
		FbMgr.setAuthListener(new FbMgr.AuthListener() {
			@Override
			public void onLoggedIn(String name) {
				Toast.makeText(instance, "Welcome " + name, Toast.LENGTH_SHORT).show();
				updateFbStatus();
			}

			@Override
			public void onError(String error) {
				Toast.makeText(instance, "Login Failed", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onResult(boolean success, String message) {
				Toast.makeText(instance, message, Toast.LENGTH_SHORT).show();
			}
		});

		ViewGroup adsView = (ViewGroup) findViewById(R.id.adView);
		AdsMgr.showAdsBanner(instance, adsView);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("Meri_Main_Launcher_Activity", "# onActivityResult");

		// Only results with this request code are passed to FbMgr, followed by a refresh of the
		// Facebook row. All other results are ignored.
		switch (requestCode) {
		case 64206:
			FbMgr.onActivityResult(requestCode, resultCode, data);
			updateFbStatus();
			break;

		default:
			break;
		}
	}

	/**
	 * Only moves the row to the signed-in look and does nothing when not signed in, since sign-out
	 * already resets the row in the click handler. The views are looked up again here, and any
	 * exception is printed.
	 */
	public void updateFbStatus() {
		try {
			if (FbMgr.isSignedIn()) {
				TextView tvFacebookName = (TextView) findViewById(R.id.tv_Facebookname);
				final Button btnFacebook = (Button) findViewById(R.id.btnFacebook);
				final Button btnFacebookLogout = (Button) findViewById(R.id.btnFacebookLogout);

				tvFacebookName.setText(FbMgr.getUserName());
				btnFacebook.setText("Logout");
				btnFacebookLogout.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

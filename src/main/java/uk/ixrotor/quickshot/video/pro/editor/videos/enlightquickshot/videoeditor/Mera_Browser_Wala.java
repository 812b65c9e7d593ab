package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.SysHelper;

public class Mera_Browser_Wala extends Activity {
		
	/**
	 * Refers to the live activity. onDestroy clears it only if it still points to this one, so a
	 * newer instance is not cleared.
	 */
	private static Mera_Browser_Wala instance = null;
	private WebView webView;
	private ProgressBar progressBar;
	private TextView titleView;
	private TextView errorView;
	
	private static String TAG = "Mera_Browser_Wala";
	
	
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        setContentView(R.layout.webbrowser);
                
        instance = this;
        
        initViews();
        
        try{
        	
        	// A missing extras bundle throws here and is caught, leaving the page blank.
        	// "LegalNotices" and "PrivacyPolicy" select a bundled asset and set a title; any other
        	// value is loaded as a URL under the layout's default title.
        	Bundle extras = getIntent().getExtras();
        	String webUrl = (String) extras.get("WebUrl");
        	if (webUrl!=null) {
        		if (webUrl.equals("LegalNotices")) {
        			titleView.setText("Legal Notices");
        			webView.loadUrl("file:///android_asset/data/notices.html");
        		} else if (webUrl.equals("PrivacyPolicy")) {
        			titleView.setText("Privacy Policy");
        			webView.loadUrl("file:///android_asset/data/privacy.html");
        		} else {
        			webView.loadUrl(webUrl);
        		}
        	}
        	
        }catch (Exception e){
        	e.printStackTrace();
        }
        
        
        
    }
    
    
    public void initViews(){
    	try{
    		
    		ViewGroup btnBack = (ViewGroup)findViewById(R.id.backbutton);
    		btnBack.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Mera_Browser_Wala.this.finish();
				}
    		});
    		Button btnDone = (Button)findViewById(R.id.backdone);
    		btnDone.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Mera_Browser_Wala.this.finish();
				}
    		});
    		
    		titleView = (TextView)findViewById(R.id.browser_title);
    		
    		progressBar = (ProgressBar)findViewById(R.id.browser_progress);
    		
    		errorView = (TextView)findViewById(R.id.browser_error);
    		
    		// Created in code rather than in the layout. It relies on instance having been set in
    		// onCreate first.
    		webView = new WebView(instance);
    		
    		webView.getSettings().setAppCacheEnabled(false);
    		
    		webView.getSettings().setSupportZoom(true);
    		   		
    		webView.getSettings().setBuiltInZoomControls(true);
    		
    		webView.getSettings().setDefaultTextEncodingName("utf-8");
    		
    		webView.getSettings().setLightTouchEnabled(true);
    		
    		webView.getSettings().setLoadsImagesAutomatically(true);

    		webView.setWebViewClient(new BrowserClient());

    		LinearLayout browserFrame = (LinearLayout)findViewById(R.id.browser_frame);
    		LinearLayout.LayoutParams params= new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
    		browserFrame.addView(webView, params);
    		
    	}catch (Exception e){
    		e.printStackTrace();
    	}
	}
    
    @Override
    protected void onDestroy() {
        if (instance == this) instance = null;
        System.gc();
        super.onDestroy();
    }    
    
    
    public void onPause() {
    	super.onPause();
    	
    }
    
    public void onResume() {
    	super.onResume();
    }
    
    /**
     * Both helpers post through runOnUiThread, so they can be called from the WebViewClient
     * callbacks whatever thread those run on.
     */
    private void showProgress(final String msg) {
    	runOnUiThread(new Runnable(){
			@Override
			public void run() {
				progressBar.setVisibility(View.VISIBLE);
			}
    	});
	}
    
    private void hideProgress() {
    	runOnUiThread(new Runnable(){
			@Override
			public void run() {
				progressBar.setVisibility(View.GONE);
			}
    	});
	}
    
    class BrowserClient extends WebViewClient {
    	@Override
    	public void onPageStarted(WebView view, String url, Bitmap favicon) {
    		showProgress("Loading...");
    	}
    	
    	@Override
    	public void onPageFinished(WebView view, String url) {
    		hideProgress();
    	}
    	
    	/**
    	 * Returns true for every URL, so the WebView never navigates on its own. Ordinary links
    	 * are loaded explicitly into the same view, and market links go to the store.
    	 */
    	@Override 
        public boolean shouldOverrideUrlLoading(WebView view,String url)
        {
        	Log.d(TAG, "## shouldOverrideUrlLoading..." + url);
        	
        	if (url.startsWith("play:")) {
        		String packageName = "";
        		try{
        			// The package name is the text after "play:" up to any "?": for example,
        			// "play:a.b.c?x=1" gives "a.b.c".
        			packageName = url.replace("play:", "").split("[?]")[0];
        			Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
        			// getLaunchIntentForPackage returns null when the package is not installed, so
        			// this throws and the catch opens the store page for that package instead.
        			launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        			startActivity(launchIntent);	
        		}catch (Exception e){
        			Log.d(TAG, "The game was not found on the device, proceeding to download page");
        			SysHelper.openMarketStore("market://details?id=" + packageName);
        		}
        	} else if (!url.startsWith("market://")) {
        		view.loadUrl(url);
        	} else {
        		SysHelper.openMarketStore(url);
        	}
        	return true;
        }
    	
    	/**
    	 * Posts to the UI thread to reveal errorView with the error description.
    	 */
    	@Override
    	public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl)
    	{
    		runOnUiThread(new Runnable() {
				@Override
				public void run() {
					errorView.setVisibility(View.VISIBLE);
					errorView.setText("Error: " + description);
				}
    		});
    	}
    	
    	@Override
        public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error) {
    		// Defers to the default WebViewClient handling of certificate errors, which cancels
    		// the load.
    		super.onReceivedSslError(view, handler, error);
        }
    }
}

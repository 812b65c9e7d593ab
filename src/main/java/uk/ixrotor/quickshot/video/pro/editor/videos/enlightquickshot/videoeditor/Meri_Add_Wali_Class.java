/*
 * Shows an interstitial ad on request, gated by the "value" flag in the "AdsNO" preferences, which
 * defaults to true. The constructor creates the ad, starts the first load and registers a listener
 * that loads again after a failed load or a closed ad, so another ad can be ready for the next
 * ADD_Chalao call.
 */
package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class Meri_Add_Wali_Class {
	Boolean AdsDekhao ;
	private Context mContext;
	 InterstitialAd mInterstitialAd ;
	
	public Meri_Add_Wali_Class(Context mcontext) {
		mContext = mcontext;
		SharedPreferences shared = mcontext.getSharedPreferences("AdsNO", 0);
		AdsDekhao = (shared.getBoolean("value", true));
		
		if (mInterstitialAd == null) {
			mInterstitialAd = new InterstitialAd(mContext);
			mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			requestNewInterstitial();
		AdListener adListener = new AdListener() {

			@Override
			public void onAdFailedToLoad(int errorCode) {
				// Code to be executed when an ad request fails.
				super.onAdFailedToLoad(errorCode);
				requestNewInterstitial();
			}

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();

			}

			@Override
			public void onAdClosed() {
				super.onAdClosed();
				requestNewInterstitial();

			}

		};
		mInterstitialAd.setAdListener(adListener);
			Toast.makeText(mContext, "requesting", Toast.LENGTH_SHORT);
	}
}
	
	
	private void displayInterstitial() {
		// If no ad is loaded yet, this call shows nothing and only starts another load.
		if (mInterstitialAd.isLoaded()) {
			mInterstitialAd.show();
		} else {
			requestNewInterstitial();
		}
	}

	private void requestNewInterstitial() {
		AdRequest adRequest = new AdRequest.Builder().build();

		mInterstitialAd.loadAd(adRequest);
	}
	
	
	
	public void ADD_Chalao()
	{
		if(AdsDekhao)
		{
		
			displayInterstitial();
			Toast.makeText(mContext, "displaying", Toast.LENGTH_SHORT);
		}
	}


	
	
	
}

/*
 * Client for a promo server. Each do method builds a URL from BASE_URL, API_PATH, a cmd and type
 * pair and appId. It sends device fields as a form-encoded POST body and turns the JSON reply into
 * FbItem lists, strings or config calls. createUrlPostConn prepares the connection and
 * executeRequest writes the body and reads the reply. executeRequest yields an empty string on a
 * non-200 status or any error, which the parsing callers skip as no data. Until init runs, every
 * request carries app=noname.
 */
package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi;

import android.net.Uri;
import android.os.Build;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import net.iharder.Base64;

public class LibNet {
	public static String TAG = "LibNet";
	/**
	 * Public and non-final, so it can be replaced before any call; URLs take the form
	 * BASE_URL/API_PATH?cmd=...&type=...&app=appId.
	 */
	public static String BASE_URL = "https://www.promo-server.example";
    private static String API_PATH = "api/appcli.php";
    
    private static String appId = "noname";
    /**
     * Joined as user:password and Base64-encoded into the Authorization header by
     * createUrlPostConn and createUrlGetConn.
     */
    private static String apiUser = "YOUR_API_USER";
    private static String apiPassword = "YOUR_API_PASSWORD";
    
    public static boolean initialized = true;
    /**
     * Sets appId, which is read each time a request URL is formatted, so it affects only requests
     * made after this call.
     */
    public static void init(String appid) {
    	initialized = true;
    	appId = appid;
    }
    
    /**
     * Streams the body of fileUrl into destFile in 4 KB chunks and returns true only when the
     * status is 200 and the copy finished; any other status returns false without opening
     * destFile.
     */
    public static boolean downloadFile(String fileUrl, String destFile) {
        boolean finished = false;
        try
        {
            URL url = new URL(fileUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            	
                String filename = "";
                String disposition = conn.getHeaderField("Content-Disposition");
                String contentType = conn.getContentType();
                int contentLength = conn.getContentLength();
                
                if (disposition != null) {
                    int index = disposition.indexOf("filename=");
                    if (index > 0) {
                    	// index + 10 skips the nine characters of filename= plus the opening
                    	// quote, and the last character is dropped as the closing quote, so
                    	// attachment; filename="a.png" yields a.png; with no header the URL's last
                    	// path segment is taken.
                    	filename = disposition.substring(index + 10, disposition.length() - 1);
                    }
                } else {
                	filename = fileUrl.substring(fileUrl.lastIndexOf("/") + 1,
                		fileUrl.length());
                }
                
                // Try-with-resources closes both streams even when a read or write throws, before
                // the catch below removes the partial file.
                try (InputStream inputStream = conn.getInputStream();
                     FileOutputStream outputStream = new FileOutputStream(destFile)) {
                    int bytesRead = -1;
                    byte[] buffer = new byte[4096];

                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                }
                finished = true;
            }
            
            conn.disconnect();
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        	// A partial file would pass for a finished download on the next exists() check.
        	new File(destFile).delete();
        }
        return finished;
    }
    
    /**
     * Builds the form body shared by most requests from five device fields; Uri.Builder
     * percent-encodes each value and getEncodedQuery joins them as device_uid=...&imei_code=....
     * If any helper throws, query is never assigned and an empty string is returned.
     */
    public static String getQueryParams()
	{
    	String query = "";
        
        try {
            Uri.Builder b = new Uri.Builder();
            b.appendQueryParameter("device_uid", AppUtil.getDeviceUID());
            b.appendQueryParameter("imei_code", SysHelper.getDeviceID());
            b.appendQueryParameter("dev_lang", SysHelper.getLanguage());
            b.appendQueryParameter("ver_code", String.valueOf(SysHelper.versionCode));
            b.appendQueryParameter("ver_name", String.valueOf(SysHelper.versionName));
            
            query = b.build().getEncodedQuery();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
		return query;
	}
    
    /**
     * Plain GET returning the body text, or an empty string on any failure. Lines are appended
     * without their breaks, so a body with lines a and b comes back as ab; the HTTPS branch
     * differs only in the connection's static type.
     */
    public static String doURLRequest(String url)
	{
        String result = "";
    	try
    	{
    		URL url_check = new URL(url);
    		 
    		InputStream inputStream; 
    		if(url.startsWith("https://")) {
    			HttpsURLConnection httpsConnection = (HttpsURLConnection) url_check.openConnection();
    			inputStream = httpsConnection.getInputStream();
    		} else {
    			HttpURLConnection httpConnection = (HttpURLConnection) url_check.openConnection();
        		inputStream = httpConnection.getInputStream();
    		}

            StringBuilder builder = new StringBuilder();
    		BufferedReader reader = null;
    		try {
                reader = new BufferedReader(
            		new InputStreamReader(inputStream));
                String read;

                while ((read = reader.readLine()) != null) {
                    builder.append(read);
                }
                reader.close();
            } finally {
            	inputStream.close();
            }

            result = builder.toString();
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
        return result;
    }
    
    /**
     * Turns each element of the type=moreapps array into an FbItem. A missing key makes getString
     * throw, which ends the loop through the outer catch, so items built before it are still
     * returned; an empty reply gives an empty list.
     */
    public static List<FbItem> doGetMoreApps(String saveDir) {
        List<FbItem> apps = new ArrayList<FbItem>();
        String url = String.format("%s/%s?cmd=getlist&type=moreapps&app=%s", BASE_URL, API_PATH, appId);
        Log.d(TAG, "## Calling doGetMoreApps() url = " + url);
        
        try {
	        HttpURLConnection httpConn = createUrlPostConn(url, null);
	        String query = getQueryParams();
	        String jsonResp = executeRequest(httpConn, query);
	        
	        if (!jsonResp.equals("")) {
	        	JSONArray jsonArray = new JSONArray(jsonResp);
	        	for (int i = 0; i < jsonArray.length(); i++) {
	        		JSONObject jobj = jsonArray.getJSONObject(i);
	        		FbItem cpItem = new FbItem();
	        		
	        		cpItem.name = jobj.getString("AppName");
	        		cpItem.type = jobj.getString("AppType");
	        		cpItem.desc = jobj.getString("AppDesc");
	        		cpItem.version = jobj.getString("Version");
	        		cpItem.appPackage = jobj.getString("Package");
	        		cpItem.iconUrl = jobj.getString("IconUrl");
	        		cpItem.appUrl = jobj.getString("AppUrl");
	        		
	        		try {
		        		int pos = cpItem.iconUrl.lastIndexOf('/');
		        		String imgFile = saveDir + cpItem.iconUrl.substring(pos + 1);
		        		File imgObj = new File(imgFile);
		        		// An existing file counts as cached and is not fetched again; iconUrl is
		        		// switched to the local path whether or not the download succeeded.
		        		if (!imgObj.exists()) {
		        			LibNet.downloadFile(cpItem.iconUrl, imgFile);
		        		} 
		        		cpItem.iconUrl = imgFile;
	        		} catch (Exception e) {
	        			e.printStackTrace();
	        		}
	        		
	        		apps.add(cpItem);
	        	}
	        }
	        
	        httpConn.disconnect();
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        return apps;
    }
    
    /**
     * Returns three strings in the order Notes, Link, Force, or null when the reply is empty,
     * lacks one of those keys or any step throws, so callers must check for null.
     */
    public static List<String> doCheckNewVersion() {
        try {
        	List<String> results = new ArrayList<String>();
        	
	        String url = String.format("%s/%s?cmd=checkver&type=version&app=%s", BASE_URL, API_PATH, appId);
	        Log.d(TAG, "## Calling doCheckNewVersion() url = " + url);
	        
	        String query = getQueryParams();
	        HttpURLConnection httpConn = createUrlPostConn(url, null);
	        String jsonResp = executeRequest(httpConn, query);
	        
	        if (!jsonResp.equals("")) {
	        	JSONObject jobj = new JSONObject(jsonResp);
	        	
	        	String notes = jobj.getString("Notes");
	        	String appUrl = jobj.getString("Link");
	        	String force = jobj.getString("Force");
	        	
	        	results.add(notes);
	        	results.add(appUrl);
	        	results.add(force);
        		
        		return results;
	    	}
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Appends to the caller's promoList and returns promoList.size(), counting anything already in
     * it, or -1 when the reply is empty or any step throws. Items added before a failure stay in
     * promoList even though -1 is returned.
     */
    public static int doGetNewsPromo(String saveDir, List<FbItem> promoList) {
        String url = String.format("%s/%s?cmd=getlist&type=newspromo&app=%s", BASE_URL, API_PATH, appId);
        Log.d(TAG, "## doGetNewsPromo() url = " + url);
        
        int updatedItems = -1;
        try {
	        String query = getQueryParams();
	        HttpURLConnection httpConn = createUrlPostConn(url, null);
	        String jsonResp = executeRequest(httpConn, query);
	        if (!jsonResp.equals("")) {
	        	
	        	JSONArray jsonArray = new JSONArray(jsonResp);
	        	for (int i = 0; i < jsonArray.length(); i++) {
	        		JSONObject jobj = jsonArray.getJSONObject(i);
	        		FbItem cpItem = new FbItem();
	        		
	        		cpItem.name = jobj.getString("AppName");
	        		cpItem.type = jobj.getString("AppType");
	        		cpItem.desc = jobj.getString("AppDesc");
	        		cpItem.version = jobj.getString("Version");
	        		cpItem.appPackage = jobj.getString("Package");
	        		cpItem.showType = jobj.getString("ShowType");
	        		// ShowRate is an int that NewsMgr compares against a random draw from 0 to 99
	        		// to decide whether an item is shown.
	        		cpItem.showRate = jobj.getInt("ShowRate");
	        		cpItem.iconUrl = jobj.getString("IconUrl");
	        		cpItem.appUrl = jobj.getString("AppUrl");
	        		
	        		try {
	        			// Only icon URLs starting with http are cached locally; any other value is
	        			// kept unchanged.
	        			if (cpItem.iconUrl.startsWith("http")) {
		        			int pos = cpItem.iconUrl.lastIndexOf('/');
			        		String imgFile = saveDir + cpItem.iconUrl.substring(pos + 1);
			        		File imgObj = new File(imgFile);
			        		
			        		if (!imgObj.exists()) {
			        			LibNet.downloadFile(cpItem.iconUrl, imgFile);
			        		}
			        		cpItem.iconUrl = imgFile;
	        			}
	        		} catch (Exception e) {
	        			e.printStackTrace();
	        		}
	        		
	        		promoList.add(cpItem);
	        	}
	        	updatedItems = promoList.size();
	        }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return updatedItems;
    }
    
    /**
     * Sends the getQueryParams fields plus asset_type, built inline; each element supplies only
     * Name and IconUrl, and icons stay remote URLs. A missing key stops parsing and returns the
     * items gathered so far.
     */
    public static List<FbItem> doGetAssetItems(String assetType) {
        List<FbItem> assetItems = new ArrayList<FbItem>();
        
        String url = String.format("%s/%s?cmd=getlist&type=assets&app=%s", BASE_URL, API_PATH, appId);
        Log.d(TAG, "## Calling doGetAssetItems() url = " + url);
        
        try {
	    	Uri.Builder b = new Uri.Builder();
	        b.appendQueryParameter("device_uid", AppUtil.getDeviceUID());
	        b.appendQueryParameter("imei_code", SysHelper.getDeviceID());
	        b.appendQueryParameter("dev_lang", SysHelper.getLanguage());
	        b.appendQueryParameter("ver_code", String.valueOf(SysHelper.versionCode));
	        b.appendQueryParameter("ver_name", String.valueOf(SysHelper.versionName));
	        b.appendQueryParameter("asset_type", assetType);
	        String query = b.build().getEncodedQuery();
	        
	        HttpURLConnection httpConn = createUrlPostConn(url, null);
	        String jsonResp = executeRequest(httpConn, query);
	        if (!jsonResp.equals("")) {
		    	JSONArray jsonArray = new JSONArray(jsonResp);
		    	for (int i = 0; i < jsonArray.length(); i++) {
		    		JSONObject cpObj = jsonArray.getJSONObject(i);
		    		
		    		FbItem cpItem = new FbItem();
		    		cpItem.name = cpObj.getString("Name");
		    		cpItem.iconUrl = cpObj.getString("IconUrl");
		    		
		    		assetItems.add(cpItem);
		    	}
	        }
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        return assetItems;
    }
    
    /**
     * Same flow as doGetAssetItems, but for type=frames with a fixed pic_type=thumbs instead of an
     * asset type.
     */
    public static List<FbItem> doGetOnlineFrames() {
        List<FbItem> onlineFrames = new ArrayList<FbItem>();
        
        String url = String.format("%s/%s?cmd=getlist&type=frames&app=%s", BASE_URL, API_PATH, appId);
        Log.d(TAG, "## Calling doGetOnlineFrames() url = " + url);
        
        try {
	    	Uri.Builder b = new Uri.Builder();
	        b.appendQueryParameter("device_uid", AppUtil.getDeviceUID());
	        b.appendQueryParameter("imei_code", SysHelper.getDeviceID());
	        b.appendQueryParameter("dev_lang", SysHelper.getLanguage());
	        b.appendQueryParameter("ver_code", String.valueOf(SysHelper.versionCode));
	        b.appendQueryParameter("ver_name", String.valueOf(SysHelper.versionName));
	        b.appendQueryParameter("pic_type", "thumbs");
	        String query = b.build().getEncodedQuery();
	        
	        HttpURLConnection httpConn = createUrlPostConn(url, null);
	        String jsonResp = executeRequest(httpConn, query);
	        if (!jsonResp.equals("")) {
		    	JSONArray jsonArray = new JSONArray(jsonResp);
		    	for (int i = 0; i < jsonArray.length(); i++) {
		    		JSONObject cpObj = jsonArray.getJSONObject(i);
		    		
		    		FbItem cpItem = new FbItem();
		    		cpItem.name = cpObj.getString("Name");
		    		cpItem.iconUrl = cpObj.getString("IconUrl");
		    		
		    		onlineFrames.add(cpItem);
		    	}
	        }
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        return onlineFrames;
    }
    
    /**
     * Reports a purchase with order_id and iap_info added to the device fields. The result is
     * false only when an exception reaches this method; executeRequest catches its own network and
     * HTTP errors and returns an empty string, so those still yield true.
     */
    public static boolean doTrackIAPItem(String itemId, String itemInfo) {
        boolean success = true;
        String url = String.format("%s/%s?cmd=purchase&type=tracking&app=%s", BASE_URL, API_PATH, appId);
        Log.d(TAG, "## doTrackIAPItem() url = " + url);
        
        try {
	    	Uri.Builder b = new Uri.Builder();
	        b.appendQueryParameter("device_uid", AppUtil.getDeviceUID());
	        b.appendQueryParameter("imei_code", SysHelper.getDeviceID());
	        b.appendQueryParameter("dev_lang", SysHelper.getLanguage());
	        b.appendQueryParameter("ver_code", String.valueOf(SysHelper.versionCode));
	        b.appendQueryParameter("ver_name", String.valueOf(SysHelper.versionName));
	        b.appendQueryParameter("order_id", itemId);
	        b.appendQueryParameter("iap_info", itemInfo);
	        String query = b.build().getEncodedQuery();
	        
	        HttpURLConnection httpConn = createUrlPostConn(url, null);
	        String jsonResp = executeRequest(httpConn, query);
	        jsonResp.equals("");
        } catch (Exception e) {
        	e.printStackTrace();
        	success = false;
        }
        
        return success;
    }
    
    /**
     * Runs on a new thread and returns at once, so results arrive only through the config setters
     * below. It also sends launch time, count and share_info as two shared counts joined by a
     * dash, e.g. 3-0; fullInfo adds manufacturer_model, OS release and locale country.
     */
    public static void logLaunchApp(final int launchCount, final boolean fullInfo) {
    	final String url = String.format("%s/%s?cmd=launch&type=tracking&app=%s", BASE_URL, API_PATH, appId);
    	Log.d(TAG, "## logLaunchApp() url = " + url);
    	new Thread() {
	        @Override
	        public void run() {
		        try {
		        	Uri.Builder b = new Uri.Builder();
	
		            b.appendQueryParameter("lauch_time", String.valueOf(SysHelper.getTimestamp()));
		            b.appendQueryParameter("version", String.valueOf(SysHelper.versionName));
		            b.appendQueryParameter("count", String.valueOf(launchCount));
		            b.appendQueryParameter("share_info", String.format("%d-%d", 
		            	AppShare.getShared(AppShare.typeCosplay),
		            	AppShare.getShared(AppShare.typeMakeup)));
		            
		            b.appendQueryParameter("device_uid", AppUtil.getDeviceUID());
		            b.appendQueryParameter("imei_code", SysHelper.getDeviceID());
		            b.appendQueryParameter("dev_lang", SysHelper.getLanguage());
		            b.appendQueryParameter("ver_code", String.valueOf(SysHelper.versionCode));
		            b.appendQueryParameter("ver_name", String.valueOf(SysHelper.versionName));
		            
		            if (fullInfo) {
		                String deviceName = Build.MANUFACTURER + "_" + Build.MODEL;
		                String androidVersion = Build.VERSION.RELEASE;
		                String country = Locale.getDefault().getCountry();
		                b.appendQueryParameter("device_name", deviceName);
		                b.appendQueryParameter("device_fw", androidVersion);
		                b.appendQueryParameter("country", country);
		            }
		            
		            String query = b.build().getEncodedQuery();
		            HttpURLConnection httpConn = createUrlPostConn(url, null);
			        String jsonResp = executeRequest(httpConn, query);
			        
			        if (!jsonResp.equals("")) {
			        	// Response carries the ads, share and app configuration
			        	JSONObject jsObj = new JSONObject(jsonResp);
			        	// The setters run in this order, so if ShareCfg or AppCfg is missing, the
			        	// earlier configs are already applied when the exception is thrown.
			        	AdsMgr.setConfig(jsObj.getString("AdsCfg"));
			        	AppShare.setShareConfig(jsObj.getString("ShareCfg"));
			        	AppUtil.setAppConfig(jsObj.getString("AppCfg"), true);
			        }
		        } catch (Exception ex) {
		            // Any failure, including an unparsable reply or a missing key, sets
		            // SysHelper.enabled to false; an empty reply does not.
		            SysHelper.enabled = false;
		            ex.printStackTrace();
		        }
	        }
	    }.start();
    }
    
    /**
     * Opens but does not connect a POST connection with 10 s read and 15 s connect timeouts,
     * caching off and a basic Authorization header (user u, password p encode to dTpw). A non-null
     * boundary selects multipart/form-data, otherwise form-urlencoded; every caller here passes
     * null. Returns null if the URL is malformed or cannot be opened, which executeRequest then
     * turns into an empty reply.
     */
    private static HttpURLConnection createUrlPostConn(String urlstr, String boundary) {
        HttpURLConnection httpConn = null;
        try {
            URL url = new URL(urlstr);
            
            httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setReadTimeout(10 * 1000 /* milliseconds */);
            httpConn.setConnectTimeout(15 * 1000 /* milliseconds */);
            
            httpConn.setRequestMethod("POST");
            httpConn.setDoOutput(true);
            httpConn.setDoInput(true);
            httpConn.setUseCaches(false);
            httpConn.setAllowUserInteraction(false);
            httpConn.setRequestProperty("User-Agent", "Apache-HttpClient");
            
            byte[] authBasic = null;
            String authString = String.format("%s:%s", apiUser, apiPassword);
            authBasic = authString.getBytes();
            httpConn.setRequestProperty("Authorization", "basic " + Base64.encodeBytes(authBasic));
             
            httpConn.setRequestProperty("HTTP_EXPEC", "100-Continue");
            
            if (boundary != null) {
                httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            } else {
                httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return httpConn;
    }
    
    /**
     * Same setup as createUrlPostConn but with method GET and no Content-Type header.
     */
    private static HttpURLConnection createUrlGetConn(String urlstr) {
        HttpURLConnection httpConn = null;
        try {
            URL url = new URL(urlstr);
            
            httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setReadTimeout(10 * 1000 /* milliseconds */);
            httpConn.setConnectTimeout(15 * 1000 /* milliseconds */);
            
            httpConn.setRequestMethod("GET");
            httpConn.setDoInput(true);
            httpConn.setDoOutput(true);
            httpConn.setUseCaches(false);
            httpConn.setAllowUserInteraction(false);
            httpConn.setRequestProperty("User-Agent", "Apache-HttpClient");
            
            byte[] authBasic = null;
            String authString = String.format("%s:%s", apiUser, apiPassword);
            authBasic = authString.getBytes();
            httpConn.setRequestProperty("Authorization", "basic " + Base64.encodeBytes(authBasic));
            
            httpConn.setRequestProperty("HTTP_EXPEC", "100-Continue");
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return httpConn;
    }
    
    /**
     * Sends query as the UTF-8 request body and returns the reply text for status 200, otherwise
     * an empty string. The status is read only after the body is written and closed. Lines are
     * joined without breaks, and if reading fails partway the text read so far is returned. A null
     * conn or query throws inside the try and also yields an empty string.
     */
    private static String executeRequest(HttpURLConnection conn, String query) {
        String response = "";
        try {
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);
            
            writer.flush();
            writer.close();
            os.close();
            
            conn.connect();
            int responseCode = conn.getResponseCode();
            
            if (responseCode == HttpURLConnection.HTTP_OK) {
	            BufferedReader reader = new BufferedReader(new  InputStreamReader(conn.getInputStream()));
	
	            String line = "";
	            while ((line=reader.readLine()) != null) {
	                response += line;
	            }
	            reader.close();
            }
            conn.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return response;
    }
}

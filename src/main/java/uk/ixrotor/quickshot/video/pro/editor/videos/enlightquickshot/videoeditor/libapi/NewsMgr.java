/*
 * Keeps promo items in static news, feed and popup lists and hands them out one at a time in
 * rotation. init sets the data directory, creates the lists and loads the last saved promo file.
 * doGetNewsConfig refreshes from the server on a background thread once enough hours have passed,
 * saving the reply before reloading the lists. Each getNext method advances its own index and
 * returns the item only when a random draw passes its showRate.
 */
package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class NewsMgr {
	public static String TAG = "NewsMgr";
	public static NewsMgr instance = null;
	
	private static List<FbItem> newsItems;
	private static List<FbItem> feedItems;
	private static List<FbItem> popupItems;
	
	/**  news indexes */
	private static int newsIndex;
	private static int feedIndex;
	private static int popupIndex;
	
	private static int FILE_VERSION = 102;
	/**
	 * Holds the epoch milliseconds of the last successful refresh; when absent it reads as 0, so
	 * the first check is due at once.
	 */
	private static String RELOAD_TIME_KEY = "Promo_ReloadTime";
	private static String dataDir = "";

	public static NewsMgr getInstance() {
        if(instance==null) {
        	instance = new NewsMgr();
        }
        return instance;
    }
	
    public static synchronized void init(String dir){
    	Log.d(TAG, "# NewsMgr::init ..." + dir);
        try {
        	dataDir = dir;
		    newsItems = new ArrayList<FbItem>();
		    feedItems = new ArrayList<FbItem>();
		    popupItems = new ArrayList<FbItem>();
		    
            loadNewsConfig(null);    
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
    
    /**
     * With null, items are read back from the newspromo file; otherwise the given list is used.
     * Items are sorted by type prefix NEWS, FEED or POPUP, and other types are dropped. Indexes
     * reset to -1 so each getter starts at item 0. init must run first, or the clear calls throw
     * and are caught, leaving nothing loaded.
     */
    public static synchronized void loadNewsConfig(List<FbItem> promoItems) {
    	Log.d(TAG, "## loadNewsConfig... " + dataDir);
    	try {
	    	newsItems.clear();
		    feedItems.clear();
		    popupItems.clear();
		    
		    newsIndex = feedIndex = popupIndex = -1;
		    
		    if (promoItems == null) {
		    	promoItems = new ArrayList<FbItem>();
		    	loadFromFile("newspromo", promoItems);
		    }
		    
	        for (int i = 0; i < promoItems.size(); i++) {
	        	FbItem fbItem = promoItems.get(i);
	        	if (fbItem.type.startsWith("NEWS")) {
	        		newsItems.add(fbItem);
	        	} else if (fbItem.type.startsWith("FEED")) {
	        		feedItems.add(fbItem);
	        	} else if (fbItem.type.startsWith("POPUP")) {
	        		popupItems.add(fbItem);
	        	}
	        }
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
    }
    
    /**
     * Elapsed time is floored to whole hours, so with refreshHours 24 a gap of 23 h 59 min gives
     * 23 and skips the fetch. The timestamp and file change only when doGetNewsPromo returns 0 or
     * more, so a failed reply keeps the old items and retries on the next call. Icons go to
     * dataDir joined directly to each file name, while the promo file path adds a slash.
     */
    public static synchronized void doGetNewsConfig(final int refreshHours) {
    	Log.d(TAG, "## doGetNewsConfig... refreshHours = " + refreshHours);
    	if (AppUtil.hasInternet()) {
	    	new Thread() {
	            @Override
	            public void run() {
	                long lastReloadTime = PrefSave.getLong(RELOAD_TIME_KEY, 0);
	                long curTime = System.currentTimeMillis();
	                long diffTime = curTime - lastReloadTime;
	                long diffHours = diffTime / (60 * 60 * 1000);
	                
	                if (diffHours >= refreshHours) {
	                	List<FbItem> promoItems = new ArrayList<FbItem>();
	                	int updatedItems = LibNet.doGetNewsPromo(dataDir, promoItems);
	                	
	                	if (updatedItems >= 0) {
	                        PrefSave.setLong(RELOAD_TIME_KEY, curTime);
	                        saveToFile(promoItems, "newspromo");
	                        loadNewsConfig(promoItems);
	                	}
	                }
	            }
	        }.start();
    	}
    }
    
    /** Get next news item */
    public static synchronized FbItem getNextNews() {
    	// With one item, the first call moves the index from -1 to 0 and returns it, but the next
    	// wraps back to 0, matches startIndex and returns null, so a lone item is offered once per
    	// load; longer lists cycle. nextInt(100) gives 0 to 99 and drops the item when it exceeds
    	// showRate, so showRate 30 shows on 31 draws in 100.
    	if (newsItems.size() <= 0)
    		return null;
    	
    	int startIndex = newsIndex;
    	newsIndex++;
    	if (newsIndex >= newsItems.size())
    		newsIndex = 0;
    	
    	if (newsIndex == startIndex)
    		return null;
    	
    	FbItem fbItem = newsItems.get(newsIndex);
    	int ranNum = new Random().nextInt(100);
    	if (ranNum > fbItem.showRate) {
    		fbItem = null;
    	}
    	
        return fbItem;
    }
    
    /** Get next feed item */
    public static synchronized FbItem getNextFeeds() {
    	// Same rotation and showRate draw as getNextNews, over feedItems.
    	if (feedItems.size() <= 0)
    		return null;
    	
    	int startIndex = feedIndex;
    	feedIndex++;
    	if (feedIndex >= feedItems.size()) {
    		feedIndex = 0;
    	}
    	
    	if (feedIndex == startIndex)
    		return null;
    	
    	FbItem fbItem = feedItems.get(feedIndex);
    	int ranNum = new Random().nextInt(100);
    	if (ranNum > fbItem.showRate) {
    		fbItem = null;
    	}
    	
        return fbItem;
    }
    
    /** Get next popup item */
    public static synchronized FbItem getNextPopups(boolean force) {
    	// force skips the showRate draw, but the single-item rule still applies, so a lone popup
    	// is returned once per load even when forced.
    	if (popupItems.size() <= 0)
    		return null;
    	
    	int startIndex = popupIndex;
    	popupIndex++;
    	if (popupIndex >= popupItems.size())
    		popupIndex = 0;
    	
    	if (popupIndex == startIndex)
    		return null;
    	
    	FbItem fbItem = popupItems.get(popupIndex);
    	int ranNum = new Random().nextInt(100);
    	if (!force && ranNum > fbItem.showRate) {
    		fbItem = null;
    	}
    	
        return fbItem;
    }
    
    /**
     * Writes FILE_VERSION, the item count and then each item through writeTo to dataDir/filename,
     * replacing any earlier file; returns false on any error.
     */
    public static boolean saveToFile(List<FbItem> fbItems, String filename)
	{
    	Log.d(TAG, "## saveToFile...");
		try (FileOutputStream fs = new FileOutputStream(dataDir + "/" + filename)) {
			DataOutputStream dataOut = new DataOutputStream(fs);
			dataOut.writeInt(FILE_VERSION);
			dataOut.writeInt(fbItems.size());
			for (int i = 0; i < fbItems.size(); i++) {
				fbItems.get(i).writeTo(dataOut);
			}

			dataOut.flush();
			dataOut.close();
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Reads the two header ints in the order saveToFile writes them, then numItems items through
	 * readFrom, appending to fbItems. A missing file returns false with fbItems unchanged; a read
	 * error returns false but keeps the items already appended.
	 */
	public static boolean loadFromFile(String filename, List<FbItem> fbItems)
	{
		boolean result = false;
		Log.d(TAG, "## loadFromFile...");
		try {
			String filePath = dataDir + "/" + filename;
			File file = new File(filePath);
			if (file.exists())
			{
				try (FileInputStream inputStream = new FileInputStream(filePath)) {
					DataInputStream dis = new DataInputStream(inputStream);
					int filever = dis.readInt();
					int numItems = dis.readInt();
				
					for (int i = 0; i < numItems; i++) {
						FbItem fbAppItem = new FbItem();
						fbAppItem.readFrom(dis);
					
						fbItems.add(fbAppItem);
					}
					dis.close();
					result = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
}

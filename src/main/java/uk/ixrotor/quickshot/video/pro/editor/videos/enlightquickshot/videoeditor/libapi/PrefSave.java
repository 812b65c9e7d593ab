/*
 * Persists settings and social-login session data in Android SharedPreferences through static
 * helpers that all use the Context stored by init. Generic typed values go to the "AppPrefSave"
 * file, while Instagram, Facebook and GPlus data each live in their own file, reached through the
 * matching get...Shared method. Every write uses commit, so a setter blocks until the change is
 * written to disk. Methods with a try block print any exception and return their default result;
 * the others let the exception reach the caller. init must run before any preference call, because
 * each one opens its file through the static context.
 */
package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

/**
 * Class: PrefSave
 * Desc: Lưu trữ setting
 *
 */
public class PrefSave {

    /**
     * Lazily created by getInstance; every other member is static, so the instance carries no
     * state of its own.
     */
    public static PrefSave instance = null;
    /**
     * Set by init and used for the rest of the process; while it is null, unguarded methods such
     * as getInstaShared throw NullPointerException, and guarded ones print the error and return
     * their default.
     */
    private static Context context = null;

    /**
     * Call this once before any preference access so later calls can open the preference files.
     */
    public static void init(Context context) {
        PrefSave.context = context;
    }

    public static PrefSave getInstance() {
        if (instance == null)
            instance = new PrefSave();

        return instance;
    }

    //// String
    public static String getStr(String key) {
        // Stays null when the key is absent or the read throws, so callers cannot tell those two
        // cases apart.
        String res = null;

        try {
            // All generic keys share the single "AppPrefSave" file.
            SharedPreferences pref = context.getSharedPreferences("AppPrefSave", Context.MODE_PRIVATE);
            res = pref.getString(key, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return res;
    }

    public static void setStr(String key, String value) {

        try {
            SharedPreferences pref = context.getSharedPreferences("AppPrefSave", Context.MODE_PRIVATE);
            Editor editor = pref.edit();

            editor.putString(key, value);
            // commit writes to disk before returning; its boolean success result is not checked
            // here.
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int getInt(String key, int defVal) {
        int res = 0;

        try {
            SharedPreferences pref = context.getSharedPreferences("AppPrefSave", Context.MODE_PRIVATE);
            res = pref.getInt(key, defVal);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }

    public static void setInt(String key, int value) {

        try {
            SharedPreferences pref = context.getSharedPreferences("AppPrefSave", Context.MODE_PRIVATE);
            Editor editor = pref.edit();

            editor.putInt(key, value);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static long getLong(String key, long defVal) {
        long res = 0;

        try {
            SharedPreferences pref = context.getSharedPreferences("AppPrefSave", Context.MODE_PRIVATE);
            res = pref.getLong(key, defVal);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }

    public static void setLong(String key, long value) {

        try {
            SharedPreferences pref = context.getSharedPreferences("AppPrefSave", Context.MODE_PRIVATE);
            Editor editor = pref.edit();

            editor.putLong(key, value);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Increments a stored counter and returns the new value. With nothing stored, the read yields
     * 0, so the first call stores and returns 1 and the next returns 2.
     */
    public static int getUpdateInt(String key) {
        // Stays 0 only if the preference access throws before the new value is computed.
        int res = 0;

        try {
            SharedPreferences pref = context.getSharedPreferences("AppPrefSave", Context.MODE_PRIVATE);
            res = pref.getInt(key, 0) + 1;

            Editor editor = pref.edit();

            editor.putInt(key, res);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }

    //Instagram
    public static SharedPreferences getInstaShared() {
        // Instagram data is kept in its own file, so the clear in resetInsta cannot touch keys in
        // AppPrefSave.
        return context.getSharedPreferences("InstaSave", Context.MODE_PRIVATE);
    }

    /**
     * Stores only the token and leaves any saved user id and names unchanged.
     */
    public static void saveInstaAccessToken(String token) {
        try {
            SharedPreferences pref = getInstaShared();
            Editor editor = pref.edit();
            editor.putString("Insta_Token", token);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getInstaAccessToken() {
        SharedPreferences pref = getInstaShared();
        // Returns null when no session has been saved or after a reset.
        String accessToken = pref.getString("Insta_Token", null);
        return accessToken;
    }

    public static String getInstaName() {
        SharedPreferences pref = getInstaShared();

        String name = pref.getString("Insta_Fullname", null);
        // Falls back to the username when the full name is null or empty. For example, full name
        // "" and username "abc" gives "abc"; if neither was saved, the result is null.
        if (name == null || name.isEmpty())
            name = pref.getString("Insta_Username", null);

        return name;
    }

    /**
     * All four keys go into one edit and one commit, so they are written together.
     */
    public static void saveInstaSession(String token, String id, String username, String full_name) {
        try {
            SharedPreferences pref = getInstaShared();
            Editor editor = pref.edit();
            editor.putString("Insta_Token", token);
            editor.putString("Insta_UserID", id);
            editor.putString("Insta_Username", username);
            editor.putString("Insta_Fullname", full_name);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes only the four session keys; any other entries in InstaSave remain, unlike
     * resetInsta, which clears the whole file.
     */
    public static void resetInstaSession() {
        try {
            SharedPreferences pref = getInstaShared();
            Editor editor = pref.edit();
            editor.remove("Insta_Token");
            editor.remove("Insta_UserID");
            editor.remove("Insta_Username");
            editor.remove("Insta_Fullname");
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Not wrapped in try, so an unset context throws to the caller.
     */
    public static void resetInsta() {
        SharedPreferences pref = getInstaShared();
        Editor editor = pref.edit();
        editor.clear();
        editor.commit();
    }

    //Facebook
    public static SharedPreferences getFacebookShared() {
        return context.getSharedPreferences("FacebookSave", Context.MODE_PRIVATE);
    }

    public static String getFacebookName() {
        SharedPreferences pref = getFacebookShared();

        String name = pref.getString("Facebook_Fullname", null);
        if (name == null || name.isEmpty())
            name = pref.getString("Facebook_Username", null);

        return name;
    }

    public static String getFacebookUserID() {
        SharedPreferences pref = getFacebookShared();
        // Defaults to an empty string rather than null, unlike the name getters, so an absent id
        // reads as "".
        String res = pref.getString("Facebook_UserID", "");
        return res;
    }

    /**
     * Facebook sessions store no token, only the id and names, all in a single commit.
     */
    public static void saveFacebookSession(String id, String username, String full_name) {
        try {
            SharedPreferences pref = getFacebookShared();
            Editor editor = pref.edit();
            editor.putString("Facebook_UserID", id);
            editor.putString("Facebook_Username", username);
            editor.putString("Facebook_Fullname", full_name);
            editor.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the three session keys only; resetFacebook clears every key in FacebookSave.
     */
    public static void resetFacebookSession() {
        try {
            SharedPreferences pref = getFacebookShared();
            Editor editor = pref.edit();
            editor.remove("Facebook_UserID");
            editor.remove("Facebook_Username");
            editor.remove("Facebook_Fullname");
            editor.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears every key in FacebookSave, including any that the session methods did not write.
     */
    public static void resetFacebook() {
        try {
            SharedPreferences pref = getFacebookShared();
            Editor editor = pref.edit();
            editor.clear();
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //GPlus+
    public static SharedPreferences getGPlusShared() {
        return context.getSharedPreferences("GPlusSave", Context.MODE_PRIVATE);
    }

    public static String getGPlusName() {
        SharedPreferences pref = getGPlusShared();

        // Same fallback as getInstaName: full name first, then the username if the full name is
        // null or empty.
        String name = pref.getString("GPlus_Fullname", null);
        if (name == null || name.isEmpty())
            name = pref.getString("GPlus_Username", null);

        return name;
    }

    /**
     * Writes id, username and full name together in one commit, like saveFacebookSession.
     */
    public static void saveGPlusSession(String id, String username, String full_name) {
        try {
            SharedPreferences pref = getGPlusShared();
            Editor editor = pref.edit();
            editor.putString("GPlus_UserID", id);
            editor.putString("GPlus_Username", username);
            editor.putString("GPlus_Fullname", full_name);
            editor.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the three session keys only; resetGPlus clears the whole GPlusSave file.
     */
    public static void resetGPlusSession() {
        try {
            SharedPreferences pref = getGPlusShared();
            Editor editor = pref.edit();
            editor.remove("GPlus_UserID");
            editor.remove("GPlus_Username");
            editor.remove("GPlus_Fullname");
            editor.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void resetGPlus() {
        try {
            SharedPreferences pref = getGPlusShared();
            Editor editor = pref.edit();
            editor.clear();
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

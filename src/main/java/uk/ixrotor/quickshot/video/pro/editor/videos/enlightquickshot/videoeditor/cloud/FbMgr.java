/*
 * Wraps the Facebook Android SDK's Session, Request and WebDialog calls in static methods for
 * login, logout, feed and photo posts, share dialogs, reads of profile, friend, album, photo and
 * score data, and Open Graph actions. All state is static, and the Context given to init or
 * setContext must be an Activity, since most calls cast it to reach the UI thread. Network work
 * runs either in AsyncTasks behind a shared progress dialog or through SDK async requests. Results
 * flow into parseServerResponse or parseShowServerResult, which report through the AuthListener or
 * a toast. The session callback drives onSessionStateChange, which uses the state flags to finish
 * logins, logouts, permission requests and publish calls held back for permission.
 */
package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.cloud;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.BitmapHelper;
import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.Log;
import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.PrefSave;
import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.FbItem;

/**
 * Holder for the static API: every field and method is static, so the object returned by
 * getInstance carries no data of its own.
 */
public class FbMgr {

    /**
     * Names the publish call to replay once publish_actions is granted. The publish methods set it
     * and save their arguments in the pending fields, onSessionStateChange calls
     * handlePendingAction on OPENED_TOKEN_UPDATED, and PENDING_NONE means nothing is waiting.
     */
    private enum PendingAction {
        PENDING_NONE,
        PENDING_POST_WALL,
        PENDING_POST_FRIEND_WALL,
        PENDING_POST_PHOTO_WALL,
        PENDING_POST_OPENGRAPH,
        PENDING_UPDATE_SCORE,
        PENDING_DELETE_SCORE
    }

    /**
     * Callback for the host screen. onLoggedIn receives the name kept by PrefSave after a login or
     * profile load, onResult reports a finished post or share with a flag and a message, and
     * onError is raised when a login ends in a closed state.
     */
    public static interface AuthListener {
        public void onLoggedIn(String userName);
        public void onResult(boolean result, String message);
        public void onError(String error);
    }

    /**
     * Created on the first getInstance call and returned unchanged afterwards.
     */
    private static FbMgr instance   = null;
    /**
     * Must be an Activity: signIn, signOut, the share dialogs, showToast and the permission
     * requests all cast it, and dialogs and toasts are shown against it. init and setContext
     * replace it.
     */
    private static Context context  = null;
    /**
     * Chooses the login behavior for signIn and requestPublishPermission: true lets the SDK try
     * single sign-on and fall back to the web dialog, false forces the web dialog.
     */
    public static boolean useSso = true;

    /**
     * Application id read from the session in init or signIn. It is sent as app_id in posts and is
     * the default target of getAppScores, and it stays null until one of those two methods runs.
     */
    private static String appId = null;
    /**
     * Publish call waiting for permission. Only one can wait at a time, so a second held-back call
     * overwrites the first together with the shared argument fields.
     */
    private static PendingAction pendingAction = PendingAction.PENDING_NONE;
    /**
     * Set by signIn before the session opens, so onSessionStateChange treats the next open or
     * close as the end of a login. It is checked before the other flags.
     */
    private static boolean authorizing = false;
    /**
     * Set by signOut and cleared only when a CLOSED state arrives, which also shows the logout
     * toast. An error state does not clear it.
     */
    private static boolean loggingOut = false;
    /**
     * Set by requestPermission so the next state change is consumed as that request's answer
     * instead of replaying a pending action.
     */
    private static boolean requestingPermission = false;
    /**
     * Arguments saved for the replayed call. pendingMessage is shared by the wall, friend wall and
     * photo posts, pendingLink belongs to postToWall, pendingTargetId to postToFriendsWall and
     * pendingPhotoPath to postPhotoToWall. None of them is cleared after a replay.
     */
    private static String pendingMessage = null;
    private static String pendingLink = null;
    private static String pendingTargetId = null;
    private static String pendingPhotoPath = null;
    /**
     * Score held for a replayed updateScore.
     */
    private static int pendingScore = 0;
    /**
     * Namespace, action, value and key held for a replayed postOpenGraphAction.
     */
    private static String pendingOgNamespace = null;
    private static String pendingOgAction = null;
    private static String pendingOgValue = null;
    private static String pendingOgKey = null;
    /**
     * Receiver of login, result and error reports. Every call site checks it for null, so leaving
     * it unset only drops the reports.
     */
    private static AuthListener authListener = null;
    /**
     * Permission list used by every publish permission request. hasPublishPermission checks for
     * this same single name.
     */
    private static final List<String> publishPermissions = Arrays.asList("publish_actions");
    private static final List<String> publishStreamPermissions = Arrays.asList("publish_stream");
    /**
     * Friend cache filled by loadFriendList and read by getFriendList. init resets it to null,
     * which forces the next getFriendList call to reload.
     */
    private static List<FbItem> friendList = null;

    /**
     * Forwards each status change of the sessions it is attached to (in init, in signIn and
     * through its open requests) to onSessionStateChange.
     */
    private static Session.StatusCallback sessionCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState sessionState, Exception e) {
            onSessionStateChange(session, sessionState, e);
        }
    };

    private static Dialog webDialog = null;

    /**
     * One progress dialog shared by the background tasks. showLoading replaces it and hideLoading
     * dismisses the current one, so when tasks overlap the first to finish hides the dialog of the
     * later one.
     */
    private static ProgressDialog progressDialog = null;

    public static FbMgr getInstance() {
        if (FbMgr.instance == null) {
            FbMgr.instance = new FbMgr();
        }
        return FbMgr.instance;
    }

    /**
     * Only swaps the Context used for casts, dialogs and toasts; the session and the flags stay as
     * they are.
     */
    public static void setContext(Context context) {
        FbMgr.context = context;
    }

    /**
     * The listener is kept until it is replaced. Passing null stops the reports, because every
     * caller checks for it.
     */
    public static void setAuthListener(AuthListener listener) {
        authListener = listener;
    }

    //----------------------------------------------------------
    //---------------------Authentication-----------------------
    //----------------------------------------------------------

    public static void init(Context context, boolean useSsoAuth) {

        // Sets the context and sign-in mode and makes sure a session is active. A session is built
        // only when none is active. If the SDK finds a cached token (CREATED_TOKEN_LOADED), the
        // session is reopened at once from that token with the same permissions, so a returning
        // user is signed in without a dialog. appId is read whether or not a new session was made.
        Log.d("FbMgr", "## Init ...");
        FbMgr.context = context;
        FbMgr.useSso = useSsoAuth;
        friendList = null;

        // For use Facebook Java library
        Session session = Session.getActiveSession();
        if (session == null) {
            Log.d("FbMgr", "Create new Session...");
            session = new Session.Builder(context).build();
            // The callback is attached before the open so the token-loaded open below reports
            // through onSessionStateChange. With no flag set at that point, the change falls
            // through every branch there.
            session.addCallback(sessionCallback);
            if (session.getState() == SessionState.CREATED_TOKEN_LOADED) {
                Log.d("FbMgr", "CREATED_TOKEN_LOADED");
                session.open(AccessToken.createFromExistingAccessToken(
                        session.getAccessToken(), session.getExpirationDate(), null, null, session.getPermissions()), sessionCallback);
            }
            // The session is made active after the open attempt, so later getActiveSession calls
            // find it.
            Session.setActiveSession(session);
        }
        appId = session.getApplicationId();
    }

    /**
     * Has to be called from the host Activity's onActivityResult. The login and permission screens
     * return there, and the session only finishes opening or updating its token once it sees the
     * result. Failures, including a null active session, are printed and ignored.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("FbMgr", "onActivityResult");
        try {
            Session.getActiveSession().onActivityResult((Activity)FbMgr.context, requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Assumes an active session exists.
     */
    public static String getAccessToken() {
        return Session.getActiveSession().getAccessToken();
    }

    /**
     * Returns the name PrefSave stored when the profile was last saved, not a live value from the
     * session.
     */
    public static String getUserName() {
        return PrefSave.getFacebookName();
    }

    /**
     * If the session is already open, reports the stored name right away instead of showing a new
     * dialog. Otherwise starts signIn, whose result arrives later through onSessionStateChange and
     * getMeInfo.
     */
    public static void startAuthor() {
        if (isSignedIn()) {
            if (authListener != null) {
                authListener.onLoggedIn(getUserName());
            }
        } else {
            signIn();
        }
    }

    /**
     * Starts an interactive read login on the UI thread and asks for the two photo permissions.
     * authorizing is raised first so the session's next OPENED or CLOSED state is handled as this
     * login's result: an open leads to getMeInfo and then onLoggedIn, and a close leads to
     * onError.
     */
    public static void signIn() {

        Log.d("FbMgr", "## signIn ...");
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                    try {
                        // Splitting on commas gives the two names user_photos and friends_photos.
                        List permissions = Arrays.asList("user_photos,friends_photos".split(","));

                        // Start the new Facebook log on if we don't have an open session
                        Session session = Session.getActiveSession();
                        // With no active session, one is built and made active. Its callback is
                        // attached later through the open request.
                        if (session == null) {
                            session = new Session.Builder(FbMgr.context).build();
                            FbMgr.appId = session.getApplicationId();
                            Session.setActiveSession(session);
                        }
                        Log.d("FbMgr", "session.state = " + session.getState());
                        FbMgr.authorizing = true;

                        // A session that is already open or closed cannot be opened again, so a
                        // fresh one with the callback replaces it. After this step the session is
                        // neither open nor closed, and the open request below applies.
                        if (session.isOpened() || session.isClosed()) {
                            Log.d("FbMgr", "FBMgr: re-create a Session");
                            session = new Session.Builder(FbMgr.context).build();
                            session.addCallback(FbMgr.sessionCallback);
                            Session.setActiveSession(session);
                        }

                        if (!session.isOpened() && !session.isClosed()) {
                            Log.d("FbMgr", "FBMgr: permissions");
                            Session.OpenRequest openRequest = new Session.OpenRequest((Activity) FbMgr.context);

                            // The login mode follows useSso, the same choice
                            // requestPublishPermission makes.
                            if (FbMgr.useSso) {
                                openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
                            } else {
                                openRequest.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
                            }

                            Log.d("FbMgr", "FBMgr: statusCallback");
                            openRequest.setCallback(FbMgr.sessionCallback);
                            openRequest.setPermissions(permissions);
                            // Only read permissions are requested here. Publish rights are asked
                            // for separately when a post needs them.
                            session.openForRead(openRequest);
                        } else {
                            Session.openActiveSession((Activity) FbMgr.context, true, FbMgr.sessionCallback);
                        }
                    } catch(Exception ex) {
                        ex.printStackTrace();
                    }
            }
        });
    }

    /**
     * Closes the active session on the UI thread and clears its token, which also removes the
     * cached token, so the next init finds no CREATED_TOKEN_LOADED state. loggingOut makes the
     * resulting CLOSED state show the logout toast. An already closed session is left alone, and
     * an active session must exist.
     */
    public static void signOut() {

        Log.d("FbMgr", "## signOut ...");
        ((Activity)context).runOnUiThread(new Runnable () {
            @Override
            public void run() {
                loggingOut = true;
                Session session = Session.getActiveSession();
                if (!session.isClosed()) {
                    session.closeAndClearTokenInformation();
                }
            }
        });
    }

    /**
     * True only for an active session in an open state. A missing session counts as signed out,
     * and the stored PrefSave name is not consulted.
     */
    public static boolean isSignedIn() {

        Log.d("FbMgr", "## isSignedIn() ...");
        return Session.getActiveSession() == null? false:Session.getActiveSession().isOpened();
    }

    /**
     * Common handler for Graph responses. An SDK-level error, or an error key in the body, becomes
     * a toast. Otherwise the callType prefix picks the action; types with no branch, such as
     * updateScore or getUserData, are only logged. Any exception while reading the body, for
     * example a missing field or a missing graph object, shows the generic network toast.
     */
    public static void parseServerResponse(final Response response, final String callType) {

        Log.d("FbMgr", "## parseServerResponse ... " + response);
        try {
            if (response.getError() != null) {
                showToast("Facebook Error! " + response.getError().getErrorMessage());
            } else {
                JSONObject jsonObj = response.getGraphObject().getInnerJSONObject();
                Log.d("FbMgr", "Response data: " + jsonObj.toString(0));
                if (jsonObj.has("error")) {
                    showToast("Facebook Error! " + jsonObj.getString("error"));
                } else {
                    // Prefix matching lets variants share a branch: getFriendListBG passes
                    // getFriendListAsync, which lands in the getFriendList branch.
                    // postToFriendWall does not start with postToWall, so the order of these
                    // checks keeps them apart.
                    if (callType.startsWith("postToWall")) {
                        if (authListener != null) {
                            authListener.onResult(true, "Posted Successfully");
                        }
                    } else if (callType.startsWith("postToFriendWall")) {
                        if (authListener != null) {
                            authListener.onResult(false, "Invited Successfully");
                        }
                    } else if (callType.startsWith("postPhotoToWall")) {
                        if (authListener != null) {
                            authListener.onResult(false, "Photo Posted Successfully");
                        }
                    } else if (callType.startsWith("getFriendList")) {
                        // Expects FQL rows with uid, name and pic_square. They are only logged
                        // here, and the friendList cache is left unchanged.
                        JSONArray uidsArray = jsonObj.getJSONArray("data");
                        for (int i = 0; i < uidsArray.length(); i++) {
                            JSONObject tempObj = uidsArray.getJSONObject(i);
                            Log.d("FbMgr", "-Friend uid: " + tempObj.getString("uid"));
                            Log.d("FbMgr", " name: " + tempObj.getString("name"));
                            Log.d("FbMgr", " pic_square: " + tempObj.getString("pic_square"));
                        }
                    } else if (callType.startsWith("getMeInfo")) {
                        // Reads the id, name and picture.data.url that getMeInfo asked for and
                        // stores them through PrefSave. It then reports the name read back through
                        // getUserName to the listener.
                        String userId = jsonObj.getString("id");
                        String name = jsonObj.getString("name");
                        JSONObject picture = jsonObj.getJSONObject("picture");
                        JSONObject data = picture.getJSONObject("data");
                        String pictureUrl = data.getString("url");
                        PrefSave.saveFacebookSession(userId, pictureUrl, name);
                        if (authListener != null) {
                            authListener.onLoggedIn(getUserName());
                        }
                    }
                }
            }
        } catch (Exception ex) {
            showToast("Network or Facebook Error!");
            ex.printStackTrace();
        }
    }

    /**
     * Handles the result of the feed web dialogs. A cancel exception or an empty bundle counts as
     * a user cancel, any other exception as a network error, and an error_code in the bundle is
     * only logged. On success, shareOnWall reaches the listener and sharePhotoOnWall shows a
     * toast. shareOnFriendsWall passes postToFriendsWallDlg, which matches neither, so it finishes
     * without a report. Matching here uses equals, not the prefix test of parseServerResponse.
     */
    public static void parseShowServerResult(Bundle values, FacebookException error, String callType) {

        Log.d("FbMgr", "## parseShowServerResult ...");
        if (error != null) {
            if (error instanceof FacebookOperationCanceledException) {
                showToast("User Cancelled");
            } else {
                showToast("Network or Facebook Error!");
            }
        } else {
            if (values.isEmpty()) {
                showToast("User Cancelled");
            } else {
                if (values.getString("error_code") != null) {
                    Log.d("FbMgr", "Facebook Error : " + values.getString("error_msg"));
                } else {
                    if (callType.equals("shareOnWall")) {
                        if (authListener != null) {
                            authListener.onResult(true, "Shared Successfully");
                        }
                    } else if (callType.equals("sharePhotoOnWall")) {
                        showToast("Photo shared successfully");
                    }
                }
            }
        }
    }

    //----------------------------------------------------------
    //---------------------       Posting      -----------------
    //----------------------------------------------------------
    public static void shareOnFriendsWall(final String uids, final String message, final String link) {

        // Opens a feed dialog on the UI thread, addressed to the given uids through the to
        // parameter. It is prefilled with the message as text and description, the link, and a
        // fixed caption. Nothing is sent until the user confirms in the dialog, and the outcome
        // arrives in parseShowServerResult. No publish permission is checked.
        Log.d("FbMgr", "postToFriendsWallDlg uids = " + uids);
        ((Activity)FbMgr.context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Session session = Session.getActiveSession();
                    Bundle postParams = new Bundle();
                    postParams.putString("app_id", FbMgr.appId);
                    postParams.putString("to", String.valueOf(uids));
                    postParams.putString("message", message);
                    postParams.putString("link", link);
                    postParams.putString("description", message);
                    postParams.putString("caption", "by Perfect Makeup");
                    WebDialog.FeedDialogBuilder feedDialog =
                            new WebDialog.FeedDialogBuilder(FbMgr.context, session, postParams);
                    feedDialog.setOnCompleteListener(new WebDialog.OnCompleteListener() {
                                @Override
                                public void onComplete(Bundle values, FacebookException error) {
                                    parseShowServerResult(values, error, "postToFriendsWallDlg");
                                }
                            });
                    feedDialog.build().show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Posts a message and link to the user's own feed through a direct Graph POST to me/feed.
     * Without publish_actions, the arguments are stored, pendingAction is set and a permission
     * request starts. Once the session reports OPENED_TOKEN_UPDATED, handlePendingAction calls
     * this method again, and it then takes the request branch. The caller gets no result until the
     * user has answered the permission screen.
     */
    public static void postToWall(final String message, final String link) {

        Log.d("FbMgr", "## postToWall msg = " + message);

        if (!hasPublishPermission()) {
            Log.d("FbMgr", "!hasPublishPermission()");
            pendingAction = PendingAction.PENDING_POST_WALL;
            pendingMessage = message;
            pendingLink = link;
            requestPublishPermission(Session.getActiveSession());
        } else {
            (
               new AsyncTask<Void, Void, Response>() {
                   // Runs on the UI thread before the background work, so the progress dialog
                   // appears before the blocking request starts.
                   @Override
                   protected void onPreExecute() {
                       showLoading("Loading...");
                   }

                   @Override
                   protected Response doInBackground(Void... voids) {
                       // executeAndWait blocks, which is why the request runs here on the worker
                       // thread rather than on the UI thread.
                       return doRequest(voids);
                   }

                   protected void onPostExecute(Response response) {
                       handleResponse(response);
                   }

                   // Any exception leaves the result null, and handleResponse turns that into the
                   // generic toast.
                   protected Response doRequest(Void... voids) {
                       Response resource = null;

                       try {
                           Session session = Session.getActiveSession();
                           Bundle parameters = new Bundle();
                           parameters.putString("app_id", appId);
                           parameters.putString("link", link);
                           parameters.putString("message", message);
                           parameters.putString("caption", "by Perfect Makeup");
                           Request request = new Request(
                                   session,
                                   "me/feed",
                                   parameters,
                                   HttpMethod.POST
                           );
                           resource = request.executeAndWait();
                       } catch (Exception ex) {
                           ex.printStackTrace();
                       }
                       return resource;
                   }

                   // Runs on the UI thread through onPostExecute, so it can touch dialogs
                   // directly. The loading dialog is hidden before any toast or listener call.
                   protected void handleResponse(Response response) {
                       hideLoading();
                       if (response != null) {
                           parseServerResponse(response, "postToWall");
                       } else {
                           showToast("Network Or Facebook Error!");
                       }
                   }
               }
            ).execute();
        }
    }

    /**
     * Opens a feed dialog for the user's own wall with the link and message. No publish permission
     * is checked and no AsyncTask is used: the web dialog performs the post itself. Its outcome
     * reaches parseShowServerResult as shareOnWall, which calls onResult with true on success.
     */
    public static void shareOnWall(final String message, final String link) {

        Log.d("FbMgr", "# postToWallDlg msg = " + message);
        ((Activity)FbMgr.context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Session session = Session.getActiveSession();
                    Bundle postParams = new Bundle();
                    postParams.putString("app_id", appId);
                    postParams.putString("link", link);
                    postParams.putString("message", message);
                    postParams.putString("description", message);
                    WebDialog.FeedDialogBuilder feedDialog =
                            new WebDialog.FeedDialogBuilder(FbMgr.context, session, postParams);
                    feedDialog.setOnCompleteListener(
                                    new WebDialog.OnCompleteListener() {
                                        @Override
                                        public void onComplete(Bundle values, FacebookException error) {
                                            parseShowServerResult(values, error, "shareOnWall");
                                        }
                                    });
                    feedDialog.build().show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Opens a feed dialog that carries the photo as JPEG bytes. The bitmap is decoded and
     * compressed on the UI thread before the dialog shows. Any exception during decoding or
     * compression is printed, and no dialog appears. Success is reported by a toast rather than a
     * listener call.
     */
    public static void sharePhotoOnWall(final String filePath, final String message) {

        Log.d("FbMgr", "# sharePhotoOnWall filePath = " + filePath);
        ((Activity)FbMgr.context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                        Session session = Session.getActiveSession();
                        Bitmap bitmap = BitmapHelper.decodeBitmapFromFile(filePath, 1);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // Quality 100 is the highest JPEG setting, so the byte array can be large.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                        byte[] byteArray = baos.toByteArray();

                        Bundle postParams = new Bundle();
                        postParams.putString("message", message);
                        postParams.putByteArray("picture", byteArray);
                        postParams.putString("caption", "by Perfect Makeup");

                        WebDialog.FeedDialogBuilder feedDialog =
                                new WebDialog.FeedDialogBuilder(FbMgr.context, session, postParams);
                        feedDialog.setOnCompleteListener(new WebDialog.OnCompleteListener() {
                                    @Override
                                    public void onComplete(Bundle values, FacebookException error) {
                                        parseShowServerResult(values, error, "sharePhotoOnWall");
                                    }
                                });
                        feedDialog.build().show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Uses the same hold-and-replay flow as postToWall, but posts the message to targetId followed
     * by /feed; for example, targetId 12345 gives the path 12345/feed. No link is sent. The reply
     * is parsed as postToFriendWall, which calls onResult with false and an invitation message.
     */
    public static void postToFriendsWall(final String targetId, final String message) {

        Log.d("FbMgr", "## postToFriendWall msg = " + message);

        if (!hasPublishPermission()) {
            Log.d("FbMgr", "!hasPublishPermission()");
            pendingAction = PendingAction.PENDING_POST_FRIEND_WALL;
            pendingMessage = message;
            pendingTargetId = targetId;
            requestPublishPermission(Session.getActiveSession());
        } else {
            (
                    new AsyncTask<Void, Void, Response>() {
                        @Override
                        protected void onPreExecute() {
                            showLoading("Loading...");
                        }

                        @Override
                        protected Response doInBackground(Void... voids) {
                            return doRequest(voids);
                        }

                        protected void onPostExecute(Response response) {
                            handleResponse(response);
                        }

                        protected Response doRequest(Void... voids) {
                            Response resource = null;

                            try {
                                Session session = Session.getActiveSession();
                                Bundle parameters = new Bundle();
                                parameters.putString("app_id", appId);
                                parameters.putString("message", message);
                                parameters.putString("caption", "by Perfect Makeup");
                                Request request = new Request(
                                        session,
                                        targetId + "/feed",
                                        parameters,
                                        HttpMethod.POST
                                );
                                resource = request.executeAndWait();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            return resource;
                        }

                        protected void handleResponse(Response response) {
                            hideLoading();
                            if (response != null) {
                                parseServerResponse(response, "postToFriendWall");
                            } else {
                                showToast("Network Or Facebook Error!");
                            }
                        }
                    }
            ).execute();
        }
    }

    /**
     * Uploads a photo to me/photos. Here the decode and JPEG compression happen inside doRequest
     * on the worker thread, and the bytes go in the picture parameter of a direct Graph POST that
     * needs publish_actions. Without that permission, the path and message are stored and the call
     * is replayed after the grant.
     */
    public static void postPhotoToWall(final String photoPath, final String message) {

        Log.d("FbMgr", "## postPhotoToWall() msg: " + message);
        if (!hasPublishPermission()) {
            Log.d("FbMgr", "!hasPublishPermission()");
            pendingAction = PendingAction.PENDING_POST_PHOTO_WALL;
            pendingMessage = message;
            pendingPhotoPath = photoPath;
            requestPublishPermission(Session.getActiveSession());
        } else {
            (
               new AsyncTask<Void, Void, Response>() {
                   @Override
                   protected void onPreExecute() {
                       showLoading("Sharing photo...  ");
                   }

                   @Override
                   protected Response doInBackground(Void... voids) {
                       return doRequest(voids);
                   }

                   protected void onPostExecute(Response response) {
                       handleResponse(response);
                   }

                   protected Response doRequest(Void... voids) {
                       Response resource = null;
                       try {
                           Session session = Session.getActiveSession();
                           Bitmap bitmap = BitmapHelper.decodeBitmapFromFile(photoPath, 1);
                           ByteArrayOutputStream baos = new ByteArrayOutputStream();
                           bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                           byte[] byteArray = baos.toByteArray();

                           Bundle postParams = new Bundle();
                           postParams.putString("message", message);
                           postParams.putByteArray("picture", byteArray);
                           postParams.putString("caption", "by Perfect Makeup");

                           Request request = new Request(
                                   session,
                                   "me/photos",
                                   postParams,
                                   HttpMethod.POST
                           );
                           resource = request.executeAndWait();
                       } catch (Exception ex) {
                           ex.printStackTrace();
                       }
                       return resource;
                   }

                   protected void handleResponse(Response response) {
                       hideLoading();
                       if (response != null) {
                           parseServerResponse(response, "postPhotoToWall");
                       } else {
                           showToast("Network Or Facebook Error!");
                       }
                   }
               }
            ).execute();
        }
    }


    //----------------------------------------------------------
    //---------------------Open Graph-----------------------
    //----------------------------------------------------------
    public static void postOpenGraphAction(final String namespace, final String action, final String value, final String key) {

        // Posts an Open Graph action to /me/namespace:action with one property. For example,
        // namespace cookapp, action cook, key recipe and a URL value give the path
        // /me/cookapp:cook and the parameter recipe set to that URL. The permission check runs
        // inside doRequest on the worker thread. When publish_actions is missing, the arguments
        // are stored, permission is requested from there, no request runs, and handleResponse
        // receives null.
        Log.d("FbMgr", "## postOpenGraphAction action = " + action);

        (
           new AsyncTask<Void, Void, Response>() {
               @Override
               protected void onPreExecute() {
                   showLoading("Loading...");
               }

               @Override
               protected Response doInBackground(Void... voids) {
                   return doRequest(voids);
               }

               protected void onPostExecute(Response response) {
                   handleResponse(response);
               }

               protected Response doRequest(Void... voids) {
                   Response resource = null;
                   try {
                       if (!hasPublishPermission()) {
                           Session session = Session.getActiveSession();
                           Log.d("FbMgr", "requestNewPublishPermissions hasPublishPermission...");
                           pendingAction = PendingAction.PENDING_POST_OPENGRAPH;
                           pendingOgNamespace = namespace;
                           pendingOgAction = action;
                           pendingOgValue = value;
                           pendingOgKey = key;
                           // This request uses the default login behavior, not the useSso choice
                           // that requestPublishPermission applies.
                           session.requestNewPublishPermissions(new Session.NewPermissionsRequest((Activity) FbMgr.context, publishPermissions));
                       } else {
                           String token = FbMgr.getAccessToken();
                           Bundle parameters = new Bundle();
                           parameters.putString("access_token", token);
                           parameters.putString(key, value);
                           Log.d("FbMgr", "postOpenGraphAction, posting action");
                           String ref = "/me/" + namespace + ":" + action;
                           Request request = new Request(
                                   Session.getActiveSession(),
                                   ref,
                                   parameters,
                                   HttpMethod.POST
                           );
                           resource = request.executeAndWait();
                       }
                   } catch (Exception ex) {
                       ex.printStackTrace();
                   }
                   return resource;
               }

               protected void handleResponse(Response response) {
                   hideLoading();
                   if (response != null) {
                       parseServerResponse(response, "postOpenGraphAction");
                   } else {
                       showToast("Network Or Facebook Error!");
                   }
               }
           }
        ).execute();
    }


    //----------------------------------------------------------
    //---------------------Me                  -----------------
    //----------------------------------------------------------
    public static void getMeInfo() {

        // Fetches id, name and picture for the signed-in user. It is posted to the UI thread and
        // uses executeAsync, so no progress dialog is shown and the method returns at once. The
        // callback hands the response to parseServerResponse as getMeInfo, which saves the profile
        // and calls onLoggedIn. onSessionStateChange calls this right after a login opens the
        // session.
        Log.d("FbMgr", "## getMeInfo ..");
        ((Activity)context).runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    try {
                        String token = getAccessToken();
                        Bundle params = new Bundle();
                        params.putString("access_token", token);
                        params.putString("fields", "id,name,picture");
                        Request.Callback callback = new Request.Callback() {
                            @Override
                            public void onCompleted(Response response) {
                                Log.d("FbMgr", "Received Response = " + response);
                                parseServerResponse(response, "getMeInfo");
                            }
                        };
                        Request request = new Request(
                                Session.getActiveSession(),
                                "me",
                                params,
                                HttpMethod.GET,
                                callback
                        );
                        request.executeAsync();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        );
    }

    /**
     * Blocking variant run in an AsyncTask. It asks for id, name, username and picture, and saves
     * id, username and name through PrefSave. Errors are shown as a toast. handleResponse ignores
     * the Boolean and reports the stored name even after a failure, in which case the name is
     * whatever was saved earlier.
     */
    public static void loadMeInfo() {

        Log.d("FbMgr", "## loadMeInfo ..");
        (
           new AsyncTask<Void, Void, Boolean>() {
               @Override
               protected void onPreExecute() {
                   showLoading("Loading...");
               }

               @Override
               protected Boolean doInBackground(Void... voids) {
                   return doRequest(voids);
               }

               protected void onPostExecute(Boolean result) {
                   handleResponse(result);
               }

               protected Boolean doRequest(Void... voids) {
                   Boolean resource = null;

                   try {
                       String token = getAccessToken();
                       Bundle params = new Bundle();
                       params.putString("access_token", token);
                       params.putString("fields", "id,name,username,picture");
                       Request request = new Request(
                               Session.getActiveSession(),
                               "me",
                               params,
                               HttpMethod.GET
                       );

                       Response response = request.executeAndWait();
                       // A Graph error does not stop resource from being set to true below; only
                       // an exception leaves it null.
                       if (response.getError() != null) {
                           showToast("Facebook Error! " + response.getError().getErrorMessage());
                       } else {
                           JSONObject jsonObj = response.getGraphObject().getInnerJSONObject();
                           Log.d("FbMgr", "Response data: " + jsonObj.toString(0));
                           String userId = jsonObj.getString("id");
                           String userName = jsonObj.getString("username");
                           String name = jsonObj.getString("name");
                           PrefSave.saveFacebookSession(userId, userName, name);
                       }
                       resource = true;
                   } catch (Exception ex) {
                       ex.printStackTrace();
                   }
                   return resource;
               }

               protected void handleResponse(Boolean result) {
                   hideLoading();
                   if (authListener != null) {
                       authListener.onLoggedIn(getUserName());
                   }
               }
           }
        ).execute();
    }


    //----------------------------------------------------------
    //---------------------Friends             -----------------
    //----------------------------------------------------------

    public static List<FbItem> getFriendList() {
        // Non-blocking read of the cache. An empty or missing cache returns null and starts
        // loadFriendList for all friends, so the caller has to ask again once that load has
        // finished; nothing signals when it has. A non-empty cache is returned as the live list,
        // not a copy.
        List<FbItem> result = null;

        if ((friendList == null) || (friendList.size() == 0)) {
            loadFriendList(0, 0);
        } else {
            result = FbMgr.friendList;
        }
        return result;
    }

    /**
     * Loads friends in the background with an FQL query and stores them in friendList, with no
     * progress dialog or listener call. A limit of 0 or less fetches all rows. A positive limit
     * pages the result; for example, start 20 and limit 10 append LIMIT 10 OFFSET 20. Each loaded
     * page replaces the whole cache, so paging keeps only the last page.
     */
    public static void loadFriendList(final int start, final int limit) {

        Log.d("FbMgr", "## loadFriends ...");
        (
           new AsyncTask<Void, Void, Boolean>() {
               @Override
               protected void onPreExecute() {
               }

               @Override
               protected Boolean doInBackground(Void... voids) {
                   return doRequest(voids);
               }

               protected void onPostExecute(Boolean result) {
                   handleResponse(result);
               }

               protected void handleResponse(Boolean result) {
               }

               protected Boolean doRequest(Void... voids) {
                   Boolean resource = null;

                   try {
                       String token = getAccessToken();
                       Bundle params = new Bundle();
                       params.putString("access_token", token);
                       String query = "SELECT uid,name,sex,pic_square,username,first_name,last_name FROM user WHERE uid IN (SELECT uid2 FROM friend WHERE uid1 = me())";
                       if (limit > 0) {
                           query = query + " LIMIT " + limit + " OFFSET " + start;
                       }
                       // The FQL text goes in the q parameter of a GET on /fql.
                       params.putString("q", query);
                       Request request = new Request(
                               Session.getActiveSession(),
                               "/fql",
                               params,
                               HttpMethod.GET
                       );
                       Response response = request.executeAndWait();
                       JSONObject jsonObj = response.getGraphObject().getInnerJSONObject();
                       Log.d("FbMgr", "Response data: " + jsonObj.toString(0));
                       // The new list replaces the cache only once every row is parsed, so readers
                       // never see it partly filled, and a parse failure keeps the old cache.
                       List<FbItem> friends = new ArrayList<FbItem>();
                       JSONArray uidsArray = jsonObj.getJSONArray("data");
                       for (int i = 0; i < uidsArray.length(); i++) {
                           JSONObject tempObj = uidsArray.getJSONObject(i);
                           FbItem user = new FbItem();
                           // Only uid, name and pic_square are copied; the other selected columns
                           // stay in the JSON.
                           user.id = tempObj.getString("uid");
                           user.name = tempObj.getString("name");
                           user.thumbUrl = tempObj.getString("pic_square");
                           Log.d("FbMgr", "User: " + user.id + ". Name: " + user.name);
                           friends.add(user);
                       }
                       friendList = friends;
                       resource = true;
                   } catch (Exception ex) {
                       ex.printStackTrace();
                       resource = false;
                   }
                   return resource;
               }
           }
        ).execute();
    }

    /**
     * Runs a friend FQL query behind the progress dialog and passes the raw response to
     * parseServerResponse as getFriendListAsync, where the rows are only logged. An isAppUser of 0
     * or more adds an is_app_user filter; for example, 1 appends AND is_app_user = 1. A negative
     * value leaves the filter out. limit and start page the result as in loadFriendList.
     */
    public static void getFriendListBG(final int isAppUser, final int start, final int limit) {

        Log.d("FbMgr", "## getFriendListLimit ...");
        (
           new AsyncTask<Void, Void, Response>() {
               @Override
               protected void onPreExecute() {
                   showLoading("Loading...");
               }

               @Override
               protected Response doInBackground(Void... voids) {
                   return doRequest(voids);
               }

               protected void onPostExecute(Response response) {
                   handleResponse(response);
               }

               protected Response doRequest(Void... voids) {
                   Response resource = null;

                   try {
                       String token = getAccessToken();
                       Bundle params = new Bundle();
                       params.putString("access_token", token);
                       String query = "SELECT uid,name,sex,pic_square FROM user WHERE uid IN (SELECT uid2 FROM friend WHERE uid1 = me())";
                       if (isAppUser >= 0) {
                           query = "SELECT uid,name,sex,pic_square FROM user WHERE uid IN (SELECT uid2 FROM friend WHERE uid1 = me()) AND is_app_user = " + isAppUser;
                       }
                       if (limit > 0) {
                           query = query + " LIMIT " + limit + " OFFSET " + start;
                       }
                       params.putString("q", query);
                       Request request = new Request(
                               Session.getActiveSession(),
                               "/fql",
                               params,
                               HttpMethod.GET
                       );
                       resource = request.executeAndWait();
                   } catch (Exception ex) {
                       ex.printStackTrace();
                   }
                   return resource;
               }

               protected void handleResponse(Response response) {
                   hideLoading();
                   if (response != null) {
                       parseServerResponse(response, "getFriendListAsync");
                   } else {
                       showToast("Network Or Facebook Error!");
                   }
               }
           }
        ).execute();
    }


    //----------------------------------------------------------
    //---------------------Users  (for Scores)   ----------------
    //----------------------------------------------------------

    public static void getUserData(final String userIds) {

        // Reads several users in one Graph call. The empty path with an ids parameter, such as
        // ids=4,5, returns an object keyed by each id that holds the requested fields. The
        // response goes to parseServerResponse as getUserData, which has no branch for it, so it
        // is only logged.
        Log.d("FbMgr", "## getUserData() ids: " + userIds);
        (
           new AsyncTask<Void, Void, Response>() {
               @Override
               protected void onPreExecute() {
                    showLoading("Loading...");
               }

               @Override
               protected Response doInBackground(Void... voids) {
                   return doRequest(voids);
               }

               protected void onPostExecute(Response response) {
                   handleResponse(response);
               }

               protected Response doRequest(Void... voids) {
                   Response resource = null;

                   try {
                       String token = getAccessToken();
                       Bundle params = new Bundle();
                       params.putString("access_token", token);
                       params.putString("ids", userIds);
                       params.putString("fields", "id,name,picture,gender");
                       Request request = new Request(
                               Session.getActiveSession(),
                               "",
                               params,
                               HttpMethod.GET
                       );
                       resource = request.executeAndWait();
                   } catch (Exception ex) {
                       ex.printStackTrace();
                   }
                   return resource;
               }

               protected void handleResponse(Response response) {
                   hideLoading();
                   if (response != null) {
                       parseServerResponse(response, "getUserData");
                   } else {
                       showToast("Network Or Facebook Error!");
                   }
               }
           }
        ).execute();
    }


    //----------------------------------------------------------
    //---------------------Scores             -----------------
    //----------------------------------------------------------

    public static void getUserScore(final String userId) {

        // Reads the scores of a user: a null or empty id uses me/scores, and any other id gives
        // that id followed by /scores. parseServerResponse only logs the response.
        Log.d("FbMgr", "## getUserScore() userId: " + userId);
        (
           new AsyncTask<Void, Void, Response>() {
               @Override
               protected void onPreExecute() {
                   showLoading("Loading...");
               }

               @Override
               protected Response doInBackground(Void... voids) {
                   return doRequest(voids);
               }

               protected void onPostExecute(Response response) {
                   handleResponse(response);
               }

               protected Response doRequest(Void... voids) {
                   Response resource = null;
                   try {

                       String path = (userId == null || userId.isEmpty()) ? "me/scores" : userId + "/scores";
                       String token = getAccessToken();
                       Bundle params = new Bundle();
                       params.putString("access_token", token);
                       Request request = new Request(Session.getActiveSession(), path, params, HttpMethod.GET);
                       resource = request.executeAndWait();

                   } catch (Exception ex) {
                       ex.printStackTrace();
                   }
                   return resource;
               }

               protected void handleResponse(Response response) {
                   hideLoading();
                   if (response != null) {
                       parseServerResponse(response, "getUserScore");
                   } else {
                       showToast("Network Or Facebook Error!");
                   }
               }
           }).execute();
    }


    //----------------------------------------------------------
    //---------------------Photos             -----------------
    //----------------------------------------------------------

    public static List<FbItem> getUserAlbums(String userId) {

        // Blocking: executeAndWait runs the request on the calling thread, so callers use a worker
        // thread. Returns null on a Graph error or an error key in the body, and otherwise one
        // FbItem per album with id, name and count. An exception while reading a row stops the
        // loop and returns the albums gathered so far, so a partial list looks the same as a
        // complete one.
        Log.d("FbMgr", "## getUserAlbums() userId: " + userId);
        List<FbItem> albums = new ArrayList<FbItem>();

        try {
            // A null or empty id falls back to me/albums; an id of 42 gives 42/albums.
            String path = (userId == null || userId.isEmpty())? "me/albums":userId + "/albums";
            String token = FbMgr.getAccessToken();
            Bundle params = new Bundle();
            params.putString("access_token", token);
            Request request = new Request(Session.getActiveSession(), path, params, HttpMethod.GET);

            Response response = request.executeAndWait();
            if (response.getError() != null) {
                showToast("Facebook Error! " + response.getError().getErrorMessage());
                albums = null;
            } else {
                JSONObject jsonObj = response.getGraphObject().getInnerJSONObject();
                Log.d("FbMgr", "Response data: " + jsonObj.toString(0));
                if (jsonObj.has("error")) {
                    showToast("Facebook Error! " + jsonObj.getString("error"));
                    albums = null;
                } else {
                    JSONArray dataArray = jsonObj.getJSONArray("data");
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject tempObj = dataArray.getJSONObject(i);
                        FbItem album = new FbItem();
                        album.id = tempObj.getString("id");
                        album.name = tempObj.getString("name");

                        // getInt also accepts a numeric string. A missing count throws and ends
                        // the loop.
                        album.count = tempObj.getInt("count");
                        Log.d("FbMgr", "album = " + album.name);
                        albums.add(album);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return albums;
    }

    /**
     * Background variant that only hands the response to parseServerResponse as getUserAlbums.
     * Nothing is parsed there beyond the error checks and logging; the list itself comes from
     * getUserAlbums.
     */
    public static void getUserAlbumsBG(final String userId) {

        Log.d("FbMgr", "## getUserAlbums() userId: " + userId);
        (
           new AsyncTask<Void, Void, Response>() {
               @Override
               protected void onPreExecute() {
                   showLoading("Loading...");
               }

               @Override
               protected Response doInBackground(Void... voids) {
                   return doRequest(voids);
               }

               protected void onPostExecute(Response response) {
                   handleResponse(response);
               }

               protected Response doRequest(Void... voids) {
                   Response resource = null;

                   try {
                       String path = (userId == null || userId.isEmpty()) ? "me/albums" : userId + "/albums";
                       String token = getAccessToken();
                       Bundle params = new Bundle();
                       params.putString("access_token", token);
                       Request request = new Request(Session.getActiveSession(), path, params, HttpMethod.GET);

                       resource = request.executeAndWait();
                   } catch (Exception ex) {
                       ex.printStackTrace();
                   }
                   return resource;
               }

               protected void handleResponse(Response response) {
                   hideLoading();
                   if (response != null) {
                       parseServerResponse(response, "getUserAlbums");
                   } else {
                       showToast("Network Or Facebook Error!");
                   }
               }
           }).execute();
    }

    /**
     * Blocking like getUserAlbums, but it appends into the caller's list instead of returning one.
     * Returns the number of photos added, or -1 on any error, including a null list. Photos added
     * before a failing row stay in the caller's list even when -1 is returned, so on -1 the list
     * may hold a partial page.
     */
    public static int getAlbumPhotos(String albumId, List<FbItem> photos) {

        Log.d("FbMgr", "## getAlbumPhotos() getAlbumPhotos: " + albumId);
        int result = -1;
        try {
            String path = albumId + "/photos";
            String token = FbMgr.getAccessToken();
            Bundle params = new Bundle();
            params.putString("access_token", token);
            Request request = new Request(Session.getActiveSession(), path, params, HttpMethod.GET);
            Response response = request.executeAndWait();
            if (response.getError() != null) {
                showToast("Facebook Error! " + response.getError().getErrorMessage());
            } else {
                JSONObject jsonObj = response.getGraphObject().getInnerJSONObject();
                Log.d("FbMgr", "Response data: " + jsonObj.toString(0));
                if (jsonObj.has("error")) {
                    showToast("Facebook Error! " + jsonObj.getString("error"));
                } else {
                    JSONArray dataArray = jsonObj.getJSONArray("data");
                    // The count is only returned when every photo was parsed
                    int count = 0;
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject tempObj = dataArray.getJSONObject(i);
                        FbItem photo = new FbItem();
                        photo.thumbUrl = tempObj.getString("picture");
                        photo.sourceUrl = tempObj.getString("source");
                        // Width and height are read as text and parsed, so a numeric JSON value
                        // such as 720 is read as the text 720 and parsed back to 720. A
                        // non-numeric value throws and ends the loop.
                        photo.width = Integer.parseInt(tempObj.getString("width"));
                        photo.height = Integer.parseInt(tempObj.getString("height"));
                        Log.d("FbMgr", "+ thumb: " + photo.thumbUrl);
                        Log.d("FbMgr", "  link: " + photo.sourceUrl + " (" + photo.width + ", " + photo.height + ")");
                        photos.add(photo);
                        count++;
                    }
                    result = count;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Background variant whose response parseServerResponse only logs, as getAlbumPhotos.
     */
    public static void getAlbumPhotosBG(final String albumId) {

        Log.d("FbMgr", "## getAlbumPhotos() userId: " + albumId);
        (
           new AsyncTask<Void, Void, Response>() {
               @Override
               protected void onPreExecute() {
                   showLoading("Loading...");
               }

               @Override
               protected Response doInBackground(Void... voids) {
                   return doRequest(voids);
               }

               protected void onPostExecute(Response response) {
                   handleResponse(response);
               }

               protected Response doRequest(Void... voids) {
                   Response resource = null;

                   try {
                       String path = albumId + "/photos";
                       String token = getAccessToken();
                       Bundle params = new Bundle();
                       params.putString("access_token", token);
                       Request request = new Request(Session.getActiveSession(), path, params, HttpMethod.GET);

                       resource = request.executeAndWait();
                   } catch (Exception ex) {
                       ex.printStackTrace();
                   }
                   return resource;
               }

               protected void handleResponse(Response response) {
                   hideLoading();
                   if (response != null) {
                       parseServerResponse(response, "getAlbumPhotos");
                   } else {
                       showToast("Network Or Facebook Error!");
                   }
               }
           }).execute();
    }

    /**
     * Reads the scores of an app. An empty targetAppId uses this app's appId followed by /scores;
     * any other value gives targetAppId followed by /scores. A null targetAppId throws inside the
     * try, and the resulting null response produces the generic error toast.
     */
    public static void getAppScores(final String targetAppId) {

        Log.d("FbMgr", "## getAppScores() appId: " + targetAppId);
        (
           new AsyncTask<Void, Void, Response>() {
               @Override
               protected void onPreExecute() {
                   showLoading("Loading...");
               }

               @Override
               protected Response doInBackground(Void... voids) {
                   return doRequest(voids);
               }

               protected void onPostExecute(Response response) {
                   handleResponse(response);
               }

               protected Response doRequest(Void... voids) {
                   Response resource = null;

                   try {
                       String path = targetAppId.isEmpty() ? appId + "/scores" : targetAppId + "/scores";
                       String token = getAccessToken();
                       Bundle params = new Bundle();
                       params.putString("access_token", token);
                       Request request = new Request(Session.getActiveSession(), path, params, HttpMethod.GET);

                       resource = request.executeAndWait();
                   } catch (Exception ex) {
                       ex.printStackTrace();
                   }
                   return resource;
               }

               protected void handleResponse(Response response) {
                   hideLoading();
                   if (response != null) {
                       parseServerResponse(response, "getAppScores");
                   } else {
                       showToast("Network Or Facebook Error!");
                   }
               }
           }).execute();
    }

    /**
     * Posts a score to me/scores as an int parameter. The permission check runs on the worker
     * thread. Without publish_actions, the score is stored, a request starts, and the call is
     * replayed on the token update. In that case, or on an exception, handleResponse drops the
     * null response without a toast.
     */
    public static void updateScore(final int score) {

        Log.d("FbMgr", "## updateScore() score = " + score);
        (
           new AsyncTask<Void, Void, Response>() {
               @Override
               protected void onPreExecute() {
                   showLoading("Loading...");
               }

               @Override
               protected Response doInBackground(Void... voids) {
                   return doRequest(voids);
               }

               protected void onPostExecute(Response response) {
                   handleResponse(response);
               }

               protected Response doRequest(Void... voids) {
                   Response resource = null;
                   try {
                       if (!hasPublishPermission()) {
                           Session session = Session.getActiveSession();
                           Log.d("FbMgr", "!hasPublishPermission()");
                           pendingAction = PendingAction.PENDING_UPDATE_SCORE;
                           pendingScore = score;
                           session.requestNewPublishPermissions(new Session.NewPermissionsRequest((Activity) FbMgr.context, publishPermissions));
                       } else {
                           String token = FbMgr.getAccessToken();
                           Bundle parameters = new Bundle();
                           parameters.putString("access_token", token);
                           parameters.putInt("score", score);
                           Request request = new Request(Session.getActiveSession(),
                                   "me/scores",
                                   parameters,
                                   HttpMethod.POST
                           );
                           resource = request.executeAndWait();
                       }
                   } catch (Exception ex) {
                       ex.printStackTrace();
                   }
                   return resource;
               }

               protected void handleResponse(Response response) {
                   hideLoading();
                   if (response != null) {
                       parseServerResponse(response, "updateScore");
                   }
               }
           }).execute();
    }

    /**
     * Deletes the user's score with an HTTP DELETE on me/scores, using the same hold-and-replay
     * flow as updateScore. No argument needs storing, only the pending action. A null response is
     * dropped without a toast.
     */
    public static void deleteScore() {

        Log.d("FbMgr", "## deleteScore() ... ");
        (
           new AsyncTask<Void, Void, Response>() {
               @Override
               protected void onPreExecute() {
                   showLoading("Loading...");
               }

               @Override
               protected Response doInBackground(Void... voids) {
                   return doRequest(voids);
               }

               protected void onPostExecute(Response response) {
                   handleResponse(response);
               }

               protected Response doRequest(Void... voids) {
                   Response resource = null;

                   try {
                       if (!hasPublishPermission()) {
                           Session session = Session.getActiveSession();
                           Log.d("FbMgr", "!hasPublishPermission()");
                           pendingAction = PendingAction.PENDING_DELETE_SCORE;
                           session.requestNewPublishPermissions(new Session.NewPermissionsRequest((Activity) FbMgr.context, publishPermissions));
                       } else {
                           String token = FbMgr.getAccessToken();
                           Bundle parameters = new Bundle();
                           parameters.putString("access_token", token);
                           Request request = new Request(Session.getActiveSession(),
                                   "me/scores",
                                   parameters,
                                   HttpMethod.DELETE);
                           resource = request.executeAndWait();
                       }
                   } catch (Exception ex) {
                       ex.printStackTrace();
                   }
                   return resource;
               }

               protected void handleResponse(Response response) {
                   hideLoading();
                   if (response != null) {
                       parseServerResponse(response, "deleteScore");
                   }
               }
           }).execute();
    }


    //----------------------------------------------------------
    //---------------------Permissions-----------------
    //----------------------------------------------------------
    public static boolean hasPermission(String strNames) {

        // Checks a comma-separated list against the session's granted permissions, and every name
        // must be present; for example, user_photos,friends_photos needs both. Names are not
        // trimmed, so a space after a comma becomes part of the next name. A missing session gives
        // false.
        Session session = Session.getActiveSession();
        List required = Arrays.asList(strNames.split(","));
        return (session != null && session.getPermissions().containsAll(required));
    }

    /**
     * Requests extra read or publish permissions for a comma-separated list. requestingPermission
     * makes onSessionStateChange treat the next state change as the answer and clear the flag.
     * Nothing is replayed or reported afterwards, so the outcome shows only through hasPermission.
     * An active session is required, and the default login behavior is used.
     */
    public static void requestPermission(String strNames, boolean forPublish) {

        Session session = Session.getActiveSession();
        List required = Arrays.asList(strNames.split(","));
        Session.NewPermissionsRequest request = new Session.NewPermissionsRequest((Activity)FbMgr.context, required);
        requestingPermission = true;
        if (forPublish) {
            session.requestNewPublishPermissions(request);
        } else {
            session.requestNewReadPermissions(request);
        }
    }

    //----------------------------------------------------------
    //---------------------Private Methods-----------------
    //----------------------------------------------------------
    private static void onSessionStateChange(final Session session, final SessionState state, final Exception exception) {
        // Called by the session status callback on every state change
        Log.d("FbMgr", "## onSessionStateChange ...");

        // An error ends whatever was in progress: the pending action and the login and permission
        // flags are dropped, but loggingOut stays set. Without an error, the flags are checked in
        // a fixed order, so only one of login, logout, permission request or pending replay
        // handles each change.
        if (exception != null) {
            Log.d("FbMgr", "Error while authorizing:" + exception.toString());
            if (pendingAction != PendingAction.PENDING_NONE || authorizing || requestingPermission) {
                pendingAction = PendingAction.PENDING_NONE;
                authorizing = false;
                requestingPermission = false;
            }
        } else {
            if (authorizing) {
                Log.d("FbMgr", "Authorization call");
                // Either open state ends the login and fetches the profile, which is then saved
                // and reported through onLoggedIn.
                if (state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED) {
                    authorizing = false;
                    FbMgr.getMeInfo();
                } else if (state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED) {
                    Log.d("FbMgr","User Canceled Authorization");
                    authorizing = false;
                    if (authListener != null ) {
                        authListener.onError("User Cancelled Authorization!");
                    }
                }
            } else if (loggingOut) {
                Log.d("FbMgr", "Logout called");
                // Only CLOSED clears the flag; any other state during logout leaves it set.
                if (state == SessionState.CLOSED) {
                    showToast("Logout Successfully");
                    loggingOut = false;
                }
            } else if (requestingPermission) {
                // The flag is cleared before the state is examined, so any state change ends the
                // request. The branches below only log the outcome.
                requestingPermission = false;
                Log.d("FbMgr", "Request permission call");
                if (state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED) {
                    Log.d("FbMgr", "User allowed permissions");
                    requestingPermission = false;
                } else if (state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED) {
                    Log.d("FbMgr", "User denied permissions");
                    requestingPermission = false;
                }
            } else if (pendingAction != PendingAction.PENDING_NONE) {
                // The SDK reports OPENED_TOKEN_UPDATED when new permissions are added to an open
                // session, so this is where a held-back publish call can run. For example,
                // postToWall without publish_actions stores its message; the user grants the
                // permission, this state arrives, and handlePendingAction calls postToWall again,
                // which now takes the request branch.
                if (state == SessionState.OPENED_TOKEN_UPDATED) {
                    handlePendingAction();
                }
            }
        }
    }

    /**
     * Looks only for publish_actions, the name that publishPermissions requests. A null session
     * counts as lacking it.
     */
    private static boolean hasPublishPermission() {
        Session session = Session.getActiveSession();
        return (session != null && session.getPermissions().contains("publish_actions"));
    }

    /**
     * Applies the useSso login behavior and asks the given session for publish_actions, which must
     * not be null. The answer comes back through onSessionStateChange.
     */
    private static void requestPublishPermission(final Session session) {
        Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest((Activity)FbMgr.context, publishPermissions);
        if (FbMgr.useSso) {
            newPermissionsRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
        } else {
            newPermissionsRequest.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
        }
        session.requestNewPublishPermissions(newPermissionsRequest);
    }

    private static void handlePendingAction() {
        PendingAction previouslyPendingAction = pendingAction;
        // These actions may re-set pendingAction if they are still pending, but we assume they
        // will succeed.
        pendingAction = PendingAction.PENDING_NONE;

        // The pending arguments are read as last stored and are never cleared, so a replay uses
        // the values of the most recent held-back call that stored them.
        switch (previouslyPendingAction) {
            case PENDING_POST_WALL:
                Log.d("FbMgr", "handlePendingAction: call postToWall");
                postToWall(pendingMessage, pendingLink);
                break;
            case PENDING_POST_FRIEND_WALL:
                Log.d("FbMgr", "handlePendingAction: call postToFriendsWall");
                postToFriendsWall(pendingTargetId, pendingMessage);
                break;
            case PENDING_POST_PHOTO_WALL:
                Log.d("FbMgr", "handlePendingAction: call postPhotoToWall");
                postPhotoToWall(pendingPhotoPath, pendingMessage);
                break;
            case PENDING_POST_OPENGRAPH:
                Log.d("FbMgr", "handlePendingAction: call postOpenGraphAction");
                postOpenGraphAction(pendingOgNamespace, pendingOgAction, pendingOgValue, pendingOgKey);
                break;
            case PENDING_UPDATE_SCORE:
                Log.d("FbMgr", "handlePendingAction: call updateScore");
                updateScore(pendingScore);
                break;
            case PENDING_DELETE_SCORE:
                Log.d("FbMgr", "handlePendingAction: call deleteScore");
                deleteScore();
                break;
            case PENDING_NONE:
            default:
                break;
        }
    }

    //----------------------------------------------------------
    //---------------------Utilities-----------------
    //----------------------------------------------------------
    public static void showToast(final String msg) {
        // Posting to the UI thread makes this callable from background tasks.
        ((Activity)FbMgr.context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The toast is shown against context. If context is not an Activity, the cast
                // above fails before anything is posted.
                Toast.makeText(FbMgr.context, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Must run on the UI thread, as the AsyncTasks do from onPreExecute. Any dialog still showing
     * is dismissed first so only one is on screen, and the replacement is indeterminate and
     * cancelable. Cancelling only hides the dialog, since no listener ties it to the running task.
     */
    public static void showLoading(String msg) {
        if ((progressDialog != null) && (progressDialog.isShowing())) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(FbMgr.context);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setMessage(msg);
        progressDialog.show();
    }

    /**
     * Works on the dialog last created by showLoading. Dismissing only while it is showing means a
     * second call, or a call after the user cancelled the dialog, does nothing.
     */
    public static void hideLoading() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}

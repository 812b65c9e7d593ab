/* Stand-in for the Facebook SDK 3.x (not the real SDK): the login session, backed by the local
 * in-memory service (LocalGraph) instead of Facebook. A login opens the session at once with the
 * permissions asked; new-permission requests are granted at once (OPENED_TOKEN_UPDATED); the token
 * is cached for the life of the process, so a later session starts CREATED_TOKEN_LOADED. */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session activeSession;
    /**
     * The token is cached only in this static field, so it is gone when the process ends; the real
     * SDK keeps it in shared preferences.
     */
    private static AccessToken tokenCache;

    final Context context;
    private final String applicationId;
    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private SessionState state;
    private AccessToken token;

    Session(Context context) {
        this.context = context;
        String appId = null;
        try {
            Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            appId = meta == null ? null : meta.getString("com.facebook.sdk.ApplicationId");
        } catch (Exception ignored) {
        }
        this.applicationId = appId;
        this.token = tokenCache;
        this.state = tokenCache != null ? SessionState.CREATED_TOKEN_LOADED : SessionState.CREATED;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Builder(activity).build();
        setActiveSession(session);
        // Always sets and returns the new session, whereas the real SDK sets and returns one only
        // when it goes on to open it, and otherwise returns null.
        if (allowLoginUI || session.state == SessionState.CREATED_TOKEN_LOADED) {
            session.openForRead(new OpenRequest(activity).setCallback(callback));
        }
        return session;
    }

    public void addCallback(StatusCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state.isClosed();
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getAccessToken() {
        return token == null ? null : token.token;
    }

    public Date getExpirationDate() {
        return token == null ? null : token.expires;
    }

    public List<String> getPermissions() {
        return token == null ? new ArrayList<String>() : new ArrayList<String>(token.permissions);
    }

    /** Opens with a token the caller already holds. */
    public void open(AccessToken accessToken, StatusCallback callback) {
        addCallback(callback);
        token = accessToken;
        tokenCache = accessToken;
        setState(SessionState.OPENED);
    }

    /** Login: the local account signs in at once, granting the permissions asked. */
    public void openForRead(OpenRequest request) {
        AccessToken loaded = state == SessionState.CREATED_TOKEN_LOADED ? token : null;
        open(loaded != null ? loaded : newToken(request.permissions), request.callback);
    }

    /**
     * Both permission requests grant at once, with no dialog for the user to accept or decline as
     * the real SDK shows.
     */
    public void requestNewReadPermissions(NewPermissionsRequest request) {
        grant(request.permissions);
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        grant(request.permissions);
    }

    /** Logout: closes the session and forgets the cached token. */
    public void closeAndClearTokenInformation() {
        token = null;
        tokenCache = null;
        setState(SessionState.CLOSED);
    }

    /** The local login never leaves the app, so there is no activity result to take. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    private void grant(List<String> permissions) {
        if (!isOpened()) {
            throw new UnsupportedOperationException("Session: new permissions asked for a session that is not open");
        }
        List<String> all = new ArrayList<String>(token.permissions);
        for (String p : permissions) {
            if (!all.contains(p)) {
                all.add(p);
            }
        }
        token = newToken(all);
        tokenCache = token;
        setState(SessionState.OPENED_TOKEN_UPDATED);
    }

    private static AccessToken newToken(List<String> permissions) {
        return new AccessToken(UUID.randomUUID().toString().replace("-", ""),
                new Date(System.currentTimeMillis() + 60L * 24 * 3600 * 1000), permissions);
    }

    /** Callbacks run on the main thread, at once when already there. */
    private void setState(final SessionState newState) {
        state = newState;
        for (final StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
            Runnable call = new Runnable() {
                @Override
                public void run() {
                    callback.call(Session.this, newState, null);
                }
            };
            if (Looper.myLooper() == Looper.getMainLooper()) {
                call.run();
            } else {
                new Handler(Looper.getMainLooper()).post(call);
            }
        }
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Session build() {
            return new Session(context);
        }
    }

    public static class OpenRequest {
        StatusCallback callback;
        List<String> permissions = new ArrayList<String>();

        public OpenRequest(Activity activity) {
        }

        /**
         * The behavior is ignored, since this stub never shows a login screen.
         */
        public OpenRequest setLoginBehavior(SessionLoginBehavior behavior) {
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions = new ArrayList<String>(permissions);
            return this;
        }
    }

    public static class NewPermissionsRequest {
        final List<String> permissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.permissions = new ArrayList<String>(permissions);
        }

        public NewPermissionsRequest setLoginBehavior(SessionLoginBehavior behavior) {
            return this;
        }
    }
}

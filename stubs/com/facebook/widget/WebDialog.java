/* Stand-in for the Facebook SDK 3.x (not the real SDK): the feed dialog. Instead of a web page it
 * shows the post (message, link) with Post and Cancel; Post publishes it through the local
 * in-memory service (me/feed, or the "to" user's feed) and completes with its post_id; Cancel or
 * back completes with FacebookOperationCanceledException. */
package com.facebook.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

public class WebDialog extends AlertDialog {

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private WebDialog(Context context, final Session session, final Bundle params, final OnCompleteListener listener) {
        super(context);
        setTitle("Facebook");
        String text = params.getString("message", "");
        if (params.getString("link") != null) text = text + "\n" + params.getString("link");
        if (params.getByteArray("picture") != null) text = text + "\n[photo]";
        setMessage(text);
        setButton(BUTTON_POSITIVE, "Post", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String to = params.getString("to");
                // The post is sent synchronously on the UI thread while the button click is being
                // handled.
                Response response = new Request(session, (to == null ? "me" : to) + "/feed", params, HttpMethod.POST).executeAndWait();
                if (response.getError() != null) {
                    complete(listener, null, new FacebookException(response.getError().getErrorMessage()));
                } else {
                    Bundle values = new Bundle();
                    values.putString("post_id", response.getGraphObject().getInnerJSONObject().optString("id"));
                    complete(listener, values, null);
                }
            }
        });
        setButton(BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                complete(listener, null, new FacebookOperationCanceledException());
            }
        });
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                complete(listener, null, new FacebookOperationCanceledException());
            }
        });
    }

    private static void complete(OnCompleteListener listener, Bundle values, FacebookException error) {
        if (listener != null) listener.onComplete(values, error);
    }

    public static class FeedDialogBuilder {
        private final Context context;
        private final Session session;
        private final Bundle params;
        private OnCompleteListener listener;

        public FeedDialogBuilder(Context context, Session session, Bundle params) {
            this.context = context;
            this.session = session;
            this.params = params == null ? new Bundle() : params;
        }

        public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(context, session, params, listener);
        }
    }
}

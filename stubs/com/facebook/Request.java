/* Stand-in for the Facebook SDK 3.x (not the real SDK): a Graph request, answered by the local
 * in-memory service (LocalGraph); no network. executeAsync answers on the main thread. */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Request {

    public interface Callback {
        void onCompleted(Response response);
    }

    private final Session session;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod method;
    private final Callback callback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod method) {
        this(session, graphPath, parameters, method, null);
    }

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod method, Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.method = method == null ? HttpMethod.GET : method;
        this.callback = callback;
    }

    public Response executeAndWait() {
        return LocalGraph.execute(session, graphPath, parameters, method);
    }

    /**
     * Runs the request itself on the main thread and returns nothing, whereas the real SDK runs it
     * on a background task and returns that task.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Response response = executeAndWait();
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }
}

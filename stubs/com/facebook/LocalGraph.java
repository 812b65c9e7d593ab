/* Stand-in for the Facebook Graph service (not the real SDK or service): one local account and its
 * friends kept in memory for the life of the process, answering the Graph paths FbMgr issues
 * (me, ids, fql friends, feed, photos, albums, scores, Open Graph actions). What is posted is kept
 * and read back. No network; uploaded photos are written under the app's cache folder. */
package com.facebook;

import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LocalGraph {
    /**
     * The signed-in user is always this fixed id, with these two fixed friends, whatever token the
     * session holds; the real service answers for the user the token belongs to.
     */
    private static final String ME = "100001";
    /**
     * Posts, photos, scores and actions live only in these static maps and are lost when the
     * process ends, whereas the real service keeps them on its servers.
     */
    private static final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
    private static final Map<String, JSONArray> feeds = new LinkedHashMap<String, JSONArray>();
    private static final Map<String, JSONObject> albums = new LinkedHashMap<String, JSONObject>();
    private static final Map<String, JSONArray> photos = new LinkedHashMap<String, JSONArray>();
    private static final Map<String, Integer> scores = new LinkedHashMap<String, Integer>();
    private static final JSONArray actions = new JSONArray();
    private static long nextId = 1;

    static {
        addUser(ME, "Local", "User", 1);
        addUser("100002", "Anna", "Friend", 1);
        addUser("100003", "Ben", "Friend", 0);
    }

    private static void addUser(String id, String first, String last, int appUser) {
        try {
            JSONObject u = new JSONObject().put("id", id).put("uid", id).put("name", first + " " + last)
                    .put("first_name", first).put("last_name", last)
                    .put("username", (first + "." + last).toLowerCase()).put("sex", "").put("gender", "")
                    .put("is_app_user", appUser).put("pic_square", "local:/" + id + "/picture")
                    .put("picture", new JSONObject().put("data", new JSONObject().put("url", "local:/" + id + "/picture")));
            users.put(id, u);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Answers synchronously, in the calling thread and with no network call, and each request
     * holds the class lock until it returns.
     */
    static synchronized Response execute(Session session, String path, Bundle params, HttpMethod method) {
        try {
            if (session == null || !session.isOpened()) {
                return error(2500, "An active access token must be used to query information about the current user.");
            }
            String[] parts = path.replaceAll("^/+", "").split("/", 2);
            String id = "me".equals(parts[0]) ? ME : parts[0];
            String edge = parts.length > 1 ? parts[1] : "";
            boolean post = method == HttpMethod.POST;
            if (id.isEmpty() && params.getString("ids") != null) return byIds(params.getString("ids"), params.getString("fields"));
            if (id.equals("fql")) return fql(params.getString("q"));
            if (users.containsKey(id)) {
                if (edge.isEmpty()) return ok(fields(users.get(id), params.getString("fields")));
                if (edge.equals("feed")) return post ? ok(addPost(id, params)) : list(feeds.get(id));
                if (edge.equals("photos") && post) return addPhoto(session, id, params);
                if (edge.equals("albums")) return list(albumsOf(id));
                if (edge.equals("scores")) return score(id, method, params);
                if (edge.contains(":") && post && id.equals(ME)) return ok(addAction(edge, params));
            } else if (edge.equals("photos") && photos.containsKey(id) && !post) {
                return list(photos.get(id));
            } else if (edge.equals("scores") && !post) {
                return list(allScores());
            }
            return error(2500, "Unknown path components: /" + path);
        } catch (JSONException e) {
            return error(1, e.getMessage());
        }
    }

    /** A post on a user's feed (the feed dialog and me/feed); answers its id. */
    private static JSONObject addPost(String owner, Bundle params) throws JSONException {
        JSONObject post = new JSONObject().put("id", owner + "_" + (nextId++))
                .put("from", fields(users.get(ME), "id,name")).put("created_time", System.currentTimeMillis() / 1000);
        for (String key : params.keySet()) {
            if (params.get(key) instanceof String && !key.equals("access_token")) post.put(key, params.getString(key));
        }
        if (!feeds.containsKey(owner)) feeds.put(owner, new JSONArray());
        feeds.get(owner).put(post);
        return new JSONObject().put("id", post.getString("id"));
    }

    private static Response addPhoto(Session session, String owner, Bundle params) throws JSONException {
        byte[] data = params.getByteArray("picture");
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        if (data != null) BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (data == null || bounds.outWidth <= 0) return error(324, "Requires upload file");
        String id = String.valueOf(nextId++);
        File file = new File(session.context.getCacheDir(), "graph/" + id + ".jpg");
        try {
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            out.write(data);
            out.close();
        } catch (Exception e) {
            return error(1, "Could not store the photo: " + e);
        }
        JSONObject album = null;
        for (JSONObject a : albums.values()) {
            if (a.getJSONObject("from").getString("id").equals(owner)) album = a;
        }
        if (album == null) {
            album = new JSONObject().put("id", String.valueOf(nextId++)).put("name", "Mobile Uploads")
                    .put("count", 0).put("from", fields(users.get(owner), "id,name"));
            albums.put(album.getString("id"), album);
            photos.put(album.getString("id"), new JSONArray());
        }
        String url = "file://" + file.getAbsolutePath();
        photos.get(album.getString("id")).put(new JSONObject().put("id", id).put("name", params.getString("message"))
                .put("picture", url).put("source", url).put("width", bounds.outWidth).put("height", bounds.outHeight));
        album.put("count", album.getInt("count") + 1);
        return ok(new JSONObject().put("id", id).put("post_id", owner + "_" + id));
    }

    private static JSONArray albumsOf(String owner) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONObject a : albums.values()) {
            if (a.getJSONObject("from").getString("id").equals(owner)) result.put(a);
        }
        return result;
    }

    private static Response score(String user, HttpMethod method, Bundle params) throws JSONException {
        if (method == HttpMethod.POST) {
            scores.put(user, Integer.parseInt(String.valueOf(params.get("score"))));
        } else if (method == HttpMethod.DELETE) {
            scores.remove(user);
        } else {
            JSONArray result = new JSONArray();
            if (scores.containsKey(user)) result.put(scoreRow(user));
            return list(result);
        }
        return ok(new JSONObject().put("success", true));
    }

    private static JSONArray allScores() throws JSONException {
        JSONArray result = new JSONArray();
        for (String user : scores.keySet()) result.put(scoreRow(user));
        return result;
    }

    private static JSONObject scoreRow(String user) throws JSONException {
        return new JSONObject().put("user", fields(users.get(user), "id,name")).put("score", scores.get(user));
    }

    private static JSONObject addAction(String type, Bundle params) throws JSONException {
        JSONObject action = new JSONObject().put("id", String.valueOf(nextId++)).put("type", type);
        for (String key : params.keySet()) {
            if (!key.equals("access_token")) action.put(key, String.valueOf(params.get(key)));
        }
        actions.put(action);
        return new JSONObject().put("id", action.getString("id"));
    }

    private static Response byIds(String ids, String fields) throws JSONException {
        JSONObject result = new JSONObject();
        for (String id : ids.split(",")) {
            if (!users.containsKey(id)) return error(100, "(#100) Some of the aliases you requested do not exist: " + id);
            result.put(id, fields(users.get(id), fields));
        }
        return ok(result);
    }

    /** The friends of the account, filtered by "is_app_user = n" and paged by "LIMIT n OFFSET m". */
    private static Response fql(String query) throws JSONException {
        // Only a query for the user's friends is recognised, and of it only the is_app_user filter
        // and LIMIT/OFFSET are read; any other FQL gets a parser error, unlike the real FQL
        // service.
        if (query == null || !query.contains("FROM friend WHERE uid1 = me()")) return error(601, "(#601) Parser error: " + query);
        Matcher appUser = Pattern.compile("is_app_user = (\\d+)").matcher(query);
        Matcher limit = Pattern.compile("LIMIT (\\d+) OFFSET (\\d+)").matcher(query);
        int max = Integer.MAX_VALUE, skip = 0;
        if (limit.find()) {
            max = Integer.parseInt(limit.group(1));
            skip = Integer.parseInt(limit.group(2));
        }
        boolean filter = appUser.find();
        JSONArray rows = new JSONArray();
        for (JSONObject u : users.values()) {
            if (u.getString("id").equals(ME) || (filter && u.getInt("is_app_user") != Integer.parseInt(appUser.group(1)))) continue;
            if (skip-- > 0) continue;
            if (rows.length() < max) rows.put(u);
        }
        return list(rows);
    }

    private static JSONObject fields(JSONObject source, String fields) throws JSONException {
        if (fields == null) return source;
        JSONObject result = new JSONObject();
        for (String f : fields.split(",")) {
            if (source.has(f)) result.put(f, source.get(f));
        }
        return result;
    }

    private static Response list(JSONArray data) throws JSONException {
        return ok(new JSONObject().put("data", data == null ? new JSONArray() : data));
    }

    private static Response ok(JSONObject json) {
        return new Response(json, null);
    }

    private static Response error(int code, String message) {
        return new Response(null, new FacebookRequestError(code, message));
    }
}

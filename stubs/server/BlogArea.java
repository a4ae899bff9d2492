package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An account's blog: getting and saving it (name, tagline, cover, public) with its address, and
 * its posts (a text and items): getting them newest first page by page, saving, deleting, and the
 * items of a post. An account that has none answers BLG-1001, as the app reads it.
 */
final class BlogArea {

    /** Posts a page. */
    static final int PAGE = 20;

    static final class Blog {
        boolean exists;
        String name = "";
        String tagline = "";
        long coverId;
        boolean isPublic;
        final Map<Long, Post> posts = new LinkedHashMap<>();
    }

    static final class Post {
        final long id;
        String description;
        final List<String> items = new ArrayList<>();

        Post(long id) {
            this.id = id;
        }
    }

    void register(CloudServer server) {
        server.on("/sapi/blog", "get", this::get);
        server.on("/sapi/blog", "save", this::save);
        server.on("/sapi/blog/post", "get", this::posts);
        server.on("/sapi/blog/post", "save", this::savePost);
        server.on("/sapi/blog/post", "delete", this::deletePosts);
        server.on("/sapi/blog/post/items", "get", this::postItems);
    }

    /** The caller's blog, or null once the caller is told it has none. */
    private static Blog blog(Call call) throws IOException {
        Blog blog = call.account.area(Blog.class);
        if (!blog.exists) {
            LabelArea.refuse(call, "BLG-1001", "No blog");
            return null;
        }
        return blog;
    }

    private static JsonObject json(Call call, Blog blog) {
        JsonObject json = new JsonObject();
        json.addProperty("name", blog.name);
        json.addProperty("tagline", blog.tagline);
        json.addProperty("coverid", blog.coverId);
        json.addProperty("public", blog.isPublic);
        json.addProperty("url", call.baseUrl() + "/blog/" + call.account.user);
        return json;
    }

    private static JsonObject post(Post post) {
        JsonObject json = new JsonObject();
        json.addProperty("id", post.id);
        json.addProperty("description", post.description);
        JsonArray items = new JsonArray();
        post.items.forEach(items::add);
        json.add("items", items);
        return json;
    }

    /** The blog and its author. */
    private void get(Call call) throws IOException {
        synchronized (call.account.area(Blog.class)) {
            Blog blog = blog(call);
            if (blog == null) return;
            JsonObject author = new JsonObject();
            author.addProperty("firstname", call.account.firstName);
            author.addProperty("lastname", call.account.lastName);
            author.addProperty("pictureurl", call.baseUrl() + "/sapi/profile/photo?action=photodownload");
            JsonObject data = new JsonObject();
            data.add("blog", json(call, blog));
            data.add("authorprofile", author);
            call.data(data);
        }
    }

    /** Makes the blog, or changes the fields of data.blog that are given. */
    private void save(Call call) throws IOException {
        JsonObject request = call.data().getAsJsonObject("blog");
        Blog blog = call.account.area(Blog.class);
        synchronized (blog) {
            blog.exists = true;
            if (request.has("name")) blog.name = request.get("name").getAsString();
            if (request.has("tagline")) blog.tagline = request.get("tagline").getAsString();
            if (request.has("coverid")) blog.coverId = request.get("coverid").getAsLong();
            if (request.has("public")) blog.isPublic = request.get("public").getAsBoolean();
            JsonObject data = new JsonObject();
            data.add("blog", json(call, blog));
            call.data(data);
        }
    }

    /** The posts, newest first, a page from the cursor (an offset); the next page's cursor beside the data. */
    private void posts(Call call) throws IOException {
        synchronized (call.account.area(Blog.class)) {
            Blog blog = blog(call);
            if (blog == null) return;
            List<Post> posts = new ArrayList<>(blog.posts.values());
            java.util.Collections.reverse(posts);
            int offset = (int) Math.min(posts.size(), call.longParam("cursor", 0));
            int end = Math.min(posts.size(), offset + PAGE);
            JsonArray page = new JsonArray();
            for (Post post : posts.subList(offset, end)) page.add(post(post));
            JsonObject data = new JsonObject();
            data.add("blogposts", page);
            JsonObject envelope = new JsonObject();
            envelope.addProperty("success", "true");
            envelope.add("data", data);
            if (end < posts.size()) envelope.addProperty("cursor", String.valueOf(end));
            call.json(200, envelope);
        }
    }

    /** Saves data.blogposts: a new post, or the post of its id with its text and items. */
    private void savePost(Call call) throws IOException {
        JsonObject request = call.data().getAsJsonObject("blogposts");
        synchronized (call.account.area(Blog.class)) {
            Blog blog = blog(call);
            if (blog == null) return;
            Post post = request.has("id") && !request.get("id").isJsonNull() ? blog.posts.get(request.get("id").getAsLong()) : new Post(call.store.newId());
            if (post == null) {
                LabelArea.refuse(call, "BLG-1002", "No post " + request.get("id"));
                return;
            }
            if (request.has("description")) post.description = request.get("description").getAsString();
            if (request.has("items")) {
                post.items.clear();
                for (JsonElement id : request.getAsJsonArray("items")) {
                    if (call.account.items.containsKey(id.getAsLong())) post.items.add(id.getAsString());
                }
            }
            blog.posts.put(post.id, post);
            JsonObject data = new JsonObject();
            data.add("blogposts", post(post));
            call.data(data);
        }
    }

    private void deletePosts(Call call) throws IOException {
        synchronized (call.account.area(Blog.class)) {
            Blog blog = blog(call);
            if (blog == null) return;
            for (JsonElement id : call.data().getAsJsonArray("blogposts")) blog.posts.remove(id.getAsLong());
            // The app reads the success alone (its data would be a string).
            JsonObject answer = new JsonObject();
            answer.addProperty("success", "true");
            call.json(200, answer);
        }
    }

    /** The items of the post of postid. */
    private void postItems(Call call) throws IOException {
        synchronized (call.account.area(Blog.class)) {
            Blog blog = blog(call);
            if (blog == null) return;
            Post post = blog.posts.get(call.longParam("postid", -1));
            if (post == null) {
                LabelArea.refuse(call, "BLG-1002", "No post " + call.param("postid"));
                return;
            }
            JsonArray items = new JsonArray();
            for (String id : post.items) {
                Store.Item item = call.account.items.get(Long.parseLong(id));
                if (item != null && !item.trashed) items.add(MediaArea.json(call, item));
            }
            JsonObject data = new JsonObject();
            data.add("items", items);
            call.data(data);
        }
    }
}

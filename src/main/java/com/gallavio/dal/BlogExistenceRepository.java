/*
 * Lazily created single instance that keeps one boolean flag in the controller's notifier store
 * under a fixed key. It reads back false when nothing has been stored yet.
 */
package com.gallavio.dal;

import com.gallavio.client.controller.Controller;

import app.store.Store;

public class BlogExistenceRepository {

    private static BlogExistenceRepository instance;
    private Store blogStore;

    private BlogExistenceRepository() {
        // The store is taken from Controller on first use of getInstance, so Controller must
        // already be able to supply its notifier by then.
        blogStore = Controller.getInstance().getNotifier();
    }

    public static BlogExistenceRepository getInstance() {
        if (instance == null) {
            instance = new BlogExistenceRepository();
        }
        return instance;
    }

    public boolean isBlogExists() {
        return blogStore.get(BLOG_EXISTS_KEY, Boolean.class, false);
    }

    public void setBlogExists(boolean blogExists) {
        blogStore.put(BLOG_EXISTS_KEY, blogExists);
    }

    private static final String BLOG_EXISTS_KEY = "is_blog_exists_key";
}

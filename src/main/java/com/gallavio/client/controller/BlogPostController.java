/*
 * Offers a create-blog action that may run only while the blog-post server feature is on and no
 * blog exists yet; running it shows the create-blog notification.
 */
package com.gallavio.client.controller;

import com.gallavio.dal.BlogExistenceRepository;

public class BlogPostController extends ConfigAction {

    public BlogPostController(Controller controller) {
        super(controller, new Callback(() -> controller.getNotificationController().showCreateBlogNotification()));
    }

    @Override
    public boolean canExecute() {
        return FeaturesHelper.isFeatureEnabled(ServerCaps.Feature.BLOGPOST) &&
                !BlogExistenceRepository.getInstance().isBlogExists();
    }
}

/*
 * Checks how BlogSapiClient turns the delete answer into a result, using LocalAnswers, which maps
 * a request path to a canned JSON answer. When success is "true", the result's data holds the ids
 * that were sent. When success is "false", the data is null and the error code is passed through.
 */
package com.gallavio.blog.sapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.gallavio.blog.model.BlogPostItemsIdsWrapper;
import com.gallavio.sapi.BaseApiWrapper;
import com.gallavio.sapi.client.LocalAnswers;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Deleting blog posts: the posts count as deleted only when the server answers success "true". */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BlogSapiClientTest {

    /**
     * Each test gets its own answer map, so answers put here do not reach other tests.
     */
    private final LocalAnswers server = new LocalAnswers();

    @Test
    public void postsAreDeletedOnlyWhenTheServerSaysSo() throws Exception {
        BlogSapiClient client = new BlogSapiClient(server);

        server.answers.put("/sapi/blog/post?delete", "{\"success\":\"true\"}");
        // The answer holds no ids, so the ids 7 and 8 in the result can only come from the
        // request.
        assertEquals(List.of(7L, 8L), client.deleteBlogPost(List.of(7L, 8L)).getData().getIds());

        // Putting a new answer under the same path replaces the earlier success answer.
        server.answers.put("/sapi/blog/post?delete", "{\"success\":\"false\",\"error\":{\"code\":\"BLG-1002\",\"message\":\"No post 9\"}}");
        BaseApiWrapper<BlogPostItemsIdsWrapper> refused = client.deleteBlogPost(List.of(9L));
        assertNull(refused.getData());
        assertEquals("BLG-1002", refused.getError().getCode());
    }
}

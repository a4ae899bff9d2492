package com.gallavio.ui.mobileconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.WebView;

import com.gallavio.android.activities.CloudServerRule;
import com.gallavio.android.activities.ScreenTestSupport;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.StringUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import server.Store;

/**
 * Mobile connect: the login screen opens the operator's log-in page with the app's return address
 * and a state; once the user has signed in there, the page's return with a code is validated with
 * the server and its tokens are kept.
 */
@RunWith(RobolectricTestRunner.class)
public class MobileConnectLoginScreenTest {

    @Rule
    public final CloudServerRule cloud = CloudServerRule.atTheAppsAddress();

    @Test
    public void theOperatorsCodeIsValidatedIntoTokens() throws Exception {
        MobileConnectLoginScreen screen = Robolectric.buildActivity(MobileConnectLoginScreen.class,
                ScreenTestSupport.screenIntent(Controller.ScreenID.MOBILECONNECT_LOGIN_SCREEN)).setup().get();
        WebView page = ScreenTestSupport.findView(screen.getWindow().getDecorView(), WebView.class);
        Uri opened = Uri.parse(Shadows.shadowOf(page).getLastLoadedUrl());
        Controller controller = Controller.getInstance();
        assertEquals(controller.getCustomization().getMobileConnectLoginUrl(), opened.buildUpon().clearQuery().build().toString());
        assertEquals(controller.getCustomization().getMobileConnectRedirectUrl(), opened.getQueryParameter("redirect_uri"));

        // The user signs in on the operator's page, which sends the browser back to the app.
        HttpURLConnection signIn = (HttpURLConnection) new URL(opened.toString()).openConnection();
        signIn.setInstanceFollowRedirects(false);
        signIn.setRequestMethod("POST");
        signIn.setDoOutput(true);
        signIn.getOutputStream().write(("username=" + Store.USER + "&password=" + Store.PASSWORD).getBytes(StandardCharsets.UTF_8));
        String back = signIn.getHeaderField("Location");
        assertEquals(opened.getQueryParameter("state"), Uri.parse(back).getQueryParameter("state"));
        Shadows.shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, back);

        Configuration configuration = controller.getConfiguration();
        assertTrue(ScreenTestSupport.waitFor(() -> StringUtils.isNotBlank(configuration.getOauth2AccessToken())));
    }
}

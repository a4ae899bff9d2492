package com.gallavio.ui.mobileconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.WebView;

import com.gallavio.android.activities.AndroidEmailRequestScreen;
import com.gallavio.android.activities.CloudServerRule;
import com.gallavio.android.activities.ScreenTestSupport;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.sapi.auth.AuthMethod;
import com.gallavio.sapisync.sapi.SapiClientFactory;
import com.gallavio.util.StringUtils;

import java.lang.reflect.Field;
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
 * the server and its tokens are kept, and the user is logged in with them: the start goes on to its
 * next screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MobileConnectLoginScreenTest {

    @Rule
    public final CloudServerRule cloud = CloudServerRule.atTheAppsAddress();

    @Test
    public void theOperatorsCodeIsValidatedIntoTokensThatLogTheUserIn() throws Exception {
        // Mobile connect is the sign-in of auth type 1 (OAuth2), as a build of that type starts: the
        // server client, which the app builds once at its start for its auth type, is built for it.
        Controller.getInstance().getConfiguration().setAuthType(AuthMethod.TYPE_OAUTH2);
        Field client = SapiClientFactory.class.getDeclaredField("sapiClient");
        client.setAccessible(true);
        client.set(null, null);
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

        // The log-in with the tokens takes the stand-in's profile of the user and opens the next screen.
        assertTrue(ScreenTestSupport.waitFor(() -> Shadows.shadowOf(screen).peekNextStartedActivity() != null));
        assertEquals(AndroidEmailRequestScreen.class.getName(), Shadows.shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        assertEquals(Store.USER, configuration.getProfileModel().getUserId());
    }
}

/*
 * Tests the single sign-on login. The login screen loads the server's sign-in page in a WebView;
 * the test posts that form itself over HTTP and hands the redirect it gets to the WebViewClient.
 * It then checks that the app exchanges the code, broadcasts the login, swaps the member tab and
 * keeps the token across a restart. Other tests cover a push token stored before sign-in, an
 * unknown code, the email login route and the profile page. Each test ends logged out.
 */
package com.obralia.template.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.obralia.template.AppTestCase;
import com.obralia.template.BaseActivity;
import com.obralia.template.BaseActivityTest;
import com.obralia.template.R;
import com.obralia.template.common.Connector;
import com.obralia.template.member.EmailLoginActivity;
import com.obralia.template.member.connect.MemberService;
import com.obralia.template.notification_handle.MessagingService;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class SSOLoginTest extends AppTestCase {
    /**
     * A one-element array so the anonymous receiver can increment it; each test gets a fresh
     * instance, so the count starts at zero.
     */
    final int[] loginBroadcasts = {0};

    @After
    public void logout() {
        // Clearing the token keeps one test's login from carrying into the next.
        Connector.getInstance().setAccessToken(null);
    }

    /** Submits the stand-in's sign-in form as the page would and returns the redirect it answers. */
    static String signIn(String pageUrl, String email, String password) throws Exception {
        String redirectUri = android.net.Uri.parse(pageUrl).getQueryParameter("redirect_uri");
        HttpURLConnection c = (HttpURLConnection) new URL(pageUrl.substring(0, pageUrl.indexOf('?'))).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")
                    + "&redirect_uri=" + URLEncoder.encode(redirectUri, "UTF-8")).getBytes("UTF-8"));
        }
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }

    SSOLoginActivity start() {
        return start(null);
    }

    SSOLoginActivity start(Intent intent) {
        // The receiver is registered before the activity is built, so a login broadcast sent at
        // any point after setup is counted.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loginBroadcasts[0]++;
            }
        }, new IntentFilter(MemberService.LOGIN_NOTIFICATION));
        return Robolectric.buildActivity(SSOLoginActivity.class, intent).setup().get();
    }

    @Test
    public void signInPageRedirectLogsInSwapsMemberTabAndTokenSurvivesRestart() throws Exception {
        ActivityController<BaseActivity> home = BaseActivityTest.launch();
        try {
            BaseActivity base = home.get();
            ((TabLayout) base.findViewById(R.id.tab_layout)).getTabAt(2).select();
            Intent loginScreen = shadowOf(base).getNextStartedActivity();
            assertEquals(SSOLoginActivity.class.getName(), loginScreen.getComponent().getClassName());
            SSOLoginActivity activity = start(loginScreen);
            WebView webView = (WebView) activity.findViewById(R.id.webView);
            String page = shadowOf(webView).getLastLoadedUrl();
            assertTrue(page, page.startsWith(Connector.API_END_POINT + "sso/login?redirect_uri="));

            String redirect = signIn(page, "alice@example.com", "alice123");
            assertTrue(redirect, redirect.startsWith("obralia://sso/callback?code="));
            // A callback URL is handled by the app, so the client returns true and the WebView
            // does not load it.
            assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect));
            waitUntil(activity::isFinishing);
            // The login is broadcast exactly once for one sign-in.
            assertEquals(1, loginBroadcasts[0]);

            // The member tab is now the member card, loaded with the new token.
            waitUntil(() -> base.findViewById(R.id.cardIDLabel) != null
                    && ((TextView) base.findViewById(R.id.cardIDLabel)).getText().toString().equals("Card ID 8800000000011"));
            // The login button is gone from the member tab once it shows the card.
            assertNull(base.findViewById(R.id.loginButton));
        } finally {
            home.pause().stop().destroy();
        }
        // A restart reads the token back from SecurePreferences.
        String token = Connector.getInstance().getAccessToken();
        Connector.getInstance().initialContext(RuntimeEnvironment.getApplication());
        assertTrue(Connector.getInstance().isLogin());
        assertEquals(token, Connector.getInstance().getAccessToken());
    }

    @Test
    public void pushTokenStoredBeforeRestartIsSentAfterSignIn() throws Exception {
        // The service stores the push token it is started with while no one is logged in.
        Robolectric.buildService(MessagingService.class, new Intent().putExtra("token", "push-token-2")).create().startCommand(0, 1);
        // A new process starts with an empty Connector, and the Application sets it up again.
        Field notificationId = Connector.class.getDeclaredField("mNotificationId");
        notificationId.setAccessible(true);
        notificationId.set(Connector.getInstance(), null);
        String endpoint = Connector.API_END_POINT, media = Connector.API_MEDIA;
        Connector.getInstance().initialContext(RuntimeEnvironment.getApplication());
        Connector.API_END_POINT = endpoint;
        Connector.API_MEDIA = media;

        SSOLoginActivity activity = start();
        WebView webView = (WebView) activity.findViewById(R.id.webView);
        String redirect = signIn(shadowOf(webView).getLastLoadedUrl(), "bob@example.com", "bob12345");
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect);
        // The state is read under its own lock because the server thread writes to it.
        waitUntil(() -> {
            synchronized (server.state()) {
                return server.state().getAsJsonArray("push_tokens").size() > 0;
            }
        });
        synchronized (server.state()) {
            assertEquals("push-token-2", server.state().getAsJsonArray("push_tokens").get(0).getAsJsonObject().get("token").getAsString());
        }
    }

    @Test
    public void usedOrUnknownCodeShowsFailureAndStaysLoggedOut() throws Exception {
        SSOLoginActivity activity = start();
        WebView webView = (WebView) activity.findViewById(R.id.webView);
        // Other addresses load in the page as usual.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, Connector.API_END_POINT + "sso/login"));

        // An unknown code fails the exchange: a failure toast is shown, the screen stays open, and
        // there is no login and no broadcast.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "obralia://sso/callback?code=nope");
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.obralia_sso_login_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertFalse(Connector.getInstance().isLogin());
        assertEquals(0, loginBroadcasts[0]);
    }

    @Test
    public void emailLoginButtonOpensEmailLoginAndItsSuccessClosesThisScreen() {
        SSOLoginActivity activity = start();
        activity.findViewById(R.id.emailLoginButton).performClick();
        assertEquals(EmailLoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A LoginSuccess event on EventBus closes this screen, which is how a finished email login
        // is reported back to it.
        EventBus.getDefault().post(new SSOModel.LoginSuccess());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void profileModeOpensStandInPageWithSessionToken() throws Exception {
        login("alice@example.com", "alice123");
        Intent intent = new Intent().putExtra("mode", "link_phone");
        // The mode extra sets the toolbar title and is passed on in the profile page's query along
        // with the session token.
        SSOProfileActivity activity = Robolectric.buildActivity(SSOProfileActivity.class, intent).setup().get();
        assertEquals("Link phone number", activity.getSupportActionBar().getTitle());
        WebView webView = (WebView) activity.findViewById(R.id.webView);
        // The page is loaded after setup rather than during it, so the test waits for a loaded URL
        // before reading it.
        waitUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
        String page = shadowOf(webView).getLastLoadedUrl();
        assertTrue(page, page.startsWith(Connector.API_END_POINT + "sso/profile?mode=link_phone&session_token="));
    }
}

package com.obralia.template.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;

import com.obralia.template.AppTestCase;
import com.obralia.template.R;
import com.obralia.template.common.Connector;
import com.obralia.template.member.EmailLoginActivity;
import com.obralia.template.member.connect.MemberService;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class SSOLoginTest extends AppTestCase {
    final int[] loginBroadcasts = {0};

    @After
    public void logout() {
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
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loginBroadcasts[0]++;
            }
        }, new IntentFilter(MemberService.LOGIN_NOTIFICATION));
        return Robolectric.buildActivity(SSOLoginActivity.class).setup().get();
    }

    @Test
    public void signInPageRedirectLogsInAndTokenSurvivesRestart() throws Exception {
        SSOLoginActivity activity = start();
        WebView webView = (WebView) activity.findViewById(R.id.webView);
        String page = shadowOf(webView).getLastLoadedUrl();
        assertTrue(page, page.startsWith(Connector.API_END_POINT + "sso/login?redirect_uri="));

        String redirect = signIn(page, "alice@example.com", "alice123");
        assertTrue(redirect, redirect.startsWith("obralia://sso/callback?code="));
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect));
        waitUntil(activity::isFinishing);

        String token = Connector.getInstance().getAccessToken();
        assertNotNull(token);
        assertEquals(1, loginBroadcasts[0]);
        // The access token works: the member dashboard answers for it.
        assertEquals("ok", Connector.getInstance().getRetrofit()
                .create(com.obralia.template.member.connect.MemberServiceV2.API.class).getProfile().execute().body().status);

        // A restart reads the token back from SecurePreferences.
        Connector.getInstance().initialContext(RuntimeEnvironment.getApplication());
        assertTrue(Connector.getInstance().isLogin());
        assertEquals(token, Connector.getInstance().getAccessToken());
    }

    @Test
    public void usedOrUnknownCodeShowsFailureAndStaysLoggedOut() throws Exception {
        SSOLoginActivity activity = start();
        WebView webView = (WebView) activity.findViewById(R.id.webView);
        // Other addresses load in the page as usual.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, Connector.API_END_POINT + "sso/login"));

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
        EventBus.getDefault().post(new SSOModel.LoginSuccess());
        assertTrue(activity.isFinishing());
    }
}

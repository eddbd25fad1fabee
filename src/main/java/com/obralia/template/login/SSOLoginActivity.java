/*
 * Runs a two-step SSO login. The WebView loads the sign-in page, and handleRedirect intercepts
 * navigation to the redirect uri and extracts its "code" parameter. loginWithCode exchanges the
 * code for a plain-text token, and loginWithToken exchanges that token for an access token stored
 * in Connector. Success is announced by an EventBus event and a local broadcast, and the screen
 * closes. One LoadingView covers both calls and is dismissed on every outcome.
 */
package com.obralia.template.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.obralia.template.R;
import com.obralia.template.common.Connector;
import com.obralia.template.common.LoadingView;
import com.obralia.template.member.EmailLoginActivity;
import com.obralia.template.member.connect.MemberService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * The login screen when no custom login is configured. It shows the SSO sign-in page and catches
 * the redirect that carries the code, trades the code for a login token (/grant) and that for the
 * access token (/bridge/login). It also leads to the email login and closes when that succeeds.
 */
public class SSOLoginActivity extends AppCompatActivity {
    WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sso_login);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.obralia_login_title);
        }

        // EmailLoginActivity posts SSOModel.LoginSuccess when it logs in.
        EventBus.getDefault().register(this);

        mWebView = (WebView) findViewById(R.id.webView);
        // Link navigations inside the page pass through here. Returning false lets the WebView
        // load the url itself.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleRedirect(url);
            }
        });
        // The sign-in page gets the redirect uri it sends the code back to.
        String url = Uri.parse(Connector.API_END_POINT + getString(R.string.obralia_sso_login)).buildUpon()
                .appendQueryParameter("redirect_uri", getString(R.string.obralia_sso_redirect_uri))
                .build().toString();
        mWebView.loadUrl(url);

        Button emailLoginButton = (Button) findViewById(R.id.emailLoginButton);
        emailLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SSOLoginActivity.this, EmailLoginActivity.class));
            }
        });
    }

    /**
     * Returns true for the redirect uri, which is not loaded: its code is used to log in.
     */
    public boolean handleRedirect(String url) {
        // This is a prefix match, so the redirect uri followed by any path or query counts. For
        // example, "<redirect>?code=abc" yields the code "abc".
        if (!url.startsWith(getString(R.string.obralia_sso_redirect_uri))) {
            return false;
        }
        String code = Uri.parse(url).getQueryParameter("code");
        // A redirect without a code still returns true, so nothing is loaded and no login starts.
        if (code != null) {
            loginWithCode(code);
        }
        return true;
    }

    private void loginWithCode(String code) {
        // The same LoadingView is handed on to loginWithToken, which dismisses it when the second
        // call ends.
        final LoadingView loadingView = LoadingView.loadingViewWith(this);
        loadingView.show();

        Retrofit retrofit = Connector.getInstance().getRetrofit();
        // The service proxy is final so the callback can reuse it for the second step.
        final SSOInterface api = retrofit.create(SSOInterface.class);
        Call<ResponseBody> call = api.getSSOToken(code);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The body is the login token as plain text.
                String token = null;
                // Any status other than 200, or a missing body, leaves the token null and ends in
                // the failure toast.
                if (response.code() == 200 && response.body() != null) {
                    try {
                        // trim drops surrounding whitespace, so a body of "abc\n" gives the token
                        // "abc".
                        token = response.body().string().trim();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (token != null && token.length() > 0) {
                    loginWithToken(api, token, loadingView);
                } else {
                    loadingView.dismiss();
                    Toast.makeText(SSOLoginActivity.this, R.string.obralia_sso_login_fail, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                loadingView.dismiss();
                Toast.makeText(SSOLoginActivity.this, R.string.obralia_sso_login_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void loginWithToken(SSOInterface api, String token, final LoadingView loadingView) {
        Call<SSOModel.SSOTokenResponse> call = api.loginWithToken(new SSOModel.LoginRequest(token));
        call.enqueue(new Callback<SSOModel.SSOTokenResponse>() {
            @Override
            public void onResponse(Call<SSOModel.SSOTokenResponse> call, Response<SSOModel.SSOTokenResponse> response) {
                // Both callbacks dismiss the loader first, so it is gone whatever the outcome.
                loadingView.dismiss();
                if (response.code() == 200 && response.body() != null && response.body().accessToken != null) {
                    // As MitrLogin does after a login.
                    Connector connector = Connector.getInstance();
                    // The token is stored before updateRemoteToken runs and before the event and
                    // broadcast go out, so their receivers find Connector already holding it.
                    connector.setAccessToken(response.body().accessToken);
                    connector.updateRemoteToken();
                    // This screen is itself subscribed, so onLoginSuccess calls finish in addition
                    // to the call below.
                    EventBus.getDefault().post(new SSOModel.LoginSuccess());
                    // LocalBroadcastManager delivers only to receivers registered in this app's
                    // process.
                    Intent intent = new Intent(MemberService.LOGIN_NOTIFICATION);
                    LocalBroadcastManager.getInstance(SSOLoginActivity.this).sendBroadcast(intent);
                    finish();
                } else {
                    Toast.makeText(SSOLoginActivity.this, R.string.obralia_sso_login_fail, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<SSOModel.SSOTokenResponse> call, Throwable t) {
                loadingView.dismiss();
                Toast.makeText(SSOLoginActivity.this, R.string.obralia_sso_login_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * A login elsewhere (the email login) ends this screen too.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginSuccess(SSOModel.LoginSuccess event) {
        // ThreadMode.MAIN delivers on the main thread even when the event is posted from another
        // thread.
        finish();
    }

    @Override
    protected void onDestroy() {
        // This matches the registration in onCreate, so the bus stops holding and calling a
        // destroyed activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}

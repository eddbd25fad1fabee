/*
 * Sets the toolbar title from the mode extra, then asks the server for a session token and loads
 * the profile page into the web view with mode and token as query parameters. The token request
 * runs once per onCreate. A loading spinner covers the request and is dismissed on every outcome.
 * A non-200 status, an empty body, a missing token or a transport failure all end in the same
 * load-error toast and leave the web view blank.
 */
package com.obralia.template.login;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.obralia.template.R;
import com.obralia.template.common.Connector;
import com.obralia.template.common.LoadingView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Opens the SSO profile page for the extra "mode" (edit_profile, link or link_phone), signed in
 * with a session token from /bridge/request_sso_session.
 */
public class SSOProfileActivity extends AppCompatActivity {
    WebView mWebView;
    String mMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sso_profile);

        mMode = getIntent().getStringExtra("mode");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Any mode other than link or link_phone, null included, gets the edit-profile title.
            if ("link".equals(mMode)) {
                getSupportActionBar().setTitle(R.string.obralia_member_link_account);
            } else if ("link_phone".equals(mMode)) {
                getSupportActionBar().setTitle(R.string.obralia_member_link_phone);
            } else {
                getSupportActionBar().setTitle(R.string.obralia_member_edit_profile);
            }
        }

        mWebView = (WebView) findViewById(R.id.webView);
        // The page's own form posts stay in this view.
        mWebView.setWebViewClient(new WebViewClient());

        loadPage();
    }

    private void loadPage() {
        // The spinner goes up before the request is queued, and each callback below dismisses it
        // first thing.
        final LoadingView loadingView = LoadingView.loadingViewWith(this);
        loadingView.show();

        Retrofit retrofit = Connector.getInstance().getRetrofit();
        SSOInterface api = retrofit.create(SSOInterface.class);
        Call<SSOModel.SSOSessionTokenResponse> call = api.requestSessionToken();
        // Retrofit on Android delivers these callbacks on the main thread, so they can touch the
        // web view and show toasts directly.
        call.enqueue(new Callback<SSOModel.SSOSessionTokenResponse>() {
            @Override
            public void onResponse(Call<SSOModel.SSOSessionTokenResponse> call, Response<SSOModel.SSOSessionTokenResponse> response) {
                loadingView.dismiss();
                // All three checks are needed: a 200 can still come with no parsed body, or with a
                // body whose token field is null.
                if (response.code() == 200 && response.body() != null && response.body().sessionToken != null) {
                    // The page path comes from a string resource and is appended to the API base,
                    // which ends in a slash. appendQueryParameter encodes each value, so mode
                    // "link" and token "abc" give a query of ?mode=link&session_token=abc.
                    String url = Uri.parse(Connector.API_END_POINT + getString(R.string.obralia_sso_profile)).buildUpon()
                            .appendQueryParameter("mode", mMode)
                            .appendQueryParameter("session_token", response.body().sessionToken)
                            .build().toString();
                    mWebView.loadUrl(url);
                } else {
                    Toast.makeText(SSOProfileActivity.this, R.string.common_load_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<SSOModel.SSOSessionTokenResponse> call, Throwable t) {
                loadingView.dismiss();
                Toast.makeText(SSOProfileActivity.this, R.string.common_load_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow closes the screen, and the item is still passed to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}

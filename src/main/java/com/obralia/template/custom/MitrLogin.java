/*
 * Activity that sends two text-field values as a login request and, on success, stores the
 * returned access token in Connector and informs the rest of the app. The button calls doLogin,
 * which checks both fields. processLogin then shows a LoadingView, sends the request
 * asynchronously and dismisses the view in either callback. A successful login is announced twice,
 * as an EventBus LoginSuccess event and as a local broadcast of MemberService.LOGIN_NOTIFICATION,
 * and then the activity closes.
 */
package com.obralia.template.custom;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obralia.template.R;
import com.obralia.template.common.Connector;
import com.obralia.template.common.LoadingView;
import com.obralia.template.login.SSOModel;
import com.obralia.template.member.connect.MemberService;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class MitrLogin extends AppCompatActivity {
    Button loginButton;
    EditText textField1;
    EditText textField2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mitr_login);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.custom_login);
        }

        setupView();

    }
    private void setupView() {
        loginButton = findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doLogin();
            }
        });

        textField1 = findViewById(R.id.textField1);
        textField2 = findViewById(R.id.textField2);
    }

    private void doLogin() {
        // Both fields must be non-empty, and whitespace counts as content; otherwise the user sees
        // err1 and no request is sent.
        if (textField1.getText().toString().length() > 0 && textField2.getText().toString().length() > 0) {
            processLogin();
        } else {
            Toast.makeText(this, R.string.custom_login_err1, Toast.LENGTH_SHORT).show();
        }
    }

    private void processLogin() {
        final LoadingView loadingView = LoadingView.loadingViewWith(this);
        loadingView.show();
        Connector connector = Connector.getInstance();
        Retrofit retrofit = connector.getRetrofit();
        MitrInterface api = retrofit.create(MitrInterface.class);
        // textField1 goes out as personal_id and textField2 as quota_number.
        Call<MitrModel.LoginResponse> call = api.loginWithMitr(new MitrModel.RequestLogin(textField1.getText().toString(), textField2.getText().toString()));
        call.enqueue(new Callback<MitrModel.LoginResponse>() {
            @Override
            public void onResponse(Call<MitrModel.LoginResponse> call, Response<MitrModel.LoginResponse> response) {
                loadingView.dismiss();
                // Success needs HTTP 200 and a non-null results object; anything else shows err2
                // and keeps the screen open.
                if (response.code() == 200 && response.body().results != null) {
                    Connector connector = Connector.getInstance();
                    // The token is stored first because updateRemoteToken checks isLogin, and the
                    // interceptor sends the token in its headers.
                    connector.setAccessToken(response.body().results.accessToken);
                    Connector.getInstance().updateRemoteToken();
                    // push Event
                    EventBus.getDefault().post(new SSOModel.LoginSuccess());
                    // send member service
                    Intent intent = new Intent(MemberService.LOGIN_NOTIFICATION);
                    // A LocalBroadcastManager broadcast reaches only receivers registered in this
                    // app's process.
                    LocalBroadcastManager.getInstance(MitrLogin.this).sendBroadcast(intent);
                    finish();
                } else {
                    Toast.makeText(MitrLogin.this, R.string.custom_login_err2, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<MitrModel.LoginResponse> call, Throwable t) {
                // A network failure also dismisses the loader and shows the same err2 message as a
                // rejected login.
                loadingView.dismiss();
                Toast.makeText(MitrLogin.this, R.string.custom_login_err2, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // handle menu

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the activity, because onCreate enables it.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}

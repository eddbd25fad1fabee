/*
 * Email and password sign-in screen. onCreate sets up the toolbar, then setupLoginButton and
 * setupFormField. The field watchers call checkButtonState, which enables Login only for
 * valid-looking input. doLogin posts the credentials through MemberService behind a progress
 * dialog. On success it stores the access token in Connector, announces the login both on the
 * EventBus and as a local broadcast, and closes the screen. setupLoginButton runs first so
 * mLoginButton is assigned before any watcher can reach checkButtonState.
 */
package com.obralia.template.member;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obralia.template.R;
import com.obralia.template.common.Connector;
import com.obralia.template.login.SSOModel;
import com.obralia.template.member.connect.MemberService;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class EmailLoginActivity extends AppCompatActivity {
    EditText mEmailField;
    EditText mPasswordField;
    Button mLoginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_login);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            //show back button on toolbar
            //on back button press, it will navigate to parent activity
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.obralia_login_title);
        }

        setupLoginButton();
        setupFormField();
    }

    private void setupLoginButton () {
        mLoginButton = (Button)findViewById(R.id.loginButton);
        // Login stays disabled until checkButtonState accepts both fields.
        mLoginButton.setEnabled(false);
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLogin();
            }
        });
    }

    private void setupFormField () {
        mEmailField = (EditText)findViewById(R.id.emailField);
        mEmailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Both watchers act in afterTextChanged and re-check the two fields together, so
                // editing either one updates the button.
                checkButtonState();
            }
        });

        mPasswordField = (EditText)findViewById(R.id.passwordField);
        mPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkButtonState();
            }
        });

        Button forgetPassword = (Button)findViewById(R.id.forgetButton);
        forgetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the forgot-password address from Connector to whichever app handles
                // ACTION_VIEW for it, usually a browser; this screen stays open underneath.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Connector.getInstance().getForgetPasswordUrl()));
                startActivity(intent);
            }
        });
    }

    private void checkButtonState () {
        // Email only has to be non-empty; its format is not checked. Password length is bounded
        // inclusively: "12345" keeps Login disabled, while "123456" up to 32 characters enables
        // it.
        if (mEmailField.getText().length() > 0
                && mPasswordField.getText().length() >= 6
                && mPasswordField.getText().length() <= 32) {
            mLoginButton.setEnabled(true);
        } else {
            mLoginButton.setEnabled(false);
        }
    }

    private void doLogin () {
        // The dialog covers the screen while the request runs and is dismissed in both callbacks,
        // so it closes whatever the outcome.
        final ProgressDialog processDialog = new ProgressDialog(this);
        processDialog.setMessage(getString(R.string.obralia_login_loading));
        processDialog.show();

        Retrofit retrofit = Connector.getInstance().getRetrofit();
        MemberService.API service = retrofit.create(MemberService.API.class);
        MemberService.LoginRequest request = new MemberService.LoginRequest();
        request.setEmail(mEmailField.getText().toString());
        request.setPassword(mPasswordField.getText().toString());
        Call<MemberService.LoginResults> call = service.loginWithEmailPassword(request);
        call.enqueue(new Callback<MemberService.LoginResults>() {
            @Override
            public void onResponse(Call<MemberService.LoginResults> call, Response<MemberService.LoginResults> response) {
                processDialog.dismiss();

                // With a non-"ok" status (wrong email or password) or an HTTP error the activity
                // stays open and shows the failure message.
                if (response.body() != null && response.body().getStatus().equals("ok")) {
                    // The token is stored before the notifications go out, so any listener that
                    // reads Connector when reacting already sees the new token.
                    Connector.getInstance().setAccessToken(response.body().getResults().getAccessToken());
                    // Two channels announce the login: EventBus subscribers get a LoginSuccess
                    // object, and receivers registered for LOGIN_NOTIFICATION get the local
                    // broadcast.
                    EventBus.getDefault().post(new SSOModel.LoginSuccess());

                    //send local broadcast to notify login
                    Intent intent = new Intent(MemberService.LOGIN_NOTIFICATION);
                    LocalBroadcastManager.getInstance(EmailLoginActivity.this).sendBroadcast(intent);

                    // Closing the screen returns the user to whatever screen opened the login.
                    finish();
                } else {
                    Toast.makeText(EmailLoginActivity.this, R.string.obralia_login_fail, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<MemberService.LoginResults> call, Throwable t) {
                // A network error or unreadable reply gives the same message as wrong credentials.
                Toast.makeText(EmailLoginActivity.this, R.string.obralia_login_fail, Toast.LENGTH_SHORT).show();
                processDialog.dismiss();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_email_login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        // Up finishes the activity and then still passes the item to the superclass; the settings
        // item is consumed and does nothing.
        if (id == android.R.id.home) {
            // finish this activity and back to parent activity
            finish();
        } else if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

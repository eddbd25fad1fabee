/*
 * Screen that lets the signed-in user change their password. onCreate sets up the toolbar and
 * calls viewBinding. viewBinding keeps Save disabled until both the new and confirm fields hold 6
 * to 32 characters. Tapping Save checks that the two entries match, then changePassword sends the
 * current and new password through ProfileService. Each outcome is reported with a toast, and the
 * screen stays open afterwards.
 */
package com.obralia.template.member;

import android.os.Bundle;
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
import com.obralia.template.member.connect.ProfileService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ChangePasswordActivity extends AppCompatActivity {
    EditText mCurrentPasswordField;
    EditText mNewPasswordField;
    EditText mConfirmPasswordField;
    Button mSaveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            //show back button on toolbar
            //on back button press, it will navigate to parent activity
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.obralia_cp);
        }

        viewBinding();
    }

    private void viewBinding () {
        mCurrentPasswordField = (EditText)findViewById(R.id.currentPasswordField);
        mNewPasswordField = (EditText)findViewById(R.id.newPasswordField);
        mConfirmPasswordField = (EditText)findViewById(R.id.confirmPasswordField);
        mSaveButton = (Button)findViewById(R.id.saveButton);
        // Save starts disabled so an empty form cannot be submitted; the shared watcher below is
        // the only thing that turns it on.
        mSaveButton.setEnabled(false);

        // A single watcher is attached to all three fields. It reads the fields directly instead
        // of using s, so it gives the same answer whichever field changed.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Both bounds are inclusive: 5 characters disables Save, 6 or 32 enables it, and
                // 33 disables it again. The current-password length is not checked, so an empty
                // current password still lets Save turn on.
                if (mNewPasswordField.getText().length() >= 6
                        && mNewPasswordField.getText().length() <= 32
                        && mConfirmPasswordField.getText().length() >= 6
                        && mConfirmPasswordField.getText().length() <= 32) {
                    mSaveButton.setEnabled(true);
                } else {
                    mSaveButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        mCurrentPasswordField.addTextChangedListener(watcher);
        mNewPasswordField.addTextChangedListener(watcher);
        mConfirmPasswordField.addTextChangedListener(watcher);

        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The length rule does not make the two entries equal. For example, "secret1" and
                // "secret2" both pass it, but they reach this branch and show the mismatch toast
                // without sending a request.
                if (!mConfirmPasswordField.getText().toString().equals(mNewPasswordField.getText().toString())) {
                    Toast.makeText(ChangePasswordActivity.this, R.string.obralia_cp_confirm_not_equal, Toast.LENGTH_SHORT).show();
                } else {
                    changePassword();
                }
            }
        });
    }

    private void changePassword () {
        // Only the current and new passwords go into the request; the confirm entry is used only
        // for the match check above.
        ProfileService.PasswordRequest request = new ProfileService.PasswordRequest();
        request.setCurrentPassword(mCurrentPasswordField.getText().toString());
        request.setNewPassword(mNewPasswordField.getText().toString());

        // Connector is the shared singleton that holds the configured Retrofit; the same call
        // pattern appears in the other member screens.
        Retrofit retrofit = Connector.getInstance().getRetrofit();
        ProfileService.API service = retrofit.create(ProfileService.API.class);
        Call<ProfileService.PasswordResponse> call = service.changePassword(request);
        // enqueue runs the request in the background, and Retrofit on Android delivers the
        // callbacks on the main thread, which is why they can show toasts directly.
        call.enqueue(new Callback<ProfileService.PasswordResponse>() {
            @Override
            public void onResponse(Call<ProfileService.PasswordResponse> call, Response<ProfileService.PasswordResponse> response) {
                // Status "ok" means success. Otherwise results holds an error code; any code not
                // listed here, or an HTTP error with no body, falls back to the generic failure
                // message.
                if (response.body() != null && response.body().getStatus().equals("ok")) {
                    Toast.makeText(ChangePasswordActivity.this, R.string.obralia_cp_password_changed, Toast.LENGTH_SHORT).show();
                } else {
                    if (response.body() != null && response.body().getResults().equals("invalid_current_password")) {
                        Toast.makeText(ChangePasswordActivity.this, R.string.obralia_cp_password_fail_current, Toast.LENGTH_SHORT).show();
                    } else if (response.body() != null && response.body().getResults().equals("invalid_new_password")) {
                        Toast.makeText(ChangePasswordActivity.this, R.string.obralia_cp_password_fail_new, Toast.LENGTH_SHORT).show();
                    } else {
                        //unknown
                        Toast.makeText(ChangePasswordActivity.this, R.string.obralia_cp_password_fail, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<ProfileService.PasswordResponse> call, Throwable t) {
                // Reached when no usable reply arrives, such as a network error or a body the
                // converter cannot read; it gives the same generic message as an unknown error
                // code.
                Toast.makeText(ChangePasswordActivity.this, R.string.obralia_cp_password_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_change_password, menu);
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

/*
 * Lets the user view and edit extra profile details: full name, birthday, gender and mobile
 * number. onCreate binds the views first and then fetches the current profile through the shared
 * Retrofit connector, filling the form from an "ok" reply. Tapping the birthday field opens a date
 * picker that starts on the field's date or on today, and onDateSet writes the chosen date back as
 * day/month/year text. The save button checks that a name is present, builds a request from the
 * form and sends it, and the screen closes only when the server answers "ok".
 */
package com.obralia.template.member;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.obralia.template.R;
import com.obralia.template.common.Connector;
import com.obralia.template.member.connect.ProfileService;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class MoreProfileActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {

    /**
     * The form views are looked up in bindingView, so they are null until onCreate has called it.
     */
    EditText mFullNameField;
    EditText mBirthdayField;
    RadioGroup mGenderChoose;
    EditText mMobileField;
    Button mSaveButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_profile);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.obralia_more_info_title);

        }


        // bindingView must run before loadProfile because the load callback writes into the views
        // that bindingView finds.
        bindingView();
        loadProfile();

    }

    private void bindingView() {
        mFullNameField = (EditText)findViewById(R.id.nameField);
        mBirthdayField = (EditText)findViewById(R.id.dateField);
        mGenderChoose = (RadioGroup)findViewById(R.id.sexField);
        mMobileField = (EditText)findViewById(R.id.mobileField);
        mSaveButton = (Button)findViewById(R.id.saveButton);

        // Because the field cannot take focus, tapping it does not start typing. Its text is set
        // only by the picker through onDateSet, which keeps the day/month/year form that the click
        // handler parses.
        mBirthdayField.setFocusable(false);
        mBirthdayField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the soft keyboard left open by whichever field had focus, so the keyboard
                // does not sit over the date dialog.
                View view = getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                int day;
                int month;
                int year;

                // Birthday text is stored as day/month/year with a 1-based month
                if (mBirthdayField.getText().toString().length() > 0) {
                    String[] components = mBirthdayField.getText().toString().split("/");
                    day = Integer.parseInt(components[0]);
                    // The picker takes a 0-based month, so the text "5/3/1990" opens the dialog at
                    // day 5, month 2, year 1990.
                    month = Integer.parseInt(components[1]) - 1;
                    year = Integer.parseInt(components[2]);


                } else {
                    // When the field is empty the picker opens on today's date. Calendar.MONTH is
                    // already 0-based, so it needs no adjustment here.
                    Calendar now = Calendar.getInstance();
                    day = now.get(Calendar.DAY_OF_MONTH);
                    month = now.get(Calendar.MONTH);
                    year = now.get(Calendar.YEAR);

                }




                // The activity is passed as the listener, so the picked date comes back through
                // onDateSet.
                DatePickerDialog dpd = DatePickerDialog.newInstance(MoreProfileActivity.this, year, month, day);
                dpd.setVersion(DatePickerDialog.Version.VERSION_2);
                dpd.setAccentColor(getResources().getColor(R.color.primaryColor));
                dpd.show(getFragmentManager(), "DatePickerDialog");
            }
        });

        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProfile();
            }
        });

    }

    private void loadProfile() {
        Retrofit retrofit = Connector.getInstance().getRetrofit();
        ProfileService.API service = retrofit.create(ProfileService.API.class);

        Call<ProfileService.ProfileResults> call = service.getProfile();
        call.enqueue(new Callback<ProfileService.ProfileResults>() {
            @Override
            public void onResponse(Call<ProfileService.ProfileResults> call, Response<ProfileService.ProfileResults> response) {
                // Only status "ok" fills the form. Any other status, or a failure, leaves the
                // fields as they are; a failure also shows the load error.
                if (response.body() != null && response.body().getStatus().equals("ok")) {
                    // Name and mobile are always copied from the result. Birthday and gender are
                    // applied only when present, so a missing value keeps what the form already
                    // shows.
                    ProfileService.Profile result = response.body().getResults();
                    mFullNameField.setText(result.getName());

                    if (result.getBirthday() != null) {
                        mBirthdayField.setText(result.getBirthday());
                    }

                    if (result.getGender() != null) {
                        // Any gender value other than "male" checks the female button.
                        if (result.getGender().equals("male")) {
                            mGenderChoose.check(R.id.sexMale);
                        } else  {
                            mGenderChoose.check(R.id.sexFemale);
                        }
                    }

                    mMobileField.setText(result.getMobile());
                }
            }

            @Override
            public void onFailure(Call<ProfileService.ProfileResults> call, Throwable t) {
                // A network failure leaves the form empty or as the user left it, and only shows a
                // short message.
                Toast.makeText(MoreProfileActivity.this, R.string.common_load_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void saveProfile() {

        // An empty name stops the save with a message, and no request is sent.
        if (mFullNameField.getText().length() == 0) {
            Toast.makeText(this, R.string.obralia_epf_need_name, Toast.LENGTH_SHORT).show();
        } else {

            ProfileService.ProfileRequest request = new ProfileService.ProfileRequest();
            request.setName(mFullNameField.getText().toString());

            // An empty birthday is not set on the request at all, rather than being set as empty
            // text.
            if (mBirthdayField.getText().length() > 0) {
                request.setBirthday(mBirthdayField.getText().toString());
            }

            // Only the male button maps to "male". The female button, or no selection at all,
            // sends "female".
            if (mGenderChoose.getCheckedRadioButtonId() == R.id.sexMale) {
                request.setGender("male");
            } else {
                request.setGender("female");
            }

            request.setMobile(mMobileField.getText().toString());

            Retrofit retrofit = Connector.getInstance().getRetrofit();
            ProfileService.API service = retrofit.create(ProfileService.API.class);

            Call<ProfileService.ProfileResponse> call = service.updateProfile(request);
            call.enqueue(new Callback<ProfileService.ProfileResponse>() {
                @Override
                public void onResponse(Call<ProfileService.ProfileResponse> call, Response<ProfileService.ProfileResponse> response) {
                    // On any other status the screen stays open without a message; an HTTP error
                    // keeps it open with the failure message.
                    if (response.body() != null && response.body().getStatus().equals("ok")) {
                        Toast.makeText(MoreProfileActivity.this, R.string.obralia_more_info_save_success, Toast.LENGTH_SHORT).show();
                        // The screen closes only after the server confirms the save with "ok".
                        finish();
                    } else if (response.body() == null) {
                        Toast.makeText(MoreProfileActivity.this, R.string.obralia_more_info_save_fail, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<ProfileService.ProfileResponse> call, Throwable t) {
                    // A network failure keeps the screen open so the user can retry with the same
                    // input.
                    Toast.makeText(MoreProfileActivity.this, R.string.obralia_more_info_save_fail, Toast.LENGTH_SHORT).show();
                    t.printStackTrace();
                }
            });
        }



    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The Up arrow closes this screen. The settings item is consumed and does nothing else.
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_settings) {
            return true;
        }





        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // No zero padding is added. For 5 March 1990 the picker gives month 2, and this writes
        // "5/3/1990", the same form that the click handler splits on "/".
        String date = String.format("%d/%d/%d", dayOfMonth, monthOfYear + 1, year);
        mBirthdayField.setText(date);

    }
}

/*
 * Screen that loads the user's profile into a form and saves the edits. onCreate binds the views,
 * then loadProfile fills them asynchronously from ProfileService. The birthday field opens a date
 * picker instead of the keyboard, and onDateSet writes the chosen date back as day/month/year. The
 * click handler parses that same slash-separated text when the picker is reopened, so the saved
 * and loaded birthday must use that form. saveProfile requires a name, builds a ProfileRequest
 * from the fields and posts it, then reports the result with a toast.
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

public class EditProfileActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {
    EditText mEmailField;
    EditText mFullNameField;
    EditText mBirthdayField;
    EditText mMobileField;
    EditText mAddressField;
    EditText mPostCodeField;
    RadioGroup mGenderChoose;

    Button mSaveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            //show back button on toolbar
            //on back button press, it will navigate to parent activity
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.obralia_member_edit_profile);
        }

        bindingView();
        loadProfile();
    }

    private void bindingView () {
        mEmailField = (EditText)findViewById(R.id.emailField);
        mFullNameField = (EditText)findViewById(R.id.nameField);
        mBirthdayField = (EditText)findViewById(R.id.dateField);
        mGenderChoose = (RadioGroup)findViewById(R.id.sexField);
        mMobileField = (EditText)findViewById(R.id.mobileField);
        mAddressField = (EditText)findViewById(R.id.addressField);
        mPostCodeField = (EditText)findViewById(R.id.postcodeField);
        mSaveButton = (Button)findViewById(R.id.saveButton);

        // Email is shown read-only and is never copied into the save request.
        mEmailField.setEnabled(false);

        // Making the field unfocusable routes a tap to the click listener below, so the birthday
        // can only be set through the picker.
        mBirthdayField.setFocusable(false);
        mBirthdayField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //hide keyboard
                View view=getCurrentFocus();
                // Hides any keyboard left open by the previously focused field before the dialog
                // appears.
                if(view != null) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                int day=0;
                int month=0;
                int year=0;

                // The text is split on "/" as day, month and year. For example, "7/3/1990" gives
                // day 7, month 2 (Calendar months start at 0) and year 1990. Text without three
                // numeric parts throws NumberFormatException or ArrayIndexOutOfBoundsException
                // inside this handler.
                if (mBirthdayField.getText().toString().length() > 0) {
                    String dates[] = mBirthdayField.getText().toString().split("/");

                    day = Integer.parseInt(dates[0]);
                    month = Integer.parseInt(dates[1]) - 1;
                    year = Integer.parseInt(dates[2]);
                } else {
                    // With an empty field, the picker opens on today's date.
                    Calendar now = Calendar.getInstance();
                    day = now.get(Calendar.DAY_OF_MONTH);
                    month = now.get(Calendar.MONTH);
                    year = now.get(Calendar.YEAR);
                }

                DatePickerDialog dpd = DatePickerDialog.newInstance(
                        EditProfileActivity.this,
                        year,
                        month,
                        day
                );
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

    /*****    DatePicker Listener     *****/
    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // monthOfYear is zero-based, so 1 is added back, and no zero padding is applied. For
        // example, 5 March 2001 arrives as (2001, 2, 5) and is written as "5/3/2001", which the
        // click handler above can split again.
        String date = String.format("%d/%d/%d",dayOfMonth, monthOfYear + 1, year);
        mBirthdayField.setText(date);
    }

    /*****    Connector API   *****/
    private void loadProfile () {
        Retrofit retrofit = Connector.getInstance().getRetrofit();
        ProfileService.API service = retrofit.create(ProfileService.API.class);
        Call<ProfileService.ProfileResults> call = service.getProfile();
        call.enqueue(new Callback<ProfileService.ProfileResults>() {
            @Override
            public void onResponse(Call<ProfileService.ProfileResults> call, Response<ProfileService.ProfileResults> response) {
                // Only an "ok" reply fills the form. A different status or an HTTP error leaves
                // the fields as they are, with no message.
                if (response.body() != null && response.body().getStatus().equals("ok")) {
                    ProfileService.Profile result = response.body().getResults();
                    mEmailField.setText(result.getEmail());
                    mFullNameField.setText(result.getName());
                    // Birthday and gender are applied only when present, so a missing value keeps
                    // the field's current content.
                    if (result.getBirthday() != null) {
                        mBirthdayField.setText(result.getBirthday());
                    }

                    if (result.getGender() != null) {
                        // Any gender value other than "male" checks the female button.
                        if (result.getGender().equals("male")) {
                            mGenderChoose.check(R.id.sexMale);
                        } else {
                            mGenderChoose.check(R.id.sexFemale);
                        }
                    }

                    mMobileField.setText(result.getMobile());
                    mAddressField.setText(result.getAddress());
                    mPostCodeField.setText(result.getPostCode());
                }
            }

            @Override
            public void onFailure(Call<ProfileService.ProfileResults> call, Throwable t) {
                Toast.makeText(EditProfileActivity.this, R.string.common_load_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void saveProfile () {
        //check name
        if (mFullNameField.getText().length() == 0) {
            Toast.makeText(EditProfileActivity.this, R.string.obralia_epf_need_name, Toast.LENGTH_SHORT).show();
            return;
        }

        ProfileService.ProfileRequest request = new ProfileService.ProfileRequest();
        request.setName(mFullNameField.getText().toString());
        // An empty birthday is left out of the request rather than sent as an empty string.
        if (mBirthdayField.getText().length() > 0) {
            request.setBirthday(mBirthdayField.getText().toString());
        }
        // If no button is checked, getCheckedRadioButtonId returns -1, so an unchosen gender is
        // saved as "female".
        if (mGenderChoose.getCheckedRadioButtonId() == R.id.sexMale) {
            request.setGender("male");
        } else {
            request.setGender("female");
        }
        request.setMobile(mMobileField.getText().toString());
        request.setAddress(mAddressField.getText().toString());
        request.setPostcode(mPostCodeField.getText().toString());
        Retrofit retrofit = Connector.getInstance().getRetrofit();
        ProfileService.API service = retrofit.create(ProfileService.API.class);
        Call<ProfileService.ProfileResponse> call = service.updateProfile(request);
        call.enqueue(new Callback<ProfileService.ProfileResponse>() {
            @Override
            public void onResponse(Call<ProfileService.ProfileResponse> call, Response<ProfileService.ProfileResponse> response) {
                // A non-"ok" status shows no message; an HTTP error shows the failure toast, as
                // onFailure does.
                if (response.body() != null && response.body().getStatus().equals("ok")) {
                    Toast.makeText(EditProfileActivity.this, R.string.obralia_more_info_save_success, Toast.LENGTH_SHORT).show();
                } else if (response.body() == null) {
                    Toast.makeText(EditProfileActivity.this, R.string.obralia_more_info_save_fail, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ProfileService.ProfileResponse> call, Throwable t) {
                Toast.makeText(EditProfileActivity.this, R.string.obralia_more_info_save_fail, Toast.LENGTH_SHORT).show();
                // Writes the failure to the log in addition to the toast.
                t.printStackTrace();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit_profile, menu);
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

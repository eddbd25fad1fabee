/*
 * Shows one privilege that arrives as JSON in the launching intent, and lets a signed-in user
 * claim it. onCreate decodes mData and binds the views. renderData then fills the labels and
 * conditions, and renderCode switches between the unclaimed panel and the claimed panel that shows
 * the code. A claim runs doClaim, then confirmClaim, then grantRight. Ordinary privileges go
 * straight to claimPrivilege. Delivered rewards first fetch the profile, show a form dialog,
 * validate it and submit it through claimPrivilege. While a claimed code has an expiry, a
 * one-second Timer calls ticking to update the countdown; when the time is up, ticking clears the
 * code and posts a reload event.
 */
package com.obralia.template.privilege;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Joiner;
import com.google.gson.Gson;
import com.obralia.template.R;
import com.obralia.template.common.Connector;
import com.obralia.template.common.LoadingView;
import com.obralia.template.common.Util;
import com.obralia.template.member.connect.ProfileService;
import com.obralia.template.privilege.connect.Events;
import com.obralia.template.privilege.connect.PrivilegeServiceV2;
import com.squareup.picasso.Picasso;
import com.stfalcon.frescoimageviewer.ImageViewer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Every view field is assigned in bindingView, and renderData and renderCode write to them, so
 * bindingView must run first.
 */
public class ReadPrivilegeActivity extends AppCompatActivity {
    PrivilegeServiceV2.API mService;
    Toolbar mToolbar;
    TextView mTitleLabel;
    TextView mDateLabel;
    TextView mConditionLabel;
    TextView mDetailLabel;
    ImageView mImageView;
    SwipeRefreshLayout mRefreshControl;
    LinearLayout mNoClaim;
    LinearLayout mClaimed;
    TextView mCode;

    /**
     * Holds the privilege on screen. loadData replaces it whole, claimPrivilege sets its code
     * after a direct claim, and ticking sets the code to null once it expires.
     */
    PrivilegeServiceV2.Detail mData;

    TextView mTimeLeftLabel;
    /**
     * Non-null only while a countdown is scheduled. renderCode checks it so that rendering again
     * never starts a second timer, and onDestroy and stopTimer cancel it and reset it to null.
     */
    Timer mTimer;
    Button mClaimButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read_privilege);

        Retrofit retrofit = Connector.getInstance().getRetrofit();
        mService = retrofit.create(PrivilegeServiceV2.API.class);

        // The activity must be started with an extras bundle holding a "json" string, because
        // getExtras() returns null when no extras were passed.
        String json = getIntent().getExtras().getString("json");
        Gson gson = new Gson();
        mData = gson.fromJson(json, PrivilegeServiceV2.Detail.class);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Views are bound before the first render because renderData writes straight into them.
        bindingView();
        renderData();
    }

    void loadData() {
        // Fetches the privilege again by the id of the current mData. Pull-to-refresh calls this,
        // and so does a successful delivery-form submission.
        Call<PrivilegeServiceV2.DetailResponse> call = mService.getPrivilegeDetail(mData.id);
        call.enqueue(new Callback<PrivilegeServiceV2.DetailResponse>() {

            @Override
            public void onResponse(Call<PrivilegeServiceV2.DetailResponse> call, Response<PrivilegeServiceV2.DetailResponse> response) {
                // The refresh spinner stops on both success and failure. A null body or a status
                // other than "ok" leaves mData and the screen as they were.
                mRefreshControl.setRefreshing(false);
                if (response.body() != null && response.body().status.equals("ok")) {
                    mData = response.body().results;
                    renderData();
                }
            }

            @Override
            public void onFailure(Call<PrivilegeServiceV2.DetailResponse> call, Throwable t) {
                mRefreshControl.setRefreshing(false);
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (mTimer != null) {
            // Cancelling stops the timer thread, so ticking no longer runs against this activity
            // after it is destroyed.
            mTimer.cancel();
            mTimer = null;
        }

        super.onDestroy();
    }

    void bindingView() {
        mTitleLabel = (TextView) findViewById(R.id.titleView);
        mDateLabel = (TextView) findViewById(R.id.dateView);
        mDetailLabel = (TextView) findViewById(R.id.detailView);
        mImageView = (ImageView) findViewById(R.id.imageView);
        mConditionLabel = (TextView) findViewById(R.id.conditionLabel);
        mRefreshControl = (SwipeRefreshLayout) findViewById(R.id.refreshControl);
        mRefreshControl.setColorSchemeResources(R.color.refreshColor);
        mRefreshControl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });
        mNoClaim = (LinearLayout) findViewById(R.id.noclaim);
        mClaimed = (LinearLayout) findViewById(R.id.claimed);
        mTimeLeftLabel = (TextView) findViewById(R.id.countdownLabel);
        mCode = (TextView) findViewById(R.id.codeLabel);
        mClaimButton = (Button) findViewById(R.id.claimButton);

        mClaimButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doClaim();
            }
        });

        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The viewer gets a one-element array, so it always opens at index 0 and shows
                // only this privilege's image.
                String[] imageUrl = new String[] { mData.getImage() };
                new ImageViewer.Builder<>(ReadPrivilegeActivity.this, imageUrl)
                        .setStartPosition(0)
                        .show();
            }
        });
    }

    void renderData() {
        mTitleLabel.setText(mData.name);
        // A null expiry date means the privilege has no end, and the label shows the
        // unlimited-expiry string instead.
        Date date = mData.getExpiredDate();
        if (date != null) {
            mDateLabel.setText(Util.dateStringFromDate(date));
        }
        else
        {
            mDateLabel.setText(R.string.unlimit_expire);
        }

        mDetailLabel.setText(mData.detail);
        Picasso.with(this)
               .load(mData.getImage())
               .placeholder(R.drawable.default_item)
               .into(mImageView);

        // Condition lines are added in a fixed order: the five-minute rule (left out for delivered
        // rewards), point cost, total cap, per-user cap, profile requirement, then each server
        // message prefixed with "- ". For example, point 50 with maxUsePerUser 1 gives two lines.
        List<String> conditions = new ArrayList<String>();
        if (mData.condition.isFiveMinute == true) {
            if (mData.isDeliver == false) {
                conditions.add(getString(R.string.obralia_con_five_min));
            }
        }

        if (mData.condition.point > 0) {
            conditions.add(String.format(getString(R.string.obralia_con_point), mData.condition.point));
        }

        // The caps are tested for null, not zero, so null means no cap and any number, 0 included,
        // is shown.
        if (mData.condition.maxTotalUse != null) {
            conditions.add(String.format(getString(R.string.obralia_con_total_max), mData.condition.maxTotalUse));
        }

        if (mData.condition.maxUsePerUser != null) {
            conditions.add(String.format(getString(R.string.obralia_con_user_max), mData.condition.maxUsePerUser));
        }

        if (mData.isDeliver) {
            conditions.add(getString(R.string.obralia_con_need_profile));
        }

        for (String message : mData.conditionMessage) {
            conditions.add("- " + message);
        }

        // An empty list becomes a single "-", so the condition label is never left blank.
        if (conditions.size() == 0)
            conditions.add("-");

        String conditionMessage = Joiner.on("\n").join(conditions);
        mConditionLabel.setText(conditionMessage);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(mData.name);
        }

        renderCode();
    }

    void renderCode() {
        // A non-null code means this user already holds a claim, so the claimed panel and its code
        // are shown.
        if (mData.code != null) {
            mNoClaim.setVisibility(View.GONE);
            mClaimed.setVisibility(View.VISIBLE);
            mCode.setText(mData.code.code);

            // The timer starts with no delay, so the countdown appears at once, and then repeats
            // every 1000 ms. ticking runs on the timer's own thread, not the main thread.
            if (mData.code.getExpired() != null) {
                if (mTimer == null) {
                    mTimer = new Timer();
                    mTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            ticking();
                        }
                    }, 0, 1000);
                }
            }
            else {
                mTimeLeftLabel.setText(R.string.unlimit_expire);
            }

        }
        else {
            mNoClaim.setVisibility(View.VISIBLE);
            mClaimed.setVisibility(View.GONE);

            // The shown code never calls setEnabled(true), so once disabled here the claim button
            // stays disabled.
            if (mData.canUse == false)
                mClaimButton.setEnabled(false);
        }
    }

    /**
     * Splits the remaining milliseconds into days, hours, minutes and seconds. The largest
     * non-zero unit picks the format, and smaller units are shown even when zero. Example: diff
     * 90061000 gives 1 day, 1 hour, 1 minute and 1 second, so the four-part format is used; diff
     * 5000 shows only 5 seconds.
     */
    void ticking() {
        try
        {
            Date now = new Date();
            long diff = mData.code.getExpired().getTime() - now.getTime();

            if (diff > 0) {
                // Each unit is the integer quotient by that unit's length in milliseconds, taken
                // modulo the next larger unit, so every value stays in its range (seconds 0 to 59,
                // hours 0 to 23).
                long diffSeconds = diff / 1000 % 60;
                long diffMinutes = diff / (60 * 1000) % 60;
                long diffHours = diff / (60 * 60 * 1000) % 24;
                long diffDays = diff / (24 * 60 * 60 * 1000);

                String d = getString(R.string.obralia_common_day);
                String h = getString(R.string.obralia_common_hours);
                String m = getString(R.string.obralia_common_minute);
                String s = getString(R.string.obralia_common_second);

                final String countDownText;

                if (diffDays > 0) {
                    countDownText = String.format("%d %s %d %s %d %s %d %s", diffDays, d, diffHours, h, diffMinutes, m, diffSeconds, s);
                }
                else if (diffHours > 0) {
                    countDownText = String.format("%d %s %d %s %d %s", diffHours, h, diffMinutes, m, diffSeconds, s);
                }
                else if (diffMinutes > 0) {
                    countDownText = String.format("%d %s %s %s", diffMinutes, m, diffSeconds, s);
                }
                else {
                    countDownText = String.format("%d %s", diffSeconds, s);
                }

                // The text is computed on the timer thread but set inside runOnUiThread, because
                // views may only be changed on the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mTimeLeftLabel.setText(countDownText);
                    }
                });
            }
            else
            {
                // On expiry the timer is cancelled, the code is cleared so doClaim allows a new
                // claim, and a ReloadPrivilegeEvent is posted on the main thread for any
                // subscribers.
                stopTimer();
                mData.code = null;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().post(new Events.ReloadPrivilegeEvent());
                    }
                });
            }
        }
        catch (Exception e) {
            // Any exception thrown during a tick stops the countdown and shows the unclaimed panel
            // again.
            stopTimer();
        }
    }

    /**
     * Can be called from the timer thread, so the panel switch is posted to the main thread.
     * Besides cancelling the timer, it always switches the screen back to the unclaimed panel.
     */
    void stopTimer() {
        if (mTimer != null)
        {
            mTimer.cancel();
            mTimer = null;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mNoClaim.setVisibility(View.VISIBLE);
                mClaimed.setVisibility(View.GONE);
            }
        });
    }

    public void doClaim() {
        // A claim starts only when the user is logged in and holds no code. A tap while a code
        // exists does nothing and shows no message.
        if (Connector.getInstance().isLogin())
        {
            if (mData.code == null)
            {
                confirmClaim();
            }
        }
        else
        {
            Toast.makeText(this, R.string.obralia_need_login, Toast.LENGTH_SHORT).show();
        }
    }

    public void grantRight() {
        // Delivered rewards need receiver details before the claim; other privileges are claimed
        // with no form body.
        if (mData.isDeliver)
        {
            grantReward();
        }
        else {
            claimPrivilege(null, null);
        }
    }

    void grantReward() {
        // The loading view stays up until the profile call ends. On failure or a status other than
        // "ok" it is dismissed and no form or message appears.
        final LoadingView progress = LoadingView.loadingViewWith(this);
        progress.show();
        final Retrofit retrofit = Connector.getInstance().getRetrofit();
        final ProfileService.API service = retrofit.create(ProfileService.API.class);

        Call<ProfileService.ProfileResults> call = service.getProfile();
        call.enqueue(new Callback<ProfileService.ProfileResults>() {
            @Override
            public void onResponse(Call<ProfileService.ProfileResults> call, Response<ProfileService.ProfileResults> response) {
                progress.dismiss();
                if (response.body() != null && response.body().getStatus().equals("ok")) {
                    ProfileService.Profile result = response.body().getResults();
                    displayProfileForm(result);
                }
            }

            @Override
            public void onFailure(Call<ProfileService.ProfileResults> call, Throwable t) {
                progress.dismiss();
            }
        });
    }

    /**
     * The form's input fields are stored in activity fields so that validateInactivePrivilegeForm
     * and processInactivePrivilege can read them later. Sections that deliverField does not
     * require are hidden.
     */
    void displayProfileForm(ProfileService.Profile profile) {
        final Dialog dialog = new Dialog(ReadPrivilegeActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.inactive_privilege_sheet);
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.setCancelable(true);

        inactiveNameField = (EditText) dialog.findViewById(R.id.input_name);
        inactiveEmailField = (EditText) dialog.findViewById(R.id.input_email);
        inactivePhoneNumberField = (EditText) dialog.findViewById(R.id.input_phone);
        inactiveAddressField = (EditText) dialog.findViewById(R.id.input_address);
        inactiveZipField = (EditText) dialog.findViewById(R.id.input_zip);

        LinearLayout nameForm = (LinearLayout) dialog.findViewById(R.id.container_name);
        LinearLayout emailForm = (LinearLayout) dialog.findViewById(R.id.container_email);
        LinearLayout phoneForm = (LinearLayout) dialog.findViewById(R.id.container_phone);
        LinearLayout addressForm = (LinearLayout) dialog.findViewById(R.id.container_address);

        if (mData.deliverField.needReceiverName == false) {
            nameForm.setVisibility(View.GONE);
        }

        if (mData.deliverField.needEmail == false) {
            emailForm.setVisibility(View.GONE);
        }

        if (mData.deliverField.needPhoneNumber == false) {
            phoneForm.setVisibility(View.GONE);
        }

        if (mData.deliverField.needAddress == false) {
            addressForm.setVisibility(View.GONE);
        }

        // The dialog is shown before it is prefilled. Each profile value is copied in only when it
        // is non-empty, so the getters must return non-null strings.
        dialog.show();

        if (profile.getEmail().length() > 0) {
            inactiveEmailField.setText(profile.getEmail());
        }

        if (profile.getName().length() > 0) {
            inactiveNameField.setText(profile.getName());
        }

        if (profile.getMobile().length() > 0) {
            inactivePhoneNumberField.setText(profile.getMobile());
        }

        if (profile.getAddress().length() > 0) {
            inactiveAddressField.setText(profile.getAddress());
        }

        if (profile.getPostCode().length() > 0) {
            inactiveZipField.setText(profile.getPostCode());
        }

        Button button = (Button) dialog.findViewById(R.id.confirm_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When validation fails the dialog stays open so the user can fix the fields. It
                // is dismissed only after the claim succeeds.
                if (validateInactivePrivilegeForm()) {
                    processInactivePrivilege(dialog);
                }
            }
        });
    }

    /**
     * Checks name, email, phone, then address together with zip, and stops at the first required
     * field that is empty, showing one toast for it. Fields whose need flag is false are never
     * checked, and only emptiness is tested, not format.
     */
    boolean validateInactivePrivilegeForm() {
        boolean valid = false;
        if (mData.deliverField.needReceiverName && inactiveNameField.getText().length() == 0) {
            Toast.makeText(ReadPrivilegeActivity.this, R.string.inactive_required_name, Toast.LENGTH_SHORT).show();
        }
        else if (mData.deliverField.needEmail && inactiveEmailField.getText().length() == 0) {
            Toast.makeText(ReadPrivilegeActivity.this, R.string.inactive_required_email, Toast.LENGTH_SHORT).show();
        }
        else if (mData.deliverField.needPhoneNumber && inactivePhoneNumberField.getText().length() == 0) {
            Toast.makeText(ReadPrivilegeActivity.this, R.string.inactive_required_phone, Toast.LENGTH_SHORT).show();
        }
        else if (mData.deliverField.needAddress && (inactiveAddressField.getText().length() == 0 || inactiveZipField.getText().length() == 0)) {
            Toast.makeText(ReadPrivilegeActivity.this, R.string.inactive_required_address, Toast.LENGTH_SHORT).show();
        }
        else {
            valid = true;
        }

        return valid;
    }

    void processInactivePrivilege(Dialog dialog) {
        // All five fields are sent even when their sections were hidden; a hidden field carries
        // whatever profile value was filled into it.
        PrivilegeServiceV2.ExtraInactiveForm param = new PrivilegeServiceV2.ExtraInactiveForm();
        param.receiver = inactiveNameField.getText().toString();
        param.address = inactiveAddressField.getText().toString();
        param.zip = inactiveZipField.getText().toString();
        param.email = inactiveEmailField.getText().toString();
        param.phone_number = inactivePhoneNumberField.getText().toString();

        claimPrivilege(dialog, param);
    }

    /**
     * params picks both the endpoint and how success is handled. dialog must be non-null whenever
     * params is non-null, because a successful response dismisses it.
     */
    void claimPrivilege(final Dialog dialog, final PrivilegeServiceV2.ExtraInactiveForm params) {
        Call<PrivilegeServiceV2.UseResponse> call = null;
        if (params != null)
        {
            call = mService.usePrivilege(mData.id, params);
        }
        else {
            call = mService.usePrivilegeWithOutParams(mData.id);
        }

        final LoadingView progress = LoadingView.loadingViewWith(this);
        progress.show();

        call.enqueue(new Callback<PrivilegeServiceV2.UseResponse>() {
            @Override
            public void onResponse(Call<PrivilegeServiceV2.UseResponse> call, Response<PrivilegeServiceV2.UseResponse> response) {
                progress.dismiss();
                if (response.body() != null && response.body().status.equals("ok")) {

                    // After a delivery-form success, the dialog closes, a confirmation toast is
                    // shown and the detail is fetched again; the response's results are not read.
                    // After a direct claim, results is the new code: it is stored, rendered (which
                    // starts the countdown if the code expires), and a reload event is posted.
                    if (params != null) {
                        dialog.dismiss();
                        Toast.makeText(ReadPrivilegeActivity.this, R.string.inactive_submitted, Toast.LENGTH_LONG).show();
                        loadData();
                    }
                    else {
                        mData.code = response.body().results;
                        renderCode();
                        EventBus.getDefault().post(new Events.ReloadPrivilegeEvent());
                    }
                }
                else {
                    // The server's error key is mapped to a local message. Unknown keys and a null
                    // body keep the generic unknown-error text. For error.not_enough_point, the
                    // message is formatted with the point figure from errorObject.
                    String errorMsg = response.body() != null ? response.body().errorObject.message : "";
                    String message = getString(R.string.obralia_regis_unknown_error);

                    if (errorMsg.equals("error.not_enough_point")) {
                        message = String.format(getString(R.string.obralia_err_not_enough_point), response.body().errorObject.point);
                    }
                    else if (errorMsg.equals("error.limit_reach")) {
                        message = getString(R.string.obralia_err_limit_reach);
                    }
                    else if (errorMsg.equals("error.user_limit_reach")) {
                        message = getString(R.string.obralia_err_user_limit_reach);
                    }
                    else if (errorMsg.equals("error.only_member_allowed")) {
                        message = getString(R.string.obralia_err_only_member_alowed);
                    }
                    else if (errorMsg.equals("error.not_available")) {
                        message = getString(R.string.obralia_err_not_available);
                    }

                    Toast.makeText(ReadPrivilegeActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<PrivilegeServiceV2.UseResponse> call, Throwable t) {
                progress.dismiss();
                Toast.makeText(ReadPrivilegeActivity.this, R.string.obralia_common_connection_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void confirmClaim() {
        // The delivery text takes priority over the point and five-minute texts, and the
        // confirmation question is always appended. Example: point 100 with isFiveMinute false
        // gives the use-point text with 100, followed by the confirmation text.
        int point = mData.condition.point;
        String message = "";

        if (mData.isDeliver) {
            message = message + getString(R.string.obralia_confirm_need_profile);
        }
        else if (point > 0) {
            if (mData.condition.isFiveMinute) message = String.format(getString(R.string.obralia_five_min_point), point);
            else message = String.format(getString(R.string.obralia_use_point), point);
        }
        else if (mData.condition.isFiveMinute) {
            message = getString(R.string.obralia_five_min);
        }
        else {
            message = "";
        }

        message += getString(R.string.obralia_confirm);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        builder.setTitle(R.string.obralia_common_message)
                .setMessage(message)
                .setPositiveButton(R.string.obralia_claim, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button continues to grantRight. The negative button's
                        // handler is empty, so the dialog just closes.
                        grantRight();
                    }
                })
                .setNegativeButton(R.string.obralia_common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create()
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_read_privilege, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home closes the screen. Share sends only the privilege name as plain text through a
        // chooser.
        if (id == android.R.id.home) {
            finish();
        }
        else if (id == R.id.action_settings) {
            return true;
        }
        else if (id == R.id.menu_item_share) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, mData.name);
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, "Share to.."));
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The delivery form's inputs stay null until displayProfileForm runs, and they are replaced
     * each time the form is opened.
     */
    EditText inactiveNameField;
    EditText inactiveEmailField;
    EditText inactivePhoneNumberField;
    EditText inactiveAddressField;
    EditText inactiveZipField;
}

/*
 * Shows the signed-in member's loyalty card dashboard. On view creation, and each time the
 * fragment's menu becomes visible, loadMemberData fetches the profile through the V2 Retrofit
 * service, stores it in the profile field, and renderDashboard fills the bound views from it. The
 * click handlers read that stored profile later, so they depend on at least one successful load.
 * With no card, the dashboard offers activation: a two-field code dialog posts to the older
 * service and reloads the profile on success. The options menu opens a settings list that launches
 * the profile, account-linking, shipping and billing screens.
 */
package com.obralia.template.member;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.joanzapata.iconify.Iconify;
import com.obralia.template.R;
import com.obralia.template.common.Appearance;
import com.obralia.template.common.Config;
import com.obralia.template.common.Connector;
import com.obralia.template.common.LoadingView;
import com.obralia.template.common.Util;
import com.obralia.template.custom.MitrProfileActivity;
import com.obralia.template.food.FOBilling;
import com.obralia.template.food.FOShipping;
import com.obralia.template.login.SSOProfileActivity;
import com.obralia.template.member.adapter.CardLevelAdapter;
import com.obralia.template.member.connect.MemberService;
import com.obralia.template.member.connect.MemberServiceV2;
import com.squareup.picasso.Picasso;

import java.text.NumberFormat;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class MemberFragment extends Fragment {

    /**
     * Created once in onCreate from the shared Retrofit instance and used by every profile load.
     */
    MemberServiceV2.API mService;
    /**
     * Created once and kept. displayCardLevelDialog attaches it to a new RecyclerView each time
     * and replaces its data.
     */
    CardLevelAdapter mAdapter;

    /**
     * Holds the last value passed to setUserVisibleHint.
     */
    Boolean isVisibleToUser;
    /**
     * Makes getMoreInformation open the extra-profile screen at most once per fragment instance,
     * however many times the profile reloads and asks for it.
     */
    Boolean isAleradyShow = false;
    /**
     * Last profile from an "ok" response. It is null until the first one arrives and is replaced
     * by each later one; the card, level and settings handlers read it at click time.
     */
    MemberServiceV2.Profile profile;

    // binding views
    LinearLayout mContainer;
    /**
     * Resized in bindingView to a card shape whose height is 60% of its width.
     */
    RelativeLayout mCardContainer;
    ImageView mCardImageView;
    LinearLayout mCardDetailContainer;
    TextView mCardDetailIdLabel;
    TextView mCardLabel;
    TextView mCardPointLabel;
    TextView mCardExpiredLabel;
    TextView mCardLevelLabel;
    Button mHistoryPointButton;
    Button mActivateButton;
    TextView mActivateLabel;
    LinearLayout mNextLevelContainer;
    ProgressBar mExpBar;
    TextView mExpDetail;
    TextView mExpPercent;

    /**
     * Attaches an empty argument bundle; the fragment takes no arguments.
     */
    public static MemberFragment newInstance() {
        MemberFragment fragment = new MemberFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu is never called and the settings entry cannot appear.
        setHasOptionsMenu(true);
        Retrofit retrofit = Connector.getInstance().getRetrofit();

        mService = retrofit.create(MemberServiceV2.API.class);
        mAdapter = new CardLevelAdapter();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_member, container, false);
        bindingView(view);

        // Runs after bindingView because the response callback renders into the bound views.
        loadMemberData();
        return view;
    }

    public void bindingView(View view) {

        mContainer = (LinearLayout) view.findViewById(R.id.container);
        // INVISIBLE keeps the layout space while hiding an empty dashboard until the first
        // successful render makes it visible.
        mContainer.setVisibility(View.INVISIBLE);

        //cardContainer

        mCardContainer = (RelativeLayout) view.findViewById(R.id.cardContainer);

        // The screen width in pixels is used to cap the card width below.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // The card width is 400dp in pixels, or the screen width minus a medium margin on each
        // side if the screen is narrower. For example, at density 2 the cap is 800px, so a 720px
        // screen with a 16px margin gives 720 - 32 = 688px.
        int maxSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400, getActivity().getResources().getDisplayMetrics());
        int newW = maxSize;
        if (size.x < maxSize) {
            int margin = getResources().getDimensionPixelSize(R.dimen.space_medium);
            newW = size.x - margin * 2;
        }

        ViewGroup.LayoutParams params = mCardContainer.getLayoutParams();
        params.width = newW;
        // For example, 688px wide gives 412px tall, because the cast truncates 412.8.
        params.height = (int) (newW * 0.6);
        mCardContainer.setLayoutParams(params);

        mCardImageView = (ImageView) view.findViewById(R.id.cardImageView);

        mCardDetailContainer = (LinearLayout)view.findViewById(R.id.cardDetailContainer);
        mCardDetailIdLabel = (TextView)view.findViewById(R.id.cardIDLabel);
        mCardLabel = (TextView)view.findViewById(R.id.pointLabel);
        mCardPointLabel = (TextView)view.findViewById(R.id.cardPointLabel);
        mCardExpiredLabel = (TextView)view.findViewById(R.id.expiredLabel);
        mCardLevelLabel = (TextView)view.findViewById(R.id.cardLevelLabel);

        mActivateButton = (Button)view.findViewById(R.id.activateButton);
        mActivateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doActivateCard();
            }
        });
        mActivateLabel = (TextView)view.findViewById(R.id.activateLabel);

        mNextLevelContainer = (LinearLayout)view.findViewById(R.id.nextLabelContainer);
        mExpBar = (ProgressBar)view.findViewById(R.id.expBar);
        mExpDetail = (TextView)view.findViewById(R.id.expDetail);
        mExpPercent = (TextView)view.findViewById(R.id.expPercent);

        mHistoryPointButton = (Button)view.findViewById(R.id.historyPointButton);
        // Iconify.addIcons replaces the {fa-star} token in this text with a star icon.
        mHistoryPointButton.setText("{fa-star}  " + getString(R.string.card_history));
        Iconify.addIcons(mHistoryPointButton);

        // Tapping the card either shows a small menu (custom login) or opens the enlarged card
        // directly.
        mCardContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enlargeCard();
            }
        });

        mNextLevelContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayCardLevelDialog();
            }
        });

        mHistoryPointButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayPointHistoryLog();
            }
        });
    }

    /**
     * Shows a non-cancelable dialog with two text fields. OK calls processActivateCard only when
     * both fields are non-empty and otherwise shows an error toast; either button closes the
     * dialog.
     */
    public void doActivateCard() {

        LayoutInflater layoutInflaterAndroid = LayoutInflater.from( getActivity() );
        // Inflated with a null parent because the dialog supplies its own container.
        View mView = layoutInflaterAndroid.inflate(R.layout.user_input_dialog_box, null);
        AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder( getActivity(), R.style.MyAlertDialogStyle );
        alertDialogBuilderUserInput.setView(mView);

        final EditText input1 = (EditText) mView.findViewById(R.id.text1);
        final EditText input2 = (EditText) mView.findViewById(R.id.text2);

        alertDialogBuilderUserInput
                .setCancelable(false)
                .setPositiveButton(R.string.obralia_common_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogBox, int id) {

                                // Only the length is checked, so whitespace-only input passes.
                                if(input1.getText().toString().length() > 0
                                        && input2.getText().toString().length()>0) {
                                    processActivateCard(
                                            input1.getText().toString(),
                                            input2.getText().toString()
                                        );
                                } else {
                                    Toast.makeText(getActivity(), R.string.member_invalid_err, Toast.LENGTH_SHORT).show();
                                }
                            }
                        })

                .setNegativeButton(R.string.obralia_common_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogBox, int id) {
                                dialogBox.cancel();
                            }
                        });

        AlertDialog alertDialogAndroid = alertDialogBuilderUserInput.create();
        alertDialogAndroid.show();
    }

    /**
     * Joins the two parts with a hyphen ("1234" and "5678" become "1234-5678") and sends the code
     * through a service built from the older MemberService API. A loading overlay covers the
     * screen until either callback runs.
     */
    private void processActivateCard(String code1, String code2) {

        String code = String.format("%s-%s", code1, code2);

        final LoadingView loadingView = LoadingView.loadingViewWith(getActivity());
        loadingView.show();

        Retrofit retrofit = Connector.getInstance().getRetrofit();
        MemberService.API memberService = retrofit.create(MemberService.API.class);
        Call<MemberService.ActivateResults> call = memberService.activateCard(code);
        call.enqueue(new Callback<MemberService.ActivateResults>() {
            @Override
            public void onResponse(Call<MemberService.ActivateResults> call, Response<MemberService.ActivateResults> response) {
                // Dismissed before branching, so the overlay is removed on success and on error
                // alike.
                loadingView.dismiss();
                // Success needs HTTP 200 and status "ok". Reloading the profile then renders the
                // card view, which hides the activation controls.
                if(response.code() == 200 && response.body().status.equals("ok")) {

                    loadMemberData();
                } else {

                    Toast.makeText(getActivity(), R.string.member_activate_err, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<MemberService.ActivateResults> call, Throwable t) {
                loadingView.dismiss();
                // Reached on network or conversion failure, as opposed to an error response.
                Toast.makeText(getActivity(), R.string.common_load_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    /**
     * Used as a visibility hook: whenever the menu becomes visible, the profile is reloaded. Any
     * exception from starting the load is printed and swallowed.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        if(menuVisible){
            try {
                loadMemberData();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Does nothing when not logged in, so the container stays invisible. Otherwise the request
     * runs asynchronously and its result is handled in the callback.
     */
    private void loadMemberData() {

        if(Connector.getInstance().isLogin()) {

            Call<MemberServiceV2.ProfileResponse> call = mService.getProfile();
            call.enqueue(new Callback<MemberServiceV2.ProfileResponse>() {
                @Override
                public void onResponse(Call<MemberServiceV2.ProfileResponse> call, Response<MemberServiceV2.ProfileResponse> response) {
                    // Only a non-null body with status "ok" replaces the profile. Other responses
                    // leave the previous profile and views as they were.
                    if(response.body() != null && response.body().status.equals("ok")) {
                        profile = response.body().results;
                        // Any exception from rendering or from opening the form is swallowed, so
                        // the dashboard may be left partly filled.
                        try {
                            renderDashboard();
                            // The server asks for the required profile data: open the form once.
                            if (profile.isRequireData) {
                                getMoreInformation();
                            }
                        } catch (Exception e) {

                        }

                    }
                }

                // Failures are ignored, and the last rendered state stays on screen.
                @Override
                public void onFailure(Call<MemberServiceV2.ProfileResponse> call, Throwable t) {
                }
            });
        }
    }

    /**
     * Chooses between two layouts. With a card, it shows the details, level progress and history
     * button; without one, it clears the card views and shows the activation controls.
     */
    void renderDashboard() {

        mContainer.setVisibility(View.VISIBLE);
        if(profile.card != null) {
            mCardDetailContainer.setVisibility(View.VISIBLE);
            mNextLevelContainer.setVisibility(View.VISIBLE);

            // Uses US grouping on every device, so 12345 points display as "12,345".
            NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
            mCardPointLabel.setText(nf.format(profile.card.point));

            // The localized template's placeholder receives the expiry date as a date-only string.
            String expired = String.format(getString(R.string.obralia_member_expired), Util.dateOnlyStringFromDate(profile.card.getExpiredDate()));
            mCardExpiredLabel.setText(expired);

            String cardId = String.format(getString(R.string.obralia_member_id), profile.card.cardId);
            mCardDetailIdLabel.setText(cardId);
            mCardLevelLabel.setText(profile.card.cardType.name);
            // Picasso loads the card-type image asynchronously and rounds its corners with
            // RoundTransform(4).
            Picasso.with(getActivity()).load(profile.card.cardType.getImageUrl()).transform(new Appearance.RoundTransform(4)).into(mCardImageView);

            // Level progress appears only when the program has more than one step. With a single
            // step the container is hidden.
            if(profile.step.size() > 1) {
                mNextLevelContainer.setVisibility(View.VISIBLE);

                // A negative nextLevelExp marks the top level. Then the bar and percentage are
                // hidden and the maximum-level message is shown.
                if(profile.status.nextLevelExp >= 0) {
                    int nextLv = profile.status.nextLevelExp;
                    int startLv = profile.status.startLevel;
                    int expNow = profile.status.exp;
                    // Progress is exp divided by the span between startLevel and nextLevelExp,
                    // capped at 1 and scaled to a percentage. For example, start 1000, next 3000
                    // and exp 500 give a span of 2000 and 500/2000 = 0.25. That becomes a bar at
                    // 25, the label "(25%)" and 1,500 points left.
                    int upperbound = nextLv - startLv;
                    float percent = Math.abs((float)expNow/(float)upperbound);
                    if (percent > 1.0f) {
                        percent = 1.0f;
                    }

                    percent *= 100.0f;

                    mExpBar.setProgress((int)percent);
                    // Rounded down, so 99.9 displays as "(99%)".
                    mExpPercent.setText("(" + (int)Math.floor(percent) + "%)");
                    int expleft = upperbound - expNow;
                    String expLeftText = NumberFormat.getInstance(Locale.US).format(expleft);
                    mExpDetail.setText(String.format(getString(R.string.exp_detail_message), expLeftText));
                    mExpBar.setVisibility(View.VISIBLE);
                    mExpPercent.setVisibility(View.VISIBLE);
                } else {
                    mExpDetail.setText(R.string.exp_detail_message_max);
                    mExpPercent.setVisibility(View.GONE);
                    mExpBar.setVisibility(View.GONE);
                }
            } else {
                mNextLevelContainer.setVisibility(View.GONE);
            }

            // The card view hides both activation controls.
            mCardLabel.setText(R.string.obralia_member_point);
            mHistoryPointButton.setVisibility(View.VISIBLE);
            mActivateButton.setVisibility(View.GONE);
            mActivateLabel.setVisibility(View.GONE);

        } else {
            mHistoryPointButton.setVisibility(View.GONE);
            mCardDetailContainer.setVisibility(View.GONE);
            mNextLevelContainer.setVisibility(View.GONE);
            // Clears any image left from an earlier card render.
            mCardImageView.setImageDrawable(null);
            mCardLabel.setText("");
            mActivateButton.setVisibility(View.VISIBLE);
            mActivateLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the hint and prints it to standard output.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        System.out.println(isVisibleToUser);

        this.isVisibleToUser = isVisibleToUser;
    }

    /**
     * When the custom_login setting equals "MitrLogin", shows a two-item menu: index 0 opens the
     * custom profile screen and index 1 the enlarged card. Otherwise the enlarged card opens
     * directly. Either way the card screen opens only if the profile has a card, and it receives
     * its cardId under the "cardId" extra.
     */
    private void enlargeCard () {
        String customLogin = Config.getInstance().getConfig().custom_login;
        if (customLogin != null && customLogin.equals("MitrLogin")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
            CharSequence[] items = {getString(R.string.custom_profile), getString(R.string.custom_qr)};
            builder.setTitle(R.string.custom_menu).
                    setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The 'which' argument contains the index position
                            // of the selected item
                            if(which == 0){
                                Intent intent = new Intent(getActivity(), MitrProfileActivity.class);
                                startActivity(intent);
                            } else if (which == 1) {
                                // Reads the profile at click time, so the latest load is used.
                                if (profile.card != null) {
                                    Intent intent = new Intent(getActivity(), EnlargeCardActivity.class);
                                    intent.putExtra("cardId", profile.card.cardId);
                                    startActivity(intent);
                                }
                            }
                        }
                    })
                    .create()
                    .show();
        } else {
            if (profile.card != null) {
                Intent intent = new Intent(getActivity(), EnlargeCardActivity.class);
                intent.putExtra("cardId", profile.card.cardId);
                startActivity(intent);
            }
        }
    }
    private void getMoreInformation () {
        if (!isAleradyShow) {

            isAleradyShow = true;
            Intent intent = new Intent(getActivity(), MoreProfileActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Builds an untitled, full-width, cancelable dialog listing profile.step through the shared
     * adapter, along with the current card type id. It is reached from the level container, which
     * is visible only when a card exists.
     */
    void displayCardLevelDialog() {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.member_level_dialog);
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT , LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.setCancelable(true);

        RecyclerView recycleView = (RecyclerView)dialog.findViewById(R.id.recycleView);
        recycleView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recycleView.setAdapter(mAdapter);
        // The data is set after the adapter is attached, so the list reflects this call's profile.
        mAdapter.setDataSource(profile.step, profile.card.cardType.id);
        dialog.show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The settings menu is added only when no custom login is configured.
        if (!Config.getInstance().hasCustomLogin()) {
            inflater.inflate(R.menu.fragment_member_menu, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the setting item is handled. Any other item returns false, so normal menu
        // processing continues.
        switch (item.getItemId())
        {
            case R.id.setting:
                doSetting();
                return true;
        }
        return false;
    }

    /**
     * Lists three entries, or five when food ordering or e-commerce is enabled. Indexes 0–2 open
     * SSOProfileActivity with the mode extra "edit_profile", "link" or "link_phone"; 3 opens
     * shipping and 4 opens billing.
     */
    public void doSetting() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);

        CharSequence[] items;
        if (Config.getInstance().getConfig().cfg_enable_food_order || Config.getInstance().getConfig().cfg_enable_ecomerce) {
            items = new CharSequence[5];
        } else {
            items = new CharSequence[3];
        }

        items[0] = getString(R.string.obralia_member_edit_profile);
        items[1] = getString(R.string.obralia_member_link_account);
        items[2] = getString(R.string.obralia_member_link_phone);
        if (Config.getInstance().getConfig().cfg_enable_food_order || Config.getInstance().getConfig().cfg_enable_ecomerce) {
            items[3] = getString(R.string.fo_member_shipping);
            items[4] = getString(R.string.fo_member_billing);
        }

        builder.setTitle(R.string.obralia_member_setting)
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        if(which == 0){
                            Intent intent = new Intent(getActivity(), SSOProfileActivity.class);
                            intent.putExtra("mode", "edit_profile");
                            startActivity(intent);
                        } else if (which == 1) {
                            Intent intent = new Intent(getActivity(), SSOProfileActivity.class);
                            intent.putExtra("mode", "link");
                            startActivity(intent);
                        } else if (which == 2) {
                            Intent intent = new Intent(getActivity(), SSOProfileActivity.class);
                            intent.putExtra("mode", "link_phone");
                            startActivity(intent);
                        } else {
                            // The config is read again at click time, so indexes 3 and 4 act only
                            // while one of those features is still enabled.
                            if (Config.getInstance().getConfig().cfg_enable_food_order || Config.getInstance().getConfig().cfg_enable_ecomerce) {
                                if (which == 3) {
                                    Intent intent = new Intent(getActivity(), FOShipping.class);
                                    startActivity(intent);
                                } else if (which == 4) {
                                    Intent intent = new Intent(getActivity(), FOBilling.class);
                                    startActivity(intent);
                                }
                            }
                        }
                    }
                })
                .create()
                .show();
    }

    /**
     * Opens the point history screen with no extras.
     */
    public void displayPointHistoryLog() {
        Intent intent = new Intent(getActivity(), PointHistoryActivity.class);
        startActivity(intent);
    }

}

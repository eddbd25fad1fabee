/*
 * Hosts the app's main screen: a pager with five pages taken from the current config profile's
 * main_ui list, a matching TabLayout whose tabs carry an icon and a hidden badge, and a toolbar
 * title that follows the selected page. onCreate sets things up in order: it binds the Custom Tabs
 * service, starts Fresco and EventBus, initialises the enabled carts, builds the tabs and adapter,
 * fills the cart badges and then requests the landing popups. EventBus posts from other screens
 * update badges or open login, a URL or a news article. Local login and logout broadcasts make the
 * adapter swap the member page. onDestroy undoes the receiver, the service binding, the popup
 * request and the EventBus registration.
 */
package com.obralia.template;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsCallback;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.customtabs.CustomTabsSession;
import android.support.design.widget.TabLayout;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.obralia.template.common.Config;
import com.obralia.template.common.Connector;
import com.obralia.template.common.Util;
import com.obralia.template.ecomerce.ECCart;
import com.obralia.template.ecomerce.ECCartFragment;
import com.obralia.template.ecomerce.connect.EcomerceService;
import com.obralia.template.feedback.FeedbackFragment;
import com.obralia.template.food.FOCart;
import com.obralia.template.food.FOCartFragment;
import com.obralia.template.food.connect.FoodService;
import com.obralia.template.login.SSOLoginActivity;
import com.obralia.template.member.MemberFragment;
import com.obralia.template.member.NonLoginFragment;
import com.obralia.template.member.connect.MemberService;
import com.obralia.template.news.ImageOverlayView;
import com.obralia.template.news.ReadNewsActivity;
import com.obralia.template.news.connect.NewsService;
import com.obralia.template.notification_handle.connect.NotificationEvent;
import com.stfalcon.frescoimageviewer.ImageViewer;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Index i means the same tab in mBadgeHolder, mAdapter.fragmentHolder and the profile's main_ui,
 * and the badge and event code depends on that.
 */
public class BaseActivity extends AppCompatActivity {

    private static final String TAG = "BaseActivity";

    Toolbar mToolBar;
    ViewPager mViewPager;
    MainActionTabAdapter mAdapter;
    TabLayout mTabLayout;
    /**
     * Holds the badge views in tab order, so entry i is the badge of tab i. Each badge starts
     * hidden and is shown only for a positive cart count.
     */
    List<TextView> mBadgeHolder;
    BroadcastReceiver mReceiver;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    ImageOverlayView overlayView;
    ImageViewer imageViewer;
    /**
     * The adapter constructor sets this to the position of the main_ui entry named "member". If
     * several entries have that name, the last one wins. It stays -1 when the profile has no such
     * entry, which turns off the first-visit login prompt.
     */
    int memberPageIndex = -1;

    /**
     * Set once the member page has opened the login screen, so later visits to that page during
     * this activity's life do not open it again.
     */
    Boolean isShowLoginFirstTime = false;
    private CustomTabsServiceConnection customTabsConnection;
    private CustomTabsSession customTabsSession;
    /**
     * Popup titles, kept in the same order as the image URLs given to the viewer, so a viewer
     * position also indexes its caption.
     */
    ArrayList<String> captions = new ArrayList<>();
    /**
     * The landing request, cancelled in onDestroy so its popups never open on a destroyed screen.
     */
    private Call<NewsService.LandingResponse> popupCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_base);

        // customTabsSession stays null until the service connects, and openBrowser uses whatever
        // session exists at that moment.
        connectCustomTabsService();

        Connector.getInstance().updateRemoteToken();

        // Fresco has to be initialised before the popup ImageViewer, which is built on Fresco, is
        // shown.
        Fresco.initialize(this);

        // This registers onEvent. The matching unregister in onDestroy is needed, because
        // otherwise EventBus keeps a reference to the destroyed activity.
        EventBus.getDefault().register(this);

        // Each cart is initialised only when its feature is on. The badge code below reads a cart
        // only when that cart's fragment is in the profile.
        if (Config.getInstance().getConfig().cfg_enable_food_order) {
            FOCart.initialize(this);
        }
        if(Config.getInstance().getConfig().cfg_enable_ecomerce)
            ECCart.initialize(this);

        mToolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolBar);

        if (getSupportActionBar()!=null)
            getSupportActionBar().setHomeButtonEnabled(true);

        mTabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // Tab taps move the pager. The null check matters because adding the first tab selects it,
        // which fires this listener before mViewPager is assigned.
        mTabLayout.setOnTabSelectedListener(
                new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        if (mViewPager!=null) {
                            mViewPager.setCurrentItem(tab.getPosition());
                            getSupportActionBar().setTitle(mAdapter.getTitle(tab.getPosition()));
                        }
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {

                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {

                    }
                }
        );

        // The adapter is created before the tab loop because getIcon and getTitle read the profile
        // that its constructor loads.
        mAdapter = new MainActionTabAdapter(getFragmentManager());
        mBadgeHolder = new ArrayList<TextView>();
        // The loop builds exactly five tabs to match getCount. Each tab inflates tab_view and
        // stores its badge at the same index in mBadgeHolder.
        for (int i=0;i<5;i++) {
            TabLayout.Tab tab = mTabLayout.newTab();
            tab.setCustomView(R.layout.tab_view);
            ImageView imageView = (ImageView) tab.getCustomView().findViewById(R.id.iconView);
            imageView.setImageResource(mAdapter.getIcon(i));
            TextView badge = (TextView) tab.getCustomView().findViewById(R.id.badgeView);
            badge.setVisibility(View.GONE);
            mBadgeHolder.add(badge);
            mTabLayout.addTab(tab);
        }

        // cfg_start_tab indexes main_ui and the tab strip, so it must be in the range 0 to 4, or
        // getTitle and getTabAt fail.
        getSupportActionBar().setTitle(mAdapter.getTitle(Config.getInstance().getConfig().cfg_start_tab));

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mAdapter);

        mViewPager.setCurrentItem(Config.getInstance().getConfig().cfg_start_tab);
        // addTab selected tab 0, so the start tab is highlighted here.
        mTabLayout.getTabAt(Config.getInstance().getConfig().cfg_start_tab).select();
        mViewPager.addOnPageChangeListener(
                new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                        // Any pager scroll hides the soft keyboard of the focused view, so a
                        // keyboard opened on one page does not stay over the next page.
                        View view = getCurrentFocus();
                        if (view != null) {
                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                    }

                    @Override
                    public void onPageSelected(int position) {
                        // Swipes keep the tab strip and title in step. Selecting the tab runs
                        // onTabSelected again, which sets the pager to the page it already shows.
                        mTabLayout.getTabAt(position).select();
                        getSupportActionBar().setTitle(mAdapter.getTitle(position));

                        // For example, with the member entry at index 4, the first visit to page 4
                        // calls openLoginDialog. Later visits to page 4 do nothing, even after a
                        // logout.
                        if (memberPageIndex!=-1 && memberPageIndex==position && !isShowLoginFirstTime) {
                            isShowLoginFirstTime = true;
                            openLoginDialog();
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                }
        );

        // Register mReceiver to refresh the tabs on login and logout.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // notifyDataSetChanged asks getItemPosition about each page. The member fragments
                // answer POSITION_NONE, so getItem runs again for that page and chooses by the
                // current login state.
                mAdapter.notifyDataSetChanged();
            }
        };

        // One receiver is registered for both actions, so the single unregisterReceiver call in
        // onDestroy removes both.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,
                new IntentFilter(MemberService.LOGIN_NOTIFICATION));
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,
                new IntentFilter(MemberService.LOGOUT_NOTIFICATION));

        // This fills the badges from the carts' current contents, because CartUpdate events arrive
        // only on later changes. For example, an FOCartFragment at index 2 with 3 items shows "3"
        // on badge 2.
        int i = 0;
        for (Fragment fragment: mAdapter.fragmentHolder) {
            if (fragment.getClass()==FOCartFragment.class) {
                int size = FOCart.getInstance().getItems().size();
                if (size>0) {
                    mBadgeHolder.get(i).setText("" + size);
                    mBadgeHolder.get(i).setVisibility(View.VISIBLE);
                } else {
                    mBadgeHolder.get(i).setVisibility(View.GONE);
                }
            } else if (fragment.getClass()==ECCartFragment.class) {
                int size = ECCart.getInstance().getItems().size();
                if (size>0) {
                    mBadgeHolder.get(i).setText("" + size);
                    mBadgeHolder.get(i).setVisibility(View.VISIBLE);
                } else {
                    mBadgeHolder.get(i).setVisibility(View.GONE);
                }
            }
            i++;
        }
        // This runs last, once the tabs exist, because a successful response opens a viewer over
        // this activity.
        loadPopup();
    }

    /**
     * Because the parameter type is Object, this receives every EventBus post on the main thread.
     * It dispatches by exact runtime class, so subclasses of the listed types match no branch and
     * are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Object data) {
        // Only the badge at the FOCartFragment's position changes. The event's counter becomes the
        // badge text, and a counter of zero or less hides the badge.
        if (data.getClass()==FoodService.CartUpdate.class) {
            int i = 0;
            for (Fragment fragment: mAdapter.fragmentHolder) {
                Log.d(TAG,fragment.getClass().toString());
                if (fragment.getClass()==FOCartFragment.class) {
                    FoodService.CartUpdate value = (FoodService.CartUpdate)data;
                    if (value.counter>0) {
                        mBadgeHolder.get(i).setText(""+value.counter);
                        mBadgeHolder.get(i).setVisibility(View.VISIBLE);
                    } else {
                        mBadgeHolder.get(i).setVisibility(View.GONE);
                    }
                }
                i++;
            }
        } else if(data.getClass()==EcomerceService.CartUpdate.class){
            int i = 0;
            for (Fragment fragment: mAdapter.fragmentHolder) {
                if (fragment.getClass()==ECCartFragment.class) {
                    EcomerceService.CartUpdate value = (EcomerceService.CartUpdate)data;
                    if (value.counter>0) {
                        mBadgeHolder.get(i).setText(""+value.counter);
                        mBadgeHolder.get(i).setVisibility(View.VISIBLE);
                    } else {
                        mBadgeHolder.get(i).setVisibility(View.GONE);
                    }
                }
                i++;
            }
        } else if (data.getClass()== Connector.NeedLogin.class) {
            // openLoginDialog does nothing if the user is already logged in.
            openLoginDialog();
        } else if (Util.OpenUrl.class==data.getClass()) {
            // Any exception from the cast or from launching the URL is printed and otherwise
            // ignored.
            try {
                Util.OpenUrl link = (Util.OpenUrl)data;
                openBrowser(link.url);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (data.getClass()==NotificationEvent.class) {
            NotificationEvent event = (NotificationEvent)data;
            // Only the open_news event is handled. Its value is passed to ReadNewsActivity as the
            // news_id extra.
            if (event.event.equals("open_news")) {
                Intent intent = new Intent(this, ReadNewsActivity.class);
                intent.putExtra("news_id",event.value);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (mReceiver!=null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        }
        if (customTabsConnection!=null)
            unbindService(customTabsConnection);
        if (popupCall!=null)
            popupCall.cancel();
        // EventBus is unregistered before super.onDestroy, so later posts no longer reach this
        // activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Activity results are passed on by hand to the non-login fragment and to each
        // FeedbackFragment in fragmentHolder, so screens started from those fragments deliver
        // their results to them.
        if (mAdapter.mMemberNonLoginFragment!=null) {
            mAdapter.mMemberNonLoginFragment.onActivityResult(requestCode, resultCode, data);
        }

        for (Fragment fragment: mAdapter.fragmentHolder) {
            if (fragment.getClass()==FeedbackFragment.class) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }

    }

    /**
     * Binds to Chrome's Custom Tabs service. When the service connects, createCustomTabsSession
     * stores a session that openBrowser attaches to later intents.
     */
    public void connectCustomTabsService() {
        String chromePackageName = "com.android.chrome";

        customTabsConnection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName componentName,
                                                     CustomTabsClient customTabsClient) {
                createCustomTabsSession(customTabsClient);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        };

        // Binds the service.
        CustomTabsClient.bindCustomTabsService(this, chromePackageName, customTabsConnection);
    }

    public void createCustomTabsSession(CustomTabsClient customTabsClient) {
        // The callback ignores navigation events and serves only to create the session.
        customTabsSession = customTabsClient.newSession(new CustomTabsCallback() {
            @Override
            public void onNavigationEvent(int navigationEvent, Bundle extras) {
            }
        });
    }


    /**
     * Opens the URL in a Custom Tab coloured with the app's primary colours. It does not catch
     * launch errors, so they reach the caller; the OpenUrl branch of onEvent catches them.
     */
    public void openBrowser(String url) {
        Uri uri = Uri.parse(url);

        CustomTabsIntent.Builder builder =  new CustomTabsIntent.Builder(customTabsSession)
                .setToolbarColor(getResources().getColor(R.color.ColorPrimary))
                .setSecondaryToolbarColor(getResources().getColor(R.color.ColorPrimaryDark));

        CustomTabsIntent intent = builder.build();

        intent.launchUrl(this,uri);
    }

    /**
     * The landing request runs asynchronously. On Android, Retrofit delivers its callbacks on the
     * main thread, so onResponse can build and show views directly.
     */
    public void loadPopup() {
        Retrofit retrofit = Connector.getInstance().getRetrofit();
        NewsService.API service = retrofit.create(NewsService.API.class);
        Call<NewsService.LandingResponse> call = service.getLanding();
        popupCall = call;

        call.enqueue(new retrofit2.Callback<NewsService.LandingResponse>() {
            @Override
            public void onResponse(Call<NewsService.LandingResponse> call, Response<NewsService.LandingResponse> response) {
                // Popups are shown only when the body is non-null, its status is "ok" and it has
                // at least one popup. Failures and other responses are dropped silently.
                if (response.body() != null && response.body().status.equals("ok") && response.body().results.popups.size()>0) {
                    List<NewsService.PopupItem> popups = response.body().results.popups;
                    ArrayList<String> urls = new ArrayList<>();
                    for(NewsService.PopupItem item:popups) {
                        // Each image and title are added together, so with two popups, URLs [u0,
                        // u1] line up with the two captions appended here.
                        String url = Connector.generateMediaUrl(item.image);
                        urls.add(url);
                        captions.add(item.title);
                    }

                    overlayView = new ImageOverlayView(BaseActivity.this);
                    // The viewer opens on the first image, and each later page change sets the
                    // overlay caption for the new position.
                    imageViewer = new ImageViewer.Builder<>(BaseActivity.this, urls)
                            .setImageChangeListener(new ImageViewer.OnImageChangeListener() {
                                @Override
                                public void onImageChange(int position) {
                                    updateOverText(position);
                                }
                            })
                            .setOverlayView(overlayView)
                            .show();

                }
            }

            @Override
            public void onFailure(Call<NewsService.LandingResponse> call, Throwable t) {

            }
        });
    }

    /**
     * Sets the overlay caption for the viewer's index. This depends on captions being in the same
     * order as the viewer's URL list.
     */
    void updateOverText(int index) {
        overlayView.setDescription(captions.get(index));
    }

    /**
     * Supplies pages from the profile's main_ui. The constructor fills fragmentHolder once and
     * getItem reuses those fragments, except for the member slot, whose fragment is chosen by
     * login state.
     */
    public class MainActionTabAdapter extends FragmentStatePagerAdapter {
        MemberFragment mMemberFragment;
        NonLoginFragment mMemberNonLoginFragment;
        public List<Fragment> fragmentHolder;
        Config.CfgProfile mProfile;

        public MainActionTabAdapter(FragmentManager fm) {
            super(fm);

            // Both member fragments are built up front, so getItem can switch between the same two
            // instances.
            this.mMemberFragment = MemberFragment.newInstance();
            this.mMemberNonLoginFragment = NonLoginFragment.newInstance();
            // Any failure, such as an unknown class name, is printed and stops the loop.
            // fragmentHolder then keeps only the entries added before the failure.
            try {
                fragmentHolder= new ArrayList<Fragment>();
                mProfile = Config.getInstance().getCurrentProfile();
                List<Config.CfgMainUI> menu =mProfile.main_ui;
                int i =0;
                for (Config.CfgMainUI tab: menu) {
                    if (tab.className.equals("member")) {
                        // Placeholder; getItem swaps in the member or non-login fragment
                        fragmentHolder.add(new Fragment());
                        memberPageIndex = i;
                    } else {
                        // Other entries name a fully qualified Fragment class, which needs a
                        // public no-argument constructor for newInstance.
                        Class fragmentClass = Class.forName(tab.className);
                        fragmentHolder.add((Fragment) fragmentClass.newInstance());
                    }
                    i++;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE for the two member fragments makes notifyDataSetChanged drop
            // and re-request that page, while every other page keeps its fragment.
            if (object.getClass()==NonLoginFragment.class || object.getClass()==MemberFragment.class) {
                return POSITION_NONE;
            } else {
                return POSITION_UNCHANGED;
            }
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            try {
                // The member slot ignores its placeholder in fragmentHolder and picks the shared
                // member or non-login fragment by Connector's login state at call time.
                if (mProfile.main_ui.get(position).className.equals("member")) {
                    if (Connector.getInstance().isLogin())
                        fragment =  mMemberFragment;
                    else
                        fragment = mMemberNonLoginFragment;
                } else {
                    fragment = fragmentHolder.get(position);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return fragment;
        }

        public String getTitle(int position) {
            return mProfile.main_ui.get(position).title;
        }

        public int getIcon(int position) {
            // Looks up a drawable by the icon name in the profile entry. getIdentifier returns 0
            // for an unknown name.
            String icon = mProfile.main_ui.get(position).icon;
            return getResources().getIdentifier(icon, "drawable", getPackageName());
        }

        @Override
        public int getCount() {
            // This is fixed at five to match the tab strip built in onCreate, not the size of
            // main_ui.
            return 5;
        }
    }

    void openLoginDialog() {
        // When a user is already logged in, nothing opens. Otherwise the configured custom login
        // activity opens if one is set, and SSOLoginActivity opens if not.
        if (!Connector.getInstance().isLogin()) {
            if (Config.getInstance().hasCustomLogin()) {
                try {
                    // custom_login is a simple class name under com.obralia.template.custom; a
                    // missing class is logged and nothing opens.
                    Class loginClass = Class.forName("com.obralia.template.custom."+Config.getInstance().getConfig().custom_login);
                    Intent intent = new Intent(BaseActivity.this, loginClass);
                    startActivity(intent);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                Intent intent = new Intent(BaseActivity.this, SSOLoginActivity.class);
                startActivity(intent);
            }
        }
    }
}

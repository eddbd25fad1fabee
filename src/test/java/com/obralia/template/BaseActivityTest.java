/*
 * Launches BaseActivity through the package's launcher intent; Config changes are made before
 * start(). start() keeps the controller so finish() can tear the activity down after each test,
 * and a test that destroys it itself sets the field to null. The tests cover the tab strip with
 * its icons, hidden badges, start tab and titles; the one-time login prompt on the member tab;
 * cart badges that follow ECCart and FOCart live; the popup viewer and its captions; Custom Tabs
 * for OpenUrl events; and no popup after the activity is gone.
 */
package com.obralia.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obralia.template.common.Config;
import com.obralia.template.common.Util;
import com.obralia.template.ecomerce.ECCart;
import com.obralia.template.food.FOCart;
import com.obralia.template.login.SSOLoginActivity;
import com.obralia.template.news.ImageOverlayView;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The home screen as the launcher starts it. */
public class BaseActivityTest extends AppTestCase {
    /**
     * Set by start(); null until then.
     */
    ActivityController<BaseActivity> controller;
    BaseActivity activity;
    TabLayout tabs;
    ViewPager pager;

    /** Starts the app as its launcher icon does. */
    public static ActivityController<BaseActivity> launch() {
        // No Chrome on this device: binding its Custom Tabs service fails, as it would there.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // This checks the manifest itself: BaseActivity must be the launcher activity.
        assertEquals(BaseActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(BaseActivity.class, launcher).setup();
    }

    /** The full-screen popup viewer, once v1/popup has answered. */
    public static Dialog waitForPopups() {
        // Waits until the latest dialog exists and is showing, within waitUntil's 10 s limit.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    void start() {
        controller = launch();
        activity = controller.get();
        tabs = (TabLayout) activity.findViewById(R.id.tab_layout);
        pager = (ViewPager) activity.findViewById(R.id.pager);
    }

    @After
    public void finish() {
        // The controller is null when start() never ran or the test already destroyed the
        // activity.
        if (controller != null) controller.pause().stop().destroy();
    }

    TextView badge(int tab) {
        // Each tab's badge sits inside that tab's custom view.
        return (TextView) tabs.getTabAt(tab).getCustomView().findViewById(R.id.badgeView);
    }


    String title() {
        return activity.getSupportActionBar().getTitle().toString();
    }

    @Test
    public void launcherShowsFiveTabsOnTheStartTab() {
        // Start tab 3 should select the pager page and tab at index 3, which is titled Feedback.
        Config.getInstance().getConfig().cfg_start_tab = 3;
        start();
        int[] icons = {R.drawable.tab_news, R.drawable.tab_privilege, R.drawable.tab_member, R.drawable.tab_feedback, R.drawable.tab_more};
        assertEquals(5, tabs.getTabCount());
        for (int i = 0; i < 5; i++) {
            ImageView icon = (ImageView) tabs.getTabAt(i).getCustomView().findViewById(R.id.iconView);
            // The icon is compared by the drawable resource it was created from.
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
            assertEquals(View.GONE, tabs.getTabAt(i).getCustomView().findViewById(R.id.badgeView).getVisibility());
        }
        assertEquals("Feedback", title());
        assertEquals(3, pager.getCurrentItem());
        assertEquals(3, tabs.getSelectedTabPosition());
    }

    @Test
    public void switchingTabsChangesPageAndTitleAndAsksForLoginOnce() {
        start();
        tabs.getTabAt(1).select();
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Privilege", title());
        // Selecting the privilege tab starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        tabs.getTabAt(2).select();
        assertEquals("Member", title());
        // The first visit to the member tab, with nobody logged in, starts SSOLoginActivity.
        assertEquals(SSOLoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A swipe moves the tab too; the second visit to the member tab asks nothing
        pager.setCurrentItem(3);
        assertEquals(3, tabs.getSelectedTabPosition());
        assertEquals("Feedback", title());
        pager.setCurrentItem(2);
        assertEquals("Member", title());
        // The second visit to the member tab starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void cartTabsShowItemCountsAndHideAtZero() {
        // The "carts" profile puts the food cart count on tab 1 and the shop cart count on tab 3.
        Config.getInstance().getConfig().cfg_active_profile = "carts";
        // A shop cart saved earlier, and an empty food cart
        ECCart.initialize(RuntimeEnvironment.getApplication());
        // The cart is cleared before the one item is added, so its count starts from a known
        // state.
        ECCart.getInstance().clear();
        ECCart.CartData cap = new ECCart.CartData();
        cap.itemId = 103;
        cap.quantity = 1;
        ECCart.getInstance().addItem(cap);
        FOCart.initialize(RuntimeEnvironment.getApplication());
        FOCart.getInstance().clear();

        start();
        assertEquals("1", badge(3).getText().toString());
        assertEquals(View.VISIBLE, badge(3).getVisibility());
        assertEquals(View.GONE, badge(1).getVisibility());

        // Two adds raise the food badge to "2" while the activity runs, with no restart.
        FOCart.getInstance().addItem(new FOCart.CartData());
        FOCart.getInstance().addItem(new FOCart.CartData());
        assertEquals("2", badge(1).getText().toString());
        assertEquals(View.VISIBLE, badge(1).getVisibility());
        ECCart.getInstance().removeItem(0);
        // Removing the only item empties the shop cart; its badge is hidden rather than showing
        // "0".
        assertEquals(View.GONE, badge(3).getVisibility());
        FOCart.getInstance().clear();
        assertEquals(View.GONE, badge(1).getVisibility());
        for (int tab : new int[]{0, 2, 4}) assertEquals(View.GONE, badge(tab).getVisibility());
    }

    @Test
    public void landingPopupsShowFullScreenWithCaptions() {
        start();
        Dialog popup = waitForPopups();
        ViewPager images = find(popup.getWindow().getDecorView(), ViewPager.class);
        ImageOverlayView overlay = find(popup.getWindow().getDecorView(), ImageOverlayView.class);
        // The seed gives two popups, and the caption follows the page on screen.
        assertEquals(2, images.getAdapter().getCount());
        assertEquals("Summer menu is here", find(overlay, TextView.class).getText().toString());
        images.setCurrentItem(1);
        assertEquals("Double points weekend", find(overlay, TextView.class).getText().toString());
    }

    @Test
    public void openUrlEventOpensACustomTab() {
        start();
        EventBus.getDefault().post(new Util.OpenUrl("https://example.com/promo"));
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("https://example.com/promo", tab.getDataString());
        // The session extra is present even though launch() made the Custom Tabs service
        // unbindable.
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
        assertEquals(activity.getResources().getColor(R.color.ColorPrimary),
                tab.getIntExtra("android.support.customtabs.extra.TOOLBAR_COLOR", 0));
    }

    @Test
    public void leavingBeforeTheLandingReplyOpensNoPopups() {
        // The start and the destroy both happen while the test holds the lock on server.state().
        // If the stub takes that lock to answer, it cannot reply to the landing request before the
        // activity is gone.
        synchronized (server.state()) {
            start();
            controller.pause().stop().destroy();
            controller = null;
        }
        // About 1 s of looper idling gives any late reply and its callback time to run before the
        // check that no dialog was shown.
        long end = System.currentTimeMillis() + 1000;
        waitUntil(() -> System.currentTimeMillis() > end);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }
}

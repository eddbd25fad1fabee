package com.obralia.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obralia.template.common.Config;
import com.obralia.template.login.SSOLoginActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Jobs 1-5: the home screen as the launcher starts it. */
public class BaseActivityTest extends AppTestCase {
    ActivityController<BaseActivity> controller;
    BaseActivity activity;
    TabLayout tabs;
    ViewPager pager;

    void start() {
        // No Chrome on this device: binding its Custom Tabs service fails, as it would there.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(BaseActivity.class.getName(), launcher.getComponent().getClassName());
        controller = Robolectric.buildActivity(BaseActivity.class, launcher).setup();
        activity = controller.get();
        tabs = (TabLayout) activity.findViewById(R.id.tab_layout);
        pager = (ViewPager) activity.findViewById(R.id.pager);
    }

    @After
    public void finish() {
        if (controller != null) controller.pause().stop().destroy();
    }

    String title() {
        return activity.getSupportActionBar().getTitle().toString();
    }

    @Test
    public void launcherShowsFiveTabsOnTheStartTab() {
        Config.getInstance().getConfig().cfg_start_tab = 3;
        start();
        int[] icons = {R.drawable.tab_news, R.drawable.tab_privilege, R.drawable.tab_member, R.drawable.tab_feedback, R.drawable.tab_more};
        assertEquals(5, tabs.getTabCount());
        for (int i = 0; i < 5; i++) {
            ImageView icon = (ImageView) tabs.getTabAt(i).getCustomView().findViewById(R.id.iconView);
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
        assertNull(shadowOf(activity).getNextStartedActivity());

        tabs.getTabAt(2).select();
        assertEquals("Member", title());
        assertEquals(SSOLoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A swipe moves the tab too; the second visit to the member tab asks nothing
        pager.setCurrentItem(3);
        assertEquals(3, tabs.getSelectedTabPosition());
        assertEquals("Feedback", title());
        pager.setCurrentItem(2);
        assertEquals("Member", title());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}

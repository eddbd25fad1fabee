/*
 * Tests the More tab of the home screen: the rows it lists, what tapping each one starts, the call
 * permission flow, Log Out, and how often the list redraws. openMoreTab launches the home screen,
 * selects tab 4 and polls until the MoreFragment's list both reports and lays out the expected
 * number of rows; the row constants index into the logged-out order given beside them. The tall
 * screen qualifier lets every row be laid out, which the row helpers need. The dialog helpers
 * compare with the last dialog seen before an action, to prove that a new one opened.
 */
package com.obralia.template.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obralia.template.AppTestCase;
import com.obralia.template.BaseActivity;
import com.obralia.template.BaseActivityTest;
import com.obralia.template.R;
import com.obralia.template.common.Connector;
import com.obralia.template.common.ViewPDFActivity;
import com.obralia.template.ecomerce.ECProductFragment;
import com.obralia.template.food.FOMenuFragment;
import com.obralia.template.gallery.GalleryFragment;
import com.obralia.template.member.MemberFragment;
import com.obralia.template.member.NonLoginFragment;
import com.obralia.template.member.connect.MemberService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The More tab of the home screen, its rows and Log Out. */
@Config(qualifiers = "w400dp-h2000dp")
public class MoreFragmentTest extends AppTestCase {
    // Logged-out rows: CONTACT, call, fb, line, mail, web, OTHER, 8 config rows, 3 server rows,
    // ABOUT, partner, Obralia, Version.
    static final int CALL = 1, FB = 2, LINE = 3, MAIL = 4, WEB = 5, NOTIFICATIONS = 7, GALLERY = 10,
            PDF = 15, SITE = 16, OPEN_NOTIFICATION = 17, PARTNER = 19, OBRALIA = 20, VERSION = 21;

    /**
     * Set by openMoreTab; finish uses controller to tear the activity down after each test.
     */
    ActivityController<BaseActivity> controller;
    BaseActivity activity;
    RecyclerView list;

    void openMoreTab(int rows) {
        controller = BaseActivityTest.launch();
        activity = controller.get();
        BaseActivityTest.waitForPopups();
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(4).select();
        // The adapter count shows that the data has arrived, while the child count shows that
        // every row is laid out, so findViewHolderForAdapterPosition will not return null.
        waitUntil(() -> {
            list = more();
            return list != null && list.getAdapter().getItemCount() == rows && list.getChildCount() == rows;
        });
    }

    /** The More page's list: the RecyclerView of the page that holds a MoreFragment. */
    RecyclerView more() {
        // Several tab fragments can be held at once; the MoreFragment with a live view is chosen,
        // and null is returned once leaving the tab has destroyed that view.
        for (android.app.Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof MoreFragment && f.getView() != null) return (RecyclerView) f.getView().findViewById(R.id.recycleView);
        }
        return null;
    }

    @After
    public void finish() {
        // The controller is null when a test fails before it opens the tab.
        if (controller != null) controller.pause().stop().destroy();
    }

    View row(int position) {
        // Throws if the position is not laid out, which the tall qualifier prevents.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    String title(int position) {
        return ((TextView) row(position).findViewById(R.id.titleLabel)).getText().toString();
    }

    Intent tap(int position) {
        row(position).performClick();
        // Idling lets the click's posted work run; the result is null when the row starts nothing,
        // as the Version row does.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    Dialog newDialogAfter(Runnable action) {
        Dialog before = ShadowDialog.getLatestDialog();
        action.run();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Comparing identities detects a new dialog even when it looks the same as the previous
        // one.
        assertTrue(dialog != before && dialog.isShowing());
        return dialog;
    }

    static void ok(Dialog dialog) {
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void listsContactOtherAndAboutRowsAndEachRowActs() {
        // Logged out, the list has 22 rows, positions 0 to 21 in the order given by the constants.
        openMoreTab(22);
        assertEquals("More", activity.getSupportActionBar().getTitle());
        assertEquals("CONTACT", title(0));
        assertEquals("Call us", title(CALL));
        assertEquals("Gallery", title(GALLERY));
        assertEquals("Menu (PDF)", title(PDF));
        assertEquals("About Sandee Cafe", title(PARTNER));
        assertEquals("Version", title(VERSION));
        assertEquals("1.0 (1)", ((TextView) row(VERSION).findViewById(R.id.detailLabel)).getText().toString());

        assertEquals("https://facebook.com/sandeecafe", tap(FB).getDataString());
        assertEquals("http://line.me/ti/p/~@sandeecafe", tap(LINE).getDataString());
        // The mail row wraps its SENDTO intent in another intent under EXTRA_INTENT, so the inner
        // intent is unwrapped before it is checked.
        Intent mail = tap(MAIL).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("hello@example.com", mail.getData().getSchemeSpecificPart());
        assertEquals("Question", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://example.com", tap(WEB).getDataString());
        assertEquals("https://example.com", tap(SITE).getDataString());
        assertEquals(NotificationActivity.class.getName(), tap(NOTIFICATIONS).getComponent().getClassName());
        assertEquals(NotificationActivity.class.getName(), tap(OPEN_NOTIFICATION).getComponent().getClassName());

        Intent fragment = tap(GALLERY);
        assertEquals(FragmentActivity.class.getName(), fragment.getComponent().getClassName());
        assertEquals(GalleryFragment.class.getName(), fragment.getStringExtra("class"));
        assertEquals("Gallery", fragment.getStringExtra("title"));

        Intent pdf = tap(PDF);
        assertEquals(ViewPDFActivity.class.getName(), pdf.getComponent().getClassName());
        assertEquals("Menu (PDF)", pdf.getStringExtra("title"));
        assertEquals(Connector.API_MEDIA + "/media/docs/menu.pdf", pdf.getStringExtra("url"));

        assertEquals("https://example.com/partner", tap(PARTNER).getDataString());
        assertEquals("https://example.com/obralia", tap(OBRALIA).getDataString());
        assertNull(tap(VERSION));
    }

    @Test
    public void cartsProfileRowsOpenNotificationsFoodMenuAndShop() {
        // With this profile, positions 7, 8 and 9 (NOTIFICATIONS + i) are its three config rows,
        // each opening a fragment in FragmentActivity.
        com.obralia.template.common.Config.getInstance().getConfig().cfg_active_profile = "carts";
        // CONTACT rows, OTHER, 3 config rows, 3 server rows, ABOUT rows
        openMoreTab(17);
        Class<?>[] screens = {NotificationFragment.class, FOMenuFragment.class, ECProductFragment.class};
        for (int i = 0; i < screens.length; i++) {
            Intent fragment = tap(NOTIFICATIONS + i);
            assertEquals(FragmentActivity.class.getName(), fragment.getComponent().getClassName());
            assertEquals(screens[i].getName(), fragment.getStringExtra("class"));
        }
    }

    @Test
    public void callAsksForThePermissionThenConfirmsBeforeDialling() {
        openMoreTab(22);
        // Android explains first, then asks; the answer comes back to the More page
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, true);
        Dialog why = newDialogAfter(() -> row(CALL).performClick());
        assertEquals(activity.getString(R.string.common_need_phone_permission), message(why));
        ok(why);
        // The permission request goes out as an activity-for-result intent, which is then answered
        // by hand below.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.intent.getAction());

        // The permission is granted before the result is delivered, so that the handler's own
        // check sees it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.CALL_PHONE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_GRANTED});
        // Delivering the granted result makes the More page ask for confirmation before it dials.
        Dialog confirm = newDialogAfter(() -> shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer));
        assertEquals(activity.getString(R.string.call_out) + " 021110001", message(confirm));
        ok(confirm);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:021110001", call.getDataString());
    }

    @Test
    public void logOutEndsTheSessionAndSwapsTheMemberTabAndList() throws Exception {
        login("alice@example.com", "alice123");
        String token = Connector.getInstance().getAccessToken();
        // Logged in, the list grows to 24 rows, with Log Out last at 23.
        openMoreTab(24);
        assertEquals("Log Out", title(23));
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tab_layout);
        tabs.getTabAt(2).select();
        // Visiting tab 2 first makes sure the logged-in MemberFragment exists, so that its
        // replacement after logging out can be seen.
        assertTrue(activity.getFragmentManager().getFragments().stream().anyMatch(f -> f instanceof MemberFragment));
        tabs.getTabAt(4).select();

        Dialog confirm = newDialogAfter(() -> row(23).performClick());
        assertEquals(activity.getString(R.string.obralia_logout_message), message(confirm));
        ok(confirm);
        waitUntil(() -> {
            // The server's threads change this state, so it is read under the same lock.
            synchronized (server.state()) {
                // The token must be revoked on the server, not just forgotten by the app.
                return !server.state().getAsJsonObject("tokens").has(token);
            }
        });
        waitUntil(() -> !Connector.getInstance().isLogin());
        // After logging out the list drops back to the 22 logged-out rows.
        assertEquals(22, list.getAdapter().getItemCount());
        assertEquals("Version", title(21));
        tabs.getTabAt(2).select();
        assertTrue(activity.getFragmentManager().getFragments().stream().anyMatch(f -> f instanceof NonLoginFragment));
        assertFalse(activity.getFragmentManager().getFragments().stream().anyMatch(f -> f instanceof MemberFragment));
        // Nothing is left for the next start
        Connector.getInstance().initialContext(RuntimeEnvironment.getApplication());
        assertFalse(Connector.getInstance().isLogin());
    }

    @Test
    public void aboutBeforeOtherSectionsShowsEveryRowButLogOut() {
        List<com.obralia.template.common.Config.CfgMoreUI> sections =
                com.obralia.template.common.Config.getInstance().getCurrentProfile().more_ui;
        // Moves the last section, ABOUT, to the front: its four rows take 0 to 3, CONTACT's six
        // take 4 to 9, OTHER 10, the eight config rows 11 to 18 and the three server rows 19 to
        // 21.
        sections.add(0, sections.remove(sections.size() - 1));
        // ABOUT rows, CONTACT rows, OTHER, 8 config rows, 3 server rows
        openMoreTab(22);
        assertEquals("Version", title(3));
        assertEquals("CONTACT", title(4));
        assertEquals("Notifications", title(21));
    }

    @Test
    public void backOnTheMoreTabTheListRedrawsOncePerLogin() {
        openMoreTab(22);
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tab_layout);
        tabs.getTabAt(0).select();
        // Leaving the tab destroys the More page's view, so returning to it must build the list
        // again.
        waitUntil(() -> more() == null);
        // The menu changes meanwhile, so its fresh copy is told from the cached one
        synchronized (server.state()) {
            // With the first OTHER row removed on the server, a list of 21 rows proves that the
            // menu was fetched again rather than taken from a cache.
            server.state().getAsJsonObject("more").getAsJsonArray("other").remove(0);
        }
        tabs.getTabAt(4).select();
        waitUntil(() -> {
            list = more();
            return list != null && list.getAdapter().getItemCount() == 21;
        });
        // A one-element array lets the anonymous observer change the count.
        int[] redraws = {0};
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                redraws[0]++;
            }
        });
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(MemberService.LOGIN_NOTIFICATION));
        shadowOf(Looper.getMainLooper()).idle();
        // One login broadcast must cause exactly one full redraw of the list.
        assertEquals(1, redraws[0]);
    }
}

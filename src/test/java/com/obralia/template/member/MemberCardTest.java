/*
 * Tests the member tab: the prompt to log in while logged out, the dashboard's card, points,
 * expiry and level progress, card activation, the enlarged card's QR code, the level table, point
 * history and the settings chooser. Fragments are hosted the way the app hosts them, in
 * FragmentActivity with "class" and "title" extras, and host keeps that activity so nextStarted
 * can report what it launched. The dialog helpers act on the latest dialog Robolectric recorded.
 * reset clears the token and restores the three Config flags that some tests change, since Config
 * and Connector are singletons shared by all tests.
 */
package com.obralia.template.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.obralia.template.AppTestCase;
import com.obralia.template.BaseActivity;
import com.obralia.template.BaseActivityTest;
import com.obralia.template.R;
import com.obralia.template.common.Config;
import com.obralia.template.common.Connector;
import com.obralia.template.custom.MitrProfileActivity;
import com.obralia.template.food.FOBilling;
import com.obralia.template.food.FOShipping;
import com.obralia.template.login.SSOLoginActivity;
import com.obralia.template.login.SSOProfileActivity;
import com.obralia.template.more.FragmentActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class MemberCardTest extends AppTestCase {
    /**
     * Set by open; nextStarted and the tests read the screens started from it, so it is null until
     * a test calls open.
     */
    Activity host;

    @After
    public void reset() {
        Connector.getInstance().setAccessToken(null);
        Config.Cfg cfg = Config.getInstance().getConfig();
        cfg.custom_login = "";
        cfg.cfg_enable_food_order = true;
        cfg.cfg_enable_ecomerce = true;
    }

    /** The member tab as the app hosts a fragment, once its first dashboard load has arrived. */
    View open(Class<?> fragment) {
        // The extras name the fragment class for FragmentActivity to create, and give it a title.
        Intent intent = new Intent().putExtra("class", fragment.getName()).putExtra("title", "Member");
        host = Robolectric.buildActivity(FragmentActivity.class, intent).setup().get();
        View view = host.findViewById(R.id.fragmentContainer);
        // Only the dashboard waits for its container to become visible, which marks its first load
        // as arrived; any other fragment is returned as soon as setup ends.
        if (fragment == MemberFragment.class)
            waitUntil(() -> view.findViewById(R.id.container).getVisibility() == View.VISIBLE);
        return view;
    }


    String nextStarted() {
        Intent next = shadowOf(host).getNextStartedActivity();
        // Robolectric removes each started intent as it is read, so successive calls report
        // successive starts and null means nothing more was started.
        return next == null ? null : next.getComponent().getClassName();
    }

    static void choose(int item) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // performItemClick needs a row view, so one is built from the adapter rather than relying
        // on the dialog's list having laid out its rows.
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
    }

    @Test
    public void loggedOutTabLoginButtonOpensLoginScreen() {
        // Launches the real home screen, with its tab bar, rather than hosting the fragment alone.
        ActivityController<BaseActivity> home = BaseActivityTest.launch();
        try {
            BaseActivity activity = home.get();
            ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(2).select();
            // The first visit asks once by itself; the tab's button asks again.
            assertEquals(SSOLoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            activity.findViewById(R.id.loginButton).performClick();
            assertEquals(SSOLoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Torn down in finally so that a failed assertion does not leave the home activity
            // running into the next test.
            home.pause().stop().destroy();
        }
    }

    @Test
    public void dashboardShowsCardPointsExpiryAndLevelProgress() throws Exception {
        login("alice@example.com", "alice123");
        View v = open(MemberFragment.class);
        assertEquals("Card ID 8800000000011", text(v, R.id.cardIDLabel));
        assertEquals("2,500", text(v, R.id.cardPointLabel));
        assertEquals("Points", text(v, R.id.pointLabel));
        // The expiry date is the server's value, shown here in the long month format.
        assertEquals("Expires January 15, 2030", text(v, R.id.expiredLabel));
        assertEquals("Silver", text(v, R.id.cardLevelLabel));
        assertEquals(50, ((ProgressBar) v.findViewById(R.id.expBar)).getProgress());
        assertEquals("(50%)", text(v, R.id.expPercent));
        assertEquals("2,000 points to the next level", text(v, R.id.expDetail));
        // A card that is already active hides the activate button.
        assertEquals(View.GONE, v.findViewById(R.id.activateButton).getVisibility());
        // Picasso hands its results over in batches, after 200 ms of the app's clock.
        waitUntil(() -> {
            // idleFor moves the looper's clock forward, so messages delayed by Picasso run; a
            // plain idle() would run only messages already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return ((ImageView) v.findViewById(R.id.cardImageView)).getDrawable() != null;
        });
        // A complete profile does not ask for more data.
        assertNull(nextStarted());
    }

    @Test
    public void topLevelShowsMaxMessageWithoutBar() throws Exception {
        login("carol@example.com", "carol123");
        View v = open(MemberFragment.class);
        // At the top level there is nothing to progress toward, so both the bar and the percentage
        // are hidden and a message replaces the detail.
        assertEquals("Platinum", text(v, R.id.cardLevelLabel));
        assertEquals("You are at the top level.", text(v, R.id.expDetail));
        assertEquals(View.GONE, v.findViewById(R.id.expBar).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.expPercent).getVisibility());
    }

    void activate(String code1, String code2) {
        // Assumes that the activate button's dialog is the latest one shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.text1)).setText(code1);
        ((EditText) dialog.findViewById(R.id.text2)).setText(code2);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the click handler's posted work, including any local refusal toast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void activateCardReloadsDashboardAndRefusesBadInput() throws Exception {
        login("bob@example.com", "bob12345");
        View v = open(MemberFragment.class);
        // Bob's profile lacks required data: the dashboard opens the form once.
        assertEquals(MoreProfileActivity.class.getName(), nextStarted());
        assertEquals(View.VISIBLE, v.findViewById(R.id.activateLabel).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.historyPointButton).getVisibility());

        v.findViewById(R.id.activateButton).performClick();
        // A missing second code is refused locally, so its toast is checked with no wait.
        activate("5555", "");
        assertEquals("Please fill in both codes.", ShadowToast.getTextOfLatestToast());

        v.findViewById(R.id.activateButton).performClick();
        activate("9999", "0000");
        // Codes that are well formed but wrong are refused only by the server, hence the wait.
        waitUntil(() -> "This card could not be activated.".equals(ShadowToast.getTextOfLatestToast()));

        v.findViewById(R.id.activateButton).performClick();
        activate("5555", "6666");
        // A successful activation reloads the dashboard, which then shows the new card number and
        // the entry level.
        waitUntil(() -> text(v, R.id.cardIDLabel).equals("Card ID 8800000000055"));
        assertEquals(View.GONE, v.findViewById(R.id.activateButton).getVisibility());
        assertEquals("Member", text(v, R.id.cardLevelLabel));
        // Reloads do not open the profile form again.
        assertNull(nextStarted());
    }

    @Test
    public void tappingCardOpensEnlargedCardWithQrCode() throws Exception {
        login("alice@example.com", "alice123");
        View v = open(MemberFragment.class);
        v.findViewById(R.id.cardContainer).performClick();
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(EnlargeCardActivity.class.getName(), intent.getComponent().getClassName());

        Activity card = Robolectric.buildActivity(EnlargeCardActivity.class, intent).setup().get();
        // The card number is read from the screen's content view because the label lives in the
        // activity's layout, not in the fragment.
        assertEquals("8800000000011", text(card.findViewById(android.R.id.content), R.id.cardIdLabel));
        Bitmap qr = ((BitmapDrawable) ((ImageView) card.findViewById(R.id.qrImageView)).getDrawable()).getBitmap();
        // The QR image is decoded with ZXing and compared with the card number, which proves that
        // the code carries the number and not merely that an image was drawn.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)));
        assertEquals("8800000000011", new QRCodeReader().decode(image).getText());
    }

    @Test
    public void mitrLoginCardTapOffersProfileOrQr() throws Exception {
        // With this custom login, tapping the card opens a two-item chooser, profile first and
        // enlarged card second, instead of opening the card directly; reset restores the value.
        Config.getInstance().getConfig().custom_login = "MitrLogin";
        login("alice@example.com", "alice123");
        View v = open(MemberFragment.class);
        v.findViewById(R.id.cardContainer).performClick();
        choose(0);
        assertEquals(MitrProfileActivity.class.getName(), nextStarted());
        v.findViewById(R.id.cardContainer).performClick();
        choose(1);
        assertEquals(EnlargeCardActivity.class.getName(), nextStarted());
        // With a custom login the settings menu is left out.
        assertFalse(shadowOf(host).getOptionsMenu().findItem(R.id.setting) != null);
    }

    @Test
    public void levelTableListsEveryLevelAndMarksCurrent() throws Exception {
        login("alice@example.com", "alice123");
        View v = open(MemberFragment.class);
        v.findViewById(R.id.nextLabelContainer).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView list = (RecyclerView) dialog.findViewById(R.id.recycleView);
        // The table fills asynchronously, and all four level rows must be laid out before
        // getChildAt can reach them.
        waitUntil(() -> list.getChildCount() == 4);
        assertEquals("Member", text(list.getChildAt(0), R.id.titleLabel));
        // Only the member's own level gets the suffix; the first level shows no points line and
        // the last row draws no separator.
        assertEquals("Silver (current level)", text(list.getChildAt(1), R.id.titleLabel));
        assertEquals("5,000 points needed", text(list.getChildAt(2), R.id.pointLabel));
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.pointLabel).getVisibility());
        assertEquals(View.GONE, list.getChildAt(3).findViewById(R.id.separatorLine).getVisibility());
    }

    @Test
    public void pointHistoryShowsEarnedAndSpentOrEmptyView() throws Exception {
        login("alice@example.com", "alice123");
        open(MemberFragment.class).findViewById(R.id.historyPointButton).performClick();
        Intent intent = shadowOf(host).getNextStartedActivity();
        Activity history = Robolectric.buildActivity(PointHistoryActivity.class, intent).setup().get();
        RecyclerView list = (RecyclerView) history.findViewById(R.id.recycleView);
        // Alice's history has three rows: the spend first, shown with a minus sign, then the
        // points earned with a plus sign.
        waitUntil(() -> list.getChildCount() == 3);
        assertEquals("Movie Ticket Discount", text(list.getChildAt(0), R.id.titleLabel));
        assertEquals("- 500", text(list.getChildAt(0), R.id.valueLabel));
        assertEquals("Points earned", text(list.getChildAt(1), R.id.titleLabel));
        assertEquals("+ 2000", text(list.getChildAt(1), R.id.valueLabel));
        assertEquals(View.GONE, history.findViewById(R.id.empty).getVisibility());

        // Switching to Bob replaces the token, and a new history screen built without extras shows
        // its empty view once his empty list arrives.
        login("bob@example.com", "bob12345");
        Activity empty = Robolectric.buildActivity(PointHistoryActivity.class).setup().get();
        waitUntil(() -> empty.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void pointHistoryClosesLoadingOnHttpErrorAndReportsNetworkFailure() throws Exception {
        login("alice@example.com", "alice123");
        answerHttpErrors();
        // The latest dialog after setup is the loading dialog, and an HTTP error must still close
        // it.
        Robolectric.buildActivity(PointHistoryActivity.class).setup();
        Dialog loading = ShadowDialog.getLatestDialog();
        waitUntil(() -> !loading.isShowing());

        server.stop();
        // With the server stopped, the failure is reported with a toast instead.
        AccountTest.toastAfter(() -> Robolectric.buildActivity(PointHistoryActivity.class).setup(), R.string.common_load_error);
    }

    @Test
    public void settingsOfferSsoModesAndShippingBilling() throws Exception {
        login("alice@example.com", "alice123");
        open(MemberFragment.class);
        // Items 0 to 2 open SSOProfileActivity with these modes; with food order and e-commerce
        // both enabled, item 3 opens shipping and item 4 opens billing, neither with a mode.
        String[] modes = {"edit_profile", "link", "link_phone"};
        for (int i = 0; i < 5; i++) {
            assertTrue(shadowOf(host).clickMenuItem(R.id.setting));
            choose(i);
            Intent next = shadowOf(host).getNextStartedActivity();
            if (i < 3) {
                assertEquals(SSOProfileActivity.class.getName(), next.getComponent().getClassName());
                assertEquals(modes[i], next.getStringExtra("mode"));
            } else {
                assertEquals((i == 3 ? FOShipping.class : FOBilling.class).getName(), next.getComponent().getClassName());
                assertFalse(next.hasExtra("mode"));
            }
        }
        // Without food and shop the chooser keeps the three SSO items.
        Config.getInstance().getConfig().cfg_enable_food_order = false;
        Config.getInstance().getConfig().cfg_enable_ecomerce = false;
        shadowOf(host).clickMenuItem(R.id.setting);
        // With both flags off, the chooser shrinks from five items to the three SSO items.
        assertEquals(3, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount());
    }
}

/*
 * Checks the privilege tab and ReadPrivilegeActivity against the test server's state: list
 * refresh, codes shown on login and hidden on logout, the list countdown's lifecycle, HTTP and
 * connection errors, and the claim flows for a code, too few points, a delivery form and an
 * expired code. The helpers read and write server.state() directly. state picks an element of a
 * named array, points finds a member's card balance, and storeCode inserts a privilege use. detail
 * builds the same "json" extra the list passes, by fetching the list through Connector's Retrofit,
 * and claim taps claim and accepts the confirm dialog. home is torn down after each test.
 */
package com.obralia.template.privilege;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.obralia.template.AppTestCase;
import com.obralia.template.BaseActivity;
import com.obralia.template.BaseActivityTest;
import com.obralia.template.R;
import com.obralia.template.common.Connector;
import com.obralia.template.common.LoadingView;
import com.obralia.template.member.connect.MemberService;
import com.obralia.template.news.NewsTest;
import com.obralia.template.privilege.connect.PrivilegeServiceV2;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PrivilegeTest extends AppTestCase {

    /**
     * Set only by tests that launch the home screen; closeHome skips it while it is null.
     */
    ActivityController<BaseActivity> home;

    @After
    public void closeHome() {
        if (home != null) home.pause().stop().destroy();
    }

    /**
     * No bounds check: an index past the end of the array throws.
     */
    JsonObject state(String key, int index) {
        return server.state().getAsJsonArray(key).get(index).getAsJsonObject();
    }

    /**
     * The loop ends only by returning. Cards with a null user_id are skipped, and if no card
     * matches, state runs past the end of "cards" and throws.
     */
    int points(int userId) {
        for (int i = 0; ; i++) {
            JsonObject card = state("cards", i);
            if (!card.get("user_id").isJsonNull() && card.get("user_id").getAsInt() == userId) return card.get("point").getAsInt();
        }
    }

    /** Gives the user a code for the privilege, as a claim on another device would. */
    void storeCode(int privilegeId, String code, Date expiresAt) {
        // The use always belongs to user 1 in "code" mode. A null expiresAt stores a JSON null,
        // which the list shows as "Unlimited". A date is formatted in the default zone with a
        // numeric offset.
        JsonObject use = new JsonObject();
        use.addProperty("privilege_id", privilegeId);
        use.addProperty("user_id", 1);
        use.addProperty("code", code);
        use.addProperty("expired_at", expiresAt == null ? null : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(expiresAt));
        use.addProperty("mode", "code");
        server.state().getAsJsonArray("privilege_uses").add(use);
    }

    /** The intent with the extra PrivilegeFragment puts in to open a list item. */
    Intent detail(int index) throws Exception {
        // Runs the list request synchronously on the calling thread, so the intent carries exactly
        // the item the server lists at that index.
        PrivilegeServiceV2.PrivilegeResults list = Connector.getInstance().getRetrofit()
                .create(PrivilegeServiceV2.API.class).listPrivilege().execute().body();
        return new Intent().putExtra("json", new Gson().toJson(list.results.data.get(index)));
    }

    /** Opens the detail of a list item. */
    ReadPrivilegeActivity open(int index) throws Exception {
        return start(ReadPrivilegeActivity.class, detail(index));
    }

    /** Taps claim and accepts the confirm dialog; returns the dialog's message. */
    String claim(ReadPrivilegeActivity activity) {
        // The dialog's message is read before the positive button is pressed, because the dialog
        // closes then. This helper needs a logged-in member: logged out, no dialog appears.
        activity.findViewById(R.id.claimButton).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) confirm.findViewById(android.R.id.message)).getText().toString();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return message;
    }

    static TextView label(Activity activity, int id) {
        return (TextView) activity.findViewById(id);
    }


    @Test
    public void privilegeTabRefreshesAndReloadsOnLoginAndLogout() throws Exception {
        home = BaseActivityTest.launch();
        Activity host = home.get();
        ((TabLayout) host.findViewById(R.id.tab_layout)).getTabAt(1).select();
        View page = NewsTest.fragment(host, PrivilegeFragment.class).getView();
        final RecyclerView list = page.findViewById(R.id.recycleView);
        // Four privileges at first; more than one laid-out row is needed because row 1 is tapped
        // later.
        waitUntil(() -> list.getAdapter().getItemCount() == 4 && list.getChildCount() > 1);
        assertEquals("Free Coffee", text(list.getChildAt(0), R.id.cellTitle));
        assertTrue(text(list.getChildAt(0), R.id.cellDescription).contains("2099"));
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.codeContainer).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.empty).getVisibility());

        // Pull to refresh picks up a new privilege.
        JsonObject added = state("privileges", 3).deepCopy();
        added.addProperty("id", 5);
        server.state().getAsJsonArray("privileges").add(added);
        SwipeRefreshLayout refresh = page.findViewById(R.id.refreshControl);
        pull(refresh);
        waitUntil(() -> list.getAdapter().getItemCount() == 5 && !refresh.isRefreshing());

        // Logging in shows the user's code on its card; logging out hides it again.
        storeCode(1, "CAFE1234", null);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        login("alice@example.com", "alice123");
        // Logging in does not notify the fragment here; the test sends the login broadcast that
        // makes the fragment reload.
        broadcasts.sendBroadcast(new Intent(MemberService.LOGIN_NOTIFICATION));
        waitUntil(() -> list.getChildAt(0).findViewById(R.id.codeContainer).getVisibility() == View.VISIBLE);
        assertEquals("CAFE1234", text(list.getChildAt(0), R.id.codeLabel));
        // The stored code has no expiry, so the time-left label reads "Unlimited".
        assertEquals("Unlimited", text(list.getChildAt(0), R.id.codeTimeLeftLabel));

        // Clearing the token first makes the logout reload fetch with no member, so the code
        // disappears.
        Connector.getInstance().setAccessToken(null);
        broadcasts.sendBroadcast(new Intent(MemberService.LOGOUT_NOTIFICATION));
        waitUntil(() -> list.getChildAt(0).findViewById(R.id.codeContainer).getVisibility() == View.GONE);

        list.getChildAt(1).performClick();
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(ReadPrivilegeActivity.class.getName(), started.getComponent().getClassName());
        // The "json" extra deserializes into a Detail, the same form that detail() builds.
        assertEquals("Movie Ticket Discount", new Gson().fromJson(started.getStringExtra("json"), PrivilegeServiceV2.Detail.class).name);
    }

    @Test
    public void listCountdownStopsWhenTheListCloses() throws Exception {
        login("alice@example.com", "alice123");
        // 3600000 ms is one hour, so once the countdown ticks, row 1's label starts with "59m".
        storeCode(2, "TICK0001", new Date(System.currentTimeMillis() + 3600000));
        home = BaseActivityTest.launch();
        ((TabLayout) home.get().findViewById(R.id.tab_layout)).getTabAt(1).select();
        final RecyclerView list = NewsTest.fragment(home.get(), PrivilegeFragment.class).getView().findViewById(R.id.recycleView);
        waitUntil(() -> list.getChildCount() > 1 && text(list.getChildAt(1), R.id.codeTimeLeftLabel).startsWith("59m"));
        final TextView countdown = list.getChildAt(1).findViewById(R.id.codeTimeLeftLabel);

        // Leaving the app closes the list; its row no longer ticks.
        home.pause().stop().destroy();
        home = null;
        final String shown = countdown.getText().toString();
        final long end = System.currentTimeMillis() + 2500;
        // Waits 2.5 s of wall-clock time; unchanged text then shows that the row's countdown
        // stopped.
        waitUntil(() -> System.currentTimeMillis() > end);
        assertEquals(shown, countdown.getText().toString());
    }

    @Test
    public void detailSurvivesHttpErrors() throws Exception {
        login("alice@example.com", "alice123");
        // Both intents are built before HTTP errors start, because detail() itself calls the
        // server.
        Intent coffee = detail(0), tote = detail(2);
        answerHttpErrors();
        final ReadPrivilegeActivity activity = start(ReadPrivilegeActivity.class, coffee);
        ReadPrivilegeActivity delivered = start(ReadPrivilegeActivity.class, tote);
        final SwipeRefreshLayout refresh = activity.findViewById(R.id.refreshControl);
        pull(refresh);
        waitUntil(() -> !refresh.isRefreshing());
        claim(activity);
        // A failed claim shows the generic error toast and leaves the unclaimed view in place.
        waitUntil(() -> activity.getString(R.string.obralia_regis_unknown_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noclaim).getVisibility());

        // A delivery claim loads the profile first: its loading view closes and no form opens.
        claim(delivered);
        // The delivery claim loads the profile behind a LoadingView, which must close on the
        // error.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof LoadingView && !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void detailShowsConditionsFullScreenImageAndShares() throws Exception {
        ReadPrivilegeActivity activity = open(1);
        assertEquals("Movie Ticket Discount", activity.getSupportActionBar().getTitle());
        assertEquals("100 baht off a movie ticket at partner cinemas.", label(activity, R.id.detailView).getText().toString());
        // Each condition is on its own line, in the order the test expects.
        assertEquals("Uses 500 points\nLimited to 100 claims in total\nLimited to 5 claims per member\n- Members with a card only",
                label(activity, R.id.conditionLabel).getText().toString());
        // With no member logged in, the unclaimed view shows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noclaim).getVisibility());

        activity.findViewById(R.id.imageView).performClick();
        Dialog viewer = ShadowDialog.getLatestDialog();
        assertTrue(viewer.isShowing());
        viewer.dismiss();

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_share));
        // The share's ACTION_SEND intent sits inside the chooser's EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Movie Ticket Discount", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void claimWhenLoggedOutAsksToLogIn() throws Exception {
        ReadPrivilegeActivity activity = open(0);
        activity.findViewById(R.id.claimButton).performClick();
        // Logged out, the tap only shows the need-login toast and opens no dialog, which is why
        // the claim helper is not used here.
        assertEquals(activity.getString(R.string.obralia_need_login), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void claimShowsCodeWithCountdownAndTakesPoints() throws Exception {
        login("alice@example.com", "alice123");
        final ReadPrivilegeActivity activity = open(1);
        // The confirm text for a points privilege states its cost.
        assertEquals("This uses 500 points. Claim this privilege?", claim(activity));
        waitUntil(() -> activity.findViewById(R.id.claimed).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.noclaim).getVisibility());
        // privilege_uses starts empty, so the server's new use is element 0, and its code is the
        // one shown.
        assertEquals(state("privilege_uses", 0).get("code").getAsString(), label(activity, R.id.codeLabel).getText().toString());
        // After the 500-point claim, card 1 holds 2000.
        assertEquals(2000, points(1));

        // The new code lasts about a day, shown in hours and minutes; the second wait proves the
        // label keeps changing.
        waitUntil(() -> label(activity, R.id.countdownLabel).getText().toString().startsWith("23 h 59 m"));
        final String shown = label(activity, R.id.countdownLabel).getText().toString();
        waitUntil(() -> !label(activity, R.id.countdownLabel).getText().toString().equals(shown));
    }

    @Test
    public void claimWithTooFewPointsShowsTheError() throws Exception {
        login("carol@example.com", "carol123");
        ReadPrivilegeActivity activity = open(1);
        claim(activity);
        waitUntil(() -> "Not enough points: 500 points are needed.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noclaim).getVisibility());
        // The refused claim leaves card 3's 100 points untouched and records no use.
        assertEquals(100, points(3));
        assertEquals(0, server.state().getAsJsonArray("privilege_uses").size());
    }

    @Test
    public void deliveredClaimSendsThePrefilledFormAndRefusesAnEmptyField() throws Exception {
        login("alice@example.com", "alice123");
        final ReadPrivilegeActivity activity = open(2);
        assertEquals("Your contact details will be sent for the delivery. Claim this privilege?", claim(activity));
        // The form opens only after the profile loads, so the test waits for a dialog that has the
        // name field.
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.input_name) != null);
        final Dialog form = ShadowDialog.getLatestDialog();
        assertTrue(form.isShowing());
        EditText name = form.findViewById(R.id.input_name);
        // Every field is prefilled from the member's profile.
        assertEquals("Alice Walker", name.getText().toString());
        assertEquals("alice@example.com", text(form.getWindow().getDecorView(), R.id.input_email));
        assertEquals("0812345678", text(form.getWindow().getDecorView(), R.id.input_phone));
        assertEquals("12 River Road, Bang Rak, Bangkok", text(form.getWindow().getDecorView(), R.id.input_address));
        assertEquals("10500", text(form.getWindow().getDecorView(), R.id.input_zip));

        name.setText("");
        // An empty name is refused with a toast, and the form stays open.
        form.findViewById(R.id.confirm_button).performClick();
        assertEquals(activity.getString(R.string.inactive_required_name), ShadowToast.getTextOfLatestToast());
        assertTrue(form.isShowing());

        // The address needs both its fields.
        name.setText("Alice at the office");
        EditText zip = form.findViewById(R.id.input_zip);
        zip.setText("");
        form.findViewById(R.id.confirm_button).performClick();
        // An empty zip gives the address error, and the form stays open.
        assertEquals(activity.getString(R.string.inactive_required_address), ShadowToast.getTextOfLatestToast());
        assertTrue(form.isShowing());

        zip.setText("10500");
        form.findViewById(R.id.confirm_button).performClick();
        waitUntil(() -> !form.isShowing());
        assertEquals(activity.getString(R.string.inactive_submitted), ShadowToast.getTextOfLatestToast());
        // The stored delivery keeps the edited receiver and the prefilled phone and zip.
        JsonObject delivery = state("privilege_uses", 0).getAsJsonObject("delivery");
        assertEquals("Alice at the office", delivery.get("receiver").getAsString());
        assertEquals("0812345678", delivery.get("phone_number").getAsString());
        assertEquals("10500", delivery.get("zip").getAsString());
        // This claim leaves card 1 at 1500.
        assertEquals(1500, points(1));
        // The detail is fetched again and now shows the delivery reference.
        waitUntil(() -> activity.findViewById(R.id.claimed).getVisibility() == View.VISIBLE);
        // After the claim, the detail reloads; the delivery has no expiry, so its countdown reads
        // "Unlimited".
        assertEquals("Unlimited", label(activity, R.id.countdownLabel).getText().toString());
    }

    @Test
    public void expiredCodeBringsBackTheClaimButtonAndANewCodeCountsDown() throws Exception {
        login("alice@example.com", "alice123");
        final ReadPrivilegeActivity activity = open(0);
        // The code expires 3 s after it is stored, and the pull makes the open detail fetch it.
        storeCode(1, "SOON0001", new Date(System.currentTimeMillis() + 3000));
        pull(activity.findViewById(R.id.refreshControl));
        waitUntil(() -> activity.findViewById(R.id.claimed).getVisibility() == View.VISIBLE);
        assertEquals("SOON0001", label(activity, R.id.codeLabel).getText().toString());
        // Under a minute left, the countdown shows only seconds, ending in " s".
        waitUntil(() -> label(activity, R.id.countdownLabel).getText().toString().endsWith(" s"));
        // Once the code expires, the claim button returns and mData.code is cleared, so a new
        // claim can start.
        waitUntil(() -> activity.findViewById(R.id.noclaim).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.claimed).getVisibility());
        assertNull(activity.mData.code);

        // A new claim counts down again.
        assertEquals("The code lasts 5 minutes. Claim this privilege?", claim(activity));
        // A "4 m 5" prefix means just under five minutes left, showing the new code counts down
        // from its full length.
        waitUntil(() -> activity.findViewById(R.id.claimed).getVisibility() == View.VISIBLE
                && label(activity, R.id.countdownLabel).getText().toString().startsWith("4 m 5"));
    }

    @Test
    public void unavailablePrivilegeAndConnectionFailure() throws Exception {
        login("alice@example.com", "alice123");
        ReadPrivilegeActivity expired = open(3);
        // Privilege 3 cannot be claimed, so its claim button is disabled.
        assertFalse(expired.findViewById(R.id.claimButton).isEnabled());

        ReadPrivilegeActivity activity = open(0);
        // Filled conditions show the detail loaded before the server stops.
        assertNotEquals("", label(activity, R.id.conditionLabel).getText().toString());
        // With the server stopped, the claim fails with the connection-failure toast, and the
        // unclaimed view stays.
        server.stop();
        claim(activity);
        waitUntil(() -> activity.getString(R.string.obralia_common_connection_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noclaim).getVisibility());
    }
}

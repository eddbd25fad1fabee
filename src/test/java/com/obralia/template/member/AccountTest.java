/*
 * Drives the account screens through Robolectric against the server inherited from AppTestCase:
 * email login, the forgotten-password link, the required and the editable profile forms, and
 * password change. The checks look at toasts, at whether a screen finishes, and at the profile the
 * server stored. The helpers type into and read EditTexts by id, wait for toasts, and read the
 * profile with the Connector's own Retrofit client, so storedProfile works only after a login has
 * set a token. The last two tests switch the server to HTTP errors or stop it, and check each
 * screen's failure toast.
 */
package com.obralia.template.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.obralia.template.AppTestCase;
import com.obralia.template.R;
import com.obralia.template.common.Connector;
import com.obralia.template.member.connect.ProfileService;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.date.MonthAdapter;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class AccountTest extends AppTestCase {

    @After
    public void logout() {
        // Connector is a singleton shared by every test, so a token left here would make the next
        // test start logged in.
        Connector.getInstance().setAccessToken(null);
    }

    /**
     * setText runs the field's text watchers before it returns, so a button's enabled state can be
     * asserted on the very next line without idling.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String field(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    static void waitForToast(String text) {
        // Only the latest toast is compared, so a toast with the same text shown earlier would end
        // the wait at once; toastAfter counts toasts to avoid that.
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static ProfileService.Profile storedProfile() throws Exception {
        // A blocking execute() on the test thread reads what the server holds, bypassing the
        // screen; body() is null on an error answer, so this assumes the call succeeds.
        return Connector.getInstance().getRetrofit().create(ProfileService.API.class).getProfile().execute().body().getResults();
    }

    /** Taps the birthday field, checks the day the picker opens on, then picks a day. */
    static void pickBirthday(Activity a, int openDay, int openMonth, int openYear, int day, int month, int year) {
        // The click shows the picker as a dialog fragment, and idling the main looper commits that
        // transaction so findFragmentByTag can find it.
        a.findViewById(R.id.dateField).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) a.getFragmentManager().findFragmentByTag("DatePickerDialog");
        MonthAdapter.CalendarDay shown = picker.getSelectedDay();
        // Months are zero-based here, as in java.util.Calendar: a field reading 5/3/1990 opens on
        // month 2, and picking month 6 writes 20/7/1991.
        assertEquals(openDay + "/" + openMonth + "/" + openYear, shown.getDay() + "/" + shown.getMonth() + "/" + shown.getYear());
        // Selecting a day only moves the picker; notifyOnDateListener passes the date to the
        // screen's listener, which rewrites dateField.
        picker.onDayOfMonthSelected(year, month, day);
        picker.notifyOnDateListener();
    }

    @Test
    public void emailLoginRefusesWrongPasswordThenLogsIn() {
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // and any load it starts is already under way.
        Activity a = Robolectric.buildActivity(EmailLoginActivity.class).setup().get();
        type(a, R.id.emailField, "alice@example.com");
        type(a, R.id.passwordField, "alice");
        // With the five-character password the button stays disabled, while the eight-character
        // passwords below enable it.
        assertFalse(a.findViewById(R.id.loginButton).isEnabled());
        type(a, R.id.passwordField, "wrong123");
        a.findViewById(R.id.loginButton).performClick();
        // A refused login shows the failure toast, keeps the screen open and leaves no token
        // behind.
        waitForToast(a.getString(R.string.obralia_login_fail));
        assertFalse(a.isFinishing());
        assertFalse(Connector.getInstance().isLogin());

        type(a, R.id.passwordField, "alice123");
        a.findViewById(R.id.loginButton).performClick();
        // The screen finishes only when the server's answer arrives, so this polls instead of
        // asserting at once.
        waitUntil(a::isFinishing);
        assertTrue(Connector.getInstance().isLogin());
    }

    @Test
    public void forgotPasswordOpensForgotPage() {
        Activity a = Robolectric.buildActivity(EmailLoginActivity.class).setup().get();
        a.findViewById(R.id.forgetButton).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The forgot page is opened in a browser as a VIEW intent on the API endpoint, not as a
        // screen of the app.
        assertEquals(Connector.API_END_POINT + "com.obralia.template/forgot", intent.getDataString());
    }

    @Test
    public void requiredProfileIsCompletedAndEmptyNameRefused() throws Exception {
        login("bob@example.com", "bob12345");
        Activity a = Robolectric.buildActivity(MoreProfileActivity.class).setup().get();
        RadioGroup gender = (RadioGroup) a.findViewById(R.id.sexField);
        // The form fills itself from the server asynchronously; the female gender being checked
        // shows that the load has arrived.
        waitUntil(() -> gender.getCheckedRadioButtonId() == R.id.sexFemale);
        a.findViewById(R.id.saveButton).performClick();
        // The empty name is refused before any request is made, so its toast is already there
        // without waiting.
        assertEquals(a.getString(R.string.obralia_epf_need_name), ShadowToast.getTextOfLatestToast());

        type(a, R.id.nameField, "Bob Builder");
        type(a, R.id.mobileField, "0811112222");
        gender.check(R.id.sexMale);
        // The date is typed straight into the field rather than picked, and the server keeps it as
        // typed, the leap day included.
        type(a, R.id.dateField, "29/2/1988");
        a.findViewById(R.id.saveButton).performClick();
        // MoreProfileActivity closes after a successful save, whereas EditProfileActivity below
        // stays open.
        waitUntil(a::isFinishing);
        assertEquals(a.getString(R.string.obralia_more_info_save_success), ShadowToast.getTextOfLatestToast());
        ProfileService.Profile p = storedProfile();
        assertEquals("Bob Builder", p.getName());
        assertEquals("29/2/1988", p.getBirthday());
        assertEquals("male", p.getGender());
        assertEquals("0811112222", p.getMobile());
    }

    @Test
    public void editProfileLoadsPicksBirthdayAndSaves() throws Exception {
        login("alice@example.com", "alice123");
        Activity a = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        // The loaded email is the sign that the profile has arrived, and the checks after it rely
        // on that.
        waitUntil(() -> field(a, R.id.emailField).equals("alice@example.com"));
        assertFalse(a.findViewById(R.id.emailField).isEnabled());
        assertEquals("Alice Walker", field(a, R.id.nameField));
        assertEquals("5/3/1990", field(a, R.id.dateField));
        assertEquals(R.id.sexFemale, ((RadioGroup) a.findViewById(R.id.sexField)).getCheckedRadioButtonId());
        assertEquals("10500", field(a, R.id.postcodeField));

        pickBirthday(a, 5, 2, 1990, 20, 6, 1991);
        assertEquals("20/7/1991", field(a, R.id.dateField));
        ((RadioGroup) a.findViewById(R.id.sexField)).check(R.id.sexMale);
        type(a, R.id.addressField, "1 New Road");
        a.findViewById(R.id.saveButton).performClick();
        waitForToast(a.getString(R.string.obralia_more_info_save_success));
        assertFalse(a.isFinishing());
        ProfileService.Profile p = storedProfile();
        assertEquals("20/7/1991", p.getBirthday());
        assertEquals("male", p.getGender());
        assertEquals("1 New Road", p.getAddress());
        assertEquals("Alice Walker", p.getName());

        // Even after a successful save, clearing the name is refused locally with the same toast
        // as on the required form.
        type(a, R.id.nameField, "");
        a.findViewById(R.id.saveButton).performClick();
        assertEquals(a.getString(R.string.obralia_epf_need_name), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changePasswordChecksConfirmationAndCurrentThenChanges() throws Exception {
        login("carol@example.com", "carol123");
        Activity a = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        type(a, R.id.currentPasswordField, "carol123");
        type(a, R.id.newPasswordField, "newpass1");
        type(a, R.id.confirmPasswordField, "newpa");
        // A confirmation that is shorter keeps save disabled; the different one below has the same
        // length and enables it.
        assertFalse(a.findViewById(R.id.saveButton).isEnabled());
        type(a, R.id.confirmPasswordField, "newpass2");
        a.findViewById(R.id.saveButton).performClick();
        // The mismatched confirmation is caught locally, so its toast is synchronous.
        assertEquals(a.getString(R.string.obralia_cp_confirm_not_equal), ShadowToast.getTextOfLatestToast());

        type(a, R.id.confirmPasswordField, "newpass1");
        type(a, R.id.currentPasswordField, "wrong123");
        a.findViewById(R.id.saveButton).performClick();
        // Only the server can tell that the current password is wrong, hence the wait.
        waitForToast(a.getString(R.string.obralia_cp_password_fail_current));

        type(a, R.id.currentPasswordField, "carol123");
        a.findViewById(R.id.saveButton).performClick();
        waitForToast(a.getString(R.string.obralia_cp_password_changed));
        // Logging in with the new password is the check that the server really applied the change.
        login("carol@example.com", "newpass1");
    }

    /** Runs the action and waits for the toast that follows it. */
    static void toastAfter(Runnable action, int text) {
        // Counting toasts, not matching text, lets the same message be awaited twice in a row, as
        // the loop over both forms below needs.
        int shown = ShadowToast.shownToastCount();
        action.run();
        waitUntil(() -> ShadowToast.shownToastCount() > shown);
        assertEquals(RuntimeEnvironment.getApplication().getString(text), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Fills the change-password form with entries that pass the local checks, so only the server's
     * answer decides the outcome; the caller clicks the returned button.
     */
    static View changePasswordSave() {
        Activity a = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        type(a, R.id.currentPasswordField, "carol123");
        type(a, R.id.newPasswordField, "newpass1");
        type(a, R.id.confirmPasswordField, "newpass1");
        return a.findViewById(R.id.saveButton);
    }

    @Test
    public void accountScreensReportHttpErrors() throws Exception {
        login("carol@example.com", "carol123");
        // The login comes first so a valid token exists; from here on the server answers every
        // call with an HTTP error, so even the correct password below is refused.
        answerHttpErrors();
        Activity login = Robolectric.buildActivity(EmailLoginActivity.class).setup().get();
        type(login, R.id.emailField, "alice@example.com");
        type(login, R.id.passwordField, "alice123");
        toastAfter(login.findViewById(R.id.loginButton)::performClick, R.string.obralia_login_fail);
        assertFalse(login.isFinishing());

        toastAfter(changePasswordSave()::performClick, R.string.obralia_cp_password_fail);

        // The forms' loads fail first and leave the fields as they are; saving then tells of the failure.
        for (Class<? extends Activity> form : Arrays.asList(MoreProfileActivity.class, EditProfileActivity.class)) {
            Activity a = Robolectric.buildActivity(form).setup().get();
            type(a, R.id.nameField, "Carol");
            toastAfter(a.findViewById(R.id.saveButton)::performClick, R.string.obralia_more_info_save_fail);
            assertFalse(a.isFinishing());
        }
    }

    @Test
    public void accountScreensReportNetworkFailures() throws Exception {
        login("carol@example.com", "carol123");
        // Stopping the server makes each request fail at the network level; the forms report this
        // as soon as setup starts their load, while password change shows the same toast as for an
        // HTTP error.
        server.stop();
        for (Class<? extends Activity> form : Arrays.asList(MoreProfileActivity.class, EditProfileActivity.class))
            toastAfter(() -> Robolectric.buildActivity(form).setup(), R.string.common_load_error);
        toastAfter(changePasswordSave()::performClick, R.string.obralia_cp_password_fail);
    }
}

/*
 * Drives the feedback form end to end. Each test opens the form either from the home screen's
 * fourth tab or inside a FragmentActivity, answers rows through their views and dialogs, submits
 * from the menu, and checks what the test server stored. row and text read laid-out rows by
 * adapter position. pick and answerPicker stand in for the user's dialog and image-picker choices,
 * and stored returns a copy of the server's feedback list. The tall screen qualifier keeps all
 * twelve rows laid out at once, because row returns null for positions without a view holder.
 */
package com.obralia.template.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obralia.template.AppTestCase;
import com.obralia.template.BaseActivityTest;
import com.obralia.template.R;
import com.obralia.template.common.LoadingView;
import com.obralia.template.more.FragmentActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import me.iwf.photopicker.PhotoPickerActivity;

/** The feedback form of v1/comment, filled in and sent to v2/comment. */
@Config(qualifiers = "w400dp-h2000dp")
public class FeedbackFragmentTest extends AppTestCase {
    // Rows of the seed template: branch title, branch, level title, 3 levels, other, free title,
    // free text, attach title, attach, footer.
    static final int BRANCH = 1, LEVEL = 3, OTHER = 6, FREE = 8, ATTACH = 10;

    /**
     * Set by whichever start method runs and torn down in finish; null means there is nothing left
     * to destroy.
     */
    ActivityController<? extends Activity> controller;
    Activity activity;
    RecyclerView list;

    /** The Feedback tab of the home screen, as the user opens it. */
    void startFromHome() {
        controller = BaseActivityTest.launch();
        activity = controller.get();
        BaseActivityTest.waitForPopups();
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(3).select();
        // Every fragment is scanned and the last FeedbackFragment found supplies the list. If none
        // is found, list stays null and the wait below fails on it.
        for (android.app.Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof FeedbackFragment) list = (RecyclerView) f.getView().findViewById(R.id.recycleView);
        }
        // Twelve rows make up the seeded template. Requiring row 11, the footer, to have a view
        // holder means the template has loaded and the whole form is laid out before any row is
        // touched.
        waitUntil(() -> list.getAdapter().getItemCount() == 12 && row(11) != null);
    }

    /** A More "Fragment" row's screen hosting the form. */
    void startInFragmentActivity() {
        Intent intent = new Intent().putExtra("class", FeedbackFragment.class.getName()).putExtra("title", "Feedback");
        controller = Robolectric.buildActivity(FragmentActivity.class, intent).setup();
        activity = controller.get();
        list = (RecyclerView) activity.findViewById(R.id.recycleView);
        waitUntil(() -> list.getAdapter().getItemCount() == 12 && row(11) != null);
    }

    @After
    public void finish() {
        // The null check covers a test that never started a screen and one that already destroyed
        // it and cleared the field.
        if (controller != null) controller.pause().stop().destroy();
    }

    View row(int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // Null when the position has no laid-out view; the start waits rely on this to tell a
        // loaded list from one still empty.
        return holder == null ? null : holder.itemView;
    }

    String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    /** Taps a row whose dialog list appears (after a reply for the branch row) and picks one item. */
    void pick(int position, int item) {
        // Keeping the dialog shown before the tap lets the wait tell a new dialog from the old
        // one. For the branch row the list only appears after the server replies, so a single idle
        // would not be enough.
        Dialog before = ShadowDialog.getLatestDialog();
        row(position).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        // Idling the main looper runs what the item click posted, so the row's label is updated
        // before the caller asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Answers the picker the attach row started with one image file. */
    void answerPicker(int width) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PhotoPickerActivity.class.getName(), started.intent.getComponent().getClassName());
        // 233 is the request code the attach row starts the picker with; asserting it shows the
        // result below answers that same request.
        assertEquals(233, started.requestCode);
        // The width goes into the file name, so each answer writes its own file and a later pick
        // does not overwrite an earlier one.
        File file = new File(activity.getCacheDir(), "photo" + width + ".png");
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(width, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        ArrayList<String> paths = new ArrayList<>();
        paths.add(file.getAbsolutePath());
        // The picker's reply is a list of absolute paths under SELECTED_PHOTOS, here holding a
        // single path.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("SELECTED_PHOTOS", paths));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    JsonArray stored() {
        // Reading under the state's lock and deep-copying gives the test a snapshot that later
        // server writes cannot change while it is asserted.
        synchronized (server.state()) {
            return server.state().getAsJsonArray("feedback").deepCopy();
        }
    }

    @Test
    public void fillAttachAndSubmitFromTheFeedbackTab() throws Exception {
        startFromHome();
        // Index 1 chooses the second branch of the list the server returns.
        pick(BRANCH, 1);
        assertEquals("Hill branch", text(BRANCH, R.id.chooseLabel));
        row(LEVEL).findViewById(R.id.radio1).performClick();
        row(LEVEL + 1).findViewById(R.id.radio2).performClick();
        // Each level row gets one radio. The asserted answer below pairs radio1 with 5, radio2
        // with 4 and radio5 with 1.
        row(LEVEL + 2).findViewById(R.id.radio5).performClick();
        pick(OTHER, 1);
        assertEquals("Facebook", text(OTHER, R.id.chooseLabel));
        ((EditText) row(FREE).findViewById(R.id.freestyleTextField)).setText("Great coffee");
        assertEquals(activity.getString(R.string.obralia_feedback_click_to_attach), text(ATTACH, R.id.attachLabel));
        row(ATTACH).performClick();
        answerPicker(1600);
        assertEquals(View.VISIBLE, row(ATTACH).findViewById(R.id.attachImageView).getVisibility());

        shadowOf(activity).clickMenuItem(R.id.submit);
        waitUntil(() -> stored().size() == 1);
        JsonObject sent = stored().get(0).getAsJsonObject();
        // answer follows the order of the answered rows: branch 2, the three levels as [5,4,1],
        // the chosen other item, then the free text.
        assertEquals("[2,[5,4,1],\"Facebook\",\"Great coffee\"]", sent.get("answer").toString());
        JsonArray template = sent.getAsJsonArray("template");
        assertEquals("branch", template.get(0).getAsJsonObject().get("type").getAsString());
        assertEquals("[\"Staff\",\"Cleanliness\",\"Speed\"]", template.get(1).getAsJsonObject().get("content").toString());
        assertEquals("attach", template.get(4).getAsJsonObject().get("type").getAsString());
        // The attachment is sent as upload.jpg whatever the picked file was called.
        assertEquals("upload.jpg", sent.getAsJsonObject("attach").get("filename").getAsString());
        assertTrue(sent.get("android").getAsBoolean());

        // Thanked, and the form is cleared
        waitUntil(() -> activity.getString(R.string.obralia_feedback_thank_you).equals(ShadowToast.getTextOfLatestToast()));
        // After the thank-you toast, every answered row is back in its empty state, including the
        // hidden image.
        assertEquals(activity.getString(R.string.obralia_feedback_choose), text(BRANCH, R.id.chooseLabel));
        assertEquals(activity.getString(R.string.obralia_feedback_choose), text(OTHER, R.id.chooseLabel));
        assertEquals("", text(FREE, R.id.freestyleTextField));
        assertEquals(View.GONE, row(ATTACH).findViewById(R.id.attachImageView).getVisibility());
    }

    @Test
    public void photoChangeAndDeleteInvalidFormAndFailedSend() throws Exception {
        startInFragmentActivity();
        assertEquals("Feedback", ((FragmentActivity) activity).getSupportActionBar().getTitle());
        row(ATTACH).performClick();
        answerPicker(400);
        // Once a photo is attached, the label offers to change it and tapping the row opens a list
        // instead of the picker: item 0 picks a new photo, item 1 removes it.
        assertEquals(activity.getString(R.string.obralia_feedback_click_to_change_attach), text(ATTACH, R.id.attachLabel));
        pick(ATTACH, 0);
        answerPicker(800);
        assertEquals(View.VISIBLE, row(ATTACH).findViewById(R.id.attachImageView).getVisibility());
        pick(ATTACH, 1);
        assertEquals(View.GONE, row(ATTACH).findViewById(R.id.attachImageView).getVisibility());
        assertEquals(activity.getString(R.string.obralia_feedback_click_to_attach), text(ATTACH, R.id.attachLabel));

        // No branch and one level unanswered
        row(LEVEL).findViewById(R.id.radio1).performClick();
        // With no branch and two levels unanswered, submit shows the invalid-form alert instead of
        // sending, and its positive button closes the alert.
        shadowOf(activity).clickMenuItem(R.id.submit);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(activity.getString(R.string.obralia_common_alert), ((TextView) alert.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals(activity.getString(R.string.obralia_feedback_invalid_form),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Complete, but the server is gone
        pick(BRANCH, 0);
        row(LEVEL + 1).findViewById(R.id.radio3).performClick();
        row(LEVEL + 2).findViewById(R.id.radio4).performClick();
        pick(OTHER, 0);
        // With the server stopped the send fails. The fail toast shows, the chosen branch stays in
        // the form, and nothing is stored.
        server.stop();
        shadowOf(activity).clickMenuItem(R.id.submit);
        waitUntil(() -> activity.getString(R.string.obralia_feedback_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("River branch", text(BRANCH, R.id.chooseLabel));
        assertEquals(0, stored().size());

        // The cached template still gives the form without the server
        Intent intent = new Intent().putExtra("class", FeedbackFragment.class.getName());
        // Only one idle of the main looper is run, so the twelve rows must be built without any
        // reply from the stopped server.
        Activity again = Robolectric.buildActivity(FragmentActivity.class, intent).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(12, ((RecyclerView) again.findViewById(R.id.recycleView)).getAdapter().getItemCount());
    }

    /** Answers every row the form requires: a branch, the three levels and the multiple choice. */
    void fillRequired() {
        pick(BRANCH, 0);
        row(LEVEL).findViewById(R.id.radio1).performClick();
        row(LEVEL + 1).findViewById(R.id.radio3).performClick();
        row(LEVEL + 2).findViewById(R.id.radio4).performClick();
        pick(OTHER, 0);
    }

    @Test
    public void leavingWhileSendingStillSendsAndNeverCrashes() {
        // The reply comes after the screen is gone
        startInFragmentActivity();
        fillRequired();
        Dialog loading;
        // Submitting and destroying while holding the state's lock means any server work that
        // synchronizes on the same object waits until the activity is gone. The reply therefore
        // arrives with no screen to show it.
        synchronized (server.state()) {
            shadowOf(activity).clickMenuItem(R.id.submit);
            loading = ShadowDialog.getLatestDialog();
            controller.pause().stop().destroy();
        }
        // The dialog captured right after submit is the LoadingView. Its closing after the destroy
        // shows that the reply is handled without a live screen.
        assertTrue(loading instanceof LoadingView);
        waitUntil(() -> !loading.isShowing());
        assertEquals(1, stored().size());

        // So does the failure
        startInFragmentActivity();
        fillRequired();
        server.stop();
        shadowOf(activity).clickMenuItem(R.id.submit);
        Dialog failing = ShadowDialog.getLatestDialog();
        controller.pause().stop().destroy();
        // Cleared so that finish does not tear down this destroyed screen a second time.
        controller = null;
        waitUntil(() -> !failing.isShowing());
    }

    @Test
    public void branchListHttpErrorKeepsTheChoice() {
        startInFragmentActivity();
        answerHttpErrors();
        Dialog before = ShadowDialog.getLatestDialog();
        row(BRANCH).performClick();
        long end = System.currentTimeMillis() + 1000;
        // Nothing should appear, so there is no event to wait for. The wait instead runs out one
        // second of wall-clock time, giving the failed request a chance to show a dialog before
        // the asserts.
        waitUntil(() -> System.currentTimeMillis() > end);
        assertEquals(before, ShadowDialog.getLatestDialog());
        assertEquals(activity.getString(R.string.obralia_feedback_choose), text(BRANCH, R.id.chooseLabel));
    }
}

/*
 * Checks the news tab list and ReadNewsActivity against the test server. It covers list order and
 * what a tap opens, the detail's header, text and photo grid, the full-screen image viewer, the
 * share intent with its image file, an unknown id, and the date in the device zone. openNews
 * starts the detail with a news_id extra and waits until the title is filled, which every detail
 * check needs first. Image loads need the main looper's clock to move, which waitWithClock does.
 * home holds the launched home screen so closeHome can tear it down after each test.
 */
package com.obralia.template.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obralia.template.AppTestCase;
import com.obralia.template.BaseActivity;
import com.obralia.template.BaseActivityTest;
import com.obralia.template.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class NewsTest extends AppTestCase {


    /**
     * Set only by tests that launch the home screen; it stays null otherwise, and closeHome then
     * skips the teardown.
     */
    ActivityController<BaseActivity> home;

    @After
    public void closeHome() {
        // Walks the controller through pause, stop and destroy so each test ends with the home
        // activity destroyed.
        if (home != null) home.pause().stop().destroy();
    }

    /** The tab's fragment in the home screen. */
    public static <T extends Fragment> T fragment(Activity home, Class<T> type) {
        // Returns the first attached fragment of that type, or null if there is none; callers call
        // getView on the result at once, so a missing tab fails there.
        for (Fragment f : home.getFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    /** Like waitUntil, but lets the clock run too, for Picasso's delayed batches. */
    static void waitWithClock(Callable<Boolean> condition) {
        waitUntil(() -> {
            // Each check first advances the main looper by 100 ms, so work posted with a delay
            // runs before the condition is read.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return condition.call();
        });
    }

    ReadNewsActivity openNews(String id) {
        Intent intent = new Intent().putExtra("news_id", id);
        final ReadNewsActivity activity = Robolectric.buildActivity(ReadNewsActivity.class, intent).setup().get();
        // An empty title means the load has not finished; the detail views are blank until then.
        waitUntil(() -> ((TextView) activity.findViewById(R.id.titleView)).length() > 0);
        return activity;
    }

    @Test
    public void newsTabListsNewestFirstAndOpensTheTappedItem() {
        home = BaseActivityTest.launch();
        Activity host = home.get();
        final RecyclerView list = fragment(host, NewsFragment.class).getView().findViewById(R.id.recycleView);
        // Waits for the three items and for at least two laid-out rows, because the test taps
        // child 1.
        waitUntil(() -> list.getAdapter().getItemCount() == 3 && list.getChildCount() > 1);

        View first = list.getChildAt(0);
        assertEquals("New branch opens by the river", ((TextView) first.findViewById(R.id.cellTitle)).getText().toString());
        // Only a substring of the description is checked, so the test does not depend on its full
        // format or on the zone.
        assertTrue(((TextView) first.findViewById(R.id.cellDescription)).getText().toString().contains("2024"));

        // The second row is news "2" while the first row is news "1", which is what the test name
        // calls newest first.
        list.getChildAt(1).performClick();
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(ReadNewsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("2", started.getStringExtra("news_id"));
    }

    @Test
    public void readNewsShowsHeaderTextAndPhotoGrid() {
        final ReadNewsActivity activity = openNews("1");
        assertEquals("New branch opens by the river", activity.getSupportActionBar().getTitle());
        assertTrue(((TextView) activity.findViewById(R.id.detailView)).getText().toString().startsWith("Our new River branch"));
        GridLayout grid = activity.findViewById(R.id.galleryContainer);
        // News "1" has three photos, each a child of the grid.
        assertEquals(3, grid.getChildCount());
        final ImageView header = activity.findViewById(R.id.imageView);
        // Waits for the header and the last grid cell to get drawables, proving the images load
        // through the clock-advancing wait.
        waitWithClock(() -> header.getDrawable() != null && ((ImageView) grid.getChildAt(2)).getDrawable() != null);
    }

    @Test
    public void tappedImagesOpenFullScreen() {
        ReadNewsActivity activity = openNews("1");
        GridLayout grid = activity.findViewById(R.id.galleryContainer);
        // Tapping the second photo opens a pager over all three photos, placed at index 1.
        grid.getChildAt(1).performClick();
        Dialog viewer = ShadowDialog.getLatestDialog();
        assertTrue(viewer.isShowing());
        ViewPager pager = find(viewer.getWindow().getDecorView(), ViewPager.class);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        viewer.dismiss();

        // The header image opens a pager that holds only that one image.
        activity.findViewById(R.id.imageView).performClick();
        pager = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ViewPager.class);
        assertEquals(1, pager.getAdapter().getCount());
    }

    @Test
    public void shareSendsTextAndHeaderImage() {
        final ReadNewsActivity activity = openNews("2");
        final ImageView header = activity.findViewById(R.id.imageView);
        // The share attaches the header image, so the test waits until it has loaded before
        // choosing share.
        waitWithClock(() -> header.getDrawable() != null);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_share));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual ACTION_SEND intent in its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Summer menu is here - Mango sticky rice, coconut ice cream and iced lemon tea are back for the summer.",
                send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("image/*", send.getType());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(image);
        // A non-empty file at the stream's path shows the image was written out before sharing.
        assertTrue(new File(image.getPath()).length() > 0);
    }

    @Test
    public void unknownNewsLeavesTheScreenEmptyAndDismissesTheLoading() {
        Intent intent = new Intent().putExtra("news_id", "99");
        final ReadNewsActivity activity = Robolectric.buildActivity(ReadNewsActivity.class, intent).setup().get();
        // The loading dialog is already the latest dialog right after setup, before the request
        // finishes.
        final Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof android.app.ProgressDialog);
        // News "99" is not on the server, yet the loading dialog must still close.
        waitUntil(() -> !loading.isShowing());
        assertEquals(0, ((TextView) activity.findViewById(R.id.titleView)).length());
        assertEquals(0, ((GridLayout) activity.findViewById(R.id.galleryContainer)).getChildCount());
        // Nothing to share yet
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_share));
        // With nothing loaded, share starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void newsTimeShowsInTheDeviceZone() {
        TimeZone zone = TimeZone.getDefault();
        // Changes the JVM-wide default zone; the finally block puts it back.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Bangkok"));
        try {
            // Updated at 2024-06-01 00:00 UTC, which is 07:00 in Bangkok
            assertEquals("Sat, 01 Jun 2024 07:00 AM", ((TextView) openNews("1").findViewById(R.id.dateView)).getText().toString());
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}

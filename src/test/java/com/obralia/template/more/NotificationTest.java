/*
 * Checks the notification list shown by NotificationActivity and by NotificationFragment, against
 * a test server whose shared state the tests change directly. Each test builds the screen, waits
 * for the asynchronous load to bind rows, then checks row text, indicator visibility and what a
 * tap starts. The row and pullToRefresh helpers find a row or the refresh control from the
 * activity alone. Writes to server.state() hold its lock, and the next pull makes the list fetch
 * again. The time test swaps the JVM default zone and restores it in finally, so later tests keep
 * the original zone.
 */
package com.obralia.template.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.obralia.template.AppTestCase;
import com.obralia.template.R;
import com.obralia.template.news.ReadNewsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.TimeZone;

/** The notification list of v1/notification, in NotificationActivity and NotificationFragment. */
public class NotificationTest extends AppTestCase {


    /**
     * Looks up the activity's list, then hands it to the two-argument row overload; position
     * indexes the list's child views, so it must be below getChildCount.
     */
    static View row(Activity activity, int position) {
        return row(list(activity), position);
    }

    /**
     * The view with R.id.refreshControl must be a SwipeRefreshLayout, or the cast throws
     * ClassCastException.
     */
    static void pullToRefresh(Activity activity) throws Exception {
        pull((SwipeRefreshLayout) activity.findViewById(R.id.refreshControl));
    }

    @Test
    public void activityListsOpensNewsAndRefreshesAfterLogin() throws Exception {
        Activity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        // Both counts are needed: the adapter can report 2 items before any row view is laid out,
        // and row() reads child views.
        waitUntil(() -> list(activity).getAdapter().getItemCount() == 2 && list(activity).getChildCount() == 2);
        assertEquals("Notification", ((NotificationActivity) activity).getSupportActionBar().getTitle());
        assertEquals("New branch opens by the river", ((TextView) row(activity, 0).findViewById(R.id.messageLabel)).getText().toString());
        // Row 0 opens news and row 1 does nothing, as the taps below show, so the disclose
        // indicator appears only on the row that has a command.
        assertEquals(View.VISIBLE, row(activity, 0).findViewById(R.id.discloseIndicator).getVisibility());
        assertEquals(View.GONE, row(activity, 1).findViewById(R.id.discloseIndicator).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());

        // A row without a command does nothing; a news row opens that news item
        row(activity, 1).performClick();
        // getNextStartedActivity removes what it returns, so null here proves the tap started
        // nothing, and row 0's intent is the next one read.
        assertNull(shadowOf(activity).getNextStartedActivity());
        row(activity, 0).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReadNewsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("1", started.getStringExtra("news_id"));

        // Logged in, a pull brings the member's own notification (the newest) too
        login("alice@example.com", "alice123");
        // Logging in does not reload the list by itself; the pull fetches again, and the member's
        // notification raises the count from 2 to 3.
        pullToRefresh(activity);
        waitUntil(() -> list(activity).getAdapter().getItemCount() == 3);
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) activity.findViewById(R.id.refreshControl);
        assertFalse(refresh.isRefreshing());
        // Running the main looper's pending work lets the rows rebind before row 0's text is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Your points expire at the end of the year.",
                ((TextView) row(activity, 0).findViewById(R.id.messageLabel)).getText().toString());

        // Up finishes
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(true, activity.isFinishing());
    }

    @Test
    public void fragmentShowsEmptyViewUntilANotificationArrives() throws Exception {
        // The server thread reads this same object, so the replacement is made under its lock; an
        // empty "notifications" array makes the first load return nothing.
        synchronized (server.state()) {
            server.state().add("notifications", new JsonArray());
        }
        // FragmentActivity reads the fragment class name and the title from these extras.
        Intent intent = new Intent().putExtra("class", NotificationFragment.class.getName()).putExtra("title", "Inbox");
        Activity activity = Robolectric.buildActivity(FragmentActivity.class, intent).setup().get();
        waitUntil(() -> activity.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        assertEquals(0, list(activity).getAdapter().getItemCount());

        synchronized (server.state()) {
            // The added item has a null user_id, so it is listed without a login.
            server.state().getAsJsonArray("notifications").add(new JsonParser().parse(
                    "{\"id\":9,\"news_id\":2,\"message\":\"Summer menu\",\"created_at\":1717300000,"
                            + "\"sender\":\"Sandee Cafe\",\"sender_image\":\"/media/senders/cafe.png\",\"user_id\":null}"));
        }
        pullToRefresh(activity);
        // Waits for the empty view to hide and for the single row to be laid out before reading
        // it.
        waitUntil(() -> activity.findViewById(R.id.empty).getVisibility() == View.GONE && list(activity).getChildCount() == 1);
        assertEquals("Summer menu", ((TextView) row(activity, 0).findViewById(R.id.messageLabel)).getText().toString());
    }

    @Test
    public void timesShowInTheDeviceZone() {
        TimeZone zone = TimeZone.getDefault();
        // Changes the JVM-wide default zone, which the date label formats in.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Bangkok"));
        try {
            Activity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
            waitUntil(() -> list(activity).getChildCount() == 2);
            // Sent at 2024-06-01 00:00 UTC, which is 07:00 in Bangkok
            assertEquals("Sat, Jun 01 07:00 AM", ((TextView) row(activity, 0).findViewById(R.id.dateLabel)).getText().toString());
        } finally {
            // Restores the saved zone even if an assertion failed.
            TimeZone.setDefault(zone);
        }
    }
}

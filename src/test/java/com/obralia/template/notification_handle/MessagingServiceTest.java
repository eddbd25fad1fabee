/*
 * Starts MessagingService with an intent whose extras hold a push payload. A "token" extra must be
 * registered on the server while a member is logged in, and an "open_news" event must start
 * ReadNewsActivity from the home screen with the given id. pushTokens takes a locked snapshot of
 * the server's "push_tokens" array.
 */
package com.obralia.template.notification_handle;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.gson.JsonArray;
import com.obralia.template.AppTestCase;
import com.obralia.template.BaseActivity;
import com.obralia.template.BaseActivityTest;
import com.obralia.template.news.ReadNewsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MessagingServiceTest extends AppTestCase {

    private JsonArray pushTokens() {
        synchronized (server.state()) {
            // The copy is taken under the lock, so the assertions read a snapshot the server
            // thread cannot change afterwards.
            return server.state().getAsJsonArray("push_tokens").deepCopy();
        }
    }

    private void deliver(Intent push) {
        // Creates the service and then runs its start command with flags 0 and start id 1, which
        // hands it the push intent.
        Robolectric.buildService(MessagingService.class, push).create().startCommand(0, 1);
    }

    @Test
    public void newTokenReachesServerWhileLoggedIn() throws Exception {
        login("alice@example.com", "alice123");
        deliver(new Intent().putExtra("token", "push-token-1"));
        waitUntil(() -> pushTokens().size() > 0);
        assertEquals("push-token-1", pushTokens().get(0).getAsJsonObject().get("token").getAsString());
        assertEquals("android", pushTokens().get(0).getAsJsonObject().get("platform").getAsString());
    }

    @Test
    public void openNewsMessageOpensThatNewsOnTheHomeScreen() {
        BaseActivity home = BaseActivityTest.launch().get();
        deliver(new Intent().putExtra("event", "open_news").putExtra("value", "2"));
        waitUntil(() -> true);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(ReadNewsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("2", started.getStringExtra("news_id"));
    }
}

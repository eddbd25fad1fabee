package com.obralia.template.notification_handle;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.google.gson.JsonArray;
import com.obralia.template.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MessagingServiceTest extends AppTestCase {

    private JsonArray pushTokens() {
        synchronized (server.state()) {
            return server.state().getAsJsonArray("push_tokens").deepCopy();
        }
    }

    @Test
    public void newTokenReachesServerWhileLoggedIn() throws Exception {
        login("alice@example.com", "alice123");
        Intent intent = new Intent().putExtra("token", "push-token-1");
        Robolectric.buildService(MessagingService.class, intent).create().startCommand(0, 1);
        waitUntil(() -> pushTokens().size() > 0);
        assertEquals("push-token-1", pushTokens().get(0).getAsJsonObject().get("token").getAsString());
        assertEquals("android", pushTokens().get(0).getAsJsonObject().get("platform").getAsString());
    }
}

/*
 * Keeps the push token and turns data messages into bus events. A new token is stored on Connector
 * before updateRemoteToken is called. Incoming data is checked for both keys before anything is
 * posted.
 */
package com.obralia.template.notification_handle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.obralia.template.common.Connector;
import com.obralia.template.notification_handle.connect.NotificationEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.Map;

/**
 * Receives the push token and push messages. A message whose data carries "event" and "value" is
 * posted as a NotificationEvent, which BaseActivity acts on.
 */
public class MessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        Connector.getInstance().setNotificationId(token);
        Connector.getInstance().updateRemoteToken();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        // A message that lacks either key posts nothing and is dropped.
        if (data.containsKey("event") && data.containsKey("value"))
            EventBus.getDefault().post(new NotificationEvent(data.get("event"), data.get("value")));
    }
}

/*
 * A plain holder that pairs an event name with a value, both public and mutable.
 */
package com.obralia.template.notification_handle.connect;

public class NotificationEvent {
    public String event;
    public String value;
    public NotificationEvent(String event , String value){
        this.event = event;
        this.value = value;
    }
}

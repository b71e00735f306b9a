// Stand-in for OneSignal's notification click event: the clicked notification.
package com.onesignal;

public final class NotificationClickEvent {

    private final PushNotification notification;

    NotificationClickEvent(PushNotification notification) {
        this.notification = notification;
    }

    public PushNotification getNotification() {
        return notification;
    }
}

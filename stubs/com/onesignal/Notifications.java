// Stand-in for OneSignal's notifications manager: keeps the notification click listeners.
package com.onesignal;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Notifications {

    final List<NotificationClickListener> clickListeners = new CopyOnWriteArrayList<>();

    public void addClickListener(NotificationClickListener listener) {
        clickListeners.add(listener);
    }
}

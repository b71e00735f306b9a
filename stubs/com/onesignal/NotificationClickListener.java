// Stand-in for OneSignal's notification click listener.
package com.onesignal;

public interface NotificationClickListener {

    void onClick(NotificationClickEvent event);
}

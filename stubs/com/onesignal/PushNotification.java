// Stand-in for OneSignal's notification: the additional data sent with it.
package com.onesignal;

import org.json.JSONObject;

public final class PushNotification {

    private final JSONObject additionalData;

    PushNotification(JSONObject additionalData) {
        this.additionalData = additionalData;
    }

    public JSONObject getAdditionalData() {
        return additionalData;
    }
}

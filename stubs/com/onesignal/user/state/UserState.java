// Stand-in for OneSignal's UserState: the push id and external id of the user.
package com.onesignal.user.state;

import java.util.Map;

import org.json.JSONObject;

public final class UserState {

    private final String onesignalId;
    private final String externalId;

    public UserState(String onesignalId, String externalId) {
        this.onesignalId = onesignalId;
        this.externalId = externalId;
    }

    public String getExternalId() {
        return externalId;
    }

    public JSONObject toJSONObject() {
        return new JSONObject(Map.of("onesignalId", onesignalId, "externalId", externalId));
    }
}

// Stand-in for OneSignal's user manager: the push id of this install and the user state observers.
package com.onesignal;

import com.onesignal.user.state.IUserStateObserver;
import com.onesignal.user.state.UserChangedState;
import com.onesignal.user.state.UserState;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class User {

    String onesignalId = "";
    private final List<IUserStateObserver> observers = new CopyOnWriteArrayList<>();

    public String getOnesignalId() {
        return onesignalId;
    }

    public void addObserver(IUserStateObserver observer) {
        observers.add(observer);
    }

    /** Sets the push id and tells the observers; the app logs no one in, so the external id is "". */
    void assign(String id) {
        onesignalId = id;
        UserChangedState state = new UserChangedState(new UserState(id, ""));
        for (IUserStateObserver observer : observers) {
            observer.onUserStateChange(state);
        }
    }
}

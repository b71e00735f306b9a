// Stand-in for OneSignal's UserChangedState: the user's state after a change.
package com.onesignal.user.state;

public final class UserChangedState {

    private final UserState current;

    public UserChangedState(UserState current) {
        this.current = current;
    }

    public UserState getCurrent() {
        return current;
    }
}

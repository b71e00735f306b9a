// Stand-in for OneSignal's IUserStateObserver: told when the user's state changes.
package com.onesignal.user.state;

public interface IUserStateObserver {

    void onUserStateChange(UserChangedState state);
}

/*
 * Stand-in for the OneSignal push SDK 3.x (see OneSignal): the subscription state. The stand-in
 * device never registers, so it has no user id and no push token.
 */
package com.onesignal;

public class OSSubscriptionState {
    private final boolean userSubscriptionSetting;

    OSSubscriptionState(boolean userSubscriptionSetting) {
        this.userSubscriptionSetting = userSubscriptionSetting;
    }

    public String getUserId() {
        return null;
    }

    public String getPushToken() {
        return null;
    }

    /** Whether the user (through setSubscription) wants push notifications. */
    public boolean getUserSubscriptionSetting() {
        return userSubscriptionSetting;
    }
}

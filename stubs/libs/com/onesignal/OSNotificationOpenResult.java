/*
 * Stand-in for the OneSignal push SDK 3.x (see OneSignal): what a NotificationOpenedHandler is
 * handed when the user opens a notification.
 */
package com.onesignal;

public class OSNotificationOpenResult {
    public OSNotification notification;
}

/*
 * Stand-in for the OneSignal push SDK 3.x (see OneSignal): the content of a notification, with the
 * sender's additional data.
 */
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {
    public JSONObject additionalData;
}

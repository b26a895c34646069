/*
 * Stand-in for the Google Cast framework (play-services-cast-framework, not served by any registry
 * reached here): the media options, here the notification's.
 */
package com.google.android.gms.cast.framework.media;

public class CastMediaOptions {
    private final NotificationOptions notificationOptions;

    private CastMediaOptions(Builder builder) {
        notificationOptions = builder.notificationOptions;
    }

    public static class Builder {
        private NotificationOptions notificationOptions;

        public Builder setNotificationOptions(NotificationOptions notificationOptions) {
            this.notificationOptions = notificationOptions;
            return this;
        }

        public CastMediaOptions build() {
            return new CastMediaOptions(this);
        }
    }
}

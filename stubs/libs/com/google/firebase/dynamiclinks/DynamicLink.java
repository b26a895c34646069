/*
 * Stand-in for Firebase Dynamic Links (see FirebaseDynamicLinks): the link builder and its
 * parameter groups, each adding its query parameters to the long link.
 */
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

public final class DynamicLink {
    private DynamicLink() {
    }

    /** Query parameters of one parameter group, in insertion order. */
    private abstract static class Parameters {
        final Map<String, String> params = new LinkedHashMap<>();

        void put(String key, Object value) {
            if (value != null) {
                params.put(key, value.toString());
            }
        }
    }

    public static final class Builder {
        private final Map<String, String> params = new LinkedHashMap<>();
        private String domain;

        Builder() {
        }

        public Builder setLink(Uri link) {
            params.put("link", link.toString());
            return this;
        }

        public Builder setDynamicLinkDomain(String domain) {
            this.domain = domain;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters parameters) {
            params.putAll(parameters.params);
            return this;
        }

        public Builder setIosParameters(IosParameters parameters) {
            params.putAll(parameters.params);
            return this;
        }

        public Builder setSocialMetaTagParameters(SocialMetaTagParameters parameters) {
            params.putAll(parameters.params);
            return this;
        }

        public Builder setGoogleAnalyticsParameters(GoogleAnalyticsParameters parameters) {
            params.putAll(parameters.params);
            return this;
        }

        public Task<ShortDynamicLink> buildShortDynamicLink() {
            if (domain == null || !params.containsKey("link")) {
                return Tasks.forException(new IllegalArgumentException("A dynamic link needs a domain and a link."));
            }
            Uri.Builder uri = new Uri.Builder().scheme("https").authority(domain).path("/");
            for (Map.Entry<String, String> e : params.entrySet()) {
                uri.appendQueryParameter(e.getKey(), e.getValue());
            }
            Uri longLink = uri.build();
            // The task's link is the long link itself, built at once with no network call, whereas
            // the real builder sends the long link to the Dynamic Links service and gets back a
            // shortened one.
            return Tasks.<ShortDynamicLink>forResult(() -> longLink);
        }
    }

    public static final class AndroidParameters extends Parameters {
        private AndroidParameters() {
        }

        public static final class Builder {
            private final AndroidParameters built = new AndroidParameters();

            public Builder(String packageName) {
                built.put("apn", packageName);
            }

            public AndroidParameters build() {
                return built;
            }
        }
    }

    public static final class IosParameters extends Parameters {
        private IosParameters() {
        }

        public static final class Builder {
            private final IosParameters built = new IosParameters();

            public Builder(String bundleId) {
                built.put("ibi", bundleId);
            }

            public Builder setAppStoreId(String appStoreId) {
                built.put("isi", appStoreId);
                return this;
            }

            public IosParameters build() {
                return built;
            }
        }
    }

    public static final class SocialMetaTagParameters extends Parameters {
        private SocialMetaTagParameters() {
        }

        public static final class Builder {
            private final SocialMetaTagParameters built = new SocialMetaTagParameters();

            public Builder setTitle(String title) {
                built.put("st", title);
                return this;
            }

            public Builder setDescription(String description) {
                built.put("sd", description);
                return this;
            }

            public Builder setImageUrl(Uri imageUrl) {
                built.put("si", imageUrl);
                return this;
            }

            public SocialMetaTagParameters build() {
                return built;
            }
        }
    }

    public static final class GoogleAnalyticsParameters extends Parameters {
        private GoogleAnalyticsParameters() {
        }

        public static final class Builder {
            private final GoogleAnalyticsParameters built = new GoogleAnalyticsParameters();

            public Builder setSource(String source) {
                built.put("utm_source", source);
                return this;
            }

            public Builder setMedium(String medium) {
                built.put("utm_medium", medium);
                return this;
            }

            public GoogleAnalyticsParameters build() {
                return built;
            }
        }
    }
}

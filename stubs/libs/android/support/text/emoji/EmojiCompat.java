/*
 * Stand-in for the support library's EmojiCompat (support-emoji 28.0.0, not served by any registry
 * reached here). It draws no emoji of its own: text keeps the platform's emoji glyphs. init() loads
 * the config, whose outcome goes to the registered callbacks on the main thread.
 */
package android.support.text.emoji;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class EmojiCompat {
    private static volatile EmojiCompat instance;

    private final Config config;

    private EmojiCompat(Config config) {
        this.config = config;
    }

    public static EmojiCompat init(Config config) {
        if (instance == null) {
            synchronized (EmojiCompat.class) {
                if (instance == null) {
                    instance = new EmojiCompat(config);
                    config.load();
                }
            }
        }
        return instance;
    }

    public abstract static class InitCallback {
        public void onInitialized() {
        }

        public void onFailed(Throwable throwable) {
        }
    }

    public abstract static class Config {
        private final List<InitCallback> initCallbacks = new ArrayList<>();
        private boolean replaceAll;

        protected Config() {
        }

        public Config registerInitCallback(InitCallback callback) {
            if (callback == null) {
                throw new NullPointerException("initCallback cannot be null");
            }
            initCallbacks.add(callback);
            return this;
        }

        public Config setReplaceAll(boolean replaceAll) {
            this.replaceAll = replaceAll;
            return this;
        }

        /** Loads the emoji data; null when it loaded, else why it failed. */
        protected abstract Throwable loadMetadata();

        final void load() {
            Throwable failure = loadMetadata();
            new Handler(Looper.getMainLooper()).post(() -> {
                for (InitCallback callback : initCallbacks) {
                    if (failure == null) {
                        callback.onInitialized();
                    } else {
                        callback.onFailed(failure);
                    }
                }
            });
        }
    }
}

/*
 * Stand-in for the support library's EmojiCompat (support-emoji 28.0.0, not served by any registry
 * reached here): the config that takes the emoji font from a downloadable fonts provider. Loading
 * fails when the provider that the request names is not installed, as on this machine.
 */
package android.support.text.emoji;

import android.content.Context;
import android.support.v4.provider.FontRequest;

public class FontRequestEmojiCompatConfig extends EmojiCompat.Config {
    private final Context context;
    private final FontRequest request;

    public FontRequestEmojiCompatConfig(Context context, FontRequest request) {
        this.context = context.getApplicationContext();
        this.request = request;
    }

    @Override
    protected Throwable loadMetadata() {
        if (context.getPackageManager().resolveContentProvider(request.getProviderAuthority(), 0) == null) {
            return new IllegalStateException("No fonts provider " + request.getProviderAuthority() + " is installed");
        }
        return null;
    }
}

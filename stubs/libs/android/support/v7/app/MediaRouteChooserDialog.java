/*
 * Stand-in for the support library's media router UI (mediarouter-v7 28.0.0, not served by any
 * registry reached here): lists the names of the routes that match the selector, or says that no
 * device was found.
 */
package android.support.v7.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.widget.TextView;

public class MediaRouteChooserDialog extends AppCompatDialog {
    private MediaRouteSelector selector;

    public MediaRouteChooserDialog(Context context) {
        this(context, 0);
    }

    public MediaRouteChooserDialog(Context context, int theme) {
        super(context, theme);
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        this.selector = selector;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Cast to");
        StringBuilder names = new StringBuilder();
        for (MediaRouter.RouteInfo route : MediaRouter.getInstance(getContext()).getRoutes()) {
            if (selector != null && route.matchesSelector(selector)) {
                names.append(names.length() == 0 ? "" : "\n").append(route.getName());
            }
        }
        TextView text = new TextView(getContext());
        int padding = (int) (24 * getContext().getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding / 2, padding, padding);
        text.setText(names.length() == 0 ? "No devices found" : names);
        setContentView(text);
    }
}

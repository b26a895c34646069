/*
 * Stand-in for the support library's media router UI (mediarouter-v7 28.0.0, not served by any
 * registry reached here): lists the names of the routes that match the selector, or says that no
 * device was found; a tap on a name selects that route and closes the dialog.
 */
package android.support.v7.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.widget.LinearLayout;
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
        LinearLayout list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (24 * getContext().getResources().getDisplayMetrics().density);
        for (MediaRouter.RouteInfo route : MediaRouter.getInstance(getContext()).getRoutes()) {
            if (selector != null && route.matchesSelector(selector)) {
                TextView name = new TextView(getContext());
                name.setPadding(padding, padding / 2, padding, padding / 2);
                name.setText(route.getName());
                name.setOnClickListener(v -> {
                    route.select();
                    dismiss();
                });
                list.addView(name);
            }
        }
        if (list.getChildCount() == 0) {
            TextView text = new TextView(getContext());
            text.setPadding(padding, padding / 2, padding, padding);
            text.setText("No devices found");
            list.addView(text);
        }
        setContentView(list);
    }
}

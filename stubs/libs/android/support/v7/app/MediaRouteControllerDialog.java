/*
 * Stand-in for the support library's media router UI (mediarouter-v7 28.0.0, not served by any
 * registry reached here): the dialog of the selected route: it names the route, and its "Stop
 * casting" goes back to the default route.
 */
package android.support.v7.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.media.MediaRouter;
import android.widget.Button;

public class MediaRouteControllerDialog extends AppCompatDialog {
    public MediaRouteControllerDialog(Context context) {
        this(context, 0);
    }

    public MediaRouteControllerDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MediaRouter router = MediaRouter.getInstance(getContext());
        setTitle(router.getSelectedRoute().getName());
        Button stop = new Button(getContext());
        stop.setText("Stop casting");
        stop.setOnClickListener(v -> {
            router.getDefaultRoute().select();
            dismiss();
        });
        setContentView(stop);
    }
}

/*
 * Stand-in for the support library's media router UI (mediarouter-v7 28.0.0, not served by any
 * registry reached here): the dialog of the selected route. Only the device's own speaker is a
 * route here, so it names that route.
 */
package android.support.v7.app;

import android.content.Context;
import android.os.Bundle;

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
        setTitle("Phone");
    }
}

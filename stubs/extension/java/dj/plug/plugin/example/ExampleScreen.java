// The example extension's own screen (see ExampleExtension), shown by the app's
// ExtensionFragmentActivity.
package dj.plug.plugin.example;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ExampleScreen extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(inflater.getContext());
        text.setText("Example extension: say !hello, !images or !about in a room.");
        return text;
    }
}

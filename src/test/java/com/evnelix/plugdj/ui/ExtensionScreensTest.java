package com.evnelix.plugdj.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import com.evnelix.plugdj.AppHost;
import com.evnelix.plugdj.ExampleExtensionPackage;
import com.evnelix.plugdj.PlugDJInstance;
import com.evnelix.plugdj.R;
import com.evnelix.plugdj.android.extension.ExtensionClassLoader;
import com.evnelix.plugdj.android.extension.ExtensionManager;
import com.evnelix.plugdj.api.PDJExtension;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The extensions screen and the example extension (stubs/extension) in a room, against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class ExtensionScreensTest {

    AppHost host;

    @Before
    public void fresh() throws Exception {
        host = AppHost.fresh();
    }

    static ExtensionManager extensions() {
        return PlugDJInstance.getCurrent().getExtensionManager();
    }

    static PDJExtension example() {
        return PlugDJInstance.getCurrent() == null ? null : extensions().findExtensionByPackage(ExampleExtensionPackage.PACKAGE);
    }

    /** Opens the extensions screen and returns the example's switch. */
    static SwitchCompat exampleSwitch(AppHost host) {
        ExtensionsActivity screen = (ExtensionsActivity) host.start(new Intent(RuntimeEnvironment.getApplication(), ExtensionsActivity.class));
        RecyclerView list = screen.findViewById(R.id.extensionsList);
        host.until("the example listed", () -> host.texts().contains(ExampleExtensionPackage.NAME));
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.extensionName)).getText().toString().equals(ExampleExtensionPackage.NAME)) {
                return row.findViewById(R.id.extensionSwitch);
            }
        }
        throw new AssertionError("no row for the example");
    }

    @Test
    public void switchOnLoadsAndEnablesTheExampleSwitchOffUnloadsItAndEachChoiceHoldsAtTheNextStart() throws Exception {
        StartScreensTest.login(host, "alice@example.com", "alice123");
        SwitchCompat toggle = exampleSwitch(host);
        assertFalse(toggle.isChecked());
        toggle.performClick();
        host.until("the example enabled", () -> example() != null && example().isEnabled());
        PDJExtension first = example();
        // Its classes come from its own package, through the app's extension loader.
        assertTrue(first.getClassLoader() instanceof ExtensionClassLoader);
        assertThrows(ClassNotFoundException.class, () -> Class.forName(first.getClass().getName()));

        host = AppHost.fresh();
        host.launch();
        host.until(DashboardActivity.class);
        host.until("the example enabled at the start", () -> example() != null && example().isEnabled());
        PDJExtension second = example();
        toggle = exampleSwitch(host);
        assertTrue(toggle.isChecked());
        toggle.performClick();
        host.until("the example unloaded", () -> example() == null);
        assertFalse(second.isEnabled());
        assertFalse(extensions().isWhitelisted(ExampleExtensionPackage.PACKAGE));

        host = AppHost.fresh();
        host.launch();
        host.until(DashboardActivity.class);
        assertEquals(1, extensions().getAvailableExtensions().size());
        assertNull(example());
    }
}

package com.evnelix.plugdj;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The host's part for the example extension (stubs/extension): installs it as its own package,
 * its apk being the jar that the build makes (BUILD_DIR/example-extension/base.apk, BUILD_DIR being
 * -Dbuild.dir or target), with the meta-data that the app's extension loader reads.
 */
public final class ExampleExtensionPackage {

    public static final String PACKAGE = "dj.plug.plugin.example";
    public static final String NAME = "Example";

    private ExampleExtensionPackage() {
    }

    public static void install() {
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = PACKAGE;
        app.sourceDir = new File(System.getProperty("build.dir", "target"), "example-extension/base.apk").getAbsolutePath();
        app.metaData = new Bundle();
        app.metaData.putString("pdjExtensionName", NAME);
        app.metaData.putString("pdjExtensionMainClass", "dj.plug.plugin.example.ExampleExtension");
        app.metaData.putString("pdjExtensionAuthors", "The app's developers");
        app.metaData.putString("pdjExtensionDescription", "Answers !hello, !images and !about in a room's chat.");
        PackageInfo p = new PackageInfo();
        p.packageName = PACKAGE;
        p.versionName = "1.0";
        p.applicationInfo = app;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
    }
}

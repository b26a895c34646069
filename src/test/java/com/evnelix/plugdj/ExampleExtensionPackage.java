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
        Bundle metaData = new Bundle();
        metaData.putString("pdjExtensionName", NAME);
        metaData.putString("pdjExtensionMainClass", "dj.plug.plugin.example.ExampleExtension");
        metaData.putString("pdjExtensionAuthors", "The app's developers");
        metaData.putString("pdjExtensionDescription", "Answers !hello, !images and !about in a room's chat.");
        install(PACKAGE, metaData, new File(System.getProperty("build.dir", "target"), "example-extension/base.apk").getAbsolutePath());
    }

    /** Installs a package with the given application meta-data and apk. */
    public static void install(String packageName, Bundle metaData, String apk) {
        PackageInfo p = new PackageInfo();
        p.packageName = packageName;
        p.versionName = "1.0";
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = packageName;
        p.applicationInfo.sourceDir = apk;
        p.applicationInfo.metaData = metaData;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
    }
}

/*
 * Base class for extensions that exposes the host PlugAPI, extension metadata and class loader,
 * and lazily builds a Context and Resources for the extension's own package. getResources depends
 * on getExtensionContext, which dereferences both api and extensionInfo, so those must be set
 * before first use.
 */
package com.evnelix.plugdj.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

public abstract class PDJExtension {

    private PlugAPI api;
    private PackageInfo packageInfo;
    private Context extensionContext;
    private Resources resources;
    private ClassLoader classLoader;
    private PDJExtensionInfo extensionInfo;
    private boolean isEnabled = false;

    public final PlugAPI getPlugAPI() {
        return api;
    }

    public final PDJExtensionInfo getExtensionInfo() {
        return extensionInfo;
    }

    public final ClassLoader getClassLoader() {
        return classLoader;
    }

    public final boolean isEnabled() {
        return isEnabled;
    }

    protected Context getExtensionContext() throws Throwable {
        if (extensionContext == null) {
            try {
                // Includes the package's code and ignores the security check; on lookup failure
                // the field stays null, so the next call tries again.
                extensionContext = api.getApplicationContext().createPackageContext(extensionInfo.getAppPackage(), Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
            }
        }
        return extensionContext;
    }

    protected Resources getResources() throws Throwable {
        // Throws instead of returning null when no resources are cached and the package context
        // cannot be created.
        if (resources == null && getExtensionContext() == null) {
            throw new PackageManager.NameNotFoundException("Extension package not available: " + extensionInfo.getAppPackage());
        }

        return resources == null ? getExtensionContext().getResources() : resources;
    }

    public abstract boolean onEnable();

    public abstract boolean onDisable();

}

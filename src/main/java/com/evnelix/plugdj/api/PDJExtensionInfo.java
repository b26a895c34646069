/*
 * Metadata describing an extension. getAppPackage is the package name PDJExtension passes to
 * createPackageContext when it builds the extension's context; the other getters are descriptive
 * fields.
 */
package com.evnelix.plugdj.api;

import android.graphics.drawable.Drawable;

import java.io.File;
import java.net.URL;

public interface PDJExtensionInfo {

    public String getName();

    public String getDescription();

    public Drawable getIcon();

    public String getVersion();

    public String[] getAuthors();

    public URL getWebsiteURL();

    public File getSourceDirectory();

    public String getMainClass();

    public String getAppPackage();

}

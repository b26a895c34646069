/*
 * Carries the metadata of one extension behind PDJExtensionInfo: name, package, main class,
 * description, version, authors, website URL, icon and source directory. The constructor fills all
 * nine fields, and the getters return them unchanged. Only the source directory, name and main
 * class have setters, so those three can change after construction.
 */
package com.evnelix.plugdj.android.extension.api.impl;

import android.graphics.drawable.Drawable;

import com.evnelix.plugdj.api.PDJExtensionInfo;

import java.io.File;
import java.net.URL;

public class ExtensionInfo implements PDJExtensionInfo {

    private Drawable icon;
    private String name;
    private File sourceDirectory;
    private String appPackage;
    private String mainClass;
    private String description;
    private String version;
    private String[] authors;
    private URL websiteURL;

    /**
     * Arguments are positional and icon comes last, unlike the field order, so swapping two of the
     * String arguments still compiles without error.
     */
    public ExtensionInfo(String name, File sourceDirectory, String appPackage, String mainClass, String description, String version, String[] authors, URL websiteURL, Drawable icon) {
        this.name = name;
        this.sourceDirectory = sourceDirectory;
        this.appPackage = appPackage;
        this.mainClass = mainClass;
        this.description = description;
        this.version = version;
        this.authors = authors;
        this.websiteURL = websiteURL;
        this.icon = icon;
    }

    @Override
    public String getAppPackage() {
        return appPackage;
    }

    @Override
    public Drawable getIcon() {
        return icon;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getMainClass() {
        return mainClass;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public String[] getAuthors() {
        return authors;
    }

    @Override
    public URL getWebsiteURL() {
        return websiteURL;
    }

    @Override
    public File getSourceDirectory() {
        return sourceDirectory;
    }

    /**
     * Each setter replaces one value outright; later getter calls see the new value, and no other
     * field is touched.
     */
    public void setSourceDirectory(File sourceDirectory) {
        this.sourceDirectory = sourceDirectory;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMainClass(String mainClass) {
        this.mainClass = mainClass;
    }

}

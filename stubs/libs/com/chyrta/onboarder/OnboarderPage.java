/*
 * Stand-in for AndroidOnboarder (com.chyrta.onboarder, not served by any registry reached here): one
 * page of an OnboarderActivity, an image above a title and a description on a background colour.
 */
package com.chyrta.onboarder;

public class OnboarderPage {
    final String title;
    final String description;
    final int imageResourceId;
    int backgroundColor = android.R.color.white;

    public OnboarderPage(String title, String description, int imageResourceId) {
        this.title = title;
        this.description = description;
        this.imageResourceId = imageResourceId;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }
}

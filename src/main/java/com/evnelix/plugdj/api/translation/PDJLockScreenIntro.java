/*
 * Holds the English texts of a three-screen introduction to lock-screen mode: skip and done
 * buttons, then a title and a description for each screen, numbered 1 to 3.
 */
package com.evnelix.plugdj.api.translation;

public final class PDJLockScreenIntro extends Section {

    public String SKIP_BUTTON = "SKIP";
    public String FINISH_BUTTON = "DONE";
    public String SCREEN_1_TITLE = "Lock screen mode";
    public String SCREEN_1_DESCRIPTION = "Keep listening while your phone is locked.";
    public String SCREEN_2_TITLE = "Vote and grab";
    public String SCREEN_2_DESCRIPTION = "See what is playing and react without unlocking.";
    public String SCREEN_3_TITLE = "Turn it on or off";
    public String SCREEN_3_DESCRIPTION = "You can change this at any time in the settings.";
}

/*
 * Holds the English texts of the rate-app prompts and the feedback dialog. The fields ending in 1,
 * 2 and 3 form three title, positive and negative sets, and sets 2 and 3 have equal button texts
 * kept in separate fields.
 */
package com.evnelix.plugdj.api.translation;

public final class PDJFeedbackSection extends Section {

    public String RATE_APP_TITLE1 = "Are you enjoying the app?";
    public String RATE_APP_POSITIVE1 = "I LOVE IT!";
    public String RATE_APP_NEGATIVE1 = "NOT REALLY";
    public String RATE_APP_TITLE2 = "Would you mind giving us some feedback?";
    public String RATE_APP_POSITIVE2 = "OK, SURE";
    public String RATE_APP_NEGATIVE2 = "NO, THANKS";
    public String RATE_APP_TITLE3 = "Would you mind rating the app?";
    public String RATE_APP_POSITIVE3 = "OK, SURE";
    public String RATE_APP_NEGATIVE3 = "NO, THANKS";
    public String FEEDBACK_DIALOG_TITLE = "Feedback";
    public String FEEDBACK_DIALOG_POSITIVE = "SEND";
    public String FEEDBACK_DIALOG_NEGATIVE = "CANCEL";
    public String FEEDBACK_DIALOG_MESSAGE_TOO_SHORT = "Your message is too short.";
}

/*
 * Holds the English texts of the login screen: a third-party login button and three error messages
 * for empty input, a too-short password or wrong credentials.
 */
package com.evnelix.plugdj.api.translation;

public final class PDJLoginSection extends Section {

    public String LOGIN_WITH_FACEBOOK_BUTTON = "LOG IN WITH FACEBOOK";
    public String ERROR_LOGIN_EMAIL_OR_PASSWORD_EMPTY = "Please enter your email and password.";
    public String ERROR_LOGIN_EMAIL_PASSWORD_TOO_SHORT = "Your password is too short.";
    public String ERROR_LOGIN_EMAIL_PASSWORD_OR_EMAIL_IS_WRONG = "Wrong email or password.";
}

/*
 * Holds default English sign-up strings: form labels and hints, a progress message, and error
 * texts.
 */
package com.evnelix.plugdj.api.translation;

public final class PDJSignUpSection extends Section {
    public String SIGNUP_WITH_EMAIL_BUTTON = "Sign up with Email";
    public String SIGNUP_WITH_FACEBOOK_BUTTON = "Sign up with Facebook";
    public String OR = "OR";
    public String USERNAME_HINT_EDIT_TEXT = "Username";
    public String EMAIL_HINT_EDIT_TEXT = "Email";
    public String PASSWORD_HINT_EDIT_TEXT = "Password";
    public String CREATING_ACCOUNT = "Creating account...";

    /**
     * Every error except ERROR_EMAIL_TAKEN begins with "Error: "; the two _FACEBOOK keys repeat
     * their plain twins' text but stay separate, so a language can word them differently.
     */
    public String ERROR_INVALID_USERNAME = "Error: Invalid username.";
    public String ERROR_INVALID_EMAIL = "Error: Invalid email address.";
    public String ERROR_PASSWORD_IS_TOO_SHORT = "Error: Password is too short.";
    public String ERROR_USERNAME_TAKEN = "Error: Username already taken.";
    public String ERROR_INVALID_USERNAME_FACEBOOK = "Error: Invalid username.";
    public String ERROR_EMAIL_TAKEN = "Sorry, but an account with that email address already exists.";
    public String ERROR_USERNAME_TAKEN_FACEBOOK = "Error: Username already taken.";
    public String ERROR_SOMETHING_WENT_WRONG = "Error: Something went wrong! Try later.";
    /**
     * The field is spelled ERROR_CANNCELED, so any code that reads it must use that exact name.
     */
    public String ERROR_CANNCELED = "Error: Cancelled!";
}

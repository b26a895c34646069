/*
 * Lets a user create an account either with an email and password or through Facebook login,
 * showing a progress overlay and sliding the form away while a request is pending. onCreateView
 * builds the overlay and wires the click listeners, and onClick validates the inputs before
 * calling UserManager.signupWithEmail. The Facebook path runs in two steps: LoginManager returns
 * its login result through onActivityResult and callbackManager to onSuccess, and onSuccess then
 * calls UserManager.signupWithFacebook. Both signup calls report to onResult. On success it
 * finishes the host activity with result code 2, and on failure it restores and re-enables the
 * form.
 */
package com.evnelix.plugdj.ui.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.analytics.HitBuilders;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.PlugDJApplication;
import com.evnelix.plugdj.PlugDJInstance;
import com.evnelix.plugdj.R;
import com.evnelix.plugdj.api.translation.PDJSignUpSection;
import com.evnelix.plugdj.manager.UserManager;
import com.evnelix.plugdj.service.OnboardingNotifications;
import com.evnelix.plugdj.ui.views.PlugButton;

import java.util.Arrays;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * The fragment is its own click listener, its own Facebook login callback and its own signup
 * listener, so it passes `this` to LoginManager and UserManager.
 */
public class SignupFragment extends Fragment implements View.OnClickListener, FacebookCallback<LoginResult>, UserManager.SignupListener {
    private EditText emailField;
    private EditText passwordField;
    private PlugButton signupButton;
    /**
     * Created in the constructor, so it exists before any activity result arrives; it routes
     * Facebook's activity results to onSuccess, onCancel or onError.
     */
    private CallbackManager callbackManager;
    private FancyButton facebookButton;

    private KProgressHUD progressHud;

    /**
     * Holds translated labels and error texts; it is assigned only when onCreateView takes the
     * non-finishing branch.
     */
    private PDJSignUpSection signUpSection;

    public SignupFragment() {
        callbackManager = CallbackManager.Factory.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_signup, container, false);
        // When the activity is already finishing, the layout is still inflated and returned, but
        // no fields are assigned and no listeners are set.
        if (getActivity().isFinishing()) {
            PlugDJ.logDebug("Activity is Finishing.");
        } else {
            signUpSection = PlugDJApplication.getTranslation().getSignup();
            FacebookSdk.sdkInitialize(getActivity().getApplicationContext());


            progressHud = KProgressHUD.create(getContext());
            progressHud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel(signUpSection.CREATING_ACCOUNT)
                    .setCancellable(false)
                    .setAnimationSpeed(1)
                    .setDimAmount(0.0F)
                    .setBackgroundColor(Color.parseColor("#4a4e61"));
            // Registering here binds results delivered through callbackManager to this fragment's
            // onSuccess, onCancel and onError.
            LoginManager.getInstance().registerCallback(callbackManager, this);

            emailField = (EditText) view.findViewById(R.id.email);
            passwordField = (EditText) view.findViewById(R.id.password);
            passwordField.setTransformationMethod(new PasswordTransformationMethod());
            signupButton = (PlugButton) view.findViewById(R.id.signup);
            facebookButton = (FancyButton) view.findViewById(R.id.signup_fb);
            facebookButton.setText(signUpSection.SIGNUP_WITH_FACEBOOK_BUTTON);


            TextView legal = (TextView) view.findViewById(R.id.legal);

            legal.setText(Html.fromHtml("By using this app you agree to Plug.dj's <a href=\"https://plug.dj/legal#terms\"><u>Terms of Use</u></a> and <a href=\"https://plug.dj/legal#privacy\"><u>Privacy Policy</u></a> " +
                    "provided herein. You also agree to <a href=\"https://plug.dj/legal#arbitration\"><u>arbitration</u></a> per the Terms of Use."));

            // Without LinkMovementMethod the anchors from Html.fromHtml would be drawn but would
            // not respond to taps.
            legal.setMovementMethod(LinkMovementMethod.getInstance());

            setListeners();
        }
        return view;
    }

    private void hideProgress(){
        PlugDJ.runOnMainThread(progressHud::dismiss);
    }

    private void showProgress(){
        PlugDJ.runOnMainThread(progressHud::show);
    }

    private void setListeners() {
        signupButton.setOnClickListener(this);
        facebookButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if(v == signupButton){
            // Both checks always run, so invalid email and short password can each show a toast
            // and send an event before the request is skipped.
            boolean error = false;
            // The check only tests that "@" and "." are present, so "a@b" fails for lacking a dot,
            // while "@." passes.
            if (emailField.length() < 1 || !emailField.getText().toString().contains("@") || !emailField.getText().toString().contains(".")) {
                showToast(signUpSection.ERROR_INVALID_EMAIL);
                trackSignupEvent("Error - Email Invalid");
                error = true;
            }

            // length() counts characters; at least 8, as the login form requires.
            if (passwordField.length() < 8) {
                showToast(signUpSection.ERROR_PASSWORD_IS_TOO_SHORT);
                error = true;
                ((PlugDJApplication) getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Sign Up")
                        .setAction("Signed Up")
                        .setLabel("Error - Password Too Short/Long")
                        .build());
            }

            // Showing the overlay, sliding the form away and disabling the inputs before the
            // request prevents a second submission; onResult undoes this on any failure status.
            if(!error){
                showProgress();
                hideForm();
                PlugDJ.logInfo("Sign up with Email");
                setFormEnabled(false);
                UserManager.signupWithEmail("Android", emailField.getText().toString(), passwordField.getText().toString(), this);
            }
        }else if(v==facebookButton){
            // The Facebook path locks the form the same way, then asks for three read permissions;
            // the outcome returns later through onActivityResult.
            showProgress();
            hideForm();
            PlugDJ.logInfo("Sign up with Facebook");
            setFormEnabled(false);
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "user_friends", "email"));
        }
    }

    /**
     * Sends an analytics event with category "Sign Up", action "Signed Up" and the given label; it
     * is used for successes and errors alike.
     */
    private void trackSignupEvent(String label) {
        ((PlugDJApplication) getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("Sign Up")
                .setAction("Signed Up")
                .setLabel(label)
                .build());
    }

    private void setFormEnabled(boolean enabled){
        emailField.setEnabled(enabled);
        passwordField.setEnabled(enabled);
        signupButton.setEnabled(enabled);
        facebookButton.setEnabled(enabled);
    }

    private void showToast(String text) {
        Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResult(UserManager.SignupStatus status, UserManager.SignupType type) {
        // The whole outcome is handled inside runOnMainThread because it touches views, shows
        // toasts and finishes the activity.
        PlugDJ.runOnMainThread(() -> {
            hideProgress();
            switch(status){
                case SUCCESS:
                    switch (type) {
                        case FACEBOOK:
                            trackSignupEvent("Facebook");
                            break;
                        case EMAIL:
                            trackSignupEvent("Email");
                            break;
                    }

                    // On success, the onboarding job with arguments 101 and 2 is cancelled and the
                    // "loggedIn" account flag is stored before the activity closes.
                    OnboardingNotifications.cancelJob(getContext(), 101, 2);
                    PlugDJInstance.putAccountFlag(getContext(), "loggedIn", true);
                    // The caller receives result code 2, and then the host activity finishes.
                    getActivity().setResult(2);
                    getActivity().finish();
                    break;
                case EMAIL_TAKEN:
                    showForm();
                    setFormEnabled(true);
                    showToast(signUpSection.ERROR_EMAIL_TAKEN);
                    trackSignupEvent("Error - Email In Use");
                    break;
                case USERNAME_TAKEN:
                    showForm();
                    hideProgress();
                    setFormEnabled(true);
                    showToast(signUpSection.ERROR_USERNAME_TAKEN);
                    trackSignupEvent("Error - Username In Use");
                    break;
                case UNEXPECTED_ERROR:
                    showForm();
                    // The analytics label follows the signup type; for example, EMAIL sends "Error
                    // - Email".
                    switch (type) {
                        case FACEBOOK:
                            trackSignupEvent("Error - Facebook");
                            break;
                        case EMAIL:
                            trackSignupEvent("Error - Email");
                            break;
                    }
                    setFormEnabled(true);
                    showToast(signUpSection.ERROR_SOMETHING_WENT_WRONG);
                    break;
            }
        });
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        // A Facebook login yields only a token, so account creation is a separate call; the
        // overlay stays up until that call reports to onResult.
        PlugDJ.logDebug("Creating new facebook account...");
        UserManager.signupWithFacebook(loginResult.getAccessToken().getUserId(),
                loginResult.getAccessToken().getToken(), this);
    }

    @Override
    public void onCancel() {
        // Cancelling the Facebook dialog reverses everything onClick locked: the overlay, the
        // slid-away form and the disabled inputs.
        hideProgress();
        showForm();
        setFormEnabled(true);
        showToast(signUpSection.ERROR_CANNCELED);
    }

    @Override
    public void onError(FacebookException e) {
        hideProgress();
        showForm();
        setFormEnabled(true);
        showToast(signUpSection.ERROR_SOMETHING_WENT_WRONG);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result goes to callbackManager first so the Facebook SDK can dispatch the login
        // outcome to this fragment's callback methods.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void hideForm(){
        // The whole fragment view moves 10000 pixels down, out of sight, instead of being hidden;
        // showForm animates it back to 0.
        getView().animate().translationY(10000).alpha(1.0f);
    }

    public void showForm(){
        PlugDJ.runOnMainThread(() -> {
            getView().animate().translationY(0).alpha(1.0f);
        });
    }
}

/*
 * Presents a login form offering email/password, guest and Facebook sign-in, and hands each
 * attempt to the shared login manager with this fragment as the callback. Facebook sign-in goes
 * through the SDK: onActivityResult feeds the callback manager, and a granted token is forwarded
 * to the login manager. Each attempt slides the form away and shows the spinner. The result
 * callbacks dismiss the spinner and send an analytics event. Errors bring the form back, while
 * success marks the account logged in and finishes the host activity, which must be a
 * HomeActivity.
 */
package com.evnelix.plugdj.ui.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginResult;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.JsonParseException;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.PlugDJApplication;
import com.evnelix.plugdj.PlugDJInstance;
import com.evnelix.plugdj.R;
import com.evnelix.plugdj.api.backend.model.PDJStatus;
import com.evnelix.plugdj.api.backend.model.TextArrayModel;
import com.evnelix.plugdj.api.translation.PDJLoginSection;
import com.evnelix.plugdj.manager.LoginManager;
import com.evnelix.plugdj.service.OnboardingNotifications;
import com.evnelix.plugdj.ui.HomeActivity;
import com.evnelix.plugdj.ui.views.PlugButton;

import java.util.Arrays;

import mehdi.sakout.fancybuttons.FancyButton;

import xyz.pelvitro.dhttp.exception.BadRequestException;
import xyz.pelvitro.dhttp.exception.ForbiddenException;
import xyz.pelvitro.dhttp.exception.UnauthorizedException;

/**
 * Serves as both the Facebook SDK callback and the app's login callback; the two onSuccess/onError
 * pairs differ only by parameter types.
 */
public class LoginFragment extends BaseFragment implements FacebookCallback<LoginResult>, LoginManager.LoginCallback {
    private FancyButton facebookButton;
    private EditText emailField;
    private PlugButton guestLoginButton;
    private PlugButton loginButton;
    private PlugButton signupButton;
    private EditText passwordField;
    private KProgressHUD progressHud;
    /**
     * Created once per fragment instance; loginWithFacebook registers this fragment on it, and
     * onActivityResult passes it the SDK's activity results.
     */
    private CallbackManager callbackManager = CallbackManager.Factory.create();
    private PDJLoginSection loginSection;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View tempView = inflater.inflate(R.layout.fragment_login, container, false);
        // When the host activity is finishing, the inflated layout is returned unwired: no fields
        // are assigned and no listeners are attached.
        if (getActivity().isFinishing()) {
            PlugDJ.logDebug("Activity is Finishing.");
        } else {
            // Initialises the SDK before loginWithFacebook touches its LoginManager or
            // AccessToken.
            FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
            loginSection = PlugDJApplication.getTranslation().getLogin();
            // The HUD is only built here, with cancelling disabled; hideProgress is what actually
            // shows it.
            progressHud = KProgressHUD.create(getContext());
            progressHud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Logging In")
                    .setCancellable(false)
                    .setAnimationSpeed(1)
                    .setDimAmount(0)
                    .setBackgroundColor(Color.parseColor("#4a4e61"));
            this.emailField = tempView.findViewById(R.id.email);
            this.passwordField = tempView.findViewById(R.id.password);
            this.passwordField.setInputType(524416);
            this.passwordField.setTransformationMethod(new PasswordTransformationMethod());
            // Submitting from the keyboard behaves like pressing the login button
            this.passwordField.setOnKeyListener((v, keyCode, event) -> {
                // Only key-down is handled, so one Enter press submits once rather than on both
                // down and up; other keys return false so typing still reaches the field.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            submitLogin(null);
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            });
            this.loginButton = tempView.findViewById(R.id.login_btn);
            this.guestLoginButton = tempView.findViewById(R.id.guest_login_btn);
            this.signupButton = tempView.findViewById(R.id.signup_btn);
            this.facebookButton = tempView.findViewById(R.id.facebook_btn);
            this.facebookButton.setText(PlugDJApplication.getTranslation().getLogin().LOGIN_WITH_FACEBOOK_BUTTON);
            this.loginButton.setOnClickListener(v -> LoginFragment.this.submitLogin(v));
            this.facebookButton.setOnClickListener(v -> LoginFragment.this.loginWithFacebook(v));
            // When an instance already has a current user, the guest option is removed.
            if (PlugDJ.getInstance() != null && PlugDJ.getInstance().getMe() != null) {
                this.guestLoginButton.setVisibility(View.GONE);
            }
            this.guestLoginButton.setOnClickListener(v -> LoginFragment.this.loginAsGuest(v));
            this.signupButton.setOnClickListener(v -> LoginFragment.this.openSignup(v));
        }

        return tempView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Lets the SDK dispatch its login result to onSuccess(LoginResult), onCancel or
        // onError(FacebookException).
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dismisses the HUD on the main thread; it is called when an attempt ends.
     */
    private void showProgress() {
        PlugDJ.runOnMainThread(this.progressHud::dismiss);
    }

    /**
     * Shows the HUD on the main thread; it is called as an attempt starts.
     */
    private void hideProgress() {
        PlugDJ.runOnMainThread(this.progressHud::show);
    }

    private void openSignup(View v) {
        ((HomeActivity) getActivity()).showFragment(new SignupFragment());
    }

    /**
     * The callback is registered again on every press. An existing access token skips the SDK
     * dialog and goes straight to loginWithToken.
     */
    private void loginWithFacebook(View v) {
        com.facebook.login.LoginManager.getInstance().registerCallback(this.callbackManager, this);
        hideForm();
        hideProgress();
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null) {
            // Opens the SDK permission flow; the outcome returns through onActivityResult.
            com.facebook.login.LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList(new String[]{"public_profile", "user_friends", "email"}));
            return;
        }
        loginWithToken(accessToken);
    }

    private void loginAsGuest(View v) {
        hideForm();
        hideProgress();
        PlugDJ.getInstance().getLoginManager().loginGuest(this);
    }

    private void submitLogin(View v) {
        if ((this.emailField.length() < 1) || (this.passwordField.length() < 1)) {
            showToast(this.loginSection.ERROR_LOGIN_EMAIL_OR_PASSWORD_EMPTY);
            return;
        } else if (this.passwordField.length() < 8) {
            showToast(this.loginSection.ERROR_LOGIN_EMAIL_PASSWORD_TOO_SHORT);
            return;
        }
        hideForm();
        hideProgress();
        // The form and spinner are already switched before the request starts; the manager reports
        // back through onSuccess(LoginType) or onError(Exception, LoginType).
        PlugDJ.getInstance().getLoginManager().loginEmail(this.emailField.getText().toString(), this.passwordField.getText().toString(),
                ((HomeActivity) getActivity()).getInfoPreferences(), this);
    }

    private void showToast(final String message) {
        // Posts to the main thread, so callbacks can call it from any thread.
        PlugDJ.runOnMainThread(() -> Toast.makeText(LoginFragment.this.getContext(), message, Toast.LENGTH_SHORT).show());
    }

    @Override
    public void onSuccess(LoginManager.LoginType loginType) {
        showProgress();
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                .setCategory("Login").setAction("Logged In");
        switch (loginType) {
            case EMAIL:
                eventBuilder.setLabel("Email");
                break;
            case FACEBOOK:
                eventBuilder.setLabel("Facebook");
                break;
            case GUEST:
                eventBuilder.setLabel("Guest");
                break;
        }
        ((PlugDJApplication) getActivity().getApplication()).getTracker()
                .send(eventBuilder.build());
        PlugDJ.logDebug("Logged In! " + loginType);
        PlugDJInstance.putAccountFlag(getContext(), "loggedIn", true);
        if (loginType != LoginManager.LoginType.GUEST) {
            // Only non-guest logins cancel the onboarding notification job; guests keep it
            // scheduled.
            OnboardingNotifications.cancelJob(getContext(), 101, 2);
        }
        getActivity().setResult(1);
        getActivity().finish();
    }

    @Override
    public void onError(final Exception exception, LoginManager.LoginType loginType) {
        showForm();
        showProgress();
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder().setCategory("Login").setAction("Logged In");
        try {
            // Rethrowing lets the catch clauses dispatch on the exception type. The specific HTTP
            // exceptions must come before the general Exception clause.
            throw exception;
        } catch (UnauthorizedException e) {
            eventBuilder.setLabel("Error - Incorrect Email/Password");
            showToast(this.loginSection.ERROR_LOGIN_EMAIL_PASSWORD_OR_EMAIL_IS_WRONG);
        } catch (BadRequestException e2) {
            PlugDJ.logInfo("Facebook user has removed plug.dj. Will request relogin.");
            PlugDJ.runOnMainThread(() -> {
                com.facebook.login.LoginManager.getInstance().logOut();
                LoginFragment.this.loginWithFacebook(null);
            });
        } catch (ForbiddenException e3) {
            try {
                // The 403 body is parsed as a TextArrayModel. An invalid CSRF token clears the
                // stored cookie and loggedIn flag and restarts the instance.
                if (PlugDJ.gson.fromJson(e3.getResponse().getBody(), TextArrayModel.class).getStatus() == PDJStatus.CSRFTokenInvalid) {
                    PlugDJ.logDebug("Probably session is broken, time to restart :P");
                    PlugDJ.runOnMainThread(() -> {
                        PlugDJInstance.getCurrent().saveAccountValue("cookie", null);
                        PlugDJInstance.getCurrent().saveAccountFlag("loggedIn", false);
                        PlugDJInstance.getCurrent().restart(getContext());
                    });
                    // This return, and the one for other 403 statuses, skips the analytics event
                    // at the end.
                    return;
                }
                PlugDJ.logError(e3);
                return;
            } catch (JsonParseException e4) {
                PlugDJ.logError(e3);
                PlugDJ.logError(e4);
            }
        } catch (Exception e5) {
            // Uses == comparisons rather than a switch, so any other login type, including null,
            // lands in the guest label.
            if (loginType == LoginManager.LoginType.EMAIL) {
                eventBuilder.setLabel("Error - Email");
            } else if (loginType == LoginManager.LoginType.FACEBOOK) {
                eventBuilder.setLabel("Error - Facebook");
            } else {
                eventBuilder.setLabel("Error - Guest");
            }
        }
        ((PlugDJApplication) getActivity().getApplication()).getTracker().send(eventBuilder.build());
    }

    public void hideForm() {
        // Slides the whole view 10000 pixels down. Unlike showForm it runs on the caller's thread,
        // which is the click handler's main thread.
        getView().animate().translationY(10000).alpha(1);
    }

    public void showForm() {
        // Posted to the main thread because it is called from the login-manager and SDK callbacks.
        PlugDJ.runOnMainThread(() -> LoginFragment.this.getView().animate().translationY(0).alpha(1));
    }

    @Override
    public void onSuccess(final LoginResult loginResult) {
        // The SDK granted access, so the new token goes to the app's own login.
        loginWithToken(loginResult.getAccessToken());
    }

    @Override
    public void onCancel() {
        showProgress();
        showForm();
    }

    @Override
    public void onError(final FacebookException exception) {
        showForm();
        showProgress();
        PlugDJ.logError(exception);
    }

    private void loginWithToken(AccessToken accessToken) {
        // Sends the token string and user id, along with the host activity's info preferences.
        PlugDJ.getInstance().getLoginManager().loginFacebook(accessToken.getToken(), accessToken.getUserId(), ((HomeActivity) getActivity()).getInfoPreferences(), this);
    }
}

/*
 * Runs three asynchronous login flows (email, Facebook token, guest) through one backend endpoint,
 * and reports each outcome to the caller's LoginCallback, tagged with the LoginType used. In every
 * flow the callback hears about a failure first. The email and Facebook flows then forward a
 * failure to PlugDJ.onError only when it is not a credential rejection; the guest flow forwards
 * every failure.
 */
package com.evnelix.plugdj.manager;

import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.api.backend.BackendApi;
import com.evnelix.plugdj.backend.endpoint.AssetEndpoint;
import com.evnelix.plugdj.backend.endpoint.AuthEndpoint;

import xyz.pelvitro.dhttp.exception.BadRequestException;
import xyz.pelvitro.dhttp.exception.ForbiddenException;
import xyz.pelvitro.dhttp.exception.UnauthorizedException;

public class LoginManager extends AbstractPlugDJManager {
    /**
     * Built once per manager from the shared BackendApi client, so all three flows send their
     * requests through that same client.
     */
    private final LoginEndpoint endpoint = BackendApi.INSTANCE.getClient().create(LoginEndpoint.class);

    public LoginManager(PlugDJ dj) {
        super(dj);
    }

    public  void loginEmail(String email, String password, String vchash, LoginCallback callback) {
        // Logs only whether a CSRF hash was supplied, never its value.
        PlugDJ.logDebug("CSRF: " + (vchash != null ? "<redacted>" : "null"));
        endpoint.login(email, password, vchash).enqueue(
                (call, response, body) -> {
                    callback.onSuccess(LoginType.EMAIL);
                },
                (t, call) -> {
                    // Logs only whether the shared client currently holds a Cookie header, never
                    // the session value itself.
                    PlugDJ.logDebug("session: "
                            + (BackendApi.INSTANCE.getClient().getHeader("Cookie") != null ? "<redacted>" : "null"));
                    callback.onError(t, LoginType.EMAIL);
                    // Rejected credentials are only reported to the caller
                    if (!(t instanceof UnauthorizedException) &&
                            !(t instanceof ForbiddenException)) {
                        // Only failures other than 401 and 403 reach here, such as network errors
                        // or server errors.
                        getPlugDJ().onError(t, call);
                    }
                }
        );
    }

    public  void loginFacebook(String access_token, String vchash, String vcsrf, LoginCallback callback) {
        endpoint.loginWithFacebookToken(access_token, vchash, vcsrf).enqueue(
                (call, response, body) -> {
                    callback.onSuccess(LoginType.FACEBOOK);
                },
                (t, call) -> {
                    PlugDJ.logDebug("session: "
                            + (BackendApi.INSTANCE.getClient().getHeader("Cookie") != null ? "<redacted>" : "null"));
                    callback.onError(t, LoginType.FACEBOOK);
                    // Unlike the email flow, a BadRequestException is also treated as a rejection
                    // the caller handles, so it is not escalated to PlugDJ.
                    if (!(t instanceof UnauthorizedException) &&
                            !(t instanceof ForbiddenException) &&
                            !(t instanceof BadRequestException)) {
                        getPlugDJ().onError(t, call);
                    }
                }
        );
    }

    public  void loginGuest(LoginCallback callback) {
        endpoint.getGuest().enqueue((call, response, body) -> {
            callback.onSuccess(LoginType.GUEST);
        }, (t, call) -> {
            callback.onError(t, LoginType.GUEST);
            // The guest flow has no credentials to reject, so every failure is escalated after the
            // caller is told.
            getPlugDJ().onError(t, call);
        });
    }

    public enum LoginType {
        EMAIL,
        FACEBOOK,
        GUEST
    }

    public interface LoginCallback {
        void onSuccess(LoginType type);
        /**
         * Receives the failure together with the flow that produced it, so one callback can serve
         * several login types.
         */
        void onError(Exception e, LoginType type);
    }

    /**
     * Merges the auth and asset endpoint interfaces, so the single proxy created from the client
     * exposes the calls of both.
     */
    interface LoginEndpoint extends AuthEndpoint, AssetEndpoint {}
}

/*
 * Handles user accounts against the backend: static helpers check names and sign up by email or
 * Facebook, while a UserManager instance loads the signed-in user in initialize and then renames,
 * looks up and logs out users. All calls go through one static UserApi proxy that each new
 * instance replaces, so the static helpers use whichever client was current when the latest
 * manager was built. Signup first requests init to get a session cookie, then sends the real
 * request, and reports the outcome to a SignupListener as a status paired with the signup type.
 */
package com.evnelix.plugdj.manager;

import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.api.backend.BackendApi;
import com.evnelix.plugdj.api.backend.model.StringArrayModel;
import com.evnelix.plugdj.api.backend.model.UserArrayModel;
import com.evnelix.plugdj.api.model.PDJMe;
import com.evnelix.plugdj.api.model.PDJRoomState;
import com.evnelix.plugdj.api.model.PDJRoomUser;
import com.evnelix.plugdj.api.model.PDJUser;
import com.evnelix.plugdj.backend.endpoint.AuthEndpoint;
import com.evnelix.plugdj.backend.endpoint.AssetEndpoint;
import com.evnelix.plugdj.backend.endpoint.UserEndpoint;
import com.evnelix.plugdj.utils.AesCipher;
import com.evnelix.plugdj.utils.Callback;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import xyz.pelvitro.dhttp.RestCall;
import xyz.pelvitro.dhttp.exception.BadRequestException;
import xyz.pelvitro.dhttp.exception.ForbiddenException;
import xyz.pelvitro.dhttp.exception.HTTPException;

public class UserManager extends ManagerInitializer {

    /**
     * Static so the signup helpers can run without an instance; it is set here, so they also work
     * before any manager has been constructed.
     */
    private static UserApi api = BackendApi.INSTANCE.getClient().create(UserApi.class);

    public enum SignupStatus {
        SUCCESS,
        USERNAME_TAKEN,
        EMAIL_TAKEN,
        UNEXPECTED_ERROR,
        ;
    }

    public enum SignupType {
        EMAIL,
        FACEBOOK,
        ;
    }

    public interface SignupListener {
        void onResult(SignupStatus result, SignupType type);
    }

    private PDJMe currentUser;

    public UserManager(PlugDJ plugDJ) {
        super(plugDJ);
        // The client may have been replaced since (PlugDJInstance.exit resets it): a new instance uses the current one.
        api = BackendApi.INSTANCE.getClient().create(UserApi.class);
    }

    /**
     * Synchronous; returns true only when the validation request completes without error. A
     * ForbiddenException and any other failure both give false, and only the other failures print
     * their stack trace.
     */
    public static boolean isUsernameAvailable(String username) {
        RestCall<Object> call = api.validateUsername(username);
        boolean result = true;
        try {
            call.execute();
        } catch (IOException | HTTPException e) {
            if (e instanceof ForbiddenException) {
                result = false;
            } else {
                result = false;
                e.printStackTrace();
            }
        }
        return result;
    }

    public static void signupWithEmail(String username, String email, String password, SignupListener listener) {
        api.getInit().enqueue((call1, response1, model1) -> {
            // Reuse the session cookie handed out by the init request
            if (call1.getClient().getHeader("Cookie") == null) {
                // Takes the first Set-Cookie value up to its first semicolon, so "sid=abc; Path=/"
                // becomes "sid=abc". The cookie is set on the shared client only if no Cookie
                // header is there yet.
                call1.getClient().addHeader("Cookie", response1.getRawResponse().getHeaders().get("Set-Cookie").get(0).split(";")[0]);
            }
            // The JSON body is built by hand, so each value is escaped first. A null value comes
            // back from escapeJson as null, and StringBuilder writes it as the text null between
            // the quotes.
            String signupRequest = new StringBuilder("{\"username\":\"")
                    .append(escapeJson(username))
                    .append("\",\"email\":\"")
                    .append(escapeJson(email))
                    .append("\",\"password\":\"")
                    .append(escapeJson(password))
                    .append("\"}")
                    .toString();
            try {
                // The signup payload is sent encrypted
                String requestString = AesCipher.encryptString(signupRequest, System.getProperty("backend.signupKey", "YOUR_SIGNUP_ENCRYPTION_KEY"));
                api.signUpMobile(requestString).enqueue((call, response, model) ->
                        listener.onResult(SignupStatus.SUCCESS, SignupType.EMAIL),
                        (e, call) -> {
                            // A 400 reply is reported as EMAIL_TAKEN; every other error becomes
                            // UNEXPECTED_ERROR.
                            if (e instanceof BadRequestException) {
                                listener.onResult(SignupStatus.EMAIL_TAKEN, SignupType.EMAIL);
                            } else {
                                listener.onResult(SignupStatus.UNEXPECTED_ERROR, SignupType.EMAIL);
                                e.printStackTrace();
                            }
                        });
            } catch (UnsupportedEncodingException | NoSuchAlgorithmException | BadPaddingException | IllegalBlockSizeException | InvalidKeyException | NoSuchPaddingException e) {
                PlugDJ.logError(e);
                listener.onResult(SignupStatus.UNEXPECTED_ERROR, SignupType.EMAIL);
            }
        }, (e, call) -> {
            listener.onResult(SignupStatus.UNEXPECTED_ERROR, SignupType.EMAIL);
            e.printStackTrace();
        });
    }

    public static void signupWithFacebook(String fbId, String fbToken, SignupListener listener) {
        api.getInit().enqueue((call1, response1, model1) -> {
            // Reuse the session cookie handed out by the init request
            if (call1.getClient().getHeader("Cookie") == null) {
                call1.getClient().addHeader("Cookie", response1.getRawResponse().getHeaders().get("Set-Cookie").get(0).split(";")[0]);
            }
            // The CSRF token from the first data element of the init reply is sent along with the
            // Facebook id and token.
            String cfToken = model1.data[0].getCsrf();
            api.loginWithFacebook(fbToken, fbId, cfToken).enqueue((call, response, model) ->
                    listener.onResult(SignupStatus.SUCCESS, SignupType.FACEBOOK),
                    (e, call) -> {
                        listener.onResult(SignupStatus.UNEXPECTED_ERROR, SignupType.FACEBOOK);
                        e.printStackTrace();
                    });
        }, (e, call) -> {
            listener.onResult(SignupStatus.UNEXPECTED_ERROR, SignupType.FACEBOOK);
            e.printStackTrace();
        });
    }

    /**
     * The callback gets true on any reply, after the current user takes the name, and false on any
     * error; errors are logged only when there is no callback.
     */
    public void setUsername(String username, Callback<Boolean> result) {
        api.checkSignupUsername(username).enqueue((call, response, model) -> {
            getCurrentUser().setUsername(username);
            if (result != null)
                result.call(true);
        }, (e, call) -> {
            if (result != null)
                result.call(false);
            else
                PlugDJ.logError("Unable to set username for new user!", e);
        });
    }

    @Override
    public void initialize(ExecutorService executor) throws IOException {
        // Blocks on the request; an IOException propagates to the caller and leaves the state
        // unchanged. The first element of the reply is taken as the signed-in user.
        setCurrentUser(api.getCurrentUser().execute().getBody().data[0]);
        setState(State.INITIALIZED);
    }

    @Override
    public Class<? extends ManagerInitializer>[] getDependencies() {
        return new Class[0];
    }

    /**
     * Both accessors lock this instance, so a user set from one thread is seen by callbacks
     * running on another.
     */
    public synchronized PDJMe getCurrentUser() {
        return currentUser;
    }

    public synchronized void setCurrentUser(PDJMe currentUser) {
        this.currentUser = currentUser;
    }

    public void loadUser(int id, boolean addToRoom, boolean addToStaff, Callback<PDJUser> callback) {
        PlugDJ.logDebug("Loading additional user [id: " + id + ", addToRoom: " + addToRoom + "]");
        PDJRoomState state = getPlugDJ().getRoomManager().getRoomState();
        // Staff members may already be known to the room state
        if (addToStaff && state != null) {
            PDJRoomUser user = state.getStaffUser(id);
            if (user != null) {
                state.getUsers().add(user);
                callback.call(user);
                return;
            }
        }
        RestCall<UserArrayModel> call = api.getUser(id);
        call.enqueue((call1, response, model) -> {
            PDJUser user = model.data[0];
            // Only with addToRoom is the fetched user wrapped as a PDJRoomUser and added to the
            // room. On request failure the error goes to PlugDJ.onError and the callback is never
            // called.
            if (addToRoom && state != null) {
                user = PDJRoomUser.create(user);
                state.getUsers().add((PDJRoomUser) user);
            }
            callback.call(user);
        }, getPlugDJ()::onError);
    }

    public void logout(Callback<StringArrayModel> callback, Callback<Exception> errorCallback) {
        // Either callback may be null. A null success callback drops the result, and a null error
        // callback sends the error to PlugDJ.onError instead.
        api.getSession().enqueue((call, response, model) -> {
            if (callback != null)
                callback.call(model);
        }, (e, call) -> {
            if (errorCallback != null)
                errorCallback.call(e);
            else
                getPlugDJ().onError(e, call);
        });
    }

    // Escapes a value for use inside a JSON string literal
    private static String escapeJson(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') {
                escaped.append('\\').append(c);
            } else if (c < 0x20) {
                escaped.append(String.format("\\u%04x", (int) c));
            } else {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }

    interface UserApi extends AuthEndpoint, UserEndpoint, AssetEndpoint {
    }
}

/*
 * Describes authentication and session calls as an interface whose methods each return a RestCall
 * typed by StringArrayModel. Every route string begins with "_/". Where a @Name JSON template is
 * present, its {placeholders} have the same names as the method's @QueryParam arguments.
 */
package com.evnelix.plugdj.backend.endpoint;

import com.evnelix.plugdj.api.backend.model.StringArrayModel;

import xyz.pelvitro.dhttp.RestCall;
import xyz.pelvitro.dhttp.annotations.Name;
import xyz.pelvitro.dhttp.annotations.QueryParam;
import xyz.pelvitro.dhttp.annotations.Route;
import xyz.pelvitro.dhttp.annotations.Summary;
import xyz.pelvitro.dhttp.annotations.Description;

public interface AuthEndpoint {

    /**
     * The template quotes all three placeholders, so email, password and csrf each appear as JSON
     * strings.
     */
    @Summary("_/auth/login")
    @Name("{\"csrf\":\"{csrf}\", \"email\":\"{email}\", \"password\":\"{password}\"}")
    public RestCall<StringArrayModel> login(@QueryParam(value = "email") String pEmail, @QueryParam(value = "password") String pPassword, @QueryParam(value = "csrf") String pCsrf);

    @Summary("_/auth/facebook")
    @Name("{\"accessToken\":\"{accessToken}\", \"csrf\":\"{csrf}\", \"userID\":\"{userID}\"}")
    public RestCall<StringArrayModel> loginWithFacebook(@QueryParam(value = "accessToken") String pAccessToken, @QueryParam(value = "userID") String pUserId, @QueryParam(value = "csrf") String pCsrf);

    /**
     * pData fills the single quoted "data" field of the template.
     */
    @Summary("_/users/mobilesignup")
    @Name("{\"data\":\"{data}\"}")
    public RestCall<StringArrayModel> signUpMobile(@QueryParam(value = "data") String pData);

    @Route("_/auth/session")
    public RestCall<StringArrayModel> getSession();

    @Description("_/auth/token")
    public RestCall<StringArrayModel> getToken();

    /**
     * Same route, template, parameters and return type as loginWithFacebook; only the method name
     * differs.
     */
    @Summary("_/auth/facebook")
    @Name("{\"accessToken\":\"{accessToken}\", \"csrf\":\"{csrf}\", \"userID\":\"{userID}\"}")
    public RestCall<StringArrayModel> loginWithFacebookToken(@QueryParam(value = "accessToken") String pAccessToken, @QueryParam(value = "userID") String pUserId, @QueryParam(value = "csrf") String pCsrf);
}

/*
 * Stand-in for the identity provider's Java SDK (served by no registry here): the appliance's REST API calls,
 * each one request under the realm.
 */
package org.secureauth.sarestapi;

import org.secureauth.sarestapi.data.Response.BaseResponse;
import org.secureauth.sarestapi.data.SAAuth;
import org.secureauth.sarestapi.data.SABaseURL;
import org.secureauth.sarestapi.resources.SAExecuter;

public class SAAccess {
    private final SAAuth saAuth;
    private final SAExecuter saExecuter;

    public SAAccess(SABaseURL saBaseURL, SAAuth saAuth, SAExecuter saExecuter) {
        this.saAuth = saAuth;
        this.saExecuter = saExecuter;
    }

    public BaseResponse validateUser(String userId) { return call("auth", userId, "user_id", null, null); }

    public BaseResponse validateUserPassword(String userId, String password) { return call("auth", userId, "password", password, null); }

    public BaseResponse validateUserPin(String userId, String pin) { return call("auth", userId, "pin", pin, null); }

    public BaseResponse validateOath(String userId, String otp, String factorId) { return call("auth", userId, "oath", otp, factorId); }

    public BaseResponse validateYubicoToken(String userId, String token) { return call("auth", userId, "yubikey", token, null); }

    public BaseResponse factorsByUser(String userId) { return call("factors", userId, null, null, null); }

    public BaseResponse getUserProfile(String userId) { return call("properties", userId, null, null, null); }

    private BaseResponse call(String name, String userId, String type, String token, String factorId) {
        return saExecuter.execute("/api/v1/" + saAuth.realm() + "/" + name, saAuth, new Request(userId, type, token, factorId));
    }

    private record Request(String user, String type, String token, String factorId) { }
}

/*
 * Wraps a single authentication call, made either as a REST call through SAAccess or as a RADIUS
 * Access-Request through a RadiusClient. Callers fill the credential fields with setters, then
 * call processRequest with a RequestType, or call one of the send methods. The seven-argument
 * constructor builds the REST client, while the RADIUS client comes only from setRadiusClient.
 * Each instance holds the credentials of one call.
 */
package com.branonor.backend;

import java.io.IOException;
import java.util.ArrayList;

import org.secureauth.sarestapi.SAAccess;
import org.secureauth.sarestapi.data.Response.BaseResponse;
import org.secureauth.sarestapi.data.SAAuth;
import org.secureauth.sarestapi.data.SABaseURL;
import org.secureauth.sarestapi.resources.SAExecuter;
import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.packet.AccessRequest;
import org.tinyradius.packet.RadiusPacket;
import org.tinyradius.util.RadiusClient;
import org.tinyradius.util.RadiusException;

public class IdPRequest {
    private SAAccess saAccess;
    private RadiusClient radiusClient;
    private String username;
    private String password;
    private String pin;
    private String otp;
    private String factorId;

    /**
     * Leaves saAccess unset, so an instance built this way can only use the RADIUS methods, and
     * only after setRadiusClient.
     */
    public IdPRequest() {

    }

    public void setRadiusClient(RadiusClient client) { this.radiusClient = client; }

    public RadiusClient getRadiusClient() { return radiusClient; }

    public void setUsername(String username) { this.username = username; }

    public void setPassword(String password) { this.password = password; }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getOtp() { return otp; }

    public void setOtp(String otp) { this.otp = otp;}

    public String getFactorId() { return factorId; }

    public void setFactorId(String factorId) { this.factorId = factorId; }

    public IdPRequest(String applianceHost, String appliancePort, Boolean applianceSSL, Boolean selfSigned, String realm, String appId, String appKey) {
        // SABaseURL and SAExecuter share one base URL, and SAAuth takes appId, appKey, realm, an
        // order unlike this constructor's, where realm comes first.
        SABaseURL saBaseURL = new SABaseURL(applianceHost, appliancePort, applianceSSL, selfSigned);
        SAAuth saAuth = new SAAuth(appId, appKey, realm);
        SAExecuter saExecuter = new SAExecuter(saBaseURL);
        this.saAccess = new SAAccess(saBaseURL, saAuth, saExecuter);
    }

    public IdPRequest(SAAccess saAccess) {
        this.saAccess = saAccess;
    }

    /**
     * Process the request by a type
     * @param requestType
     * @return
     */
    public BaseResponse processRequest(RequestType requestType) {
        // Each case passes only the fields its call needs, so the matching setters must run first,
        // and unset fields reach SAAccess as null.
        switch(requestType) {
            case VALIDATE_USER:
                return this.saAccess.validateUser(this.username);
            case VALIDATE_PASSWORD:
                return this.saAccess.validateUserPassword(this.username, this.password);
            case VALIDATE_PIN:
                return this.saAccess.validateUserPin(this.username, this.pin);
            case VALIDATE_OATH_OTP:
                return this.saAccess.validateOath(this.username, this.otp, this.factorId);
            case VALIDATE_YUBICO_OTP:
                // The Yubico token travels in the password field, which validateYubikey fills from
                // the form's password.
                return this.saAccess.validateYubicoToken(this.username, this.password);
            case GET_FACTORS:
                return this.saAccess.factorsByUser(this.username);
            case GET_USER_PROPERTIES:
                return this.saAccess.getUserProfile(this.username);
            // AUTHENTICATION_REQUEST has no case above, so it lands here and the caller gets null.
            default:
                System.err.println(String.format("Invalid Operation %s", requestType));
                return null;
        }
    }

    /**
     * Sends an Access-Request with no attributes
     * @param username
     * @param password
     * @return
     * @throws IOException
     * @throws RadiusException
     */
    public RadiusPacket sendAccessRequest(String username, String password) throws IOException, RadiusException {
        // Delegates with an empty list, so the packet carries only the user name and password.
        return sendAccessRequest(username, password, new ArrayList<>());
    }

    /**
     * Sends an Access-Request with the given attributes
     * @param username
     * @param password
     * @param attributes
     * @return
     * @throws IOException
     * @throws RadiusException
     */
    public RadiusPacket sendAccessRequest(String username, String password, ArrayList<RadiusAttribute> attributes) throws IOException, RadiusException {
        // The packet is built from the credentials first, then the extra attributes, such as a
        // State echoed from an earlier reply, are appended in list order.
        AccessRequest accessRequest = new AccessRequest(username, password);
        for (RadiusAttribute radiusAttribute : attributes) {
            accessRequest.addAttribute(radiusAttribute);
        }
        // radiusClient must already be set, and the server's reply packet, which may carry a new
        // State for the next round, is returned as is.
        return radiusClient.authenticate(accessRequest);
    }

    /**
     * Sends an Access-Request with the user credentials; the state is not used
     * @param username
     * @param password
     * @param state
     * @throws IOException
     * @throws RadiusException
     */
    public void sendRequest(String username, String password, String state) throws IOException, RadiusException {
        radiusClient.authenticate(username, password);
    }
}

package com.branonor.backend;

/**
 * JSON body of the identity provider calls
 */
public class RequestForm {
    /**
     * Checked against the appliance's TLS certificate, so an address the certificate does not name
     * fails.
     */
    public String applianceHost;
    public String realm;
    public String appId;
    public String appKey;
    public String username;
    public String password;
    public String pin;
    public String otp;
    public String factorId;
}

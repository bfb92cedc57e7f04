/*
 * Stand-in for the identity provider's Java SDK (served by no registry here): where the appliance's REST API is.
 */
package org.secureauth.sarestapi.data;

public record SABaseURL(String host, String port, Boolean ssl, Boolean selfSigned) {
    public String getApplianceURL() { return (ssl ? "https://" : "http://") + host + ":" + port; }
}

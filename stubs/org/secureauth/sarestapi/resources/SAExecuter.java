/*
 * Stand-in for the identity provider's Java SDK (served by no registry here): posts one request to the appliance's
 * REST API, authenticated with the application's id and key, JSON both ways.
 */
package org.secureauth.sarestapi.resources;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.secureauth.sarestapi.data.Response.BaseResponse;
import org.secureauth.sarestapi.data.SAAuth;
import org.secureauth.sarestapi.data.SABaseURL;

public class SAExecuter {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final SABaseURL saBaseURL;

    public SAExecuter(SABaseURL saBaseURL) { this.saBaseURL = saBaseURL; }

    public BaseResponse execute(String path, SAAuth saAuth, Object body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) URI.create(saBaseURL.getApplianceURL() + path).toURL().openConnection();
            String credentials = saAuth.appId() + ":" + saAuth.appKey();
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            MAPPER.writeValue(connection.getOutputStream(), body);
            return MAPPER.readValue(connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream(), BaseResponse.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}

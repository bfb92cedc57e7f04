/*
 * Stand-in for the identity provider's Java SDK (served by no registry here): posts one request to the appliance's
 * REST API, authenticated with the application's id and key, JSON both ways.
 */
package org.secureauth.sarestapi.resources;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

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
            if (connection instanceof HttpsURLConnection https && saBaseURL.selfSigned()) {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[] { new X509TrustManager() { // the appliance's certificate is self-signed
                    public void checkClientTrusted(X509Certificate[] chain, String authType) { }
                    public void checkServerTrusted(X509Certificate[] chain, String authType) { }
                    public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
                } }, null);
                https.setSSLSocketFactory(context.getSocketFactory());
                https.setHostnameVerifier((host, session) -> true);
            }
            String credentials = saAuth.appId() + ":" + saAuth.appKey();
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            MAPPER.writeValue(connection.getOutputStream(), body);
            return MAPPER.readValue(connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream(), BaseResponse.class);
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}

package com.branonor.backend;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.secureauth.sarestapi.data.Response.BaseResponse;
import org.secureauth.sarestapi.util.JSONUtil;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;
import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.dictionary.AttributeType;
import org.tinyradius.packet.RadiusPacket;
import org.tinyradius.util.RadiusUtil;

/**
 * One controller instance serves every request, so previousPackets is shared by all callers and
 * all concurrent logins. Entries are told apart only by their State value.
 */
@SpringBootApplication
@RestController
public class Application {
    /**
     * Stores the RADIUS packet from the last successful request of each login, by the State that it carries
     */
    private final Map<String, RadiusPacket> previousPackets = new ConcurrentHashMap<>();

    public static void main(String[] args) {
        /**
         * Loads the attribute dictionary before the application starts
         */
        new RadiusAttribute().getDictionary();
        SpringApplication.run(Application.class, args);
    }

    /**
     * Validates if a user exists
     * @param headers
     * @param requestForm
     * @return
     */
    @PostMapping("/api/validateUser")
    public ResponseEntity<String> validateUser(@RequestHeader Map<String, String> headers, @RequestBody RequestForm requestForm) {
        IdPRequest idpRequest = createIdpRequest(requestForm);
        idpRequest.setUsername(requestForm.username);
        BaseResponse objResponse = idpRequest.processRequest(RequestType.VALIDATE_USER);
        return new ResponseEntity<>(JSONUtil.convertObjectToJSON(objResponse), HttpStatus.OK);
    }

    /**
     * Validates a User and password combination
     * @param headers
     * @param requestForm
     * @return
     */
    @PostMapping("/api/validatePassword")
    public ResponseEntity<String> validatePassword(@RequestHeader Map<String, String> headers, @RequestBody RequestForm requestForm) {
        IdPRequest idpRequest = createIdpRequest(requestForm);
        idpRequest.setUsername(requestForm.username);
        idpRequest.setPassword(requestForm.password);
        BaseResponse objResponse = idpRequest.processRequest(RequestType.VALIDATE_PASSWORD);
        return new ResponseEntity<>(JSONUtil.convertObjectToJSON(objResponse), HttpStatus.OK);
    }

    /**
     * Validates if a user and token combination is valid for Yubico
     * @param headers
     * @param requestForm
     * @return
     */
    @PostMapping("/api/validateYubikey")
    public ResponseEntity<String> validateYubikey(@RequestHeader Map<String, String> headers, @RequestBody RequestForm requestForm) {
        IdPRequest idpRequest = createIdpRequest(requestForm);
        idpRequest.setUsername(requestForm.username);
        // The Yubico token travels in the password field, and processRequest reads it from there.
        idpRequest.setPassword(requestForm.password);
        BaseResponse objResponse = idpRequest.processRequest(RequestType.VALIDATE_YUBICO_OTP);
        return new ResponseEntity<>(JSONUtil.convertObjectToJSON(objResponse), HttpStatus.OK);
    }

    /**
     * Validates if a user and PIN combination is valid
     * @param headers
     * @param requestForm
     * @return
     */
    @PostMapping("/api/validatePin")
    public ResponseEntity<String> validatePin(@RequestHeader Map<String, String> headers, @RequestBody RequestForm requestForm) {
        IdPRequest idpRequest = createIdpRequest(requestForm);
        idpRequest.setUsername(requestForm.username);
        idpRequest.setPin(requestForm.pin);
        BaseResponse objResponse = idpRequest.processRequest(RequestType.VALIDATE_PIN);
        return new ResponseEntity<>(JSONUtil.convertObjectToJSON(objResponse), HttpStatus.OK);
    }

    /**
     * Validates if a user and OTP combination is valid
     * @param headers
     * @param requestForm
     * @return
     */
    @PostMapping("/api/validateOtp")
    public ResponseEntity<String> validateOtp(@RequestHeader Map<String, String> headers, @RequestBody RequestForm requestForm) {
        IdPRequest idpRequest = createIdpRequest(requestForm);
        idpRequest.setUsername(requestForm.username);
        idpRequest.setOtp(requestForm.otp);
        idpRequest.setFactorId(requestForm.factorId);
        BaseResponse objResponse = idpRequest.processRequest(RequestType.VALIDATE_OATH_OTP);
        return new ResponseEntity<>(JSONUtil.convertObjectToJSON(objResponse), HttpStatus.OK);
    }

    /**
     * Returns a list of factors for the provided user
     * @param headers
     * @param requestForm
     * @return
     */
    @PostMapping("/api/factors")
    public ResponseEntity<String> getFactors(@RequestHeader Map<String, String> headers, @RequestBody RequestForm requestForm) {
        IdPRequest idpRequest = createIdpRequest(requestForm);
        idpRequest.setUsername(requestForm.username);
        BaseResponse objResponse = idpRequest.processRequest(RequestType.GET_FACTORS);
        return new ResponseEntity<>(JSONUtil.convertObjectToJSON(objResponse), HttpStatus.OK);
    }

    /**
     * Returns attributes from a user
     * @param headers
     * @param requestForm
     * @return
     */
    @PostMapping("/api/getProps")
    public ResponseEntity<String> getProps(@RequestHeader Map<String, String> headers, @RequestBody RequestForm requestForm) {
        IdPRequest idpRequest = createIdpRequest(requestForm);
        idpRequest.setUsername(requestForm.username);
        BaseResponse objResponse = idpRequest.processRequest(RequestType.GET_USER_PROPERTIES);
        return new ResponseEntity<>(JSONUtil.convertObjectToJSON(objResponse), HttpStatus.OK);
    }

    /**
     * Executes an Access-Request using the user credentials
     * @param requestForm
     * @return
     */
    @PostMapping("/api/auth")
    public ResponseEntity<String> authenticate(@RequestHeader Map<String, String> headers, @RequestBody AuthRequestForm requestForm) {
        RadiusRequest radiusRequest = new RadiusRequest();
        try {
            /**
             * Create a RADIUS Client
             */
            RadiusClient radClient = new RadiusClient(requestForm.radiusHost, requestForm.shared_secret);
            // parseInt throws NumberFormatException on a missing or non-numeric port, timeout or
            // retries value. That ends in the generic catch as a 404.
            radClient.setAuthPort(Integer.parseInt(requestForm.port));
            // The form gives seconds; a timeout of "5" becomes 5000 ms.
            radClient.setSocketTimeout(secondsToMillis(Integer.parseInt(requestForm.timeout)));
            radClient.setRetryCount(Integer.parseInt(requestForm.retries));
            radClient.setReqMsgAuth(Boolean.parseBoolean(requestForm.getMessage_auth()));

            IdPRequest idpRequest = new IdPRequest();
            idpRequest.setRadiusClient(radClient);

            /**
             * Create RADIUS Attributes
             */
            ArrayList<RadiusAttribute> attributes = new ArrayList<>();

            // A null attributes map throws here and ends as a 404. An empty map adds nothing.
            if (!requestForm.attributes.isEmpty()) {
                // Add user defined attributes
                for (Map.Entry<String,String> attribute : requestForm.attributes.entrySet()) {
                    // A name not found in the dictionary gives null, and the attribute is dropped
                    // without error.
                    RadiusAttribute radAttribute = asRadiusAttribute(attribute.getKey(), attribute.getValue());
                    if (radAttribute != null) {
                        attributes.add(radAttribute);
                    }
                }
            }

            // Only a State seen in an earlier reply is sent back. An empty or unknown State starts
            // a new exchange with no State attribute.
            if (!isFirstPacket(requestForm.getState())) {
                attributes.add(previousPackets.get(requestForm.getState()).getAttribute("State"));
            }

            RadiusPacket response = idpRequest.sendAccessRequest(requestForm.username, requestForm.password, attributes);
            // The entry is removed only after a reply arrives, so if sending throws, the stored
            // packet stays and the same State can be retried. Once a State has been answered it
            // cannot be used again.
            previousPackets.remove(requestForm.getState());
            radiusRequest.setState(response.getAttributeValue("State"));
            // A reply without State stores nothing. The check also keeps a null key out of
            // ConcurrentHashMap, which would throw on it.
            if (radiusRequest.getState() != null) {
                previousPackets.put(radiusRequest.getState(), response);
            }
            radiusRequest.setReplyMessage(response.getAttributeValue("Reply-Message"));
            return new ResponseEntity<>(JSONUtil.convertObjectToJSON(radiusRequest), HttpStatus.OK);
        } catch (SocketException e) {
            return new ResponseEntity<>(e.getMessage(), HttpStatus.BAD_REQUEST);
        } catch (SocketTimeoutException e) {
            return new ResponseEntity<>(e.getMessage(), HttpStatus.REQUEST_TIMEOUT); // RADIUS server did not answer in time
        } catch (Exception e) {
            return new ResponseEntity<>(e.getMessage(), HttpStatus.NOT_FOUND);
        }
    }

    /**
     * Clears the previous RADIUS packets
     * @param headers
     * @return
     */
    @PostMapping("api/clear")
    public ResponseEntity<String> clearPackets(@RequestHeader Map<String, String> headers) {
        // Drops every in-progress flow. A later request with an old State is then treated as a
        // first packet.
        previousPackets.clear();
        return new ResponseEntity<>("Package Cleared!", HttpStatus.OK);
    }

    /**
     * Determines if this is the first RADIUS packet in a MFA flow
     * @param state
     * @return
     */
    private boolean isFirstPacket(String state) { return state.isEmpty() || !previousPackets.containsKey(state); }

    /**
     * Creates an IdPRequest object
     * @param requestForm
     * @return
     */
    private IdPRequest createIdpRequest(RequestForm requestForm) {
        // A new SecureAuth client is built for every call, always over HTTPS on port 443 with the
        // self-signed flag off.
        return new IdPRequest(requestForm.applianceHost, "443", true, false,
                requestForm.realm, requestForm.appId, requestForm.appKey);
    }

    /**
     * Converts seconds to milliseconds
     * @param time
     * @return
     */
    private int secondsToMillis(int time) { return time*1000; }

    /**
     * Creates a RADIUS Attribute
     * @param key
     * @param value
     * @return
     */
    private RadiusAttribute asRadiusAttribute(String key, String value) {
        // The key must match the attribute name as spelled in the dictionary, such as "State". The
        // value is always sent as UTF-8 bytes, whatever the attribute type.
        AttributeType attType = new RadiusAttribute().getDictionary().getAttributeTypeByName(key);
        if (attType == null) {
            return null;
        } else {
            return new RadiusAttribute(attType.getTypeCode(), RadiusUtil.getUtf8Bytes(value));
        }
    }
}

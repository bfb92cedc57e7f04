/*
 * Carries a RADIUS login request's JSON fields as strings, with extra attributes as a
 * name-to-value map; message_auth and state are read through getters, and state stays empty when
 * the body has none.
 */
package com.branonor.backend;

import java.util.HashMap;
import java.util.Map;

/**
 * JSON body of a RADIUS Access-Request
 */
public class AuthRequestForm {
    public String radiusHost;
    public String shared_secret;
    public String port;
    public String timeout;
    public String retries;
    public String username;
    public String password;
    public Map<String, String> attributes = new HashMap<>();
    private String message_auth;
    private String state = "";

    public String getMessage_auth() { return message_auth; }

    public String getState() { return state; }
}

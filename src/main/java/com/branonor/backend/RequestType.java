/*
 * Names each operation an IdPRequest can run, each with a readable label that the enum never
 * exposes.
 */
package com.branonor.backend;

public enum RequestType {

    VALIDATE_USER("Validate user"),
    VALIDATE_PASSWORD("Validate password"),
    VALIDATE_PIN("Validate PIN"),
    VALIDATE_OATH_OTP("Validate OATH-OTP"),
    VALIDATE_YUBICO_OTP("Validate Yubico OTP"),
    GET_FACTORS("Get factors"),
    GET_USER_PROPERTIES("Get user properties"),
    /**
     * processRequest has no case for this value, so it returns null.
     */
    AUTHENTICATION_REQUEST("Authentication Request");

    private final String name;

    RequestType(String name) { this.name = name; }
}

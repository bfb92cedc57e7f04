/*
 * Holds what one RADIUS exchange returns, the State for a later round and the Reply-Message, and
 * is sent back as JSON.
 */
package com.branonor.backend;

public class RadiusRequest {
    private String state;

    private String replyMessage;

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getReplyMessage() {
        return replyMessage;
    }

    public void setReplyMessage(String replyMessage) {
        this.replyMessage = replyMessage;
    }
}

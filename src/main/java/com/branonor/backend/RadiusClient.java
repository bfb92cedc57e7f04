package com.branonor.backend;

import java.io.IOException;
import java.net.DatagramPacket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.packet.RadiusPacket;

/**
 * A RADIUS client that can add a Message-Authenticator (RFC 3579, section 3.2) to each request
 */
public class RadiusClient extends org.tinyradius.util.RadiusClient {
    private static final int MESSAGE_AUTHENTICATOR = 80;
    private boolean reqMsgAuth;

    public RadiusClient(String hostName, String sharedSecret) { super(hostName, sharedSecret); }

    public void setReqMsgAuth(boolean reqMsgAuth) { this.reqMsgAuth = reqMsgAuth; }

    /**
     * Encodes the packet; when asked, signs it with HMAC-MD5 keyed with the shared secret
     */
    @Override
    protected DatagramPacket makeDatagramPacket(RadiusPacket packet, int port) throws IOException {
        if (!reqMsgAuth) {
            return super.makeDatagramPacket(packet, port);
        }
        // Removed first, so a packet sent again carries only one Message-Authenticator.
        packet.removeAttributes(MESSAGE_AUTHENTICATOR);
        // Sixteen zero bytes hold the place of the digest, which is computed over the packet with
        // this field zeroed.
        packet.addAttribute(new RadiusAttribute(MESSAGE_AUTHENTICATOR, new byte[16]));
        DatagramPacket datagram = super.makeDatagramPacket(packet, port);
        byte[] data = datagram.getData();
        // the encoded User-Password is added while encoding, after it
        int offset = RadiusPacket.RADIUS_HEADER_LENGTH;
        // Each attribute is type, length, value, and the unsigned length byte steps to the next
        // one.
        while (data[offset] != MESSAGE_AUTHENTICATOR) {
            offset += data[offset + 1] & 0xff;
        }
        try {
            Mac hmac = Mac.getInstance("HmacMD5");
            hmac.init(new SecretKeySpec(getSharedSecret().getBytes(StandardCharsets.UTF_8), "HmacMD5"));
            // The HMAC covers the whole encoded packet, Request Authenticator included, so signing
            // must come after encoding.
            hmac.update(data, 0, datagram.getLength());
            // Writes the 16-byte digest in place, after the attribute's type and length bytes.
            hmac.doFinal(data, offset + 2);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        return datagram;
    }
}

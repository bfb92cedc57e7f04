/*
 * Stand-in for the identity provider's appliance, a sign-in service that can't be had here: its REST API over HTTPS
 * on port 443, with the self-signed certificate in stubs/appliance.pem, and its RADIUS server on port 1812, both
 * answering from the directory in stubs/directory.json. Not the real appliance.
 */
package appliance;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.StreamSupport;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.packet.AccessRequest;
import org.tinyradius.packet.RadiusPacket;
import org.tinyradius.util.RadiusException;
import org.tinyradius.util.RadiusServer;

public class ApplianceStandIn extends RadiusServer {
    private static final ObjectMapper MAPPER = new ObjectMapper().enable(JsonParser.Feature.ALLOW_COMMENTS);
    private static final int STATE = 24;
    private final JsonNode directory;
    private final Map<String, String> challenges = new ConcurrentHashMap<>(); // State of an open challenge -> user name

    public ApplianceStandIn(JsonNode directory) { this.directory = directory; }

    public static void main(String[] args) throws Exception {
        ApplianceStandIn appliance = new ApplianceStandIn(MAPPER.readTree(new File("stubs/directory.json")));
        String pem = Files.readString(Path.of("stubs/appliance.pem"));
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(pemBlock(pem, "CERTIFICATE")));
        store.setKeyEntry("appliance", KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(pemBlock(pem, "PRIVATE KEY"))),
                "appliance".toCharArray(), new Certificate[] { certificate });
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "appliance".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/api/v1/", appliance::handle);
        https.start();
        appliance.start(true, false);
        System.out.println("Appliance stand-in: REST API on port 443, RADIUS on port " + appliance.getAuthPort());
    }

    private static byte[] pemBlock(String pem, String label) {
        return Base64.getMimeDecoder().decode(pem.split("-----(BEGIN|END) " + label + "-----")[1]);
    }

    /**
     * REST API: POST /api/v1/{realm}/auth, /api/v1/{realm}/factors and /api/v1/{realm}/properties
     */
    private void handle(HttpExchange exchange) throws IOException {
        ObjectNode answer = MAPPER.createObjectNode();
        int code = answer(exchange, answer);
        byte[] body = MAPPER.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private int answer(HttpExchange exchange, ObjectNode answer) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String credentials = directory.path("appId").asText() + ":" + directory.path("appKey").asText();
        if (path.length != 5 || !path[3].equals(directory.path("realm").asText())) {
            return verdict(answer, 404, "not_found", "Realm not found");
        } else if (!("Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)))
                .equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            return verdict(answer, 401, "invalid", "AppId or AppKey is invalid");
        }
        JsonNode request = MAPPER.readTree(exchange.getRequestBody());
        JsonNode user = user(request.path("user").asText());
        String type = path[4].equals("auth") ? request.path("type").asText() : path[4];
        if (user.isMissingNode()) {
            return verdict(answer, 404, "not_found", "User not found");
        } else if (type.equals("user_id")) {
            return verdict(answer, 200, "found", "User found");
        } else if (type.equals("properties")) {
            answer.set("properties", user.path("properties"));
            return verdict(answer, 200, "found", "");
        } else if (type.equals("factors")) {
            ArrayNode factors = answer.putArray("factors");
            user.path("factors").fields().forEachRemaining(factor -> factors.addObject().put("id", factor.getKey()).set("type", factor.getValue().path("type")));
            return verdict(answer, 200, "found", "");
        }
        JsonNode held = type.equals("oath") ? user.path("factors").path(request.path("factorId").asText()).path("codes") : user.path(type);
        boolean valid = holds(held, request.path("token").asText());
        return verdict(answer, 200, valid ? "valid" : "invalid", type + (valid ? " is valid" : " is invalid"));
    }

    private static int verdict(ObjectNode answer, int code, String status, String message) {
        answer.put("status", status).put("message", message);
        return code;
    }

    private JsonNode user(String name) { return directory.path("users").path(name); }

    // what the directory holds, one value or a list, has the given one
    private static boolean holds(JsonNode held, String given) {
        TextNode text = new TextNode(given);
        return held.equals(text) || StreamSupport.stream(held.spliterator(), false).anyMatch(text::equals);
    }

    @Override
    public String getSharedSecret(InetSocketAddress client) { return directory.path("radiusSecret").asText(); }

    @Override
    public String getUserPassword(String userName) { return user(userName).path("password").textValue(); }

    // the password, then, for a user with a factor, a challenge for its passcode in a request with the State
    @Override
    public RadiusPacket accessRequestReceived(AccessRequest request, InetSocketAddress client) throws RadiusException {
        String name = request.getUserName();
        RadiusAttribute state = request.getAttribute(STATE);
        if (state != null) {
            boolean passcode = name.equals(challenges.remove(new String(state.getAttributeData(), StandardCharsets.UTF_8)))
                    && user(name).path("factors").findValues("codes").stream().anyMatch(codes -> holds(codes, request.getUserPassword()));
            return reply(request, passcode ? RadiusPacket.ACCESS_ACCEPT : RadiusPacket.ACCESS_REJECT, passcode ? "Passcode accepted, welcome" : "Wrong passcode");
        }
        String password = getUserPassword(name);
        if (password == null || !request.verifyPassword(password)) {
            return reply(request, RadiusPacket.ACCESS_REJECT, "Wrong user name or password");
        } else if (user(name).path("factors").isEmpty()) {
            return reply(request, RadiusPacket.ACCESS_ACCEPT, "Welcome");
        }
        String newState = UUID.randomUUID().toString();
        challenges.put(newState, name);
        RadiusPacket challenge = reply(request, RadiusPacket.ACCESS_CHALLENGE, "Enter the passcode of your authenticator");
        challenge.addAttribute(new RadiusAttribute(STATE, newState.getBytes(StandardCharsets.UTF_8)));
        return challenge;
    }

    private RadiusPacket reply(AccessRequest request, int type, String message) {
        RadiusPacket response = new RadiusPacket(type, request.getPacketIdentifier());
        response.addAttribute("Reply-Message", message);
        copyProxyState(request, response);
        return response;
    }

    /**
     * RFC 3579, section 3.2: a request whose Message-Authenticator (attribute 80) is wrong is dropped without an answer
     */
    @Override
    protected void processRequest(DatagramSocket socket, DatagramPacket packet) {
        byte[] data = Arrays.copyOfRange(packet.getData(), packet.getOffset(), packet.getOffset() + packet.getLength());
        for (int i = RadiusPacket.RADIUS_HEADER_LENGTH; i + 18 <= data.length && (data[i + 1] & 0xff) >= 2; i += data[i + 1] & 0xff) {
            if (data[i] == 80) {
                byte[] given = Arrays.copyOfRange(data, i + 2, i + 18);
                Arrays.fill(data, i + 2, i + 18, (byte) 0);
                try {
                    Mac hmac = Mac.getInstance("HmacMD5");
                    // Passing null works only because getSharedSecret here ignores its argument.
                    hmac.init(new SecretKeySpec(getSharedSecret(null).getBytes(StandardCharsets.UTF_8), "HmacMD5"));
                    if (!MessageDigest.isEqual(given, hmac.doFinal(data))) {
                        return;
                    }
                } catch (GeneralSecurityException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        super.processRequest(socket, packet);
    }
}

package com.branonor.backend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import appliance.ApplianceStandIn;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import jakarta.servlet.ServletException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The backend's calls, through its handlers, against the appliance stand-in and its users in stubs/directory.json
 */
@SpringBootTest
@AutoConfigureMockMvc
class ApplicationTest {
    private static final String APPLIANCE = "'applianceHost':'localhost','realm':'realm1','appId':'tester-app','appKey':'9f412660e77f03cc',";
    private static final String RADIUS = "'radiusHost':'127.0.0.1','shared_secret':'radius-secret','timeout':'1','retries':'1','port':'1812',";

    @Autowired
    private MockMvc mvc;

    @BeforeAll
    static void startAppliance() throws Exception {
        System.setProperty("javax.net.ssl.trustStore", "stubs/appliance.p12");
        ApplianceStandIn.main(new String[0]);
    }

    private MockHttpServletResponse call(String path, String body) throws Exception { // body: JSON fields in single quotes
        // Each single quote becomes a double quote, so 'username':'alice' is sent as
        // {"username":"alice"}; no value may therefore hold an apostrophe.
        return mvc.perform(post(path).contentType(MediaType.APPLICATION_JSON).content("{" + body.replace('\'', '"') + "}")).andReturn().getResponse();
    }

    private JsonNode answer(String path, String body) throws Exception {
        return new ObjectMapper().readTree(call(path, body).getContentAsString());
    }

    private String status(String path, String fields) throws Exception {
        // A missing status field gives an empty string, so the assertion fails instead of
        // throwing.
        return answer(path, APPLIANCE + fields).path("status").asText();
    }

    @Test
    void validatesUser() throws Exception {
        assertEquals("found", status("/api/validateUser", "'username':'alice'"));
        // the appliance's certificate does not name this address
        assertThrows(ServletException.class, () -> call("/api/validateUser", APPLIANCE.replace("localhost", "127.0.0.2") + "'username':'alice'"));
    }

    @Test
    void validatesPassword() throws Exception {
        assertEquals("valid", status("/api/validatePassword", "'username':'alice','password':'Alice-Pass1'"));
    }

    @Test
    void validatesYubikey() throws Exception {
        assertEquals("valid", status("/api/validateYubikey", "'username':'alice','password':'ccccccbcgujhingjrdejhgfnuetrgigvejhhgbkugded'"));
    }

    @Test
    void validatesPin() throws Exception {
        assertEquals("valid", status("/api/validatePin", "'username':'alice','pin':'4321'"));
    }

    @Test
    void validatesOtpOfFactor() throws Exception {
        assertEquals("valid", status("/api/validateOtp", "'username':'alice','otp':'359152','factorId':'oath-phone'"));
    }

    @Test
    void listsFactors() throws Exception {
        assertEquals("[{\"id\":\"oath-phone\",\"type\":\"oath\"}]", answer("/api/factors", APPLIANCE + "'username':'alice'").path("factors").toString());
    }

    @Test
    void readsProperties() throws Exception {
        assertEquals("bob@example.com", answer("/api/getProps", APPLIANCE + "'username':'bob'").path("properties").path("email").asText());
    }

    @Test
    void answersTheAppliancesRefusals() throws Exception {
        assertEquals("invalid", status("/api/validatePassword", "'username':'alice','password':'Bob-Pass2'"));
        assertEquals("not_found", status("/api/getProps", "'username':'carol'"));
        assertEquals("AppId or AppKey is invalid", answer("/api/validateUser", APPLIANCE.replace("9f2c", "0000") + "'username':'alice'").path("message").asText());
    }

    @Test
    void logsInWithPasscodeAfterChallenge() throws Exception {
        String first = RADIUS + "'message_auth':'true','attributes':{'NAS-Identifier':'tester'},'username':'alice',";
        // alice has a factor, so her right password yields a challenge carrying a State instead of
        // an accept.
        JsonNode challenge = answer("/api/auth", first + "'password':'Alice-Pass1','state':''");
        assertEquals("Enter the passcode of your authenticator", challenge.path("replyMessage").asText());
        // A second login opens a second challenge; the loop shows each State is answered on its
        // own.
        JsonNode otherLogin = answer("/api/auth", first + "'password':'Alice-Pass1','state':''");
        for (JsonNode login : new JsonNode[] { challenge, otherLogin }) {
            JsonNode accept = answer("/api/auth", first + "'password':'287082','state':'" + login.path("state").asText() + "'");
            assertEquals("Passcode accepted, welcome", accept.path("replyMessage").asText());
        }
    }

    @Test
    void rejectsWrongPassword() throws Exception {
        assertEquals("Wrong user name or password", answer("/api/auth", RADIUS + "'username':'bob','password':'Alice-Pass1'").path("replyMessage").asText());
    }

    @Test
    void timesOutWhereNoServerAnswers() throws Exception {
        assertEquals(408, call("/api/auth", RADIUS.replace("1812", "1813") + "'username':'bob','password':'Bob-Pass2'").getStatus());
        // signed with another secret, the Message-Authenticator is wrong and the server drops the request
        String otherSecret = RADIUS.replace("radius-secret", "other") + "'message_auth':'true','username':'bob','password':'Bob-Pass2'";
        assertEquals(408, call("/api/auth", otherSecret).getStatus());
    }

    @Test
    void clearForgetsTheChallenge() throws Exception {
        String state = answer("/api/auth", RADIUS + "'username':'alice','password':'Alice-Pass1'").path("state").asText();
        // The answer is plain text, so call is used here instead of answer.
        assertEquals("Package Cleared!", call("/api/clear", "").getContentAsString());
        assertEquals("Wrong user name or password", answer("/api/auth", RADIUS + "'username':'alice','password':'287082','state':'" + state + "'").path("replyMessage").asText());
    }
}

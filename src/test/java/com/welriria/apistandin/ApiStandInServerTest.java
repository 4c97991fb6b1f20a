package com.welriria.apistandin;

import static com.welriria.playpasssdkinternal.PlaypassConstant.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.welriria.playpasssdkinternal.RalvitecHttpRequest;
import com.welriria.playpasssdkinternal.WelriRiaInternal;

import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiStandInServerTest {

    private final WelriRiaInternal sdk = WelriRiaInternal.getInstance();

    @Test
    public void registeredEmailAccountLogsInOnceVerifiedAndOnlyWithItsPassword() throws Exception {
        ApiStandInServer.start();
        String email = "player" + System.nanoTime() + "@mail.example";
        String password = sdk.ralvitec_MD5("secret42");

        LinkedHashMap<String, String> register = new LinkedHashMap<>();
        register.put(EMAIL_PARAMNAME, email);
        register.put(COUNTYCODE_PARAMNAME, "0");
        register.put(PASSWORD_PARAMNAME, password);
        register.put(APPKEY_PARAMNAME, "device-1");
        register.put(PARTNERCODE_PARAMNAME, PLAYPASS_PARTNERCODE);
        register.put(DATE_PARAMNAME, sdk.getDateTime());
        register.put(SERVICEID_PARAMNAME, PLAYPASS_SERVICE_ID);
        register.put(SIGNATURE_PARAMNAME, MIS_API_SIGNATURE);
        assertEquals("11300", send(MIS_API_REGISTER_LIVE_URL + MIS_API_REGISTERBYEMAIL_API, register).get("Result").getAsString());
        assertEquals(20008, login(email, password).get("error_code").getAsInt());

        // the user opens the link of the registration mail
        String link = send(API_URL + "/mis/verify/Mailbox?email=" + email, null).get("link").getAsString();
        try (InputStream page = new URL(link).openStream()) {
            page.readAllBytes();
        }

        JsonObject ok = login(email, password);
        assertEquals(0, ok.get("error_code").getAsInt());
        assertTrue(ok.get("master_id").getAsString().contains("."));
        assertFalse(ok.get("inmd").getAsString().isEmpty());
        assertEquals(20004, login(email, sdk.ralvitec_MD5("wrong")).get("error_code").getAsInt());
    }

    private JsonObject login(String id, String token) throws InterruptedException {
        LinkedHashMap<String, String> fields = new LinkedHashMap<>();
        fields.put(ID_PARAMNAME, id);
        fields.put(TOKEN_PARAMNAME, token);
        fields.put(APPKEY_PARAMNAME, "device-1");
        fields.put(PARTNERCODE_PARAMNAME, PLAYPASS_PARTNERCODE);
        fields.put(SERVICEID_PARAMNAME, PLAYPASS_SERVICE_ID);
        fields.put(DATE_PARAMNAME, sdk.getDateTime());
        fields.put(IP_PARAMNAME, "127.0.0.1");
        return send(MIS_API_LOGIN_LIVE_URL + MIS_API_LOGIN_API, fields);
    }

    /** Signs the fields as the SDK does (null fields: a GET) and waits on the main looper for the reply. */
    private JsonObject send(String url, LinkedHashMap<String, String> fields) throws InterruptedException {
        if (fields != null)
            fields.put(KEY_PARAMNAME, sdk.ralvitec_MD5(sdk.createRalvitecAPIKey(fields)));
        final JsonObject[] reply = new JsonObject[1];
        sdk.getRalvitecHttpRequest().sendRequest(url, fields == null ? null : sdk.convertHashmapToListNameValuePair(fields),
                new RalvitecHttpRequest.HttpRequestCallback() {
                    @Override
                    public void onSuccess(JsonObject response) {
                        reply[0] = response;
                    }

                    @Override
                    public void onFailure(String message) {
                        reply[0] = new JsonObject();
                        reply[0].addProperty("failure", message);
                    }
                });
        for (int i = 0; i < 200 && reply[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertNotNull("no reply from " + url, reply[0]);
        assertFalse(String.valueOf(reply[0].get("failure")), reply[0].has("failure"));
        return reply[0];
    }
}

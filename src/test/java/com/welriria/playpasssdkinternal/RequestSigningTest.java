/*
 * Pins the output of WelriRiaInternal's key and digest helpers: the field values joined in map
 * order with the secret appended, and lowercase hex MD5 and SHA-256 digests.
 */
package com.welriria.playpasssdkinternal;

import static org.junit.Assert.assertEquals;

import java.util.LinkedHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestSigningTest {

    @Test
    public void keyJoinsValuesInOrderWithTheSecretAndNullAsText() {
        // A LinkedHashMap keeps put order, which the expected key follows; the empty token leaves
        // two separators side by side and the null app key appears as the text null.
        LinkedHashMap<String, String> fields = new LinkedHashMap<>();
        fields.put(PlaypassConstant.ID_PARAMNAME, "player@mail.example");
        fields.put(PlaypassConstant.TOKEN_PARAMNAME, "");
        fields.put(PlaypassConstant.APPKEY_PARAMNAME, null);
        String s = PlaypassConstant.MIS_API_CHARACTER_SEPARATE_KEY;

        assertEquals("player@mail.example" + s + s + "null" + s + PlaypassConstant.MIS_API_SECRETKEY,
                WelriRiaInternal.getInstance().createRalvitecAPIKey(fields));
    }

    @Test
    public void md5KeepsItsLeadingZeros() {
        // The expected digest begins with 0, so a hex conversion that dropped leading zeros would
        // give 31 characters and fail.
        assertEquals("07ae153a4f9e087201edbdd5a4c12d5e", WelriRiaInternal.getInstance().ralvitec_MD5("a27"));
    }

    @Test
    public void sha256GivesTheHexDigest() {
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", WelriRiaInternal.ralvitec_SHA256("abc"));
    }
}

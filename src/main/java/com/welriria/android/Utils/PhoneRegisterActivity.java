/*
 * Starts Fabric with the Twitter core and Digits kits, then opens Digits phone authentication at
 * once. A verified number comes back as RESULT_OK with the number in an intent, and any failure as
 * RESULT_CANCELED with no data. Either way the activity finishes, so callers should start it for a
 * result.
 */
package com.welriria.android.Utils;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.digits.sdk.android.AuthCallback;
import com.digits.sdk.android.AuthConfig;
import com.digits.sdk.android.Digits;
import com.digits.sdk.android.DigitsException;
import com.digits.sdk.android.DigitsSession;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.welriria.playpasssdkinternal.PlaypassConstant;

import io.fabric.sdk.android.Fabric;

/**
 * Verifies a phone number through Digits and returns it as extra "phoneNumber".
 */
public class PhoneRegisterActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TwitterAuthConfig authConfig = new TwitterAuthConfig(PlaypassConstant.TWITTER_KEY, PlaypassConstant.TWITTER_SECRET);
        // Fabric has to be set up with these kits before Digits.authenticate below can run.
        Fabric.with(this, new TwitterCore(authConfig), new Digits.Builder().build());

        AuthCallback authCallback = new AuthCallback() {
            @Override
            public void success(DigitsSession session, String phoneNumber) {
                // The session is dropped; only the number string goes back.
                setResult(RESULT_OK, new Intent().putExtra("phoneNumber", phoneNumber));
                finish();
            }

            @Override
            public void failure(DigitsException e) {
                setResult(RESULT_CANCELED);
                finish();
            }
        };
        Digits.authenticate(new AuthConfig.Builder().withAuthCallBack(authCallback).build());
    }
}

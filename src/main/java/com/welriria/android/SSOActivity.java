/*
 * Shows the single sign-on prompt layout; the activity keeps no state and sets no listeners, only
 * its content view.
 */
package com.welriria.android;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class SSOActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         /**
         * setting layout for SSOPrompt
         */
        setContentView(R.layout.sso_layout);
    }
}

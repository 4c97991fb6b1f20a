/*
 * Collects a password and returns it to the launching activity through setResult, then finishes.
 * It returns RESULT_OK with the typed text when the field is non-empty, and RESULT_CANCELED with
 * an empty string otherwise. Either way the result data carries a "password" extra.
 */
package com.welriria.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class SetPasswordForRegisterWithPhoneActivity extends AppCompatActivity {

    Button mRegisterBtn;
    EditText mPasswordEdittext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.set_password_for_register_with_phone_layout);



        mRegisterBtn = (Button) findViewById(R.id.registerBtn);
        mPasswordEdittext = (EditText) findViewById(R.id.password_edittext);

        mRegisterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkPassword();
            }
        });
    }

    private void checkPassword() {
        // No trimming is applied, so a password of only spaces, e.g. "   ", still counts as
        // non-empty and returns RESULT_OK.
        if(mPasswordEdittext.getText() != null && !mPasswordEdittext.getText().toString().equals("")) {
            // send password back to the caller
            intentBackWithResult(true, mPasswordEdittext.getText().toString());
        } else {
            intentBackWithResult(false, "");
        }
    }

    /**
     * Uses the intent this activity was started with as the result data, so the caller gets back
     * its own extras plus "password".
     */
    private void intentBackWithResult(boolean isSuccess, String password) {
        // get intent from parent for return data
        Intent intent = getIntent();

        // put password to return data
         intent.putExtra("password", password);

        // set if success or not
        if(isSuccess) {
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED, intent);
        }

         // close this activity
        finish();
    }

}

/*
 * Sends a password reset email to the address the user types, using PlayPass. On success it shows
 * a short toast and closes the screen. On failure it shows the message from PlayPass and keeps the
 * screen open so the user can try again.
 */
package com.welriria.android;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class ForgotPasswordActivity extends AppCompatActivity {
    EditText mTextEmail;
    Button mButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgot_password_layout);
        bindLayoutView();
    }

    private void bindLayoutView() {
        mTextEmail = (EditText) findViewById(R.id.textEmail);
        mButton = (Button) findViewById(R.id.resetPasswordBtn);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field is ignored silently, with no toast.
                if(mTextEmail.getText() != null ) {
                    if(!mTextEmail.getText().toString().equals("")) {
                        // The outcome is reported only through the listener, whose methods show
                        // the result and decide whether the screen closes.
                        PlayPass.getInstance().sendPasswordResetEmail(mTextEmail.getText().toString(), new PlayPass.OnSendPasswordResetListener() {
                            @Override
                            public void onSuccess() {
                                Toast.makeText(ForgotPasswordActivity.this, "Password reset email sent.", Toast.LENGTH_SHORT).show();
                                finish();
                            }

                            @Override
                            public void onFailure(String msg) {
                                Toast.makeText(ForgotPasswordActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        });
    }
}

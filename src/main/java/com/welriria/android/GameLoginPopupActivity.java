/*
 * Shows the game's login choices and reports the outcome to the sign-in callback stored in
 * WelriRiaInternal. The PlayID button hands the flow to SignInActivity with the partner, service,
 * device, package and binding extras. The guest button signs in through PlayPass and forwards
 * success or failure. The close button and Back report "User Cancel". Every path that answers also
 * finishes the activity, and mAnswered keeps a second answer from going out.
 */
package com.welriria.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.welriria.playpasssdkinternal.WelriRiaInternal;

/**
 * The game's login popup: log in with PlayID, play as guest, or get the companion app. The
 * result goes to the sign-in callback that PlayPass stored before opening it, once.
 */
public class GameLoginPopupActivity extends AppCompatActivity {

    /**
     * Set by whichever path answers first, so later taps, cancels or late guest results do
     * nothing.
     */
    private boolean mAnswered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_login_popup_layout);
        getSupportActionBar().hide();

        // The starting intent must carry extras; without any, getExtras returns null and the next
        // line throws.
        final Bundle extras = getIntent().getExtras();
        final String partnerCode = extras.getString(PlayPass.GAMEPARTNERCODE_KEY);
        final String serviceID = extras.getString(PlayPass.GAMESERVICE_ID_KEY);
        // A missing gameCode hides the download button below.
        final String gameCode = extras.getString("gameCode");
        final boolean isBindAcc = extras.getBoolean("isBindAcc", false);

        findViewById(R.id.loginPlayIDBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(GameLoginPopupActivity.this, SignInActivity.class);
                i.putExtra("partnerCode", partnerCode);
                i.putExtra("serviceID", serviceID);
                i.putExtra("uid", extras.getString(PlayPass.DEVICE_ID_KEY));
                i.putExtra(PlayPass.GAMEPACKAGENAME_KEY, extras.getString(PlayPass.GAMEPACKAGENAME_KEY));
                i.putExtra("isBindAcc", isBindAcc);
                startActivity(i);
                // The sign-in screen reports the result from here on.
                mAnswered = true;
                finish();
            }
        });

        View guestBtn = findViewById(R.id.guestBtn);
        // Guest play is shown only when the caller enabled it and this is not an account binding;
        // for example, enabled with isBindAcc true still hides it.
        if (!extras.getBoolean(PlayPass.IS_GUEST_ID_ENABLE_KEY, false) || isBindAcc) {
            guestBtn.setVisibility(View.GONE);
        }
        guestBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The guest result can arrive after the user has already cancelled, which is why
                // both outcomes check mAnswered.
                PlayPass.getInstance().signInWithGuestID(GameLoginPopupActivity.this, partnerCode, serviceID, new WelriRiaInternal.PlaypassSignInCallback() {
                    @Override
                    public void onSuccess(String mobileID, String message) {
                        if (!mAnswered) {
                            mAnswered = true;
                            WelriRiaInternal.getInstance().getPlaypassSignInCallback().onSuccess(mobileID, message);
                            finish();
                        }
                    }

                    @Override
                    public void onFailure(String message) {
                        super.onFailure(message);
                        answerFailure(message);
                    }
                });
            }
        });

        View downloadBtn = findViewById(R.id.downloadBtn);
        if (gameCode == null) {
            downloadBtn.setVisibility(View.GONE);
        }
        // Opening the companion-app screen leaves this popup open and unanswered.
        downloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(GameLoginPopupActivity.this, RequireAppActivity.class);
                i.putExtra("gameCode", gameCode);
                startActivity(i);
            }
        });

        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answerFailure("User Cancel");
            }
        });
    }

    @Override
    public void onBackPressed() {
        answerFailure("User Cancel");
    }

    /**
     * Reports failure at most once and closes the popup; a null stored callback only skips the
     * report, and the popup still finishes.
     */
    private void answerFailure(String message) {
        if (!mAnswered) {
            mAnswered = true;
            WelriRiaInternal.PlaypassSignInCallback callback = WelriRiaInternal.getInstance().getPlaypassSignInCallback();
            if (callback != null) {
                callback.onFailure(message);
            }
            finish();
        }
    }
}

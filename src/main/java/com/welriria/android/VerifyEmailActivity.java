/*
 * Waits for the user to confirm the email address passed in the "email" extra. It shows the
 * address and runs a 60-second countdown before resending is allowed. Resend posts the email to
 * the resend endpoint and, once the dialog's OK is pressed, starts the countdown again. The verify
 * button and every onResume post the email to the check endpoint. When the result is "14001", a
 * dialog appears whose OK sets RESULT_OK and closes the screen. PlaypassConstant.MIS_API_LIVE_ZONE
 * selects the live or test base URL for both requests.
 */
package com.welriria.android;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.welriria.playpasssdkinternal.RalvitecHttpRequest;
import com.welriria.playpasssdkinternal.PlaypassConstant;
import com.welriria.playpasssdkinternal.WelriRiaInternal;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;

@SuppressWarnings("deprecation")
public class VerifyEmailActivity extends AppCompatActivity {

    TextView emailText, resendText;
    Button verifyBtn;
    /**
     * Replaced by the intent extra in onCreate, so it can become null; onResume skips the check
     * when it is null or empty.
     */
    String mEmail = "";
    ProgressDialog mDialog;
    SharedPreferencesManager mSharedPre;
    /**
     * True while a countdown is running; the resend click does nothing until onFinish clears it.
     */
    private boolean mIsCountDownToResendVerifyEmail = true;
    /**
     * Each countdown creates a new timer here, so onDestroy can cancel only the most recent one.
     */
    private CountDownTimer mCountDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.verify_email_layout);

        mEmail = getIntent().getStringExtra("email");
        mDialog = new ProgressDialog(this);
        mDialog.setCancelable(false);
        mDialog.setMessage("Loading, please wait...");
        mSharedPre = new SharedPreferencesManager(this);
        bindLayoutView();

    }

    private void bindLayoutView() {

        emailText = findViewById(R.id.emailText);
        resendText = findViewById(R.id.resendText);
        verifyBtn = findViewById(R.id.verifyBtn);

        //Set email name
        emailText.setText(mEmail);

        //Count Down To Resend Verify Email
        countdownResendVerifyEmail();

        //Listener Click View Event
        listenerClickView();

    }

    private void countdownResendVerifyEmail() {
        mIsCountDownToResendVerifyEmail = true;
        // Runs for 60000 ms in total, with a tick every 1000 ms.
        mCountDownTimer = new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
                // Each tick rewrites the label with the time left; at 59000 ms it reads the resend
                // text plus "0 : 59".
                resendText.setText(getString(R.string.verify_email_resend) + " " + convertMilliSecToMinuteString(millisUntilFinished));
            }

            public void onFinish() {
                resendText.setText("RESEND VERIFY EMAIL");
                // Clearing the flag is what makes the resend text clickable again.
                mIsCountDownToResendVerifyEmail = false;
            }

        };
        mCountDownTimer.start();
    }

    @Override
    protected void onDestroy() {
        // Cancelling here stops any pending ticks from updating the label after the screen is
        // gone.
        mCountDownTimer.cancel();
        super.onDestroy();
    }

    /**
     * Splits the time into whole minutes and the seconds left over; 125000 ms gives 2 minutes and
     * 125 - 120 = 5 seconds, shown as "2 : 5", because %d does not zero-pad.
     */
    private String convertMilliSecToMinuteString(long millisec) {
        return String.format("%d : %d",
                TimeUnit.MILLISECONDS.toMinutes(millisec),
                TimeUnit.MILLISECONDS.toSeconds(millisec) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisec))
        );
    }

    private void listenerClickView() {

        resendText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Taps during the countdown are dropped; after onFinish each tap sends a resend
                // request.
                if (!mIsCountDownToResendVerifyEmail)
                    callResnedVerifyEmail();
            }
        });

        verifyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                callCheckEmailVerify();
            }
        });

    }

    private void callResnedVerifyEmail() {

        //Dialog loading
        mDialog.show();

        Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "Call Check Verify Emial");
        // The base URL is either live or test, chosen by the constant flag, with the resend path
        // appended.
        String url =    (PlaypassConstant.MIS_API_LIVE_ZONE ? PlaypassConstant.MIS_API_RESEND_VERIFY_EMAIL_LIVE_URL : PlaypassConstant.MIS_API_RESEND_VERIFY_EMAIL_TEST_URL)
                +   PlaypassConstant.MIS_API_RESEND_VERIFY_EMAIL_API;

        // The request carries a single parameter, the email, which is converted into a name-value
        // list for the HTTP call.
        LinkedHashMap<String, String> linkedHashTreeMap = new LinkedHashMap<>();
        linkedHashTreeMap.put(PlaypassConstant.EMAIL_PARAMNAME, mEmail);
        List<NameValuePair> nameValuePairs = WelriRiaInternal.getInstance().convertHashmapToListNameValuePair(linkedHashTreeMap);
        WelriRiaInternal.getInstance().getRalvitecHttpRequest().sendRequest(url, nameValuePairs, new RalvitecHttpRequest.HttpRequestCallback() {
            @Override
            public void onSuccess(JsonObject response) {
                mDialog.dismiss();

                Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "Resend Verifty email with "+ response.toString());
                Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "Resend Verifty email from API : " + response.get("Result").getAsString());

                // Only a Result of "15000" shows the sent message; any other value shows the
                // failure message. Both dialogs restart the countdown when OK is pressed, which
                // blocks resending again for 60 seconds.
                if (response.get("Result").getAsString().equals("15000")) {
                    new AlertDialog.Builder(VerifyEmailActivity.this)
                            .setTitle("Ralvitec")
                            .setMessage(getString(R.string.ralvitec_sent_verify_email_complete))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    //Count down again when click ok button
                                    countdownResendVerifyEmail();

                                    //dismiss dialog
                                    dialog.dismiss();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                } else {
                    new AlertDialog.Builder(VerifyEmailActivity.this)
                            .setTitle("Ralvitec")
                            .setMessage("Send Verify email failure . Please try again")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    //Count down again when click ok button
                                    countdownResendVerifyEmail();

                                    //dismiss dialog
                                    dialog.dismiss();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            }

            @Override
            public void onFailure(String error) {
                // On a transport failure only the loading dialog is dismissed; the countdown is
                // not restarted, so resend remains available.
                super.onFailure(error);
                Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "Check Verify Email (onFailure) with "+ error);
                mDialog.dismiss();

            }
        });
    }

    private void callCheckEmailVerify() {

        //Dialog loading
        mDialog.show();

        Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "Call Check Verify Emial");
        // The check uses the register base URL with the duplicate-mail path, sending the same
        // single email parameter.
        String url =    (PlaypassConstant.MIS_API_LIVE_ZONE ? PlaypassConstant.MIS_API_REGISTER_LIVE_URL : PlaypassConstant.MIS_API_REGISTER_TEST_URL)
                +   PlaypassConstant.MIS_API_CHECKDUPLICATE_MAIL_API;

        LinkedHashMap<String, String> linkedHashTreeMap = new LinkedHashMap<>();
        linkedHashTreeMap.put(PlaypassConstant.EMAIL_PARAMNAME, mEmail);
        List<NameValuePair> nameValuePairs = WelriRiaInternal.getInstance().convertHashmapToListNameValuePair(linkedHashTreeMap);
        WelriRiaInternal.getInstance().getRalvitecHttpRequest().sendRequest(url, nameValuePairs, new RalvitecHttpRequest.HttpRequestCallback() {
            @Override
            public void onSuccess(JsonObject response) {
                mDialog.dismiss();

                Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "Check Verify Email with "+ response.toString());
                Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "Check Verify email from API : " + response.get("Result").getAsString());

                // Only a Result of "14001" leads anywhere; any other value just closes the loading
                // dialog with no message.
                if (response.get("Result").getAsString().equals("14001")) {
                    new AlertDialog.Builder(VerifyEmailActivity.this)
                            .setTitle("Ralvitec")
                            .setMessage(getString(R.string.ralvitec_verify_email_complete))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    dialog.dismiss();

                                    //When email was verified, finish the activity
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            }

            @Override
            public void onFailure(String error) {
                super.onFailure(error);
                Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "Check Verify Email (onFailure) with "+ error);
                mDialog.dismiss();

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "onResume - VerifyEmail Activity");
        // onResume also runs right after onCreate, so the check is made when the screen first
        // appears and again each time it returns to the foreground.
        if (mEmail != null && !mEmail.equals("")) {
            callCheckEmailVerify();
        }

    }


}

/*
 * Stand-in for Digits (a retired phone sign-in service, not served here). authenticate shows a
 * small dialog (on the context given to Fabric.with, an Activity) asking for the phone number;
 * OK with a number reports a session (one id per number, kept for the process) and the number in
 * E.164 form with a leading '+'; Cancel or an empty number reports a failure. uploadContacts
 * sends the upload-complete broadcast to this app; findFriends finds no friends.
 */
package com.digits.sdk.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;

import com.digits.sdk.android.models.Contacts;
import com.digits.sdk.android.models.ContactsUploadResult;
import com.twitter.sdk.android.core.Result;

import java.util.HashMap;
import java.util.Map;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Digits extends Kit {

    private static final Map<String, Long> ids = new HashMap<>();
    private static DigitsSession activeSession;

    public static class Builder {
        public Digits build() {
            return new Digits();
        }
    }

    public static void authenticate(AuthConfig config) {
        final AuthCallback callback = config.callback;
        Context context = Fabric.getContext();
        final EditText phone = new EditText(context);
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        phone.setHint("+15555550100");
        new AlertDialog.Builder(context)
                .setTitle("Enter your phone number")
                .setView(phone)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String number = phone.getText().toString().trim();
                        if (number.isEmpty()) {
                            callback.failure(new DigitsException("No phone number entered"));
                            return;
                        }
                        // Only a leading '+' is added, with no check or reformatting of the
                        // digits, so "555 0100" comes back as "+555 0100"; the real Digits
                        // verified the number by SMS.
                        if (!number.startsWith("+"))
                            number = "+" + number;
                        callback.success(sessionFor(number), number);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.failure(new DigitsException("Phone verification canceled"));
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        callback.failure(new DigitsException("Phone verification canceled"));
                    }
                })
                .show();
    }

    private static synchronized DigitsSession sessionFor(String number) {
        Long id = ids.get(number);
        if (id == null) {
            // Ids are made up locally as 1000 plus the count of numbers already seen: the first
            // number gets 1000, a second 1001, and a repeat keeps its id. The real service
            // assigned ids on its server.
            id = 1000L + ids.size();
            ids.put(number, id);
        }
        activeSession = new DigitsSession(id);
        return activeSession;
    }

    public static synchronized void clearActiveSession() {
        activeSession = null;
    }

    public static void uploadContacts() {
        Context context = Fabric.getContext();
        context.sendBroadcast(new Intent("com.digits.sdk.android.UPLOAD_COMPLETE")
                .setPackage(context.getPackageName())
                .putExtra("com.digits.sdk.android.UPLOAD_COMPLETE_EXTRA", new ContactsUploadResult()));
    }

    public static void findFriends(final ContactsCallback<Contacts> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.success(new Result<>(new Contacts()));
            }
        });
    }
}

/*
 * Listens for a broadcast and acts only when its action marks a Digits contacts upload as
 * complete. In that case it reads the upload result extra and asks Digits to find friends. The
 * success callback checks whether any friend users came back, and the failure callback receives
 * the error.
 */
package com.welriria.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.digits.sdk.android.ContactsCallback;
import com.digits.sdk.android.Digits;
import com.digits.sdk.android.models.Contacts;
import com.digits.sdk.android.models.ContactsUploadResult;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;

public class DigitsUploadContactsReciever extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // handle receiver
        // upload success!
        if ("com.digits.sdk.android.UPLOAD_COMPLETE".equals(intent.getAction())) {
            ContactsUploadResult information = intent.getParcelableExtra("com.digits.sdk.android.UPLOAD_COMPLETE_EXTRA");
            Digits.findFriends(new ContactsCallback<Contacts>() {
                @Override
                public void success(Result<Contacts> result) {
                    // The users list can be null when no friends were found, so it is checked
                    // before any use.
                    if (result.data.users != null) {
                        // handle the list of friends that use Digits
                    }
                }

                @Override
                public void failure(TwitterException exception) {
                    // handle failure to find friends
                }
            });
        }
    }
}

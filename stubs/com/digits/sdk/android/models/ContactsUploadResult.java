/*
 * Stand-in for Digits' ContactsUploadResult (a retired sign-in service, not served here): the
 * extra of the upload-complete broadcast; the project reads it but uses nothing in it.
 */
package com.digits.sdk.android.models;

import android.os.Parcel;
import android.os.Parcelable;

public class ContactsUploadResult implements Parcelable {

    public static final Creator<ContactsUploadResult> CREATOR = new Creator<ContactsUploadResult>() {
        @Override
        public ContactsUploadResult createFromParcel(Parcel in) {
            return new ContactsUploadResult();
        }

        @Override
        public ContactsUploadResult[] newArray(int size) {
            return new ContactsUploadResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}

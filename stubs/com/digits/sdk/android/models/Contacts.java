/*
 * Stand-in for Digits' Contacts model (a retired sign-in service, not served here): the friends
 * found among the uploaded contacts.
 */
package com.digits.sdk.android.models;

import java.util.ArrayList;
import java.util.List;

public class Contacts {

    public final List<Object> users = new ArrayList<>();
}

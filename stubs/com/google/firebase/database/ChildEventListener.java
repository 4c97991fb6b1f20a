/*
 * Stand-in for Firebase Realtime Database's ChildEventListener (a server, not served here).
 * onChildMoved is never called: the stand-in's child listeners watch plain paths only.
 */
package com.google.firebase.database;

public interface ChildEventListener {

    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError error);
}

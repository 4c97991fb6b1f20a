/*
 * Stand-in for Firebase Realtime Database's DatabaseReference (a server, not served here): a
 * path in the in-memory tree, with writes (setValue, multi-path updateChildren; null deletes)
 * and push keys (time-ordered, from '-', digits, letters and '_').
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError databaseError, DatabaseReference databaseReference);
    }

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random random = new SecureRandom();
    private static final int[] lastRandom = new int[12];
    private static long lastPushTime = -1;

    DatabaseReference(String[] path) {
        super(path, null, null, 0);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(FirebaseDatabase.split(String.join("/", path) + "/" + pathString));
    }

    public DatabaseReference push() {
        return child(pushKey());
    }

    public String getKey() {
        return key();
    }

    /**
     * The returned task is already complete when setValue returns; Firebase completes it only once
     * the server accepts the write.
     */
    public Task<Void> setValue(Object value) {
        FirebaseDatabase.write(Collections.singletonMap(String.join("/", path), value));
        Task<Void> task = new Task<>();
        task.setResult(null);
        return task;
    }

    /**
     * Overlapping paths are applied one after another in map order here, where Firebase rejects
     * such an update; the listener never receives an error.
     */
    public void updateChildren(Map<String, Object> update, final CompletionListener listener) {
        Map<String, Object> absolute = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet())
            absolute.put(String.join("/", path) + "/" + e.getKey(), e.getValue());
        FirebaseDatabase.write(absolute);
        if (listener != null)
            FirebaseDatabase.post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(null, DatabaseReference.this);
                }
            });
    }

    /** 8 characters of milliseconds, then 12 random ones, counted up within the same millisecond. */
    private static synchronized String pushKey() {
        long now = System.currentTimeMillis();
        if (now != lastPushTime) {
            lastPushTime = now;
            for (int i = 0; i < lastRandom.length; i++)
                lastRandom[i] = random.nextInt(64);
        } else {
            int i = lastRandom.length - 1;
            while (i >= 0 && lastRandom[i] == 63)
                lastRandom[i--] = 0;
            if (i >= 0)
                lastRandom[i]++;
        }
        char[] key = new char[20];
        for (int i = 7; i >= 0; i--, now /= 64)
            key[i] = PUSH_CHARS.charAt((int) (now % 64));
        for (int i = 0; i < 12; i++)
            key[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
        return new String(key);
    }
}

/*
 * Stand-in for Firebase's instance-id service, which works only inside a Firebase project and
 * registers with its maker's servers. It makes an id at random once and returns it unchanged after.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;
    /**
     * Kept only in memory; the library's id persists across restarts.
     */
    private final String id = UUID.randomUUID().toString();

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) instance = new FirebaseInstanceId();
        return instance;
    }

    public String getId() {
        return id;
    }
}

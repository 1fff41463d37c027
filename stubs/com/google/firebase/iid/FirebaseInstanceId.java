/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceId. There is no messaging server, so the
 * instance has no token until one is set with setToken (by whatever stands in for the server,
 * e.g. a test); until then getToken answers null.
 */
package com.google.firebase.iid;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private String token;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public synchronized String getToken() {
        return token;
    }

    public synchronized void setToken(String token) {
        this.token = token;
    }
}

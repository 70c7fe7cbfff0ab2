package com.google.firebase.analytics;

import android.content.Context;

/**
 * Stand-in for com.google.firebase:firebase-analytics, which the registries here don't serve.
 * It holds the one member that the app calls and sends nothing anywhere.
 */
public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    /**
     * The context is ignored here, while the real library sets itself up from it.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }
}

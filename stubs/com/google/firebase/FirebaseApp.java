// Stand-in for com.google.firebase.FirebaseApp: no network, only records the initialisation.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        // Always succeeds, where Firebase returns null when no options resources exist.
        instance = new FirebaseApp(context.getApplicationContext());
        return instance;
    }
}

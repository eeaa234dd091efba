package com.example.hp.schoolsoft;

import android.content.Context;

/** Tells whether the device is online; the chat screen keeps one. */
public class ConnectionDetector {
    private final Context context;

    public ConnectionDetector(Context context) {
        this.context = context;
    }
}

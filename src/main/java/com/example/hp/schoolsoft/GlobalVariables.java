package com.example.hp.schoolsoft;

import android.app.Application;

/** The application; it holds the name of the one the student talks to, set by the app's other screens. */
public class GlobalVariables extends Application {
    String name;

    public String getName() {
        return name;
    }
}

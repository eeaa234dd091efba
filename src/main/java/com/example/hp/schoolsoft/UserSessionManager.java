package com.example.hp.schoolsoft;

import android.content.Context;
import android.content.SharedPreferences;

/** The stored login; the login screen writes these keys. */
public class UserSessionManager {
    public static final String PREF_NAME = "UserSession";
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_SCHOOL_ID = "school_id";

    private final SharedPreferences pref;

    public UserSessionManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public String getUserId() {
        return pref.getString(KEY_USER_ID, "");
    }

    public String getSchoolId() {
        return pref.getString(KEY_SCHOOL_ID, "");
    }
}

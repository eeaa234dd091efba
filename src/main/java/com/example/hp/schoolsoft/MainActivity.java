package com.example.hp.schoolsoft;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/** The launcher: shows the chat with the school's admin. */
public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new StudentTalkToAdmin_Activity()).commit();
        }
    }
}

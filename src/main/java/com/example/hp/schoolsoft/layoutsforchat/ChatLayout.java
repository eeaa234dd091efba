package com.example.hp.schoolsoft.layoutsforchat;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/** The bubble that holds a chat message. */
public class ChatLayout extends RelativeLayout {
    public ChatLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

package com.torritra.activity;

import android.app.Activity;

import com.torritra.api.AllApiCalls;

/**
 * The chat screen. While it is in the foreground it is the open chat, whose push messages are not
 * shown.
 */
public class SingleUserChatActivity extends Activity {

    @Override
    protected void onResume() {
        super.onResume();
        AllApiCalls allApiCalls = AllApiCalls.singleInstance(this);
        allApiCalls.setChat_id(getIntent().getStringExtra("chat_id"));
        allApiCalls.isSingleChatOpen = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        AllApiCalls.singleInstance(this).isSingleChatOpen = false;
    }
}

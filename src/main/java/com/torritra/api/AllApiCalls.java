package com.torritra.api;

import android.content.Context;

/** The app's shared state, one instance for the whole app. */
public class AllApiCalls {
    private static AllApiCalls allApiCalls;

    /** True while the chat screen is in the foreground. */
    public boolean isSingleChatOpen = false;
    private String chat_id = "";

    public static synchronized AllApiCalls singleInstance(Context context) {
        if (allApiCalls == null) {
            allApiCalls = new AllApiCalls();
        }
        return allApiCalls;
    }

    /** The id of the open chat, never null. */
    public String getChat_id() {
        return chat_id;
    }

    public void setChat_id(String chat_id) {
        this.chat_id = chat_id == null ? "" : chat_id;
    }
}

package com.torritra.helper;

import android.content.Context;
import android.util.Log;

import java.util.Calendar;

public class GeneralHelper {
    public GeneralHelper(Context context) {
    }

    /** The current time in milliseconds since the epoch, which is the same in every time zone. */
    public long getCurrentTimeInTimeZone() {
        return Calendar.getInstance().getTimeInMillis();
    }

    public void printLog(String tag, String message) {
        Log.e(tag, message);
    }
}

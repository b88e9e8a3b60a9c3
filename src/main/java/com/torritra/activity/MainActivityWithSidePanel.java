package com.torritra.activity;

import android.app.Activity;

/** A screen that a notification's tap opens. */
public class MainActivityWithSidePanel extends Activity {
}

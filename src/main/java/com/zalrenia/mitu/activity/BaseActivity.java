/*
 * Shared base for activities, adding nothing to AppCompatActivity yet.
 */
package com.zalrenia.mitu.activity;

import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
}

/*
 * Base activity that, once created, exposes the application object cast to AppData as mAppData for
 * its subclasses.
 */
package com.cyvetix.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.cyvetix.application.AppData;

public class BaseActivity extends AppCompatActivity
{

    public AppData mAppData;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mAppData = (AppData) getApplicationContext();
    }
}

/*
 * Runs once per process, before any screen opens: the native libraries load first so later native
 * calls find them, and mkdirs leaves an existing folder alone.
 */
package com.belrebex.catcheye;

import android.app.Application;
import android.os.Environment;

import com.belrebex.catcheye.jni.Module;

import java.io.File;

/**
 * Loads the native libraries once and makes the folder that snapshots are saved to.
 */
public class CatcheyeApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        Module.load();
        new File( Environment.getExternalStorageDirectory(), "Catcheye" ).mkdirs();
    }
}

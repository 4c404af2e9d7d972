/*
 * Keeps a weak static reference to the application context, set once in onCreate, so code without
 * its own Context can reach one through getContext.
 */
package com.cysatix.obdcarcontrol;

import android.app.Application;
import android.content.Context;

import java.lang.ref.WeakReference;

public class App extends Application {
    private static WeakReference<Context> mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        if (mContext == null)
            mContext = new WeakReference<>(getApplicationContext());
    }

    public static Context getContext() {
        return mContext.get();
    }
}

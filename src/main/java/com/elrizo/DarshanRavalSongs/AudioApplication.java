/*
 * Gives ConnectivityChecker the application context as soon as the process starts.
 */
package com.elrizo.DarshanRavalSongs;

import android.app.Application;

public class AudioApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ConnectivityChecker.context = getApplicationContext();
    }
}

package com.weltatec.blackpinksongallnew;

import android.app.Application;

/**
 * The program's start: hands the application Context to the helpers that need one.
 */
public class MusicApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtils.init(this);
    }
}

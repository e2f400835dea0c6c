/*
 * Keeps one application-wide context and a handle to the running SoracomService so screens can
 * start, stop and reach it. startService both starts the service in the foreground and binds to
 * it; the connection callback later fills mSoracomService from the service's LocalBinder and
 * clears it on an unexpected disconnect. Callers must check mSoracomService for null, because
 * binding completes asynchronously after startService returns.
 */
package com.lannetor.demo.android.soracom.test1;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class SoracomApplication extends Application {

    /**
     * Static and null until onCreate runs; startService and stopService use it, so they must not
     * be called before the application is created.
     */
    public static Context context = null;
    /**
     * Stays null between startService and the first onServiceConnected callback, and again after
     * an unexpected disconnect.
     */
    public SoracomService mSoracomService = null;

    @Override
    public void onCreate() {
        super.onCreate();

        context = getApplicationContext();
    }

    public void startService() {
        Intent myIntent = new Intent();
        myIntent.setClass(context, SoracomService.class);

        // Starting keeps the service alive independently of the binding; the bind below supplies
        // the in-process reference through mConnection.
        context.startForegroundService(myIntent);
        context.bindService(myIntent, mConnection, Context.BIND_AUTO_CREATE|Context.BIND_IMPORTANT);
    }

    public void stopService() {
        Intent myIntent = new Intent();
        myIntent.setClass(context, SoracomService.class);

        // A service that is both started and bound only ends once it is stopped and all
        // BIND_AUTO_CREATE bindings are gone, so this unbind lets the stopService call below
        // destroy it.
        context.unbindService(mConnection);
        context.stopService(myIntent);
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast holds only when the binder comes from the same process's SoracomService; it
            // gives direct access to the service object.
            mSoracomService = ((SoracomService.LocalBinder)service).getService();
        }

        // Called when the connection with the service disconnects unexpectedly
        public void onServiceDisconnected(ComponentName className) {
            mSoracomService = null;
        }
    };


}

/*
 * Starts a ProxyListener on the host and port passed as intent extras, and stops it when the
 * service is destroyed; binding is not supported.
 */
package proxy.browser.app.networks.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import proxy.browser.app.BuildConfig;
import proxy.browser.app.networks.listeners.ProxyListener;

public class ProxyService extends Service {

    private static String LOG_TAG = "ProxyService";
    private ProxyListener listener = null;

    @Override
    public void onDestroy() {
        if (listener != null)
            listener.stopProxyListener();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String proxyHost = intent.getExtras().getString("proxyHost");
        int proxyPort = intent.getExtras().getInt("proxyPort");

        // A repeated start keeps the running listener, so any new host or port extras are ignored
        // until the service is destroyed.
        if (listener == null) {
          listener = new ProxyListener(proxyHost, proxyPort, BuildConfig.DEFAULT_TIMEOUT);
          listener.start();
        }

        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

package proxy.browser.app.networks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Proxy;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

import proxy.browser.app.BuildConfig;
import proxy.browser.app.ProxyBrowserApplication;

/**
 * Points the web view's traffic at the local tunnel that ProxyService runs to the proxy.
 */
public class ProxyUtils {

    private static final String TAG = "ProxyUtils";

    /**
     * A web view takes its proxy from the http(s).proxyHost, http(s).proxyPort and
     * http.nonProxyHosts system properties, and reads them again when its ProxyChangeListener
     * receives PROXY_CHANGE_ACTION. Only the system may send that broadcast, so it is handed to the
     * listeners that the application's LoadedApk holds.
     *
     * @param host                 proxy that the tunnel leads to.
     * @param port                 port of that proxy.
     * @param applicationClassName class of the application that context is.
     * @param exclusionList        hosts that bypass the proxy.
     */
    public static void setProxy(Context context, String host, int port, String applicationClassName, ArrayList<String> exclusionList) {
        String localPort = String.valueOf(BuildConfig.LOCAL_PROXY_PORT);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", localPort);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", localPort);
        System.setProperty("http.nonProxyHosts", TextUtils.join("|", exclusionList));
        Log.d(TAG, "Web view proxy is 127.0.0.1:" + localPort + " to " + host + ":" + port);

        try {
            Field loadedApkField = Class.forName(applicationClassName).getField("mLoadedApk");
            Object loadedApk = loadedApkField.get(context);
            Field receiversField = loadedApk.getClass().getDeclaredField("mReceivers");
            receiversField.setAccessible(true);
            for (Object receivers : ((Map<?, ?>) receiversField.get(loadedApk)).values()) {
                for (Object receiver : ((Map<?, ?>) receivers).keySet()) {
                    if (receiver.getClass().getName().contains("ProxyChangeListener")) {
                        ((BroadcastReceiver) receiver).onReceive(context, new Intent(Proxy.PROXY_CHANGE_ACTION));
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            String message = "Can't tell the web view that the proxy changed.";
            ProxyBrowserApplication.getInstance().addSystemException(message, ProxyUtils.class.getName(),
                    ProxyBrowserApplication.getInstance().createStackString(e));
            Log.e(TAG, message, e);
        }
    }
}

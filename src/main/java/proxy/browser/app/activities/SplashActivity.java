package proxy.browser.app.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import proxy.browser.app.BuildConfig;
import proxy.browser.app.ProxyBrowserApplication;
import proxy.browser.app.R;
import proxy.browser.app.configuration.AppSettings;
import proxy.browser.app.networks.ProxyUtils;
import proxy.browser.app.networks.listeners.ProxyListener;
import proxy.browser.app.networks.services.ProxyService;

/**
 * Activity that configures Application.
 * All necessary setting will be received from configuration url.
 */
public class SplashActivity extends AppCompatActivity {

    private final static String TAG = "SplashActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        //Set font for text views
        TextView contactingServer = findViewById(R.id.contacting_server);
        TextView establishingConnection = findViewById(R.id.establishing_connection);
        TextView checkingConnection = findViewById(R.id.checking_connection);

        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/SourceSansPro-Bold.ttf");

        contactingServer.setTypeface(typeface);
        establishingConnection.setTypeface(typeface);
        checkingConnection.setTypeface(typeface);

        // Configuration is fetched off the main thread. The result is applied in onPostExecute,
        // which runs on the main thread.
        new ConfigurationTask().execute();

    }


    /**
     * Task that runs in background and prepare configuration for Application
     */
    private class ConfigurationTask extends AsyncTask<Void, Void, AppSettings> {

        /*
         * Local proxy listener used while a proxy from the configuration is being checked.
         */
        private ProxyListener listener;

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground starts.
            Log.i(TAG, "Starting fetching configuration properties");

            //Disable proxy until configuration will be complete.
            SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.proxyConfiguration), Context.MODE_PRIVATE).edit();
            // commit() writes synchronously, so any reader of these preferences sees the proxy as
            // disabled until onPostExecute stores the real outcome.
            editor.putBoolean(getString(R.string.proxyEnable), false);
            editor.commit();
        }

        @Override
        protected AppSettings doInBackground(Void... params) {

            // The same object is returned on every path, including failures, so onPostExecute
            // never receives null. On failure the proxy stays disabled.
            AppSettings settings = new AppSettings();
            //Disable proxy until configuration will be complete.
            settings.setEnableProxy(false);

            try {
                HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(BuildConfig.CONFIGURATION_URL).openConnection();
                urlConnection.connect();

                // Stays null unless the file has pingUrl. Without it no proxy is checked and the
                // proxy stays disabled.
                URL pingUrl = null;

                if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {

                    JsonNode configurationFile = null;

                    try {

                        // Reading input stream from an URL
                        InputStream inStream = new BufferedInputStream(urlConnection.getInputStream());

                        // Getting data from JSON
                        ObjectMapper mapper = new ObjectMapper();
                        configurationFile = mapper.readTree(inStream);

                    } finally {
                        // The whole tree is read before the connection is released. A parse error,
                        // which Jackson reports as an IOException, still disconnects and then
                        // lands in the IOException handler below.
                        urlConnection.disconnect();
                    }

                    if (null != configurationFile) {

                        // Read the URL that uses to check if proxy is available
                        if (configurationFile.has("pingUrl")) {
                            String pingUrlString = configurationFile.get("pingUrl").textValue();
                            // A malformed pingUrl throws before setPingUrl, so the rest of the
                            // file is skipped and only the defaults are returned.
                            pingUrl = new URL(pingUrlString);
                            settings.setPingUrl(pingUrlString);
                        }

                        // Read the email address that provides contact with support
                        if (configurationFile.has("supportEmail")) {
                            settings.setSupportEmail(configurationFile.get("supportEmail").textValue());
                        }

                        // Read the home url
                        if (configurationFile.has("homeUrl")) {
                            settings.setHomeUrl(configurationFile.get("homeUrl").textValue());
                        }


                        // Detect the proxy we should use
                        if (pingUrl != null) {
                            // First we need to check the current proxy and see if it's alive or not
                            // If it is not alive we need to check other proxies in the config
                            if (configurationFile.has("proxiesList") && configurationFile.get("proxiesList").isArray()) {

                                // Entries are tried in file order and the first that passes wins,
                                // so list order is priority. Each failed entry costs a full check
                                // with its own timeout.
                                for (JsonNode node : configurationFile.get("proxiesList")) {

                                    // An entry without a host is skipped.
                                    String proxyHost = node.path("host").textValue();
                                    // asInt(0) turns a missing or non-numeric port value into 0.
                                    int proxyPort = node.path("port").asInt(0);

                                    if (proxyHost != null && checkProxy(proxyHost, proxyPort, pingUrl)) {

                                        // Proxy is available
                                        settings.setEnableProxy(true);
                                        settings.setProxyHost(proxyHost);
                                        settings.setProxyPort(proxyPort);
                                        break;

                                    }
                                }
                            }

                            //If we found proxy get whitelist and exclusion list
                            if (settings.isEnableProxy()) {
                                settings.setWhitelist(createValueSet(configurationFile, "whitelist"));
                                settings.setExclusionList(createValueSet(configurationFile, "exclusionList"));
                            }
                        } else {
                            String message = "Configuration file has no pingUrl.";
                            ProxyBrowserApplication.getInstance().addSystemException(message, ConfigurationTask.class.getName(), null);
                            Log.e(TAG, message);
                        }
                    }

                } else {
                    // getResponseCode is called again here; the code from the first call is
                    // reused.
                    String message = "Configuration file is unavailable. Response code is " + urlConnection.getResponseCode();
                    urlConnection.disconnect();
                    ProxyBrowserApplication.getInstance().addSystemException(message, ConfigurationTask.class.getName(), null);
                    Log.e(TAG, message);
                }

            } catch (MalformedURLException e) {
                String stackTrace = ProxyBrowserApplication.getInstance().createStackString(e);
                ProxyBrowserApplication.getInstance().addSystemException("Can't create URL to retrieve DATA. Check configuration file.", ConfigurationTask.class.getName(), stackTrace);
                Log.e(TAG, "Can't create URL to retrieve DATA. Check configuration file.", e);
            } catch (IOException e) {
                String stackTrace = ProxyBrowserApplication.getInstance().createStackString(e);
                ProxyBrowserApplication.getInstance().addSystemException("Can't connect to the configuration url.", ConfigurationTask.class.getName(), stackTrace);
                Log.e(TAG, "Can't connect to the configuration url.", e);
            }

            return settings;
        }

        /**
         * Creates Set<String> from url(as json) value list.
         *
         * @param fileNode Configuration file.
         * @param path     Path to list in json.
         * @return Set<String> from node.
         */
        private Set<String> createValueSet(JsonNode fileNode, String path) {

            // Returns an empty set when the key is absent or not an array. Duplicate entries
            // collapse, and non-text values are stored as their text form, e.g. 5 becomes "5".
            Set<String> values = new HashSet<>();
            if (fileNode.has(path) && fileNode.get(path).isArray()) {

                ArrayNode valuesNode = (ArrayNode) fileNode.get(path);
                for (JsonNode jnode : valuesNode) {
                    values.add(jnode.asText());
                }

            }

            return values;
        }

        /**
         * Check if proxy is available by starting temporary HTTP Proxy and HTTPS connection to ping URL.
         *
         * @param proxyHost Host for proxy.
         * @param proxyPort Port for proxy.
         * @param pingUrl   URL that will be used to test connection through the proxy.
         * @return True if proxy is available.
         */
        private boolean checkProxy(final String proxyHost, final int proxyPort, final URL pingUrl) {

            // Create and start ProxyListener.
            listener = new ProxyListener(proxyHost, proxyPort, BuildConfig.DEFAULT_TEST_TIMEOUT);
            listener.start();
            // The ping must not reach the port before the listener has bound it.
            while (listener.isAlive() && listener.server == null) {
                Thread.yield();
            }

            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1",
                    BuildConfig.LOCAL_PROXY_PORT));

            try {
                // Set authorization credentials
                Authenticator.setDefault(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication("app", "<PROXY_PASSWORD>".toCharArray());
                    }
                });

                // Ping to check if proxy is available
                HttpsURLConnection urlConnection = (HttpsURLConnection) pingUrl.openConnection(proxy);
                try {
                    urlConnection.connect();

                    // Only 200 counts as available. Redirects and other 2xx codes count as
                    // failure.
                    if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                        return true;
                    } else {
                        String message = "Proxy is unavailable(bad response code). Response code is: " + urlConnection.getResponseCode();
                        ProxyBrowserApplication.getInstance().addSystemException(message, ConfigurationTask.class.getName(), null);
                        Log.e(TAG, message);
                        return false;
                    }
                } finally {
                    // Runs before the outer finally, so the connection is closed before the
                    // listener is stopped.
                    urlConnection.disconnect();
                }

            } catch (MalformedURLException e) {
                String message = "Proxy url is not valid. Host: " + proxyHost + ":" + proxyPort;
                String stackTrace = ProxyBrowserApplication.getInstance().createStackString(e);
                ProxyBrowserApplication.getInstance().addSystemException(message, ConfigurationTask.class.getName(), stackTrace);
                Log.e(TAG, message, e);
            } catch (IOException e) {
                String message = "Proxy is unavailable(could not connect). Host: " + proxyHost + ":" + proxyPort;
                String stackTrace = ProxyBrowserApplication.getInstance().createStackString(e);
                ProxyBrowserApplication.getInstance().addSystemException(message, ConfigurationTask.class.getName(), stackTrace);
                Log.e(TAG, message, e);
            } finally {
                // listener is a field reassigned on every call. Stopping it and joining its thread
                // here ensures one check's listener has ended before the next is started.
                if (null != listener) {
                    listener.stopProxyListener();
                    try {
                        listener.join();
                    } catch (InterruptedException e) {
                        // Interrupted while waiting for the listener to stop; ignored.
                    }
                }
            }

            // Reached only when an exception was caught above.
            return false;
        }

        @Override
        protected void onPostExecute(AppSettings settings) {

            //If we found proxy initialize and save all needed data
            if (settings.isEnableProxy()) {

                Log.d(TAG, "Starting initializing proxy for web view");
                // Start proxy that will be used for WebView
                Intent proxyIntent = new Intent(SplashActivity.this, ProxyService.class);
                proxyIntent.putExtra("proxyHost", settings.getProxyHost());
                proxyIntent.putExtra("proxyPort", settings.getProxyPort());
                startService(proxyIntent);

                // Invoke method to initialize proxy settings.
                ProxyUtils.setProxy(getApplicationContext(),
                        settings.getProxyHost(),
                        settings.getProxyPort(),
                        getApplication().getClass().getName(),
                        new ArrayList<String>(settings.getExclusionList()));


                // Configure application whitelist.
                ProxyBrowserApplication.getInstance().getWhitelistValidator().setWhitelist(settings.getWhitelist());
            }

            //Save all configuration data to shared preferences so it can be read across Application.
            SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.proxyConfiguration), Context.MODE_PRIVATE).edit();
            // On failure only proxyEnable=false is written. Host, port and the other values from
            // an earlier run stay in preferences.
            editor.putBoolean(getString(R.string.proxyEnable), settings.isEnableProxy());
            if (settings.isEnableProxy()) {
                editor.putString(getString(R.string.proxyHost), settings.getProxyHost());
                editor.putInt(getString(R.string.proxyPort), settings.getProxyPort());
                editor.putString(getString(R.string.homePage), settings.getHomeUrl());
                editor.putStringSet(getString(R.string.whitelistSet), settings.getWhitelist());
                editor.putStringSet(getString(R.string.exclusionSet), settings.getExclusionList());
                editor.putString(getString(R.string.supportEmail), settings.getSupportEmail());
            }
            // Written synchronously before MainActivity starts, so it reads the new values.
            editor.commit();

            //Show browser because we found proxy and all configurations are set
            if (settings.isEnableProxy()) {
                Intent main = new Intent(SplashActivity.this, MainActivity.class);
                SplashActivity.this.startActivity(main);
                SplashActivity.this.finish();
            } else {
                // On failure the activity stays open and nothing retries the configuration.
                Toast.makeText(getApplicationContext(), "Sorry, but we can't establish connection. Try again later.", Toast.LENGTH_LONG).show();
            }

            Log.i(TAG, "Configuration completed");
        }
    }
}

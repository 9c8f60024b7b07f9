/*
 * Runs the browser screen. onCreate registers this activity, the toolbar and the tab strip with
 * the shared ViewManager, appends " PROXYBROWSER" to the layout web view's user agent, and, when
 * the proxy is enabled in preferences, adds a country cookie for the configured domain, loads the
 * home page and registers the view as active. viewChanged then keeps exactly the ViewManager's
 * chosen view as child 0 of the web view container. Saved state is passed to every ProxyWebView in
 * the container, and onDestroy undoes the listener registrations from onCreate.
 */
package proxy.browser.app.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;

import proxy.browser.app.BuildConfig;
import proxy.browser.app.ProxyBrowserApplication;
import proxy.browser.app.R;
import proxy.browser.app.events.listeners.ViewChangeListener;
import proxy.browser.app.managers.ViewManager;
import proxy.browser.app.ui.tab.NavigationContainer;
import proxy.browser.app.ui.toolbar.NavigationToolbar;
import proxy.browser.app.ui.views.ProxyWebView;

public class MainActivity extends AppCompatActivity implements ViewChangeListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        NavigationToolbar toolbar = findViewById(R.id.navigationToolbar);
        NavigationContainer tabStrip = findViewById(R.id.buttonsLayouts);
        ViewManager viewManager = ProxyBrowserApplication.getInstance().getViewManager();
        // Registers this activity, the toolbar and the tab strip with the ViewManager so they
        // follow view changes.
        viewManager.addListener(this);
        viewManager.addNavigationListener(toolbar);
        viewManager.addListener(tabStrip);
        setSupportActionBar(toolbar);
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayShowTitleEnabled(false);
        }
        ProxyWebView myWebView = findViewById(R.id.my_browser);
        String ua = myWebView.getSettings().getUserAgentString() + " PROXYBROWSER";
        myWebView.getSettings().setUserAgentString(ua);
        SharedPreferences preferences = getSharedPreferences(getString(R.string.proxyConfiguration), Context.MODE_PRIVATE);
        boolean enabled = preferences.getBoolean(getString(R.string.proxyEnable), false);
        if(enabled) {
            String homePageUrl = preferences.getString(getString(R.string.homePage), null);
            CookieManager cookieManager = CookieManager.getInstance();
            String cookie = cookieManager.getCookie(BuildConfig.COOKIE_DOMAIN);
            if (cookie == null) {
                cookie = "";
            }
            // The contains check keeps repeated launches from prepending the pair again; the new
            // value puts the pair in front of any existing cookie text, separated by "; ".
            if (!cookie.contains("SpoofedCountry")) {
                cookie = "SpoofedCountry=" + BuildConfig.SPOOFED_COUNTRY + "; " + cookie;
                cookieManager.setCookie(BuildConfig.COOKIE_DOMAIN, cookie);
            }
            // Without a non-empty home page the view is neither loaded nor registered with the
            // ViewManager.
            if (homePageUrl != null && homePageUrl.length() > 0) {
                // On re-creation the page is not reloaded, since onRestoreInstanceState restores
                // the web view's state; registration still happens on every creation.
                if (savedInstanceState == null) {
                    myWebView.loadUrl(homePageUrl);
                }
                viewManager.registerActiveView(myWebView);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The ViewManager outlives this activity: its views stop following view changes.
        ViewManager viewManager = ProxyBrowserApplication.getInstance().getViewManager();
        viewManager.removeListener(this);
        // findViewById returns the same toolbar and tab strip registered in onCreate, so the
        // ViewManager drops exactly those.
        viewManager.removeNavigationListener(findViewById(R.id.navigationToolbar));
        viewManager.removeListener(findViewById(R.id.buttonsLayouts));
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ConstraintLayout webViewLayout = findViewById(R.id.webviewContainer);
        // Saves state for every ProxyWebView in the container, though viewChanged leaves only one
        // there.
        for(int i = 0; i < webViewLayout.getChildCount(); i++) {
            View childView = webViewLayout.getChildAt(i);
            if (childView instanceof ProxyWebView) {
                ((ProxyWebView) childView).saveState(outState);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        ConstraintLayout webViewLayout = findViewById(R.id.webviewContainer);
        for(int i = 0; i < webViewLayout.getChildCount(); i++) {
            View childView = webViewLayout.getChildAt(i);
            if (childView instanceof ProxyWebView) {
                ((ProxyWebView) childView).restoreState(savedInstanceState);
            }
        }
    }

    @Override
    public void viewChanged(ProxyWebView newView) {
        ConstraintLayout webViewLayout = findViewById(R.id.webviewContainer);
        // Only child 0 counts as the current view, as viewChanged always inserts at index 0.
        View currentView = webViewLayout.getChildAt(0);
        if(currentView == newView){
            return;
        }
        if(currentView != null){
            webViewLayout.removeView(currentView);
        }
        // A view may have only one parent, so it is detached from any previous container first;
        // addView would throw otherwise.
        if(newView.getParent() != null){
            ((ViewGroup)newView.getParent()).removeView(newView);
        }
        webViewLayout.addView(newView, 0);
    }

    @Override
    public void viewRemoved(ProxyWebView removedView) {

    }
}

/*
 * On click, loads the saved home page into the current web view, but only when the stored
 * preferences mark the proxy as enabled and a home page is set.
 */
package proxy.browser.app.ui.listeners.button;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import proxy.browser.app.ProxyBrowserApplication;
import proxy.browser.app.R;
import proxy.browser.app.ui.views.ProxyWebView;

public class HomeClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
        ProxyWebView webView = ProxyBrowserApplication.getInstance().getViewManager().getCurrentView();

        if(webView != null){
            SharedPreferences sp =  v.getContext().getSharedPreferences(v.getContext().getString(R.string.proxyConfiguration), Context.MODE_PRIVATE);

            if (sp.getBoolean(v.getContext().getString(R.string.proxyEnable),false)) {
                String homePage = sp.getString(v.getContext().getString(R.string.homePage), "");

                // An unset home page reads as the empty default here, so it leaves the view
                // untouched.
                if(homePage.length() > 0) {
                    webView.loadUrl(homePage);
                }
            }
        }

    }
}

/*
 * On click, steps the current web view back one history entry; nothing happens when no view is
 * current or there is nothing to go back to.
 */
package proxy.browser.app.ui.listeners.button;

import android.view.View;

import proxy.browser.app.ProxyBrowserApplication;
import proxy.browser.app.ui.views.ProxyWebView;

public class BackClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
        ProxyWebView webView = ProxyBrowserApplication.getInstance().getViewManager().getCurrentView();

        if(webView != null && webView.canGoBack()) {
            webView.goBack();
        }

    }
}

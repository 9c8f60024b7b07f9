/*
 * Reloads the current web view when the button is clicked; with no current view the click is
 * ignored.
 */
package proxy.browser.app.ui.listeners.button;

import android.view.View;

import proxy.browser.app.ProxyBrowserApplication;
import proxy.browser.app.ui.views.ProxyWebView;

public class RefreshClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
        ProxyWebView webView = ProxyBrowserApplication.getInstance().getViewManager().getCurrentView();

        if(webView != null){
            webView.reload();
        }

    }
}

package proxy.browser.app.events.listeners;

import java.util.EventListener;

import proxy.browser.app.ui.views.ProxyWebView;

/**
 * Defines a need to get triggered when the view changes or is removed.
 */

public interface ViewChangeListener extends EventListener {
    void viewChanged(final ProxyWebView webView);

    void viewRemoved(final ProxyWebView webView);
}

package proxy.browser.app.events.listeners;

import java.util.EventListener;

import proxy.browser.app.ui.views.ProxyWebView;

/**
 * Defines a need to get triggered when the view to navigate has changed.
 */

public interface NavigationChangeListener extends EventListener {
    void updateNavigation(final ProxyWebView webView);
}

package proxy.browser.app.managers;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import proxy.browser.app.events.helpers.ViewChangeSupport;
import proxy.browser.app.ui.views.ProxyWebView;

/**
 * Manages to add and remove views.
 */

public class ViewManager extends ViewChangeSupport {

    private Map<Integer, ProxyWebView> tabStore = Collections.synchronizedSortedMap(new TreeMap<>());

    private ProxyWebView currentView;

    /**
     * This method sets the current web view and observes registered listeners of this event.
     *
     * @param currentVi web view that is current.
     */
    public void registerActiveView(final ProxyWebView currentVi) {
        if (currentVi != null && currentVi != currentView && currentView != null) {
            currentView.setBackground(true);
        }
        if (currentVi != null) {
            currentVi.setBackground(false);
        }
        this.currentView = currentVi;
        fireChangeViewEvent(currentView);
    }

    /**
     * Tells if the navigation has changed.
     *
     * @param currentVi current view.
     */
    public void triggerUpdateNavigation(final ProxyWebView currentVi) {
        fireNavigationEvent(currentVi);
    }

    /**
     * Deletes the view.
     *
     * @param view web view.
     */
    public void removeView(final ProxyWebView view) {
        fireDeleteViewEvent(view);
    }

    /**
     * Gets the tab store.
     *
     * @return tab store.
     */
    public Map<Integer, ProxyWebView> getTabStore() {
        return tabStore;
    }

    /**
     * Adds the tab to store.
     *
     * @param key tab number.
     * @param vi  view.
     */
    public void addTab(final Integer key, final ProxyWebView vi) {
        tabStore.put(key, vi);
    }

    /**
     * Removes the tab.
     *
     * @param key tab number.
     */
    public void removeTab(final Integer key) {
        tabStore.remove(key);
    }

    /**
     * Gets the current observed view.
     *
     * @return current web view.
     */
    public ProxyWebView getCurrentView() {
        return currentView;
    }
}

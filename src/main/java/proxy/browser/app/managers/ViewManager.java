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
     * @param view web view that is current.
     */
    public void registerActiveView(final ProxyWebView view) {
        if (view != null && view != currentView && currentView != null) {
            currentView.setBackground(true);
        }
        if (view != null) {
            view.setBackground(false);
        }
        this.currentView = view;
        fireChangeViewEvent(currentView);
    }

    /**
     * Tells if the navigation has changed.
     *
     * @param view current view.
     */
    public void triggerUpdateNavigation(final ProxyWebView view) {
        fireNavigationEvent(view);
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
     * @param view view.
     */
    public void addTab(final Integer key, final ProxyWebView view) {
        tabStore.put(key, view);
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

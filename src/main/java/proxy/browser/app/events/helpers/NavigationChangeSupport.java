package proxy.browser.app.events.helpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import proxy.browser.app.events.listeners.NavigationChangeListener;
import proxy.browser.app.ui.views.ProxyWebView;

/**
 * Support class that provide ability to operate with change URL events.
 */
public class NavigationChangeSupport {

    /**
     * List of listeners of navigation change events.
     */
    private List<NavigationChangeListener> listeners;

    /**
     * Adds the specified navigation change listener to receive events over time. If listener is null, no exception
     * is thrown and no action performed.
     *
     * @param listener the listener to add
     */
    public synchronized void addNavigationListener(NavigationChangeListener listener) {
        if (listener == null) {
            return;
        }
        if (listeners == null) {
            listeners = new ArrayList<>();
        }

        // Duplicates by equals() are ignored, so each listener is notified once per event.
        if (!listeners.contains(listener)) {
            final int index = listeners.size();

            // Copy-on-write: a new array is built and the field is replaced. A list already handed
            // to fireNavigationEvent is never changed by add or remove.
            final NavigationChangeListener[] oldListeners = listeners.toArray(new NavigationChangeListener[listeners.size()]);
            final NavigationChangeListener[] tmp = new NavigationChangeListener[index + 1];

            // The new listener goes last, so notification follows registration order.
            tmp[index] = listener;
            if (index > 0) {
                System.arraycopy(oldListeners, 0, tmp, 0, index);
            }
            // Arrays.asList is fixed-size. The list must always be replaced, never added to in
            // place.
            listeners = Arrays.asList(tmp);

        }
    }

    /**
     * Remove the specified navigation change listener.  If listener is null, no exception is thrown and no action is performed.
     *
     * @param listener the listener to remove
     */
    public synchronized void removeNavigationListener(NavigationChangeListener listener) {
        if (listener == null) {
            return;
        }
        if (listeners == null || listeners.size() == 0) {
            return;
        }

        if (!listeners.contains(listener)) {
            return;
        }
        final NavigationChangeListener[] oldListeners = listeners.toArray(new NavigationChangeListener[listeners.size()]);

        for (int i = 0; i < oldListeners.length; i++) {
            if (listener.equals(oldListeners[i])) {
                int newLength = oldListeners.length - 1;
                if (newLength > 0) {
                    NavigationChangeListener[] tmp = new NavigationChangeListener[newLength];
                    System.arraycopy(oldListeners, 0, tmp, 0, i);
                    // Removing index 1 from [a, b, c]: the first copy takes [a], and this one
                    // copies newLength - i = 1 element (c) into slot 1, giving [a, c].
                    System.arraycopy(oldListeners, i + 1, tmp, i, newLength - i);
                    listeners = Arrays.asList(tmp);
                } else {
                    // Removing the last listener leaves an empty list, not null.
                    listeners = new ArrayList<>();
                }
                break;
            }
        }
    }

    /**
     * Fire navigation event to all registered listeners.
     *
     * @param webView web view which URL is changed
     */
    protected void fireNavigationEvent(ProxyWebView webView) {
        // Listeners run on the caller's thread in list order. An exception from one stops the ones
        // after it.
        if (null != listeners && listeners.size() > 0) {
            for (NavigationChangeListener s : listeners) {
                s.updateNavigation(webView);
            }
        }
    }

}

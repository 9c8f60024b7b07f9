package proxy.browser.app.events.helpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import proxy.browser.app.events.listeners.ViewChangeListener;
import proxy.browser.app.ui.views.ProxyWebView;

/**
 * Support class that provide ability to operate with view change events.
 */
public class ViewChangeSupport extends NavigationChangeSupport {

    /**
     * List of listeners of views changes.
     */
    private List<ViewChangeListener> listeners;

    /**
     * Adds the specified view change listener to receive events over time. If listener is null, no exception
     * is thrown and no action performed.
     *
     * @param listener the listener to add
     */
    public synchronized void addListener(ViewChangeListener listener) {
        if (listener == null) {
            return;
        }
        if (listeners == null) {
            listeners = new ArrayList<>();
        }

        // Duplicates by equals() are ignored.
        if (!listeners.contains(listener)) {
            final int index = listeners.size();

            // Copy-on-write: with two listeners, index is 2, tmp has length 3, the two old entries
            // are copied, and the new one goes to tmp[2]. The published list is never changed in
            // place.
            final ViewChangeListener[] oldListeners = listeners.toArray(new ViewChangeListener[listeners.size()]);
            final ViewChangeListener[] tmp = new ViewChangeListener[index + 1];

            tmp[index] = listener;
            if (index > 0) {
                System.arraycopy(oldListeners, 0, tmp, 0, index);
            }
            // Arrays.asList is fixed-size, so later changes replace the list instead of modifying
            // it.
            listeners = Arrays.asList(tmp);

        }
    }

    /**
     * Remove the specified view change listener. If listener is null, no exception is thrown and no action is performed.
     *
     * @param listener the listener to remove
     */
    public synchronized void removeListener(ViewChangeListener listener) {
        if (listener == null) {
            return;
        }
        if (listeners == null || listeners.size() == 0) {
            return;
        }

        if (!listeners.contains(listener)) {
            return;
        }
        final ViewChangeListener[] oldListeners = listeners.toArray(new ViewChangeListener[listeners.size()]);

        for (int i = 0; i < oldListeners.length; i++) {
            if (listener.equals(oldListeners[i])) {
                int newLength = oldListeners.length - 1;
                if (newLength > 0) {
                    ViewChangeListener[] tmp = new ViewChangeListener[newLength];
                    System.arraycopy(oldListeners, 0, tmp, 0, i);
                    // Closes the gap at i. For [a, b, c] with i = 0 the first copy takes nothing,
                    // and this one copies 2 elements, giving [b, c].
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
     * Notify listeners that the view changed to the provided web view.
     *
     * @param newWebView Web view that replaces current one.
     */
    protected void fireChangeViewEvent(ProxyWebView newWebView) {
        // Not synchronized. It iterates whichever list the field held when the loop began, so
        // concurrent add or remove does not disturb it.
        if (null != listeners && listeners.size() > 0) {
            for (ViewChangeListener s : listeners) {
                s.viewChanged(newWebView);
            }
        }
    }

    /**
     * Notify listeners that the web view was removed.
     *
     * @param webView Web view that is removed.
     */
    protected void fireDeleteViewEvent(ProxyWebView webView) {
        // Shares the same listener list and order as fireChangeViewEvent. An exception from one
        // listener stops the rest.
        if (null != listeners && listeners.size() > 0) {
            for (ViewChangeListener s : listeners) {
                s.viewRemoved(webView);
            }
        }
    }
}

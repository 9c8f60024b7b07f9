package proxy.browser.app.events.listeners;

/**
 * An event model to receive the callback of page load completion.
 */

public interface PageLoadCompletedListener {
    void pageLoadCompleted();
}

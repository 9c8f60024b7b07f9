/*
 * Drives MainActivity and AuditLogActivity under Robolectric after writing the values the start
 * screen would save into shared preferences, then checks the toolbar, tabs, web view clients and
 * error logs through their shadows. Each test builds its activity with open, which also sets the
 * application's whitelist. Views are reached by id, and toolbar buttons by the type of their click
 * listener. Navigation is simulated by pushing a history entry and passing a request through the
 * web view client, because that request is what updates the toolbar state. The main looper is
 * advanced with idle so that posted transitions finish before sizes are checked.
 */
package proxy.browser.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import proxy.browser.app.activities.AuditLogActivity;
import proxy.browser.app.activities.MainActivity;
import proxy.browser.app.configuration.error.ErrorMessage;
import proxy.browser.app.managers.ViewManager;
import proxy.browser.app.ui.listeners.button.BackClickListener;
import proxy.browser.app.ui.listeners.button.ForwardClickListener;
import proxy.browser.app.ui.listeners.button.HomeClickListener;
import proxy.browser.app.ui.listeners.button.RefreshClickListener;
import proxy.browser.app.ui.listeners.menu.PopupClickListener;
import proxy.browser.app.ui.tab.NavigationContainer;
import proxy.browser.app.ui.tab.NavigationTab;
import proxy.browser.app.ui.views.ProxyWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 5 to 12: the browser screen, its toolbar, tabs and web view, and the audit log. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

    /**
     * Its host matches the whitelist that open sets, so requests for this page and its subpaths
     * pass the web view client.
     */
    private static final String HOME = "https://home.example/";

    /**
     * This is the same preference file and the same keys that the activities read. Values written
     * here are what MainActivity sees when it is created and, for later edits, when a button is
     * clicked.
     */
    private static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("proxyConfiguration", Context.MODE_PRIVATE);
    }

    /** Opens MainActivity as SplashActivity leaves it: the proxy enabled or not, home page, host and support address stored. */
    private static ActivityController<MainActivity> open(boolean proxyEnabled) {
        // commit writes synchronously, so the values are stored before the activity is built.
        preferences().edit().putBoolean("proxyEnable", proxyEnabled).putString("homePage", HOME)
                .putString("proxyHost", "proxy.example").putInt("proxyPort", 3129)
                .putString("supportEmail", "help@home.example").commit();
        // The start screen does not run here, so the whitelist it would load is set directly on
        // the application's validator.
        ProxyBrowserApplication.getInstance().getWhitelistValidator().setWhitelist(Collections.singleton("home\\.example"));
        // setup takes the activity through create, start and resume, so the home page load has
        // already been requested when it returns.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        if (proxyEnabled) {
            // Adds the home page to the shadow's history so that, after a later page, going back
            // lands on it and canGoBack holds.
            shadowOf(browser(controller.get())).pushEntryToHistory(HOME);
        }
        idle();
        return controller;
    }

    /** Runs the main looper, with its clock, past the toolbar's and tab strip's transitions. */
    private static void idle() {
        // Advances the paused main looper's clock by one second and runs every task that falls due
        // by then, including delayed animation frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static ViewManager viewManager() {
        return ProxyBrowserApplication.getInstance().getViewManager();
    }

    private static ProxyWebView browser(MainActivity main) {
        return main.findViewById(R.id.my_browser);
    }

    /**
     * Finds a button by the class of its click listener rather than by id. If no toolbar child has
     * such a listener, it throws an AssertionError that names the listener.
     */
    private static ImageButton toolbarButton(MainActivity main, Class<?> listener) {
        ViewGroup toolbar = main.findViewById(R.id.navigationToolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View.OnClickListener onClick = shadowOf(toolbar.getChildAt(i)).getOnClickListener();
            if (listener.isInstance(onClick)) {
                return (ImageButton) toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("No toolbar button with " + listener.getSimpleName());
    }

    /**
     * Returns the drawable resource id that the image was created from, so active and plain icons
     * compare as R.drawable ids.
     */
    private static int imageOf(ImageButton button) {
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private static WebViewClient client(ProxyWebView view) {
        return shadowOf(view).getWebViewClient();
    }

    private static WebChromeClient chrome(ProxyWebView view) {
        return shadowOf(view).getWebChromeClient();
    }

    /**
     * Builds a main-frame GET with no headers; only the URL varies between calls.
     */
    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** A page that the view loads enters its history; navigation events come from its allowed requests. */
    private static void navigate(ProxyWebView view, String url) {
        shadowOf(view).pushEntryToHistory(url);
        // A null response means the client let the request through, while a refused host gets a
        // text response. The assertion therefore also proves that the URL is allowed.
        assertNull(client(view).shouldInterceptRequest(view, request(url)));
    }

    @Test
    public void browserOpensTheHomePageThroughTheMarkedViewAndKeepsItsState() {
        ActivityController<MainActivity> controller = open(true);
        ProxyWebView view = browser(controller.get());

        // A positive height shows that the toolbar has been laid out open.
        assertTrue(controller.get().findViewById(R.id.navigationToolbar).getHeight() > 0);
        assertEquals(HOME, shadowOf(view).getLastLoadedUrl());
        assertTrue(view.getSettings().getUserAgentString().endsWith(" PROXYBROWSER"));
        assertTrue(CookieManager.getInstance().getCookie(BuildConfig.COOKIE_DOMAIN).contains("SpoofedCountry=AU"));
        assertSame(view, viewManager().getCurrentView());
        // With one web view, the tab strip holds a single tab.
        assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.buttonsLayouts)).getChildCount());

        navigate(view, HOME + "next");
        MainActivity destroyed = controller.get();
        // recreate destroys the activity and builds a new one from its saved state.
        controller.recreate();
        // The new activity's view comes back on the last page with its history, and the view
        // manager now points at it. The old view is left in the destroyed activity's container.
        ProxyWebView restored = browser(controller.get());
        assertEquals(HOME + "next", restored.getUrl());
        assertTrue(restored.canGoBack());
        assertSame(restored, viewManager().getCurrentView());
        assertSame(view, ((ViewGroup) destroyed.findViewById(R.id.webviewContainer)).getChildAt(0));
    }

    @Test
    public void browserLoadsNothingWhileTheProxyIsDisabled() {
        // With proxyEnable false, the activity must load nothing, register no current view and add
        // no tab.
        MainActivity main = open(false).get();

        assertNull(shadowOf(browser(main)).getLastLoadedUrl());
        assertNull(viewManager().getCurrentView());
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.buttonsLayouts)).getChildCount());
        // Every toolbar action must do nothing while no view is current; any load would show up as
        // a last loaded URL.
        toolbarButton(main, BackClickListener.class).performClick();
        toolbarButton(main, ForwardClickListener.class).performClick();
        toolbarButton(main, RefreshClickListener.class).performClick();
        toolbarButton(main, HomeClickListener.class).performClick();
        assertNull(shadowOf(browser(main)).getLastLoadedUrl());
    }

    @Test
    public void toolbarButtonsFollowTheCurrentViewsHistory() {
        MainActivity main = open(true).get();
        ProxyWebView view = browser(main);
        ImageButton back = toolbarButton(main, BackClickListener.class);
        ImageButton forward = toolbarButton(main, ForwardClickListener.class);

        // One step on from the home page enables back with its active icon, while forward stays
        // disabled with its plain icon.
        navigate(view, HOME + "next");
        assertTrue(back.isEnabled());
        assertEquals(R.drawable.ic_toolbar_back_active, imageOf(back));
        assertFalse(forward.isEnabled());
        assertEquals(R.drawable.ic_toolbar_forward, imageOf(forward));

        back.performClick();
        assertEquals(HOME, view.getUrl());
        // The toolbar follows the navigation events that requests raise. So the request for the
        // page reached by going back is passed through before the toolbar state is checked.
        client(view).shouldInterceptRequest(view, request(HOME));
        assertFalse(back.isEnabled());
        assertEquals(R.drawable.ic_toolbar_back, imageOf(back));
        assertTrue(forward.isEnabled());
        assertEquals(R.drawable.ic_toolbar_forward_active, imageOf(forward));

        forward.performClick();
        assertEquals(HOME + "next", view.getUrl());
        // Refresh reloads the view once rather than loading a URL.
        toolbarButton(main, RefreshClickListener.class).performClick();
        assertEquals(1, shadowOf(view).getReloadInvocations());
        toolbarButton(main, HomeClickListener.class).performClick();
        assertEquals(HOME, shadowOf(view).getLastLoadedUrl());

        view.loadUrl(HOME + "elsewhere");
        // Turning proxyEnable off after start makes the home button load nothing, which shows the
        // flag is read from preferences on each click. The last load therefore stays the one made
        // just above.
        preferences().edit().putBoolean("proxyEnable", false).commit();
        toolbarButton(main, HomeClickListener.class).performClick();
        assertEquals(HOME + "elsewhere", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void diagnosticsMenuShowsStatusAndHostAndOpensTheAuditLog() {
        MainActivity main = open(true).get();

        toolbarButton(main, PopupClickListener.class).performClick();
        idle();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("Proxy Server: Connected", menu.getAdapter().getItem(0).toString());
        assertEquals("Host: proxy.example:3129", menu.getAdapter().getItem(1).toString());
        assertEquals("Audit Log", menu.getAdapter().getItem(2).toString());
        // Clicking the third row, position 2, starts AuditLogActivity.
        menu.performItemClick(null, 2, 2);
        assertEquals(AuditLogActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void auditLogShowsStatusAndBothLogsAndMailsTheFullLog() {
        ProxyWebView view = browser(open(true).get());
        // The ERROR console message goes to the JavaScript log and the system exception goes to
        // the system log, before the audit log is built to show both.
        chrome(view).onConsoleMessage(new ConsoleMessage("boom", HOME + "app.js", 7, ConsoleMessage.MessageLevel.ERROR));
        ProxyBrowserApplication.getInstance().addSystemException("tunnel down", "ProxyListener", "at somewhere");
        AuditLogActivity log = Robolectric.buildActivity(AuditLogActivity.class).setup().get();
        ViewGroup errorWrapper = log.findViewById(R.id.errorWrapper);

        assertEquals("Proxy Server: Connected", ((TextView) log.findViewById(R.id.connectionStatus)).getText().toString());
        assertEquals("Host: proxy.example:3129", ((TextView) log.findViewById(R.id.hostStatus)).getText().toString());
        assertEquals(view.getSettings().getUserAgentString(), ((TextView) log.findViewById(R.id.userAgentTemp)).getText().toString());
        // Running the looper lets the list lay out, so its first row has a height.
        idle();
        assertTrue(errorWrapper.getChildAt(0).getHeight() > 0);
        // A JavaScript row reads as the message, the source, then "at line:" followed by the line
        // number.
        assertTrue(((TextView) errorWrapper.getChildAt(0)).getText().toString().contains(" boom " + HOME + "app.js at line:7"));
        ((TabLayout) log.findViewById(R.id.tabs)).getTabAt(1).select();
        // The second tab switches the list to system errors, which show their message but not the
        // JavaScript entries or the stack trace.
        String shown = ((TextView) errorWrapper.getChildAt(0)).getText().toString();
        assertTrue(shown.contains(" tunnel down") && !shown.contains("boom") && !shown.contains("at somewhere"));

        // Registers a mail app that accepts SENDTO with the mailto scheme and the default
        // category, so such an intent can resolve to an activity.
        ComponentName mailer = new ComponentName("mail.app", "mail.app.Compose");
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addDataScheme("mailto");
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(log.getPackageManager()).addActivityIfNotPresent(mailer);
        shadowOf(log.getPackageManager()).addIntentFilterForActivity(mailer, mailto);
        Button sendLog = log.findViewById(R.id.sendLog);
        sendLog.performClick();
        Intent mail = shadowOf(log).getNextStartedActivity();
        // The mail goes to the stored support address. Its text starts with the status, holds both
        // logs and the stack trace, and ends with END.
        assertEquals("mailto:help@home.example", mail.getDataString());
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Proxy Server: Connected") && text.contains("boom") && text.contains("tunnel down")
                && text.contains("Stack Trace:") && text.contains("at somewhere") && text.endsWith("END"));

        // Without a stored support address, the button starts nothing.
        preferences().edit().remove("supportEmail").commit();
        sendLog.performClick();
        assertNull(shadowOf(log).getNextStartedActivity());
    }

    @Test
    public void onlyWhitelistedHostsLoadAndFrontViewsDriveTheToolbar() throws Exception {
        MainActivity main = open(true).get();
        ProxyWebView front = browser(main);
        ImageButton back = toolbarButton(main, BackClickListener.class);

        // A host outside the whitelist gets a plain-text response carrying a refusal message
        // instead of being loaded.
        WebResourceResponse refused = client(front).shouldInterceptRequest(front, request("https://other.example/"));
        assertEquals("text/plain", refused.getMimeType());
        assertEquals("You are not allowed to open this URL.", new String(refused.getData().readAllBytes(), "UTF-8"));
        navigate(front, HOME + "next");
        assertTrue(back.isEnabled());

        ProxyWebView other = new ProxyWebView(main);
        // The second view becomes current when it requests focus, and its one-page history
        // disables back. Navigation in the now hidden front view then leaves the toolbar
        // unchanged.
        chrome(other).onRequestFocus(other);
        navigate(other, HOME);
        assertFalse(back.isEnabled());
        navigate(front, HOME + "more");
        assertFalse(back.isEnabled());
        NavigationContainer tabs = main.findViewById(R.id.buttonsLayouts);
        ((NavigationTab) tabs.getChildAt(0)).getChildAt(0).performClick();
        // After the first tab's title is clicked, the front view is current again and its
        // navigation drives back once more.
        navigate(front, HOME + "again");
        assertTrue(back.isEnabled());

        final List<String> answers = new ArrayList<>();
        // Records how each auth request was answered, so the order of outcomes can be checked.
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                answers.add("proceed " + username + ":" + password);
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
        // For a whitelisted host the client shows a sign-in dialog whose custom view holds the
        // user field, then the password field.
        client(front).onReceivedHttpAuthRequest(front, handler, "home.example", "realm");
        AlertDialog signIn = (AlertDialog) ShadowDialog.getLatestDialog();
        ViewGroup fields = (ViewGroup) ((ViewGroup) signIn.findViewById(R.id.custom)).getChildAt(0);
        ((EditText) fields.getChildAt(0)).setText("user");
        ((EditText) fields.getChildAt(1)).setText("secret");
        // The positive button proceeds with the typed values; on the next request, the negative
        // button cancels.
        signIn.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        client(front).onReceivedHttpAuthRequest(front, handler, "home.example", "realm");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // A host outside the whitelist is cancelled at once with no dialog answered, which gives
        // the third entry.
        client(front).onReceivedHttpAuthRequest(front, handler, "other.example", "realm");
        assertEquals(Arrays.asList("proceed user:secret", "cancel", "cancel"), answers);

        // The whitelist is read on each request. After this change the other host passes and the
        // home page is refused.
        ProxyBrowserApplication.getInstance().getWhitelistValidator().setWhitelist(Collections.singleton("other\\.example"));
        assertNull(client(front).shouldInterceptRequest(front, request("https://other.example/")));
        assertNotNull(client(front).shouldInterceptRequest(front, request(HOME)));
        // An empty whitelist lets every host through, so the home page is no longer refused.
        ProxyBrowserApplication.getInstance().getWhitelistValidator().setWhitelist(Collections.<String>emptySet());
        assertNull(client(front).shouldInterceptRequest(front, request(HOME)));
    }

    @Test
    public void tabsFollowTheViewsAndTheStripShowsOnlyForMoreThanOne() {
        MainActivity main = open(true).get();
        ProxyWebView first = browser(main);
        NavigationContainer tabs = main.findViewById(R.id.buttonsLayouts);
        // With one view, the tab strip is collapsed to zero height.
        assertEquals(0, tabs.getHeight());
        // Without a link address (all that a web view here gives) no window is made.
        ProxyWebView opener = new ProxyWebView(main) {
            @Override
            public Handler getHandler() {
                return new Handler(Looper.getMainLooper());
            }
        };
        // Returning false tells the web view that no window was opened.
        assertFalse(chrome(opener).onCreateWindow(opener, false, true, Message.obtain()));

        ProxyWebView second = new ProxyWebView(main);
        // Requesting focus adds a tab for the view and puts the view in the container in place of
        // the first.
        chrome(second).onRequestFocus(second);
        idle();
        assertEquals(2, tabs.getChildCount());
        assertTrue(tabs.getHeight() > 0);
        assertSame(second, ((ViewGroup) main.findViewById(R.id.webviewContainer)).getChildAt(0));
        NavigationTab secondTab = (NavigationTab) tabs.getChildAt(1);
        TextView secondTitle = (TextView) secondTab.getChildAt(0);

        second.loadUrl(HOME + "page");
        // When a page finishes, the tab's title shows its URL.
        client(second).onPageFinished(second, HOME + "page");
        assertEquals(HOME + "page", secondTitle.getText().toString());

        ProxyWebView third = new ProxyWebView(main);
        chrome(third).onRequestFocus(third);
        NavigationTab firstTab = (NavigationTab) tabs.getChildAt(0);
        // Clicking a tab's title, its first child, makes that tab's view current and shown.
        firstTab.getChildAt(0).performClick();
        assertSame(first, viewManager().getCurrentView());
        assertSame(first, ((ViewGroup) main.findViewById(R.id.webviewContainer)).getChildAt(0));
        ((NavigationTab) tabs.getChildAt(2)).getChildAt(1).performClick();
        // The close control, each tab's second child, removed the third tab and left the current
        // view alone.
        assertEquals(2, tabs.getChildCount());
        assertSame(first, viewManager().getCurrentView());

        // Closing the tab of the current view removes that tab and makes the remaining view
        // current. With one tab left, the strip collapses again.
        firstTab.getChildAt(1).performClick();
        idle();
        assertEquals(1, tabs.getChildCount());
        assertSame(secondTab, tabs.getChildAt(0));
        assertSame(second, viewManager().getCurrentView());
        assertEquals(0, tabs.getHeight());

        // A tab given no view must not throw.
        new NavigationTab(main).setView(null);
    }

    @Test
    public void consoleErrorsAloneGoToTheJavaScriptLog() {
        ProxyWebView view = browser(open(true).get());
        WebChromeClient chrome = chrome(view);

        // Only the ERROR level is logged and the WARNING and LOG messages are dropped. The line
        // number is kept as text, so 7 becomes "7".
        chrome.onConsoleMessage(new ConsoleMessage("boom", HOME + "app.js", 7, ConsoleMessage.MessageLevel.ERROR));
        chrome.onConsoleMessage(new ConsoleMessage("note", HOME + "app.js", 8, ConsoleMessage.MessageLevel.WARNING));
        chrome.onConsoleMessage(new ConsoleMessage("hello", HOME + "app.js", 9, ConsoleMessage.MessageLevel.LOG));

        List<ErrorMessage> log = ProxyBrowserApplication.getInstance().getErrorHandler().getJavascriptExceptions();
        assertEquals(1, log.size());
        assertEquals("boom", log.get(0).getMessage());
        assertEquals(HOME + "app.js", log.get(0).getSource());
        assertEquals("7", log.get(0).getLineNumber());
    }

    @Test
    public void toolbarHidesWithScrollingAndFullScreenVideoAndProgressIsShown() {
        MainActivity main = open(true).get();
        ProxyWebView view = browser(main);
        View toolbar = main.findViewById(R.id.navigationToolbar);
        ProgressBar progress = main.findViewById(R.id.webViewProgressbar);
        assertTrue(toolbar.getHeight() > 0);

        // A scroll to 20 keeps the toolbar, and 600 collapses it together with the progress bar.
        // Returning to 0 restores the toolbar and a 10-pixel progress bar.
        view.scrollTo(0, 20);
        idle();
        assertTrue(toolbar.getHeight() > 0);
        view.scrollTo(0, 600);
        idle();
        assertEquals(0, toolbar.getHeight());
        assertEquals(0, progress.getHeight());
        view.scrollTo(0, 0);
        idle();
        assertTrue(toolbar.getHeight() > 0);
        assertEquals(10, progress.getHeight());

        View video = new View(main);
        final boolean[] hidden = {false};
        // Showing a full-screen custom view hides the toolbar, makes the web view invisible and
        // adds the custom view to the web view's parent. Hiding it calls the given callback and
        // undoes all three.
        chrome(view).onShowCustomView(video, () -> hidden[0] = true);
        idle();
        assertEquals(0, toolbar.getHeight());
        assertEquals(View.INVISIBLE, view.getVisibility());
        assertSame(view.getParent(), video.getParent());
        chrome(view).onHideCustomView();
        idle();
        assertTrue(hidden[0]);
        assertNull(video.getParent());
        assertTrue(toolbar.getHeight() > 0);
        assertEquals(View.VISIBLE, view.getVisibility());

        // Progress below 100 is shown as given; 100 resets the bar to 0.
        chrome(view).onProgressChanged(view, 40);
        assertEquals(40, progress.getProgress());
        chrome(view).onProgressChanged(view, 100);
        assertEquals(0, progress.getProgress());
    }
}

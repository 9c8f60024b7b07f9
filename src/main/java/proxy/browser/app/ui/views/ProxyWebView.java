/*
 * Builds a web view that loads only the hosts a whitelist validator accepts, and drives the
 * hosting activity's toolbar and progress bar. A WebChromeClient handles progress, full-screen
 * custom views, new windows, focus and JavaScript errors. A WebViewClient tracks page start and
 * finish, answers rejected hosts with a plain-text page and asks the user for HTTP credentials.
 * Many callbacks reach the UI thread through the hosting Activity, and some casts require the
 * context to be an AppCompatActivity and the parent to be a ConstraintLayout. Toolbar size changes
 * all go through updateToolbar, reached from showBar, hideBar and onScrollChanged, which share the
 * direction and animation fields.
 */
package proxy.browser.app.ui.views;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.transition.AutoTransition;
import android.support.transition.TransitionManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import proxy.browser.app.ProxyBrowserApplication;
import proxy.browser.app.R;
import proxy.browser.app.configuration.error.ErrorMessage;
import proxy.browser.app.events.listeners.PageLoadCompletedListener;

public class ProxyWebView extends WebView {

    private static final String TAG = "ProxyWebView";
    /**
     * Running total of vertical scroll deltas in the current direction; it is reset when the
     * direction flips or after a toolbar change.
     */
    private int direction = 0;
    /**
     * Set by onPageStarted and cleared by onPageFinished and updateToolbar; while true,
     * onScrollChanged starts no toolbar change.
     */
    private boolean animation = false;
    /**
     * Starts true, so the first onPageStarted of each view shows the toolbar once and then clears
     * it.
     */
    private boolean newTab = true;
    /**
     * When true, allowed requests from this view do not trigger navigation toolbar updates.
     */
    private boolean background = false;
    private PageLoadCompletedListener listener;

    public ProxyWebView(Context context) {
        super(context);
        init();
    }

    public ProxyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProxyWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ProxyWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Installs both clients, then the settings; every constructor calls it.
     */
    private void init() {
        this.setWebChromeClient(new WebChromeClient() {
            // Hold the full-screen view and its callback between onShowCustomView and
            // onHideCustomView; a null mCustomView means nothing is shown.
            private View mCustomView;
            private WebChromeClient.CustomViewCallback mCustomViewCallback;

            @Override
            public void onProgressChanged(WebView webview, int progress) {
                super.onProgressChanged(webview, progress);

                Context context = webview.getContext();

                if (context instanceof Activity) {
                    final Activity activity = (Activity) context;

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Looks up the progress bar in the activity on each call, so the
                            // layout must contain webViewProgressbar.
                            ProgressBar pb = activity.findViewById(R.id.webViewProgressbar);
                            pb.setProgress(progress);
                            // At 100 the bar is emptied straight away, so a finished load leaves
                            // no bar visible.
                            if (progress == 100) {
                                pb.setProgress(0);
                            }

                        }
                    });
                }

            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Hides the toolbar and progress bar before the full-screen view is added, with a
                // forced layout pass.
                hideBar(ProxyWebView.this, true);

                // The web view's parent must be a ConstraintLayout, or this cast throws.
                ConstraintLayout rootLayout = (ConstraintLayout) ProxyWebView.this.getParent();

                mCustomView = view;
                mCustomViewCallback = callback;
                // ConstraintSet needs every child of the layout to have an id.
                view.setId(View.generateViewId());
                // Copying the web view's layout params starts the custom view at the web view's
                // size before constraints are applied.
                rootLayout.addView(view, new ConstraintLayout.LayoutParams(ProxyWebView.this.getLayoutParams()));

                ConstraintSet set = new ConstraintSet();
                set.clone(rootLayout);
                // Pinning all four edges to the parent makes the custom view fill the root layout.
                set.connect(view.getId(), ConstraintSet.LEFT, ConstraintLayout.LayoutParams.PARENT_ID, ConstraintSet.LEFT, 0);
                set.connect(view.getId(), ConstraintSet.RIGHT, ConstraintLayout.LayoutParams.PARENT_ID, ConstraintSet.RIGHT, 0);
                set.connect(view.getId(), ConstraintSet.TOP, ConstraintLayout.LayoutParams.PARENT_ID, ConstraintSet.TOP, 0);
                set.connect(view.getId(), ConstraintSet.BOTTOM, ConstraintLayout.LayoutParams.PARENT_ID, ConstraintSet.BOTTOM, 0);
                set.applyTo(rootLayout);

                // INVISIBLE rather than GONE keeps the web view's place in the layout for when the
                // custom view is removed.
                ProxyWebView.this.setVisibility(View.INVISIBLE);


                rootLayout.bringToFront();
            }

            @Override
            public void onHideCustomView() {
                // Guards against a hide call with no custom view shown.
                if (mCustomView == null)
                    return;

                mCustomView.setVisibility(View.INVISIBLE);
                ((ViewGroup) ProxyWebView.this.getParent()).removeView(mCustomView);
                mCustomView = null;
                // Tells the web view that full screen has ended, after the view is removed and the
                // field cleared.
                mCustomViewCallback.onCustomViewHidden();
                showBar(ProxyWebView.this, true);
                ProxyWebView.this.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {
                // requestFocusNodeHref puts the focused link's address into this message's data
                // under "url".
                Message clickHandlerMessage = view.getHandler().obtainMessage();
                view.requestFocusNodeHref(clickHandlerMessage);

                String url = clickHandlerMessage.getData().getString("url");
                if (url != null && url.length() > 0) {
                    Log.d(TAG, "We should open a new window(activity) with URL: " + url);
                    // The new view takes the old view's id and layout params, so it can be placed
                    // where the opener was.
                    ProxyWebView newWebView = new ProxyWebView(view.getContext());
                    newWebView.setId(view.getId());
                    newWebView.setLayoutParams(view.getLayoutParams());

                    // Handing the view to the transport and sending resultMsg lets the page's new
                    // window load into it.
                    WebViewTransport transport = (WebViewTransport) resultMsg.obj;
                    transport.setWebView(newWebView);
                    resultMsg.sendToTarget();

                    // Registers the new view as the active one with the view manager.
                    triggerUpdateViewEvent(newWebView, view.getContext());
                    return true;
                }
                // Without a link address no window is made, and the web view is told so.
                return false;
            }

            @Override
            public void onRequestFocus(WebView view) {
                super.onRequestFocus(view);

                // Marks the focused view as active, then shows the toolbar without forcing a
                // layout pass.
                triggerUpdateViewEvent(view, view.getContext());

                if (view instanceof ProxyWebView) {
                    showBar(view, false);
                }
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {


                ConsoleMessage.MessageLevel messageLevel = consoleMessage.messageLevel();
                // Only ERROR-level console messages are recorded; all others just go to the
                // default handling.
                if (messageLevel == ConsoleMessage.MessageLevel.ERROR) {
                    ErrorMessage errorMessage = new ErrorMessage();
                    errorMessage.setMessage(consoleMessage.message());
                    errorMessage.setSource(consoleMessage.sourceId());
                    // The line number is stored as text, with the current time as the error date.
                    errorMessage.setLineNumber(String.valueOf(consoleMessage.lineNumber()));
                    errorMessage.setExceptionDate(new Date());
                    ProxyBrowserApplication.getInstance().getErrorHandler().appendJavascriptError(errorMessage);

                }

                // Returns the default result, so recording an error does not change how the
                // console message is handled.
                return super.onConsoleMessage(consoleMessage);
            }

            // The cast inside requires the view to be a ProxyWebView, and nothing runs when the
            // context is not an Activity.
            private void triggerUpdateViewEvent(WebView view, Context context) {
                if (context instanceof Activity) {
                    final Activity activity = (Activity) context;

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ProxyBrowserApplication.getInstance().getViewManager().registerActiveView((ProxyWebView) view);
                        }
                    });
                }
            }
        });
        this.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                super.onPageStarted(webView, url, bitmap);
                Log.i(TAG, "Page Start Loading");
                // Marks a load as running so that scrolling cannot resize the toolbar during it.
                modifyAnimation(webView, true);
                ProxyWebView proxyWebView = (ProxyWebView) webView;
                // Only the first load of a view shows the toolbar; the flag is then cleared.
                if (proxyWebView.isNewTab()) {
                    showBar(webView, false);
                    proxyWebView.setNewTab(false);
                }
            }

            // Sets the view's animation flag on the UI thread.
            private void modifyAnimation(WebView webView, boolean inAnimation) {
                if (webView.getContext() instanceof Activity) {
                    final Activity activity = (Activity) webView.getContext();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ProxyWebView proxyWebView = (ProxyWebView) webView;
                            proxyWebView.setAnimation(inAnimation);
                        }
                    });
                }
            }

            // Calls pageLoadCompleted on the UI thread only when a listener has been set.
            private void notifyListener(WebView webView) {
                if (webView.getContext() instanceof Activity) {
                    final Activity activity = (Activity) webView.getContext();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ProxyWebView view = (ProxyWebView) webView;
                            if (view.getListener() != null) {
                                view.getListener().pageLoadCompleted();
                            }
                        }
                    });
                }
            }

            // Asks the view manager on the UI thread to update navigation for this view;
            // shouldInterceptRequest is called off the UI thread, hence the hop.
            private void triggerNavigation(WebView webView) {
                if (webView.getContext() instanceof Activity) {
                    final Activity activity = (Activity) webView.getContext();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ProxyWebView proxyWebView = (ProxyWebView) webView;
                            ProxyBrowserApplication.getInstance().getViewManager().triggerUpdateNavigation(proxyWebView);

                        }
                    });
                }
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                Log.i(TAG, "Page Loading has been finished");
                // Clears the animation flag so scrolling can move the toolbar again, then notifies
                // the listener.
                modifyAnimation(webView, false);
                notifyListener(webView);

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                // Returning false lets the web view itself load every navigated URL; the host
                // check happens per request below.
                return false;
            }


            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Views that are not ProxyWebView are treated as foreground.
                boolean background = false;
                if (view instanceof ProxyWebView) {
                    ProxyWebView proxyWebView = (ProxyWebView) view;
                    background = proxyWebView.isBackground();
                }

                String restrictionReason = "You are not allowed to open this URL.";
                // The refusal body is built on every request, even when the host turns out to be
                // allowed.
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(restrictionReason.getBytes(StandardCharsets.UTF_8));
                // Every resource request, page or subresource, is checked by host; for example, a
                // page that loads 20 allowed images triggers 20 navigation updates.
                if (ProxyBrowserApplication.getInstance().getWhitelistValidator().validateHost(request.getUrl().getHost())) {
                    // Background views don't drive the navigation toolbar
                    if (!background) {
                        triggerNavigation(view);
                    }
                    // Returning null lets the web view fetch the resource as usual.
                    return null;
                } else {
                    Log.d("RestrictedURL", request.getUrl().getHost());
                    // A rejected host gets the refusal text as a plain-text UTF-8 response instead
                    // of its content.
                    return new WebResourceResponse("text/plain", "UTF-8", byteArrayInputStream);
                }
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, String host, String realm) {
                // A null host or a rejected host cancels the request without showing a dialog.
                if (host != null && ProxyBrowserApplication.getInstance().getWhitelistValidator().validateHost(host)) {
                    // The user gives the credentials: the app holds none of its own.
                    final EditText username = new EditText(view.getContext());
                    username.setHint("Username");
                    final EditText password = new EditText(view.getContext());
                    password.setHint("Password");
                    // Masks the typed password.
                    password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    LinearLayout fields = new LinearLayout(view.getContext());
                    fields.setOrientation(LinearLayout.VERTICAL);
                    fields.addView(username);
                    fields.addView(password);
                    // One listener serves both buttons: only OK proceeds with the typed
                    // credentials, and any other button cancels.
                    DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                handler.proceed(username.getText().toString(), password.getText().toString());
                            } else {
                                handler.cancel();
                            }
                        }
                    };
                    // The dialog cannot be dismissed by tapping outside or pressing back, so the
                    // handler always gets either proceed or cancel.
                    new AlertDialog.Builder(view.getContext()).setTitle("Sign in to " + host).setView(fields)
                            .setPositiveButton(android.R.string.ok, answer).setNegativeButton(android.R.string.cancel, answer)
                            .setCancelable(false).show();
                } else {
                    Log.d("RestrictedURL", String.valueOf(host));
                    // Logs the host text, which is "null" when there is no host, then refuses the
                    // request.
                    handler.cancel();
                }
            }
        });
        // Together with JavaScript window opening below, this makes page requests for new windows
        // reach onCreateWindow.
        this.getSettings().setSupportMultipleWindows(true);
        // A minimum of 1 lets pages use very small font sizes.
        this.getSettings().setMinimumFontSize(1);
        this.getSettings().setMinimumLogicalFontSize(1);
        this.getSettings().setJavaScriptEnabled(true);
        this.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.getSettings().setDomStorageEnabled(true);
        this.getSettings().setAppCacheEnabled(true);
        this.getSettings().setAllowFileAccess(true);
        this.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        this.getSettings().setUseWideViewPort(true);
        this.getSettings().setLoadWithOverviewMode(true);
        // Wide viewport, overview mode and single-column layout fit pages to the screen width.
        this.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
    }

    /**
     * Shows the toolbar at full width and wrapped height, and the progress bar at full width and
     * 10 px high, on the UI thread.
     */
    private void showBar(WebView webView, boolean invalidation) {
        if (webView.getContext() instanceof Activity) {
            final Activity activity = (Activity) webView.getContext();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((ProxyWebView) webView).updateToolbar(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 10, (AppCompatActivity) webView.getContext(), invalidation);
                }
            });
        }
    }

    /**
     * Passes 0 for every toolbar and progress bar dimension; the context must be an
     * AppCompatActivity.
     */
    private void hideBar(WebView webView, boolean invalidation) {
        if (webView.getContext() instanceof Activity) {
            final Activity activity = (Activity) webView.getContext();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((ProxyWebView) webView).updateToolbar(0, 0, 0, 0, (AppCompatActivity) webView.getContext(), invalidation);
                }
            });
        }
    }

    public boolean isBackground() {
        return background;
    }

    public void setBackground(boolean background) {
        this.background = background;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // The context must be an AppCompatActivity, or this cast throws.
        AppCompatActivity appCompatActivity = (AppCompatActivity) this.getContext();

        ActionBar actionBar = appCompatActivity.getSupportActionBar();

        if (actionBar != null) {
            // A positive delta means scrolling further down the page, and a negative one means
            // scrolling back up.
            int delta = t - oldt;
            // Reset the accumulated distance when the scroll direction flips
            if ((delta > 0 && direction < 0) || (delta < 0 && direction > 0)) {
                direction = 0;
            }
            direction += delta;
            // With a 56 px action bar, the toolbar shows after more than 151 px of upward
            // scrolling and hides after more than 86 px of downward scrolling; for example, +40,
            // +40, +10 reaches 90 and hides it.
            if (direction < (-95 - actionBar.getHeight()) && !animation) {
                animation = true;
                updateToolbar(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 10, appCompatActivity, false);
                direction = 0;
            } else if ((direction > 30 + actionBar.getHeight()) && !animation) {
                animation = true;
                updateToolbar(0, 0, 0, 0, appCompatActivity, false);
                direction = 0;
            }
        }

    }

    /**
     * Resizes navigationToolbar and webViewProgressbar inside rootLayout, which the activity's
     * layout must contain along with webviewContainer when invalidate is true.
     */
    public void updateToolbar(int navW, int navH, int proW, int proH, AppCompatActivity activity, boolean invalidate) {

        ConstraintLayout rootLayout = activity.findViewById(R.id.rootLayout);

        ConstraintSet set = new ConstraintSet();
        set.clone(rootLayout);
        set.constrainWidth(R.id.navigationToolbar, navW);
        set.constrainHeight(R.id.navigationToolbar, navH);
        set.constrainWidth(R.id.webViewProgressbar, proW);
        set.constrainHeight(R.id.webViewProgressbar, proH);
        AutoTransition transition = new AutoTransition();
        transition.setDuration(300);
        // The transition must begin before applyTo, so the constraint change animates over 300 ms
        // instead of jumping.
        TransitionManager.beginDelayedTransition(rootLayout, transition);
        set.applyTo(rootLayout);
        // Cleared before returning, so the flag set in onScrollChanged lasts only for this call.
        animation = false;

        // Only the full-screen show and hide paths pass true, forcing both containers to redraw
        // and lay out again.
        if (invalidate) {
            ConstraintLayout webviewContainer = activity.findViewById(R.id.webviewContainer);
            rootLayout.invalidate();
            rootLayout.requestLayout();

            webviewContainer.invalidate();
            webviewContainer.requestLayout();

        }

    }


    public boolean isAnimation() {
        return animation;
    }

    /**
     * Called from modifyAnimation on page start and finish.
     */
    public void setAnimation(boolean animation) {
        this.animation = animation;
    }

    public boolean isNewTab() {
        return newTab;
    }

    public void setNewTab(boolean newTab) {
        this.newTab = newTab;
    }

    public PageLoadCompletedListener getListener() {
        return listener;
    }

    /**
     * Holds one listener; a later call replaces it, and null stops notifications because
     * notifyListener checks for it.
     */
    public void setListener(PageLoadCompletedListener listener) {
        this.listener = listener;
    }
}

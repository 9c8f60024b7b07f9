/*
 * Builds the app's top toolbar from code-made image buttons and keeps the back and forward buttons
 * in step with a web view's history. Each constructor calls init, which creates every button
 * through configureButton and adds them in a fixed order. The navigation side is called through
 * updateNavigation, which hands a non-null web view to navigationButton to enable or disable the
 * two history buttons and swap their icons.
 */
package proxy.browser.app.ui.toolbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;

import proxy.browser.app.R;
import proxy.browser.app.events.listeners.NavigationChangeListener;
import proxy.browser.app.ui.listeners.button.BackClickListener;
import proxy.browser.app.ui.listeners.button.ForwardClickListener;
import proxy.browser.app.ui.listeners.button.HomeClickListener;
import proxy.browser.app.ui.listeners.button.RefreshClickListener;
import proxy.browser.app.ui.listeners.menu.PopupClickListener;
import proxy.browser.app.ui.views.ProxyWebView;

public class NavigationToolbar extends Toolbar implements NavigationChangeListener {


    /**
     * Kept as fields, unlike the other buttons, because navigationButton changes them after init
     * has finished.
     */
    private ImageButton goBackButton;
    private ImageButton forwardButton;

    public NavigationToolbar(Context context) {
        super(context);
        init();
    }

    public NavigationToolbar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NavigationToolbar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Runs from every constructor, so each toolbar gets its full set of buttons exactly once, at
     * creation.
     */
    public void init() {
        int[] attrs = new int[]{R.attr.selectableItemBackground};
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs);
        // Reads the theme's selectableItemBackground drawable id, falling back to 0 when the theme
        // does not define it; the id is read before the array is recycled further down.
        int selectableItemBackground = typedArray.getResourceId(0, 0);

        LayoutParams logoParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        logoParams.setMargins(15, 5, 0, 5);

        // The logo uses the same button builder but is disabled and made non-clickable, so it only
        // shows the image.
        ImageButton logoButton = configureButton(null, logoParams, R.drawable.logo, selectableItemBackground);
        logoButton.setPadding(0, 0, 0, 0);
        logoButton.setEnabled(false);
        logoButton.setClickable(false);

        // One LayoutParams object is shared by home, back, forward and refresh, so a change to it
        // after init would affect all four.
        LayoutParams buttonParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        buttonParams.setMargins(30, 0, 0, 0);

        ImageButton homeButton = configureButton(new HomeClickListener(), buttonParams, R.drawable.ic_toolbar_home, selectableItemBackground);
        goBackButton = configureButton(new BackClickListener(), buttonParams, R.drawable.ic_toolbar_back, selectableItemBackground);
        forwardButton = configureButton(new ForwardClickListener(), buttonParams, R.drawable.ic_toolbar_forward, selectableItemBackground);
        ImageButton refreshButton = configureButton(new RefreshClickListener(), buttonParams, R.drawable.ic_toolbar_refresh, selectableItemBackground);

        LayoutParams diagnosticsParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        diagnosticsParams.gravity = Gravity.END;
        // The listener given here is replaced two lines later, so clicks on this button reach
        // PopupClickListener.
        ImageButton diagnosticsButton = configureButton(new HomeClickListener(), diagnosticsParams, R.drawable.ic_toolbar_diagnostic, selectableItemBackground);
        diagnosticsButton.setPadding(5, 5, 5, 5);
        diagnosticsButton.setOnClickListener(new PopupClickListener());

        typedArray.recycle();

        // Children are added in this order: logo, home, back, refresh, forward, then diagnostics,
        // so refresh sits between back and forward.
        addView(logoButton);

        homeButton.setPadding(10, 0, 10, 0);
        addView(homeButton);

        goBackButton.setPadding(10, 0, 10, 0);
        addView(goBackButton);

        refreshButton.setPadding(10, 0, 10, 0);
        addView(refreshButton);

        forwardButton.setPadding(10, 0, 10, 0);
        addView(forwardButton);

        addView(diagnosticsButton);
    }

    /**
     * A null listener leaves the button without a click handler, which the logo relies on; every
     * button gets an 80 px minimum height and a center-crop image.
     */
    private ImageButton configureButton(View.OnClickListener listener, LayoutParams params, int resourceId, int selectableItemBackground) {
        ImageButton imageButton = new ImageButton(getContext());
        imageButton.setImageResource(resourceId);
        imageButton.setBackgroundResource(selectableItemBackground);
        imageButton.setLayoutParams(params);
        imageButton.setMinimumHeight(80);
        imageButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (listener != null) {
            imageButton.setOnClickListener(listener);
        }
        return imageButton;
    }

    /**
     * Both buttons follow the web view's history. For example, on the first page of a tab
     * canGoBack is false, so back is disabled and shows its plain icon; after one link it becomes
     * enabled with the active icon.
     */
    private void navigationButton(WebView proxyWebView) {

        goBackButton.setEnabled(proxyWebView.canGoBack());
        goBackButton.setClickable(proxyWebView.canGoBack());
        goBackButton.setImageResource(proxyWebView.canGoBack() ? R.drawable.ic_toolbar_back_active : R.drawable.ic_toolbar_back);


        forwardButton.setEnabled(proxyWebView.canGoForward());
        forwardButton.setClickable(proxyWebView.canGoForward());
        forwardButton.setImageResource(proxyWebView.canGoForward() ? R.drawable.ic_toolbar_forward_active : R.drawable.ic_toolbar_forward);
    }

    /**
     * A null web view is ignored and leaves the buttons as they were.
     */
    @Override
    public void updateNavigation(ProxyWebView webView) {
        if (webView != null) {
            navigationButton(webView);
        }
    }
}

/*
 * A single tab in the strip: a title label and a close button laid out horizontally and tied to
 * one ProxyWebView. setView links the tab to its view and registers the tab as the view's
 * page-load listener. The title shows the URL at first and the page title once loading completes.
 * Clicking the title asks the view manager to make the view active, and clicking the close button
 * asks it to remove the view. changeColor recolours both parts to mark the tab active or inactive.
 */
package proxy.browser.app.ui.tab;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import proxy.browser.app.ProxyBrowserApplication;
import proxy.browser.app.R;
import proxy.browser.app.events.listeners.PageLoadCompletedListener;
import proxy.browser.app.ui.views.ProxyWebView;

public class NavigationTab extends LinearLayout implements PageLoadCompletedListener{

    private ImageButton closeButton;
    private ProxyWebView view;
    private TextView title;

    public NavigationTab(Context context) {
        super(context);
        init();
    }

    public NavigationTab(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NavigationTab(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public NavigationTab(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init(){

        // A zero width with weight 1 makes tabs share the strip's width equally.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        params.weight = 1;
        this.setLayoutParams(params);
        this.setOrientation(HORIZONTAL);
        this.setBackgroundResource(R.drawable.tab_border);

        title = new TextView(this.getContext());
        closeButton = new ImageButton(this.getContext());
        closeButton.setImageResource(R.drawable.ic_tab_close);

        if(view != null){
            title.setText(view.getUrl());
        }

        // The close button has a 25-pixel base width plus one share of the leftover space; the
        // title, with zero base width and weight 10, takes ten shares.
        params = new LinearLayout.LayoutParams(25, ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        params.weight = 1;
        params.setMargins(0, 0, 5, 0);

        closeButton.setLayoutParams(params);
        closeButton.setPadding(0,0,5,0);
        closeButton.setBackgroundResource(R.color.colorGrey);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removal runs only when the tab sits in an Activity context, and it is posted
                // through runOnUiThread.
                if (v.getContext() instanceof Activity) {
                    ((Activity) v.getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The view is read at click time, so a view set after init is the one
                            // removed.
                            ProxyBrowserApplication.getInstance().getViewManager().removeView(getView());
                        }
                    });
                }
            }
        });

        params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        params.weight = 10;

        // The typeface is read from the app's assets for each new tab.
        Typeface typeface = Typeface.createFromAsset(this.getContext().getAssets(), "fonts/SourceSansPro-Regular.ttf");
        title.setTypeface(typeface);
        title.setLayoutParams(params);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setBackgroundResource(R.color.colorGrey);
        // A single line keeps long URLs or titles from growing the tab's height.
        title.setMaxLines(1);
        title.setPadding(10,0,0,0);
        title.setTextColor(Color.BLACK);
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getContext() instanceof Activity) {
                    ((Activity) v.getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Like the close button, this reads the view at click time, so the tab
                            // activates whatever view it holds then.
                            ProxyBrowserApplication.getInstance().getViewManager().registerActiveView(getView());
                        }
                    });
                }
            }
        });

        this.addView(title);
        this.addView(closeButton);
    }

    public ProxyWebView getView() {
        return view;
    }

    /**
     * A null view is stored without updating the title or registering a listener.
     */
    public void setView(ProxyWebView view) {
        this.view = view;
        if(view != null){
            title.setText(view.getUrl());
            // Registering as the listener lets pageLoadCompleted replace the URL with the page
            // title.
            this.view.setListener(this);
        }
    }

    @Override
    public void pageLoadCompleted() {
        if(getView() != null) {
            title.setText(getView().getTitle());
        }
    }

    /**
     * Takes a colour resource id rather than a colour value, as with R.color.white and
     * R.color.colorGrey.
     */
    public void changeColor(int color) {
        title.setBackgroundResource(color);
        closeButton.setBackgroundResource(color);
    }

}

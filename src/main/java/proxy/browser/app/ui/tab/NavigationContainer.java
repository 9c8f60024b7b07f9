/*
 * Keeps a strip of NavigationTab children in step with the browser's web views. Each view change
 * finds or creates the tab for the view, highlights it and greys the one before. currentTab holds
 * the highlighted tab, and new tabs are registered with the view manager at their child index. On
 * removal the tab is dropped and a neighbour is made active through the view manager. The strip's
 * size in the root ConstraintLayout is toggled with a short animation, depending on the tab count.
 */
package proxy.browser.app.ui.tab;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.transition.AutoTransition;
import android.support.transition.TransitionManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import proxy.browser.app.ProxyBrowserApplication;
import proxy.browser.app.R;
import proxy.browser.app.events.listeners.ViewChangeListener;
import proxy.browser.app.ui.views.ProxyWebView;

public class NavigationContainer extends LinearLayout implements ViewChangeListener {

    private NavigationTab currentTab;

    public NavigationContainer(Context context) {
        super(context);
    }

    public NavigationContainer(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public NavigationContainer(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public NavigationContainer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void viewChanged(ProxyWebView proxyWebView) {

        // When the view already belongs to the current tab nothing changed, so the visibility
        // check is skipped.
        if(drawTab(proxyWebView)) return;

        modifyVisibility();

    }

    /**
     * Returns true only when currentTab already shows this view; otherwise it moves the highlight
     * to the view's tab and returns false.
     */
    private boolean drawTab(final ProxyWebView proxyWebView){
        if (currentTab!=null && currentTab.getView()!=null && currentTab.getView() == proxyWebView) return true;

        NavigationTab newTab = findTab(proxyWebView);

        if (newTab == null) {
            newTab = createNewTab(proxyWebView);
        }

        setActiveTab(newTab);

        if (currentTab!= null && currentTab.getView() != null) {
            // The old tab is looked up again among the children, so a tab no longer in the strip
            // is skipped by the null check in setInactiveTab.
            setInactiveTab(findTab(currentTab.getView()));
        }

        currentTab = newTab;

        return false;
    }

    // Shows the tab bar once there is more than one tab and collapses it otherwise.
    private void modifyVisibility() {
        // A transition runs only on a change of state; a strip that is already the right size is
        // left alone.
        if (this.getHeight() <= 0 && getChildCount() > 1) {
            updateTabContainer(ViewGroup.LayoutParams.MATCH_PARENT, ConstraintSet.WRAP_CONTENT);
        } else if (this.getHeight() > 0 && getChildCount() <= 1) {
            updateTabContainer(0, 0);
        }
    }

    private void updateTabContainer(int width, int height){
        // The context must be an Activity whose layout has rootLayout, or the cast fails.
        ConstraintLayout rootLayout = ((Activity) getContext()).findViewById(R.id.rootLayout);

        ConstraintSet set = new ConstraintSet();
        // Cloning copies the current constraints, so only the size of buttonsLayouts changes; the
        // 100 ms AutoTransition animates that change when it is applied.
        set.clone(rootLayout);

        set.constrainWidth(R.id.buttonsLayouts, width);
        set.constrainHeight(R.id.buttonsLayouts, height);

        AutoTransition transition = new AutoTransition();
        transition.setDuration(100);

        TransitionManager.beginDelayedTransition(rootLayout, transition);

        set.applyTo(rootLayout);
    }

    private void setActiveTab(NavigationTab activeTab) {
        if(activeTab!= null){
            activeTab.changeColor(R.color.white);
        }
    }

    private void setInactiveTab(NavigationTab oldTab){
        if(oldTab != null) {
            oldTab.changeColor(R.color.colorGrey);
        }
    }

    private NavigationTab createNewTab(ProxyWebView proxyWebView) {
        NavigationTab newTab = new NavigationTab(getContext());
        newTab.setView(proxyWebView);
        addView(newTab);

        // The tab's position in the strip is passed, with its web view, to the view manager's
        // addTab.
        int index =  indexOfChild(newTab);
        ProxyBrowserApplication.getInstance().getViewManager().addTab(index, newTab.getView());
        return newTab;
    }

    private NavigationTab findTab(ProxyWebView proxyWebView) {
        // Matches by reference and returns the first tab holding the view, or null when none does.
        for( int i=0; i < this.getChildCount(); i++){
            View view = this.getChildAt(i);

            if (view instanceof NavigationTab){
                NavigationTab tab = (NavigationTab) view;

                if(tab.getView() == proxyWebView) {
                    return tab;
                }
            }
        }

        return null;
    }

    @Override
    public void viewRemoved(ProxyWebView proxyWebView) {
        NavigationTab tabToRemove = findTab(proxyWebView);

        // Prefer the tab to the right of the removed one, otherwise the one to the left.
        int index = indexOfChild(tabToRemove);
        NavigationTab nextTab = null;

        if(getChildAt(index+1) != null) {
            nextTab = getNavigationTabByIndex(index+1);
        } else if(getChildAt(index-1) != null) {
            nextTab = getNavigationTabByIndex(index-1);
        }

        if (currentTab!=null && currentTab.getView()!=null && currentTab.getView() == proxyWebView) {
            // Clearing currentTab records that the removed view was the active one, which the
            // branch below uses to pick a replacement.
            currentTab = null;
        }

        this.removeView(tabToRemove);

        // If the removed tab was not current, the current one stays and only the strip's
        // visibility needs rechecking. Otherwise the neighbour becomes the active view. When no
        // tab is left, neither branch runs.
        if(nextTab != null && currentTab != null) {
            modifyVisibility();
        } else if(nextTab != null){
            ProxyBrowserApplication.getInstance().getViewManager().registerActiveView(nextTab.getView());
        }

    }


    /**
     * Returns null when the child at that index is missing or is not a NavigationTab.
     */
    private NavigationTab getNavigationTabByIndex(int index){
        View view = getChildAt(index);

        if (view instanceof NavigationTab){
            return (NavigationTab) view;
        }

        return null;
    }

}

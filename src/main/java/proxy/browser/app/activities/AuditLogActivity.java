/*
 * Shows the recorded JavaScript and system errors in two tabs, above a header with proxy status,
 * proxy host and user agent, and lets the user mail the full log. onCreate renders both lists once
 * into two TextViews, attaches only the JavaScript one, and the tab listener calls changeView to
 * swap which view sits inside errorWrapper, re-pinning it with applyConstraints. fillLogComponents
 * formats a list into a shared StringBuilder, in a short form for the screen and a full form with
 * stack traces for the email. initBase reads the proxy preferences and the ViewManager's current
 * view to fill the header and wire the send button.
 */
package proxy.browser.app.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;

import proxy.browser.app.ProxyBrowserApplication;
import proxy.browser.app.R;
import proxy.browser.app.configuration.ConnectionsConstants;
import proxy.browser.app.configuration.error.ErrorMessage;
import proxy.browser.app.ui.views.ProxyWebView;

public class AuditLogActivity extends AppCompatActivity {

    /**
     * One view per tab; at most one of the two is attached to errorWrapper at a time.
     */
    private TextView javascriptExceptions;
    private TextView systemException;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audit_log);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TabLayout tabLayout = findViewById(R.id.tabs);
        // The layout must declare at least two tabs, since getTabAt returns null for a missing
        // index.
        tabLayout.getTabAt(0).setText(R.string.javascript);
        tabLayout.getTabAt(1).setText(R.string.system);
        javascriptExceptions = new TextView(this);
        systemException = new TextView(this);
        // ConstraintSet in applyConstraints needs every child of errorWrapper to have an id.
        javascriptExceptions.setId(View.generateViewId());
        systemException.setId(View.generateViewId());
        javascriptExceptions.setMovementMethod(new ScrollingMovementMethod());
        systemException.setMovementMethod(new ScrollingMovementMethod());
        List<ErrorMessage> jsMessages = ProxyBrowserApplication.getInstance().getErrorHandler().getJavascriptExceptions();
        StringBuilder textMessage = new StringBuilder();
        // The on-screen JavaScript log passes isFullLog false, so stack traces are left out; the
        // system log below also passes isJs false, so it has no source or line fields.
        fillLogComponents(jsMessages, textMessage, true, false);
        javascriptExceptions.setText(textMessage.toString());
        List<ErrorMessage> systemExceptions = ProxyBrowserApplication.getInstance().getErrorHandler().getSystemExceptions();
        // Resets the shared builder; without this the system tab would start with the whole
        // JavaScript log.
        textMessage.setLength(0);
        fillLogComponents(systemExceptions, textMessage, false, false);
        systemException.setText(textMessage.toString());
        initBase();
        ConstraintLayout errorWrapper = findViewById(R.id.errorWrapper);
        // Width and height of 0 mean match-constraints, so the size comes from the constraints set
        // in applyConstraints. Both views share this one params object.
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(0, 0);
        javascriptExceptions.setLayoutParams(params);
        systemException.setLayoutParams(params);
        javascriptExceptions.setBackgroundResource(R.drawable.audit_view_border);
        systemException.setBackgroundResource(R.drawable.audit_view_border);
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/SourceSansPro-Regular.ttf");
        systemException.setTypeface(typeface);
        javascriptExceptions.setTypeface(typeface);
        // Only the JavaScript view is added here, matching the first tab, which is the one shown
        // when the screen opens.
        errorWrapper.addView(javascriptExceptions);
        applyConstraints(javascriptExceptions);
        // Reselecting a tab also calls changeView; this does nothing, because the view changeView
        // would remove is already detached.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                changeView(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                changeView(tab.getPosition());
            }
        });
    }

    /**
     * clone copies the current constraints of errorWrapper's children, so the set only adds the
     * four edge links for tv; with the 0 by 0 params this stretches tv over the whole wrapper, and
     * applyTo writes the result back.
     */
    private void applyConstraints(TextView tv){
        ConstraintSet set = new ConstraintSet();
        ConstraintLayout errorWrapper = findViewById(R.id.errorWrapper);
        set.clone(errorWrapper);
        set.connect(tv.getId(), ConstraintSet.RIGHT, errorWrapper.getId(), ConstraintSet.RIGHT, 0);
        set.connect(tv.getId(), ConstraintSet.TOP, errorWrapper.getId(), ConstraintSet.TOP, 0);
        set.connect(tv.getId(), ConstraintSet.BOTTOM, errorWrapper.getId(), ConstraintSet.BOTTOM, 0);
        set.connect(tv.getId(), ConstraintSet.LEFT, errorWrapper.getId(), ConstraintSet.LEFT, 0);
        set.applyTo(errorWrapper);
    }

    private void changeView(int pos){
        // Swap the currently shown log view for the one of the selected tab
        TextView textView = pos == 1 ? javascriptExceptions : systemException;
        // When the view to remove has no parent, the selected tab's view is already showing, so
        // nothing is swapped.
        if(textView != null && textView.getParent() != null) {
            ViewGroup parent = (ViewGroup) textView.getParent();
            int index = parent.indexOfChild(textView);
            parent.removeView(textView);
            parent.addView(pos == 1 ?  systemException: javascriptExceptions, index);
            applyConstraints(pos == 1 ?  systemException: javascriptExceptions);
        }
    }

    /**
     * Appends to the caller's builder rather than returning text. An empty list adds nothing. Each
     * entry starts with its date in the pattern below and its message; JavaScript entries add
     * source and line and end with a separator, so with the final separator each of them is
     * followed by a blank line.
     */
    private void fillLogComponents(List<ErrorMessage> messages, StringBuilder textMessage, boolean isJs, boolean isFullLog){
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MMM/yyyy:HH:mm:ss");
        for(ErrorMessage message : messages){
            textMessage.append(sdf.format(message.getExceptionDate()));
            textMessage.append(" ");
            textMessage.append(message.getMessage());
            if(isJs) {
                textMessage.append(" ");
                textMessage.append(message.getSource());
                textMessage.append(" at line:");
                textMessage.append(message.getLineNumber());
                textMessage.append(System.getProperty("line.separator"));

            }
            // Stack traces appear only in the full form, and only for entries that have one.
            if(isFullLog && message.getStackTrace() != null) {
                textMessage.append(System.getProperty("line.separator"));
                textMessage.append("Stack Trace:");
                textMessage.append(System.getProperty("line.separator"));
                textMessage.append(message.getStackTrace());
            }
            textMessage.append(System.getProperty("line.separator"));
        }
    }

    /**
     * Builds the status and host lines from the proxy preferences; both strings are also reused by
     * the send button's email body.
     */
    private void initBase(){
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/SourceSansPro-Bold.ttf");
        SharedPreferences preferences = getSharedPreferences(getString(R.string.proxyConfiguration), Context.MODE_PRIVATE);
        boolean enabled = preferences.getBoolean(getString(R.string.proxyEnable), false);
        String connectedStatus = ConnectionsConstants.PROXY + (enabled ? ConnectionsConstants.CONNECTED : ConnectionsConstants.DISCONNECTED);
        SpannableString statusSpannable = new SpannableString(connectedStatus);
        // The split point is one character before the end of the PROXY prefix: with a prefix of
        // length 7, black covers indexes 0 to 5 and the status colour starts at index 6, the
        // prefix's last character.
        statusSpannable.setSpan(new ForegroundColorSpan(Color.BLACK), 0, ConnectionsConstants.PROXY.length()-1, 0);
        statusSpannable.setSpan(new ForegroundColorSpan(enabled ? Color.GREEN : Color.RED), ConnectionsConstants.PROXY.length()-1, statusSpannable.length(), 0);
        TextView connectionStatus = findViewById(R.id.connectionStatus);
        connectionStatus.setText(statusSpannable);
        connectionStatus.setTypeface(typeface);
        connectionStatus.setGravity(Gravity.CENTER_HORIZONTAL);
        connectionStatus.setLines(1);
        // Stays "Not connected" when the proxy is off; only the enabled branch replaces it.
        String hostString = "Not connected";
        SpannableString hostSpannable = new SpannableString(hostString);
        hostSpannable.setSpan(new ForegroundColorSpan(Color.BLACK), 0, hostSpannable.length(), 0);
        if(enabled){
            String host = preferences.getString(getString(R.string.proxyHost), "");
            // A missing port reads as 0, giving "host:0" in the text.
            int port = preferences.getInt(getString(R.string.proxyPort), 0);
            hostString = ConnectionsConstants.HOST+host+":"+Integer.toString(port);
            hostSpannable = new SpannableString(hostString);
            hostSpannable.setSpan(new ForegroundColorSpan(Color.BLACK), 0, hostSpannable.length(), 0);
            // Bold starts one character before the end of the HOST prefix, the same boundary rule
            // as the status colour above.
            hostSpannable.setSpan(new StyleSpan(Typeface.BOLD), ConnectionsConstants.HOST.length()-1, hostSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        TextView hostStatus = findViewById(R.id.hostStatus);
        hostStatus.setGravity(Gravity.CENTER_HORIZONTAL);
        hostStatus.setText(hostSpannable);
        hostStatus.setLines(1);
        hostStatus.setTypeface(typeface);

        // Shows "Unknown" when no view has been registered with the ViewManager.
        ProxyWebView webView = ProxyBrowserApplication.getInstance().getViewManager().getCurrentView();
        String userAgent = webView != null ? webView.getSettings().getUserAgentString() : "Unknown";
        TextView userAgentTextView = findViewById(R.id.userAgentTemp);
        userAgentTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        userAgentTextView.setText(userAgent);

        Button sendEmail = findViewById(R.id.sendLog);
        Typeface buttonTypeface = Typeface.createFromAsset(getAssets(), "fonts/Teko-Regular.ttf");
        sendEmail.setTypeface(buttonTypeface);
        sendEmail.setTextColor(getResources().getColor(R.color.colorDarkGrey));
        // The anonymous listener can capture only final or effectively final locals; hostString is
        // reassigned above, so a final copy is made.
        final String finalHostString = hostString;
        sendEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The support address is read on each click, so a value stored after this screen
                // opened is still used; a null or empty address makes the button do nothing.
                String supportEmail = getSharedPreferences(getString(R.string.proxyConfiguration), Context.MODE_PRIVATE).getString(getString(R.string.supportEmail), null);
                if(supportEmail != null && supportEmail.length() > 0){
                    StringBuilder textMessage = new StringBuilder();
                    textMessage.append(connectedStatus);
                    textMessage.append(System.getProperty("line.separator"));
                    textMessage.append(finalHostString);
                    textMessage.append(System.getProperty("line.separator"));
                    ProxyWebView currentView = ProxyBrowserApplication.getInstance().getViewManager().getCurrentView();
                    textMessage.append(currentView != null ? currentView.getSettings().getUserAgentString() : "Unknown");
                    textMessage.append(System.getProperty("line.separator"));
                    textMessage.append("#Javascript error log: ");
                    textMessage.append(System.getProperty("line.separator"));
                    List<ErrorMessage> jsMessages = ProxyBrowserApplication.getInstance().getErrorHandler().getJavascriptExceptions();
                    fillLogComponents(jsMessages, textMessage, true, true);
                    textMessage.append(System.getProperty("line.separator"));
                    textMessage.append(System.getProperty("line.separator"));
                    textMessage.append("#System error log: ");
                    textMessage.append(System.getProperty("line.separator"));
                    List<ErrorMessage> systemMessages = ProxyBrowserApplication.getInstance().getErrorHandler().getSystemExceptions();
                    // The system log is formatted with isJs true here, so in the email its entries
                    // also carry source and line fields.
                    fillLogComponents(systemMessages, textMessage, true, true);
                    textMessage.append(System.getProperty("line.separator"));
                    textMessage.append("END");
                    // ACTION_SENDTO with a mailto URI targets mail apps only; the resolveActivity
                    // check skips startActivity when no app can handle it, which would otherwise
                    // throw.
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse("mailto:"+supportEmail));
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Exception Log from APP");
                    intent.putExtra(Intent.EXTRA_TEXT, textMessage.toString());
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    }
                }
            }
        });
    }
}

/*
 * Builds and shows a popup menu anchored to the clicked view, describing the proxy state read from
 * shared preferences. Two disabled rows show the connection status, coloured green or red, and the
 * host and port when the proxy is enabled. A third row opens AuditLogActivity. The menu is rebuilt
 * on every click, so it reflects the preferences at that moment.
 */
package proxy.browser.app.ui.listeners.menu;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v7.widget.PopupMenu;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;

import proxy.browser.app.R;
import proxy.browser.app.configuration.ConnectionsConstants;
import proxy.browser.app.activities.AuditLogActivity;

public class PopupClickListener implements View.OnClickListener {
    @Override
    public void onClick(final View v) {

        Context context = v.getContext();

        SharedPreferences sp =  context.getSharedPreferences(context.getString(R.string.proxyConfiguration), Context.MODE_PRIVATE);

        boolean proxyEnable = sp.getBoolean(context.getString(R.string.proxyEnable),false);

        PopupMenu popup = new PopupMenu(context, v);

        String status = ConnectionsConstants.PROXY;
        status += proxyEnable ? ConnectionsConstants.CONNECTED : ConnectionsConstants.DISCONNECTED;

        MenuItem proxyEnableMenuItem = popup.getMenu().add(status);
        // Disabled so the status row cannot be selected.
        proxyEnableMenuItem.setEnabled(false);

        Spannable text = new SpannableString(status);
        // The text up to one character before the end of PROXY is drawn black, and everything from
        // that character on is drawn in the status colour.
        text.setSpan(new ForegroundColorSpan(Color.BLACK),0, ConnectionsConstants.PROXY.length() - 1,  0);
        text.setSpan(new ForegroundColorSpan(proxyEnable ? Color.GREEN : Color.RED),  ConnectionsConstants.PROXY.length() - 1,text.length(),  0);
        proxyEnableMenuItem.setTitle( text );

        String proxyHost = "Not connected";
        if(proxyEnable){
            // With the proxy enabled, the row reads HOST followed by host:port; a missing port
            // shows as 0 and a missing host as empty.
            proxyHost = ConnectionsConstants.HOST + sp.getString(context.getString(R.string.proxyHost), "") + ":" + Integer.toString(sp.getInt(context.getString(R.string.proxyPort), 0));
        }

        MenuItem proxyHostMenuItem = popup.getMenu().add(proxyHost);
        proxyHostMenuItem.setEnabled(false);

        Spannable textHost = new SpannableString( proxyHost );
        textHost.setSpan(new ForegroundColorSpan(Color.BLACK),0, textHost.length(),  0);
        proxyHostMenuItem.setTitle( textHost );

        MenuItem auditLogsMenuItem = popup.getMenu().add("Audit Log");
        auditLogsMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                Intent newActivity = new Intent(v.getContext(), AuditLogActivity.class);
                v.getContext().startActivity(newActivity);

                return true;
            }
        });

        popup.show();
    }
}

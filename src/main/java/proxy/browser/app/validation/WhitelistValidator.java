/*
 * Compiles a set of regular-expression strings into patterns and checks a host name against them,
 * accepting it when any pattern matches the whole host.
 */
package proxy.browser.app.validation;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class WhitelistValidator {

    private static final String TAG = "WhitelistValidator";
    private List<Pattern> compiledExpressions = new ArrayList<>();

    public void setWhitelist(Set<String> whitelist) {
        // A new whitelist replaces the old one.
        compiledExpressions.clear();
        if (whitelist == null || whitelist.size() <= 0)
            return;
        for (String reg : whitelist) {
            try {
                compiledExpressions.add(Pattern.compile(reg));
            } catch (PatternSyntaxException e) {
                // A bad expression is logged and skipped so the rest still apply; if every one
                // fails, the list stays empty and all hosts pass.
                Log.e(TAG, "Can not compile expression: " + reg);
            }
        }
    }

    // An empty whitelist or a missing host lets everything through.
    public boolean validateHost(String host) {
        if (compiledExpressions.size() ==0)
            return true;
        if (host == null || host.length() == 0)
            return true;
        for (Pattern exp : compiledExpressions) {
            Matcher m = exp.matcher(host);
            if (m.matches())
                return true;
        }
        return false;
    }

}

/*
 * Carries the values parsed from the configuration file, together with the proxy host and port
 * that were picked, as plain mutable fields behind getters and setters. Nothing here checks a
 * value or copies a set.
 */
package proxy.browser.app.configuration;

import java.util.Set;

/**
 * Settings read from the configuration file, with the proxy that answered the ping.
 */
public class AppSettings {

    /**
     * Stays false, the Java default, until setEnableProxy is called.
     */
    private boolean enableProxy;

    private String pingUrl;

    private String supportEmail;

    private String homeUrl;

    private String proxyHost;

    /**
     * Zero until set, since an int field has no absent value.
     */
    private int proxyPort;

    /**
     * Null until its setter runs, and getWhitelist then returns null.
     */
    private Set<String> whitelist;

    private Set<String> exclusionList;

    public boolean isEnableProxy() {
        return enableProxy;
    }

    public void setEnableProxy(boolean enableProxy) {
        this.enableProxy = enableProxy;
    }

    public void setPingUrl(String pingUrl) {
        this.pingUrl = pingUrl;
    }

    public String getSupportEmail() {
        return supportEmail;
    }

    public void setSupportEmail(String supportEmail) {
        this.supportEmail = supportEmail;
    }

    public String getHomeUrl() {
        return homeUrl;
    }

    public void setHomeUrl(String homeUrl) {
        this.homeUrl = homeUrl;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public Set<String> getWhitelist() {
        return whitelist;
    }

    /**
     * Stores the caller's set itself, so later changes made through either reference are seen by
     * both.
     */
    public void setWhitelist(Set<String> whitelist) {
        this.whitelist = whitelist;
    }

    public Set<String> getExclusionList() {
        return exclusionList;
    }

    public void setExclusionList(Set<String> exclusionList) {
        this.exclusionList = exclusionList;
    }
}

/*
 * Callback that CustomTabs invokes on its executor thread once per opened URL, when the tab flow
 * ends.
 */
package com.brarotec.oauth.browser;

public interface CustomTabsClosedListener {
    void onCustomTabsClosed();
}

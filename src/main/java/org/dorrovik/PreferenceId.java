/*
 * Key strings for stored settings; GoogleAccount holds the account name used to obtain the sign-in
 * token.
 */
package org.dorrovik;

public abstract class PreferenceId {
    public static final String GoogleAccount = "googleaccount";
    public static final String DeleteScreenshot = "deletescreenshot";
    public static final String ClearClipBoard = "clearclipboard";
}

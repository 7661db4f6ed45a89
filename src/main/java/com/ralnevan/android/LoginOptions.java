/*
 * Four flags passed as one value to LoginDialog.showPage. The constructor sets all four in the
 * order the fields are declared.
 */
package com.ralnevan.android;

/**
 * How LoginDialog.showPage shows a page.
 */
public final class LoginOptions {
	public boolean useTimeout = false;
	public boolean show = false;
	public boolean clearCookie = false;
	public boolean fixPortrait = false;

	public LoginOptions(boolean useTimeout, boolean show, boolean clearCookie, boolean fixPortrait) {
		this.useTimeout = useTimeout;
		this.show = show;
		this.clearCookie = clearCookie;
		this.fixPortrait = fixPortrait;
	}
}

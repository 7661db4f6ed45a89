package com.ralnevan.android.utils;

import android.os.Bundle;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

/**
 * Util class for dealing with URL parameters.
 */
public final class UrlParams {

	public static Bundle parseUrl(final String url) {
		// hack to prevent MalformedURLException
		String modifiedUrl = url.replaceFirst("^ngcore:", "http:");
		Bundle retBundle;
		try {
			URL u = new URL(modifiedUrl);
			retBundle = parseQuery(u.getQuery());
			// Fragment parameters are merged after query parameters, so a key found in both keeps
			// the fragment value.
			retBundle.putAll(parseQuery(u.getRef()));
		} catch (MalformedURLException | IllegalArgumentException e) {
			// A malformed URL or percent escape gives an empty bundle, never null.
			retBundle = new Bundle();
		}
		return retBundle;
	}
	
	private static Bundle parseQuery(final String query) {
		final Bundle params = new Bundle();
		if (query != null) {
			final String array[] = query.split("&");
			for (String parameter : array) {
				// "a=b=c" splits into three parts and is dropped. Both "a" and "a=" give key a
				// with an empty value.
				final String v[] = parameter.split("=");
				if(v.length == 2) {
				    params.putString(URLDecoder.decode(v[0]), URLDecoder.decode(v[1]));
				} else if(v.length == 1) {
				    params.putString(URLDecoder.decode(v[0]), "");
				}
			}
		}
		return params;
	}
}

package com.ralnevan.android.utils;

/**
 * This is a <B>dummy</B> class.
 */
public final class Placeholder {
}

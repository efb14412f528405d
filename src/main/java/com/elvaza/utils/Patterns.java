/*
 * Exposes the platform's web address pattern from this package.
 */
package com.elvaza.utils;

import java.util.regex.Pattern;

public abstract class Patterns {
    public static final Pattern WEB_URL = android.util.Patterns.WEB_URL;
}

/*
 * Sender reads FILES_PATH and PROJECT_ID from these fields to find reports and address them.
 */
package com.torrofen;

import java.io.File;

/**
 * Filled by ErrorAgent.register.
 */
public abstract class StaticVariables {
    public static File FILES_PATH;
    public static String APP_PACKAGE;
    public static String APP_VERSION;
    public static long PROJECT_ID;
}

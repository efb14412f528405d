/*
 * A callback taking no arguments and returning nothing, invoked through call.
 */
package com.elvaza.utils;

public interface SimpleListener {
    void call();
}

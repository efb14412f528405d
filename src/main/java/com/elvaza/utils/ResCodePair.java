package com.elvaza.utils;

/**
 * An emoji's character sequence and the asset name of its image, as SmileHelper lists them.
 */
public class ResCodePair {
    public String res;
    public String code;
}

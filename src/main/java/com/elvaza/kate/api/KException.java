package com.elvaza.kate.api;

/** A server error; getMessage() is the server's text and url the request. */
public class KException extends Exception {
    public int error_code;
    public String captcha_img, captcha_sid, redirect_uri, url;

    public KException(int error_code, String message, String url) {
        super(message);
        this.error_code = error_code;
        this.url = url;
    }
}

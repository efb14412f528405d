package com.elvaza.kate.session;

/**
 * Result of the captcha dialog: exactly one of the two is called.
 */
public interface AnswerListener {
    void onAnswer(String captcha_key);
    void onFailure(String error);
}

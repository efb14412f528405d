package com.elvaza.utils;

/**
 * A server answered with an HTTP code the request did not expect.
 */
public class WrongResponseCodeException extends Exception {
}

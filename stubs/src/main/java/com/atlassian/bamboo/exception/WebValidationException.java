// Stand-in for the Bamboo host: a service refused its input.
package com.atlassian.bamboo.exception;

public class WebValidationException extends Exception {
    public WebValidationException(String message) {
        super(message);
    }
}

/*
 * Receives errors from asynchronous work that has no future to report them.
 */
package com.lormevex.minute;

public interface ExceptionHandler {
    public void handleException(Throwable ex);
}

package com.solnonix.primamedia.app.util;

/**
 * Reports a refused duplicate of a singleton request as status -1 with no body or response; the
 * running request reports the result.
 */
final class FailedResultRunnable implements Runnable {
    final Network.RequestHandler handler;
    FailedResultRunnable(Network.RequestHandler handler) {
        this.handler = handler;
    }
    @Override
    public void run() {
        handler.onResult(-1, null, null);
    }
}

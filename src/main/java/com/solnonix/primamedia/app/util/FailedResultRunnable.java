package com.solnonix.primamedia.app.util;

/**
 * Reports a failure as status -1 with no body or response. -1 is never HTTP_OK, so handlers take
 * their error branch.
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

/*
 * Sends the gesture from GestureBuilder.buildGesture through the accessibility service. Kind 0
 * blocks until the gesture finishes; any other kind sends it without waiting. The blocking form
 * shares gestureLock with the service's gesture callback: pending is raised here, and the callback
 * clears it and wakes the waiter.
 */
package com.welralio.secondfrep;

public final class GestureDispatcher implements Runnable {
    public final int kind;
    public final FingerAccService service;

    public GestureDispatcher(FingerAccService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                final FingerAccService fingerAccService = this.service;
                // pending is raised before dispatch. If the callback clears it before this thread
                // reaches the wait loop, the loop sees false and returns instead of waiting
                // forever.
                fingerAccService.gestureLock.pending = true;
                if (!fingerAccService.dispatchGesture(GestureBuilder.buildGesture(),
                        fingerAccService.gestureCallback, fingerAccService.handler)) {
                    // A refused dispatch brings no callback, so the flag is dropped here to avoid
                    // a wait that would never end.
                    fingerAccService.gestureLock.pending = false;
                    return;
                }
                // Block until the gesture callback clears the flag.
                synchronized (fingerAccService.gestureLock) {
                    try {
                        while (fingerAccService.gestureLock.pending) {
                            fingerAccService.gestureLock.wait();
                        }
                    } catch (InterruptedException ex) {
                    }
                }
                // An interrupt ends the wait silently, and run returns as if the gesture had
                // finished.
                break;
            }
            default: {
                // This form sets no flag and does not wait; the dispatch result is ignored.
                final FingerAccService fingerAccService = this.service;
                fingerAccService.dispatchGesture(GestureBuilder.buildGesture(),
                        fingerAccService.gestureCallback, fingerAccService.handler);
            }
        }
    }
}

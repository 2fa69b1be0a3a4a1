package com.welralio.secondfrep;

/**
 * The root server's input side, as far as the app's code reaches it: the display state that its
 * RotationWatcher keeps current, so that injected touches follow the screen's rotation.
 */
public final class InputInjector {

    public static final class State {
        /** Surface.ROTATION_* of the default display, as last reported. */
        public volatile int rotation;
    }

    public final State state = new State();
}

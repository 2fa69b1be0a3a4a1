package com.welralio.secondfrep;

/**
 * The percent picker of an image's size: its listener hears the percent chosen. Only the listener
 * is in the tree (FingerSelectListener implements it).
 */
public final class StrImagePercentView {

    public interface OnPercentChangeListener {
        void onPercentChanged(int percent);
    }
}

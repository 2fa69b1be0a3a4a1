package com.welralio.secondfrep;

import androidx.fragment.app.Fragment;

/**
 * A section of MainActivity: the list, the macro editor, the settings and the app filter.
 */
public abstract class BaseFragment extends Fragment {

    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /** Handles Back; returns false to let MainActivity go back itself. */
    public boolean onBackPressed() {
        return false;
    }

    /** Reloads what the section shows after the macro list changed. */
    public void refresh() {
    }
}

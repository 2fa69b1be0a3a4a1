/*
 * Handles a click in the rotate dialog. It marks the file's click as handled, copies any rotation
 * and orientation set on the file into AppSettings, and then closes a dialog on the owner. The
 * action code decides what follows: 0 calls dismissDialog. Code 1 calls dismissRotateDialog and
 * then refreshes the active dialog only when one exists, with back turned off. Any other value
 * calls dismissRotateDialog and refreshes the active dialog without that check.
 */
package com.welralio.secondfrep;

import android.view.View;

/**
 * Click listener that stores the chosen rotation and orientation, then continues the owner's dialog flow.
 */
public final class ClickAction implements View.OnClickListener {

    /**
     * Selects the branch in onClick; every value other than 0 and 1 takes the default branch.
     */
    public final int action;
    public final ActionMenuFragment owner;
    public final DVRotateImageFile file;

    public ClickAction(ActionMenuFragment owner, DVRotateImageFile file, int action) {
        super();
        this.action = action;
        this.owner = owner;
        this.file = file;
    }

    @Override
    public void onClick(View view) {
        switch(action) {
            case 0:
                ActionMenuFragment activityContext1 = owner;
                // In every branch the flag is set before any setting is stored or any dialog is
                // dismissed.
                file.clickHandled = true;
                // Rotation and orientation are saved independently; when the file has no value for
                // one of them, that setting is not written.
                if(file.isRotationSet()) {
                    int rotation = file.getResultRotation();
                    AppSettings.setRotation(rotation);
                }
                if(file.isOrientationSet()) {
                    boolean landscape = file.isLandscape();
                    AppSettings.setLandscape(landscape);
                }
                activityContext1.dismissDialog();
                break;
            case 1:
                activityContext1 = owner;
                file.clickHandled = true;
                if(file.isRotationSet()) {
                    int rotation = file.getResultRotation();
                    AppSettings.setRotation(rotation);
                }
                if(file.isOrientationSet()) {
                    boolean landscape = file.isLandscape();
                    AppSettings.setLandscape(landscape);
                }
                activityContext1.dismissRotateDialog();
                // The refresh is skipped when no dialog is active, and allowBack is cleared just
                // before refreshing.
                if(activityContext1.activeDialog != null) {
                    activityContext1.allowBack = false;
                    activityContext1.refreshActiveDialog();
                }
                break;
            default:
                activityContext1 = owner;
                file.clickHandled = true;
                if(file.isRotationSet()) {
                    int rotation = file.getResultRotation();
                    AppSettings.setRotation(rotation);
                }
                if(file.isOrientationSet()) {
                    boolean landscape = file.isLandscape();
                    AppSettings.setLandscape(landscape);
                }
                activityContext1.dismissRotateDialog();
                // Unlike action 1, this refresh runs without checking activeDialog and leaves
                // allowBack unchanged.
                activityContext1.refreshActiveDialog();
                break;
        }
    }
}

/*
 * Confirms the rotate-image dialog for an image that is already decoded. It saves the alt and mode
 * settings if they changed, closes the dialog, and applies the image through the owning fragment,
 * with or without the selected app.
 */
package com.welralio.secondfrep;

import android.view.View;

public final class RotateImageClickListener implements View.OnClickListener {
    public final ActionMenuFragment owner;
    public final DVRotateImageFile dialog;
    public final View anchor;
    public final DecodedImage image;
    public final PageModel.ImageInfo record;

    public RotateImageClickListener(ActionMenuFragment owner, DVRotateImageFile dialog, View anchor, DecodedImage image, PageModel.ImageInfo record) {
        this.owner = owner;
        this.dialog = dialog;
        this.anchor = anchor;
        this.image = image;
        this.record = record;
    }

    @Override
    public final void onClick(View view) {
        ActionMenuFragment owner = this.owner;
        DVRotateImageFile dialog = this.dialog;
        // clickHandled makes the confirm act only once; later clicks on the same dialog return at
        // once.
        if (!dialog.clickHandled) {
            dialog.clickHandled = true;
            // Settings are written only when the user changed them in the dialog.
            if (dialog.isAltChanged()) {
                AppSettings.setAltFlag(dialog.isAltChecked());
            }

            // The selected app is read before the dialog is dismissed below.
            Selections.AppRef appRef = dialog.getSelectedApp();
            if (dialog.isModeChanged()) {
                // The mode flag is true exactly when an app is selected.
                AppSettings.setModeFlag(appRef != null);
            }

            owner.dismissRotateDialog();
            View anchor = this.anchor;
            DecodedImage image = this.image;
            PageModel.ImageInfo record = this.record;
            if (appRef != null) {
                owner.applyImageWithApp(anchor, image, appRef, record);
            } else {
                owner.applyImage(anchor, image, record);
            }

            // If another dialog is still open, back is disabled and that dialog is refreshed.
            if (owner.activeDialog != null) {
                owner.allowBack = false;
                owner.refreshActiveDialog();
            }

        }
    }
}

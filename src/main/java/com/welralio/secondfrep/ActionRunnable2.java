/*
 * Runs one deferred action against a target object, with an integer kind fixed at construction
 * choosing both the action and the type the target must have. Each kind casts the target and calls
 * into it. Kinds 0 to 3 refresh editor views, and kinds 4 and 5 rebuild or reload the main list.
 * Kinds 6 and 8 copy stored fields onto an overlay view and then add, update or remove it through
 * its window manager, while kind 7 restyles an overlay menu in place. The remaining kinds start ad
 * initialization. A kind and target that do not match fail with a ClassCastException when run, and
 * the class itself does not choose the thread it runs on.
 */
package com.welralio.secondfrep;

import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.view.View;
import android.view.WindowManager;

import java.math.BigDecimal;

public final class ActionRunnable2 implements Runnable {
    /**
     * Receiver of the action; its runtime class must be the one the chosen kind casts to.
     */
    public final Object target;
    /**
     * Selects the branch in run(); it is final, so one instance always performs the same action.
     */
    public final int kind;

    public ActionRunnable2(Object target, int kind_) {
        kind = kind_;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Every kind not listed below, including negative values, treats the target as the
            // AdController whose consent form failed to load.
            default:
                ((AdController) target).initAds();
                break;
            case 0:
                final DVEditMLOCR v = (DVEditMLOCR) target;
                // A missing OCR result still refreshes the picture, with no boxes.
                v.imageView.showResult(v.ocrResult);
                v.updateViews();
                break;
            case 1:
                final DVEditOCR dv = (DVEditOCR) target;
                dv.updateViews();
                break;
            case 2:
                final DVEditRect v2 = (DVEditRect) target;
                v2.updateViews();
                break;
            case 3:
                final EditReplaceActivity a = (EditReplaceActivity) target;
                a.updateViews();
                break;
            case 4:
                final MainScreenTaskD screen2 = (MainScreenTaskD) target;
                final ActivityContext context2 = screen2.activity;
                // Sets bit 0x100000 on the placeholder item before the list is rebuilt, so
                // updateList already sees the changed flag on this pass.
                context2.placeholderItem.flags |= 0x100000;
                context2.updateList(context2.listItems);
                break;
            case 5:
                final MainScreenTaskG screen3 = (MainScreenTaskG) target;
                // Reloads the list for whatever folder is current when this runs, passing null as
                // the second argument.
                screen3.activity.showList(screen3.activity.getCurrentFolder(), null);
                break;
            case 6:
                final OverlayLayoutExtend layout4 = (OverlayLayoutExtend) target;

                // Labels come from fields held on the layout, so a caller sets those fields first
                // and then posts this kind to apply them all in one pass.
                layout4.primaryLabel.setText(layout4.primaryLabelText);
                layout4.secondaryLabel.setText(layout4.secondaryLabelText);
                layout4.extraLabel.setText(layout4.extraLabelText);
                layout4.extraLabel.setVisibility(layout4.extraLabelVisibility);

                // A NullPointerException from setting the background resource is swallowed, so the
                // rest of the refresh still runs.
                try {
                    layout4.setBackgroundResource(layout4.backgroundRes);
                } catch (final NullPointerException ignore) {
                }
                // mutate() gives this background its own drawable state before the filter is set
                // or cleared, so the change does not reach other drawables loaded from the same
                // resource.
                if (layout4.useColorFilter && null != ThemeHelper.colorFilter)
                    layout4.getBackground().mutate().setColorFilter
                            (ThemeHelper.colorFilter);
                else
                    layout4.getBackground().mutate().clearColorFilter();
                // Text colour and shadow are only reset when they differ from the wanted values;
                // the shadow keeps its current radius and offsets and takes only the new colour.
                if (layout4.mainButton.getCurrentTextColor() != layout4.mainTextColor)
                    layout4.mainButton.setTextColor(layout4.mainTextColor);
                if (layout4.mainButton.getShadowColor() != layout4.mainShadowColor)
                    layout4.mainButton.setShadowLayer(layout4.mainButton.getShadowRadius(), layout4.mainButton.getShadowDx(),
                            layout4.mainButton.getShadowDy(), layout4.mainShadowColor);
                // Anti-aliasing is always OR-ed into the stored paint flags before they are
                // applied.
                layout4.mainButton.setPaintFlags(layout4.mainPaintFlags | Paint.ANTI_ALIAS_FLAG);
                layout4.mainButton.setText(layout4.mainText);
                layout4.mainButton.setCompoundDrawableTintList(ColorStateList.valueOf(layout4.mainTintColor));

                if (layout4.subButton.getCurrentTextColor() != layout4.subTextColor)
                    layout4.subButton.setTextColor(layout4.subTextColor);
                if (layout4.subButton.getShadowColor() != layout4.subShadowColor)
                    layout4.subButton.setShadowLayer(layout4.subButton.getShadowRadius(),
                            layout4.subButton.getShadowDx(), layout4.subButton.getShadowDy(), layout4.subShadowColor);
                layout4.subButton.setText(layout4.subText);

                // Only an expandable layout touches its expand view and icon: state 0 shows both,
                // state 1 hides both, and any other state leaves them as they are.
                if (layout4.expandable) switch (layout4.expandState) {
                    default:
                        break;
                    case 0:
                        layout4.expandView.setVisibility(View.VISIBLE);
                        layout4.expandIcon.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        layout4.expandView.setVisibility(View.GONE);
                        layout4.expandIcon.setVisibility(View.GONE);
                        break;
                }

                // applySize runs only while sizeChanged is set; this code does not clear the flag.
                if (layout4.sizeChanged)
                    layout4.applySize();

                // The shared alpha goes onto each background before it is assigned, and a null
                // background is still assigned, which leaves the button with no background.
                if (null != layout4.subBackground)
                    layout4.subBackground.setAlpha(layout4.backgroundAlpha);
                layout4.subButton.setBackground(layout4.subBackground);
                if (null != layout4.subDescription)
                    layout4.subButton.setContentDescription(layout4.subDescription);

                if (null != layout4.mainBackground)
                    layout4.mainBackground.mutate().setAlpha(layout4.backgroundAlpha);
                layout4.mainButton.setBackground(layout4.mainBackground);
                // setLevel returns true only when the level actually changed, so the drawable is
                // invalidated only in that case.
                if (null != layout4.levelDrawable && layout4.levelDrawable.setLevel(layout4.drawableLevel))
                    layout4.levelDrawable.invalidateSelf();
                // The accessibility description always ends with the button's current text,
                // prefixed by mainDescription and a space when one is set; for example "Volume"
                // and text "5" give "Volume 5".
                if (null != layout4.mainDescription) {
                    layout4.mainButton.setContentDescription(layout4.mainDescription
                            + ' ' + layout4.mainButton.getText());
                } else
                    layout4.mainButton.setContentDescription(layout4.mainButton.getText());

                // requestedState is what the caller wants and shownState is what was last applied;
                // window calls happen only when they differ, so posting the same request again
                // adds or removes nothing.
                final int previousState = layout4.shownState;
                final int currentState = layout4.requestedState;
                if (previousState != currentState) {

                    if (previousState != currentState && null != layout4.windowManager) {
                        switch (currentState) {
                            default:
                                break;
                            // State 0 shows the layout only if canShow() agrees: an attached view
                            // just has its params updated, otherwise it is added and then updated,
                            // and layoutDirty is cleared in both paths.
                            case 0:
                                if (layout4.canShow())
                                    try {
                                        if (layout4.attached) {
                                            layout4.windowManager.updateViewLayout(layout4, layout4.layoutParams);
                                            layout4.layoutDirty = false;
                                        } else {
                                            layout4.windowManager.addView(layout4, layout4.layoutParams);
                                            layout4.windowManager.updateViewLayout(layout4, layout4.layoutParams);
                                            layout4.layoutDirty = false;
                                            layout4.attached = true;
                                        }
                                    } catch (final IllegalStateException ignore) {
                                        // An IllegalStateException here is treated as the view
                                        // already being in the window, so it is marked attached.
                                        layout4.attached = true;
                                    } catch (final NullPointerException ignore) {
                                    } catch (final WindowManager.BadTokenException ignore) {
                                    }
                                break;
                            // State 1 removes the view immediately if it is attached, and attached
                            // is cleared even when the removal throws.
                            case 1:
                                if (layout4.attached) {
                                    try {
                                        layout4.windowManager.removeViewImmediate(layout4);
                                    } catch (final NullPointerException ignore) {
                                    } catch (final IllegalArgumentException ignore) {
                                    }
                                    layout4.attached = false;
                                }
                                break;
                        }
                        // The requested state is recorded as shown whatever happened above, so the
                        // same request posted again goes to the unchanged-state branch instead.
                        layout4.shownState = currentState;
                    }
                } else if (previousState == 0 && layout4.layoutDirty && layout4.attached && layout4.canShow()) {
                    // With the state unchanged, a view that is shown, attached and has a dirty
                    // layout only has its layout params pushed again.
                    layout4.windowManager.updateViewLayout(layout4, layout4.layoutParams);
                    layout4.layoutDirty = false;
                }
                layout4.invalidate();
                break;

            case 7:
                final OverlayMenu dv4 = (OverlayMenu) target;

                // The record info text is rebuilt only when a recording object exists: a
                // screenshot count above 1 adds a "[n]" line, followed by the stroke length in
                // seconds and the record_seconds string.
                if (null != dv4.recordScreen) {
                    final int scCnt = dv4.recordScreen.getScreenshotCount();
                    final String screenshotDescr;
                    if (1 < scCnt)
                        screenshotDescr = "[" + scCnt + "]\n";
                    else
                        screenshotDescr = "";

                    final int scanned = dv4.recordScreen.getStrokeTotalLengthMs();

                    // Milliseconds are divided by 1000, and the double's string form is rounded
                    // half-up to one decimal through BigDecimal; 1250 ms gives "1.25", which
                    // becomes "1.3", and 3000 ms gives "3.0".
                    final String duration = (new BigDecimal(String.valueOf(scanned / 1000.0)))
                            .setScale(1, BigDecimal.ROUND_HALF_UP).toString();
                    // With 3 screenshots and 1250 ms the text is "[3]", a newline, "1.3" and then
                    // the record_seconds string.
                    dv4.recordInfoText = new StringBuilder(screenshotDescr).append(duration)
                            .append(dv4.getResources().getText(R.string.record_seconds)).toString();
                }

                try {
                    dv4.setBackgroundResource(dv4.backgroundRes);
                } catch (final NullPointerException ignore) {
                }
                // This overlay takes its filter from its own colorFilter field, not from
                // ThemeHelper.
                if (dv4.useColorFilter && null != dv4.colorFilter)
                    dv4.getBackground().mutate().setColorFilter(dv4.colorFilter);
                else
                    dv4.getBackground().mutate().clearColorFilter();

                // The main button gets its own colours; every other button shares buttonColor and
                // buttonShadowColor.
                OverlayMenu.styleButton(dv4.mainButton, dv4.mainButtonColor, dv4.mainButtonShadowColor);
                OverlayMenu.styleButton(dv4.recordButton, dv4.buttonColor, dv4.buttonShadowColor);
                OverlayMenu.styleButton(dv4.playButton, dv4.buttonColor, dv4.buttonShadowColor);
                OverlayMenu.styleButton(dv4.stopButton, dv4.buttonColor, dv4.buttonShadowColor);
                OverlayMenu.styleButton(dv4.pauseButton, dv4.buttonColor, dv4.buttonShadowColor);
                OverlayMenu.styleButton(dv4.saveButton, dv4.buttonColor, dv4.buttonShadowColor);
                OverlayMenu.styleButton(dv4.loadButton, dv4.buttonColor, dv4.buttonShadowColor);
                OverlayMenu.styleButton(dv4.editButton, dv4.buttonColor, dv4.buttonShadowColor);
                OverlayMenu.styleButton(dv4.settingsButton, dv4.buttonColor, dv4.buttonShadowColor);
                OverlayMenu.styleButton(dv4.closeButton, dv4.buttonColor, dv4.buttonShadowColor);
                OverlayMenu.styleButton(dv4.moveButton, dv4.buttonColor, dv4.buttonShadowColor);
                OverlayMenu.styleButton(dv4.screenshotButton, dv4.buttonColor, dv4.buttonShadowColor);

                // The state, layout and icon updates run after the buttons are styled, and the
                // record info is refreshed only when showRecordInfo is set.
                dv4.updateButtonStates();
                dv4.updateLayout();
                dv4.updateIcons();
                if (dv4.showRecordInfo)
                    dv4.updateRecordInfo();

                dv4.invalidate();

                break;

            case 8:
                final OverlayRect v8 = (OverlayRect) target;
                do {
                    // The background is set only when it is to be shown and the resource id is
                    // nonzero; otherwise the current background is kept.
                    if (v8.showBackground && 0 != v8.backgroundRes) {
                        v8.setBackgroundResource(v8.backgroundRes);
                        v8.getBackground().setAlpha(v8.backgroundAlpha);
                    }
                } while (false);
                do {
                    // A null label clears the text view, so an earlier label does not remain.
                    if (null == v8.label)
                        v8.labelView.setText("");
                    else
                        v8.labelView.setText(v8.label);
                } while (false);
                v8.invalidate();
                do {
                    if (v8.visible) {
                        // Attach and detach hold the view's lock, so the attached check and the
                        // window call happen as one step for any other code that synchronizes on
                        // this view.
                        synchronized (v8) {
                            // Adding needs a host, a window manager and layout params. An
                            // IllegalStateException still marks the view attached, while a
                            // NullPointerException or BadTokenException returns from run() before
                            // attached is set.
                            if (!v8.attached && null != v8.host && null != v8.windowManager && null != v8.layoutParams) {
                                try {
                                    v8.windowManager.addView(v8, v8.layoutParams);
                                } catch (final IllegalStateException ignore) {
                                } catch (final NullPointerException ignore) {
                                    return;
                                } catch (final WindowManager.BadTokenException ignore) {
                                    return;
                                }
                                v8.attached = true;
                            } else if (v8.attached && null != v8.windowManager && null != v8.layoutParams) {
                                // An attached frame follows its new rect.
                                try {
                                    v8.windowManager.updateViewLayout(v8, v8.layoutParams);
                                } catch (final IllegalArgumentException ignore) {
                                }
                            }
                        }
                    } else {
                        synchronized (v8) {
                            // A hidden frame is removed immediately if attached, and attached is
                            // cleared even when there is no window manager or the removal throws.
                            if (v8.attached) {
                                if (null != v8.windowManager)
                                    try {
                                        v8.windowManager.removeViewImmediate(v8);
                                    } catch (final NullPointerException ignore) {
                                    } catch (final IllegalArgumentException ignore) {
                                    }
                                v8.attached = false;
                            }
                        }
                    }
                } while (false);
                break;

            case 9:
                // Kinds 9 to 12 and the default all end in initAds() on an AdController, reached
                // either directly or through the controller field of a callback object.
                final ConsentCallback param = (ConsentCallback) target;
                param.controller.initAds();
                break;
            case 10:
                final AdInitCallback param2 = (AdInitCallback) target;
                param2.controller.initAds();
                break;
            case 11:
                final AdInitCallback param3 = (AdInitCallback) target;
                param3.controller.initAds();
                break;
            case 12:
                final AdController h = (AdController) target;
                h.initAds();
                break;
        }
    }
}

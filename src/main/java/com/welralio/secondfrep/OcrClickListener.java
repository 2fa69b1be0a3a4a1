/*
 * Handles the confirm click of two capture editors. Mode 0 serves the ML OCR editor and any other
 * mode serves the plain OCR editor. Each branch captures a result from the editor view and, on
 * success, registers it with the owner. When config.type is 259 (ML) or 258 (plain), the branch
 * builds and inserts a new AppEntry holding a new action. Otherwise it writes the settings into
 * the owner's current unit editor and refreshes its capture. allowBack works as a guard: it is set
 * on entry so repeated clicks are ignored, and it is cleared again only when the capture fails.
 */
package com.welralio.secondfrep;

import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

public final class OcrClickListener implements View.OnClickListener {
    public final ControlTable.Control config;
    public final int flags;
    public final ActionMenuFragment owner;
    public final RelativeLayout view;
    public final int mode;

    public OcrClickListener(final ActionMenuFragment owner, final RelativeLayout view, final int flags, final ControlTable.Control config, final int mode) {
        super();
        this.mode = mode;
        this.owner = owner;
        this.view = view;
        this.flags = flags;
        this.config = config;
    }

    @Override
    public final void onClick(final View view) {
    	switch(this.mode) {
    	case 0: {
            final ActionMenuFragment owner = this.owner;
            // Blocks a second click while this one is processed. It is reset only on failure,
            // further down.
            if (!owner.allowBack) {
                owner.allowBack = true;
                final boolean precise = AppSettings.preciseCapture;
                // In mode 0 the view must be a DVEditMLOCR, otherwise this cast throws.
                final DVEditMLOCR editView = (DVEditMLOCR)this.view;
                final Selections.AppRef ask = editView.captureResult(precise);
                final int wordConfidencePer = editView.getWordConfidencePer();
                final int charConfidencePer = editView.getCharConfidencePer();
                final int wordDegree = editView.getWordDegree();
                final int mLlang = editView.getMLlang();
                final String mLtarget = editView.getMLtarget();
                final String mLexcept = editView.getMLexcept();
                final String dstVar = editView.getDstVar();
                final Rect targetRect = editView.getTargetRect();
                // Clears bits 0xf0c6 of the incoming flags so they can be rebuilt from the options
                // below. For example, 0xffff becomes 0x0f39.
                int flags = ~0xf0c6 & this.flags;
                final DVEditMLOCR.Options options = editView.options;
                if (options.keepLines) {
                    flags |= 0x40;
                }
                if (options.keepSpaces) {
                    flags |= 0x80;
                }
                flags |= options.extraFlags;
                // Orientation 1, 2 and 3 set the cleared bits 1 and 2 to 6, 4 and 2. Any other
                // orientation leaves both bits clear.
                switch (options.orientation) {
                    case 1:
                        flags |= 6;
                        break;
                    case 2:
                        flags |= 4;
                        break;
                    case 3:
                        flags |= 2;
                        break;
                }
                if (ask != null) {
                    owner.registerResult(ask);
                    // Type 259 creates a new ML OCR entry under the current item. Any other type
                    // updates the ML OCR unit editor already open in the owner.
                    if (this.config.type == 259) {
                        final ActionItem actionItem = owner.getCurrentItem();
                        if (actionItem != null) {
                            final long itemId = actionItem.fileId;
                            final String buf = owner.getString(R.string.new_mlocr_title);
                            final ControlTable.Control config = AppEntry.newAction(22, 10000);
                            config.imgId = ask.id;
                            config.flag = 1 | flags;
                            // word confidence in the low byte, char confidence in the next
                            final int confidence = config.fromIndex = wordConfidencePer & 0xff | (charConfidencePer & 0xff) << 8;
                            config.toIndex = wordDegree;
                            config.reservedInt = mLlang;
                            config.content = mLtarget;
                            config.pkg = mLexcept;
                            config.cls = dstVar;
                            // The packed confidence, degree and language are also copied into
                            // AppSettings. mlFlag comes from hasFlag(128), and 0x80 is the bit set
                            // above when keepSpaces is on.
                            AppSettings.mlConfidence = confidence;
                            AppSettings.mlDegree = wordDegree;
                            AppSettings.mlLang = mLlang;
                            AppSettings.mlFlag = config.hasFlag(128) ? 1 : 0;
                            // The target rect is stored as "(left top right bottom)", so
                            // Rect(10,20,110,70) becomes "(10 20 110 70)". A missing or empty rect
                            // clears the stored rect.
                            if (targetRect != null && !targetRect.isEmpty()) {
                                config.setImageRect("(" + targetRect.left + " " + targetRect.top + " " + targetRect.right + " " + targetRect.bottom + ")");
                            }
                            else {
                                config.setImageRect(null);
                            }
                            final AppEntry appt = AppEntry.newWithAction(config, itemId, buf);
                            // The first row of the new entry carries the captured result as
                            // extraData and gets flag bit 1.
                            final SearchEntry e = appt.getRow(0);
                            e.extraData = ask;
                            e.flags |= 1;
                            appt.indexCsv = "ocr";
                            appt.kind = -2;
                            appt.flags |= 3;
                            appt.reset();
                            owner.insertEntry(appt);
                        }
                    }
                    else {
                        final UnitEditorView editorView = owner.editorView;
                        if (editorView != null && editorView instanceof UnitEditorMLOCRView) {
                            final UnitEditorMLOCRView unitEditorMLOCRView = (UnitEditorMLOCRView)editorView;
                            final ControlTable.Control varState = unitEditorMLOCRView.varState;
                            varState.imgId = ask.id;
                            varState.flag = flags;
                            // Packs word confidence into the low byte and char confidence into the
                            // next byte. For example, 80 and 60 give 80 | 60 << 8 = 15440, and
                            // values above 255 lose their high bits.
                            varState.fromIndex = wordConfidencePer & 0xff | (charConfidencePer & 0xff) << 8;
                            varState.toIndex = wordDegree;
                            varState.reservedInt = mLlang;
                            varState.content = mLtarget;
                            varState.pkg = mLexcept;
                            varState.cls = dstVar;
                            // The stored rect is chosen in order: an explicit non-empty target
                            // rect, then nothing when the flags mark the whole screen, then the
                            // bounds of the captured result.
                            if (targetRect != null && !targetRect.isEmpty()) {
                                unitEditorMLOCRView.varState.setImageRect("(" + targetRect.left + " " + targetRect.top + " " + targetRect.right + " " + targetRect.bottom + ")");
                            }
                            else if (UnitEditorMLOCRView.isWholeScreen(flags)) {
                                unitEditorMLOCRView.varState.setImageRect(null);
                            }
                            else {
                                final Rect rect = ask.bounds();
                                unitEditorMLOCRView.varState.setImageRect("(" + rect.left + " " + rect.top + " " + rect.right + " " + rect.bottom + ")");
                            }
                            unitEditorMLOCRView.updateCapture(true, ask, null);
                        }
                    }
                    // The editor is dismissed only after a successful capture. On failure it stays
                    // open with a snackbar.
                    owner.dismissPending();
                }
                else {
                    owner.showSnackbar(editView, R.string.mlocr_capture_failed, R.color.warn1);
                    // Clearing the guard lets the user retry the capture.
                    owner.allowBack = false;
                }
            }
            return;
    	}
    	default: {
            final ActionMenuFragment owner_ = this.owner;
            if (!owner_.allowBack) {
                owner_.allowBack = true;
                final boolean precise = AppSettings.preciseCapture;
                final DVEditOCR editView = (DVEditOCR)this.view;
                final Selections.AppRef ask_ = editView.captureResult(precise);
                final int fcolor = editView.getCharColor();
                // In the plain OCR path the flags come from the editor's buildFlags, not from the
                // masking used in mode 0.
                final int flags2 = editView.buildFlags(this.flags);
                final int degree = editView.getRange1();
                final int widthPxTarget = editView.getCharMaxWidthPx();

                if (ask_ != null) {
                    owner_.registerResult(ask_);
                    // Type 258 creates a new OCR entry. Any other type updates an open
                    // UnitEditorVarOCRView.
                    if (this.config.type == 258) {
                        final ActionItem actionItem = owner_.getCurrentItem();
                        if (actionItem != null) {
                            final long itemId = actionItem.fileId;
                            final String buf = owner_.getString(R.string.new_ocr_title);
                            final ControlTable.Control config = AppEntry.newAction(20, 1);
                            config.imgId = ask_.id;
                            // The bounds are stored with Rect.flattenToString, which gives the
                            // four edges as "left top right bottom".
                            config.content = ask_.bounds().flattenToString();
                            config.flag = 1 | flags2;
                            config.fromIndex = degree;
                            config.reservedInt = fcolor;
                            config.cls = "ocr";
                            final AppEntry appt = AppEntry.newWithAction(config, itemId, buf);
                            appt.getRow(0).extraData = ask_;
                            appt.indexCsv = "";
                            appt.kind = -2;
                            appt.startPage = 0;
                            appt.flags |= 3;
                            appt.reset();
                            owner_.insertEntry(appt);
                        }
                    }
                    else {
                        final UnitEditorView editorView_ = owner_.editorView;
                        if (editorView_ != null && editorView_ instanceof UnitEditorVarOCRView) {
                            final UnitEditorVarOCRView unitEditorVarOCRView = (UnitEditorVarOCRView)editorView_;
                            unitEditorVarOCRView.varState.imgId = ask_.id;
                            unitEditorVarOCRView.varState.content = ask_.bounds().flattenToString();
                            final ControlTable.Control varState = unitEditorVarOCRView.varState;
                            varState.reservedInt = fcolor;
                            varState.flag = flags2;
                            varState.fromIndex = degree;
                            // A width of 0 removes the widthpx: key. Any other width is stored as
                            // its decimal string.
                            if (widthPxTarget == 0) {
                                varState.setKeyValue("widthpx:", null);
                            }
                            else {
                                varState.setKeyValue("widthpx:", String.valueOf(widthPxTarget));
                            }
                            unitEditorVarOCRView.updateCapture(true, ask_, null);
                        }
                    }
                    owner_.dismissPending();
                }
                else {
                    owner_.showSnackbar(editView, R.string.ocr_capture_failed, R.color.warn1);
                    owner_.allowBack = false;
                }
            }
            return;
    	}
    	}
    }
}

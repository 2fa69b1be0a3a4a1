/*
 * Dialog click handler that writes a chosen kind and store value into the ControlTable.Control of
 * the fragment's current unit editor, but only when the fragment's actionMode is 8. Three editor
 * classes are handled, and each writes different fields. A negative kind leaves the kind-related
 * fields alone. In each branch the editor's setMemoryControlChanged(true) is called only when some
 * field actually changed value. Whatever branch runs, dismissPending is called afterwards.
 */
package com.welralio.secondfrep;

import android.content.DialogInterface;

public final class MemoryControlClickListener implements DialogInterface.OnClickListener {
    public final ActionMenuFragment after;
    public final int kind;
    public final int store;

    public MemoryControlClickListener(final ActionMenuFragment after, final int kind, final int store) {
        super();
        this.after = after;
        this.kind = kind;
        this.store = store;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        final ActionMenuFragment after = this.after;
        if (after.actionMode == 8) {
            final UnitEditorView editorView = after.editorView;
            if (editorView != null) {
                if (editorView instanceof UnitEditorImageView) {
                    final UnitEditorImageView unitEditorImageView = (UnitEditorImageView)editorView;
                    final int kind = this.kind;
                    int unit;
                    // Only bits 0x70 of kind replace the same bits of flag, and the other bits are
                    // kept. For example, flag 0x1F with kind 0x25 gives 0x0F | 0x20 = 0x2F.
                    if (kind >= 0) {
                        final int modeBits = kind & 0x70;
                        final ControlTable.Control varState = unitEditorImageView.varState;
                        if (modeBits != (varState.flag & 0x70)) {
                            varState.flag = (varState.flag & 0xFFFFFF8F | modeBits);
                            unit = 1;
                        }
                        else {
                            unit = 0;
                        }
                    }
                    else {
                        unit = 0;
                    }
                    final int store = this.store;
                    int changed = unit;
                    // store is applied only when positive and is capped at 100, so 250 is stored
                    // as 100. A store of 0 or less leaves fromIndex as it was.
                    if (store > 0) {
                        int cappedStore = store;
                        if (store > 100) {
                            cappedStore = 100;
                        }
                        final ControlTable.Control varState2 = unitEditorImageView.varState;
                        changed = unit;
                        // The capped value is what gets compared, so selecting 250 again when 100
                        // is already stored is not counted as a change.
                        if (varState2.fromIndex != cappedStore) {
                            varState2.fromIndex = cappedStore;
                            changed = 1;
                        }
                    }
                    if (changed != 0) {
                        unitEditorImageView.setMemoryControlChanged(true);
                    }
                }
                else if (editorView instanceof UnitEditorVarOCRView) {
                    final UnitEditorVarOCRView unitEditorVarOCRView = (UnitEditorVarOCRView)editorView;
                    final int kind2 = this.kind;
                    int unit2;
                    if (kind2 >= 0) {
                        final ControlTable.Control varState3 = unitEditorVarOCRView.varState;
                        // For the var OCR editor the whole kind replaces flag with no masking. The
                        // store value below is not capped.
                        if (kind2 != varState3.flag) {
                            varState3.flag = kind2;
                            unit2 = 1;
                        }
                        else {
                            unit2 = 0;
                        }
                    }
                    else {
                        unit2 = 0;
                    }
                    final int store2 = this.store;
                    int changed = unit2;
                    if (store2 > 0) {
                        final ControlTable.Control varState4 = unitEditorVarOCRView.varState;
                        changed = unit2;
                        if (varState4.fromIndex != store2) {
                            varState4.fromIndex = store2;
                            changed = 1;
                        }
                    }
                    if (changed != 0) {
                        unitEditorVarOCRView.setMemoryControlChanged(true);
                    }
                }
                else if (editorView instanceof UnitEditorMLOCRView) {
                    final UnitEditorMLOCRView unitEditorMLOCRView = (UnitEditorMLOCRView)editorView;
                    final int kind3 = this.kind;
                    int unit3;
                    if (kind3 >= 0) {
                        // low byte and second byte are stored separately
                        final int degree = kind3 & 0xFF;
                        // Example: kind 0x0205 stores 5 in toIndex and 2 in reservedInt.
                        final int language = kind3 >> 8 & 0xFF;
                        unit3 = 0;
                        final ControlTable.Control varState5 = unitEditorMLOCRView.varState;
                        if (degree != varState5.toIndex) {
                            varState5.toIndex = degree;
                            unit3 = 1;
                        }
                        if (language != varState5.reservedInt) {
                            varState5.reservedInt = language;
                            unit3 = 1;
                        }
                    }
                    else {
                        unit3 = 0;
                    }
                    final int store3 = this.store;
                    int changed = unit3;
                    // This branch accepts a store of 0, unlike the other two, which need store >
                    // 0, so 0 here overwrites fromIndex.
                    if (store3 >= 0) {
                        final ControlTable.Control varState6 = unitEditorMLOCRView.varState;
                        changed = unit3;
                        if (varState6.fromIndex != store3) {
                            varState6.fromIndex = store3;
                            changed = 1;
                        }
                    }
                    if (changed != 0) {
                        unitEditorMLOCRView.setMemoryControlChanged(true);
                    }
                }
            }
        }
        // Runs even when the mode is not 8 or there is no matching editor, so the dialog's pending
        // state is cleared in every case.
        this.after.dismissPending();
    }
}

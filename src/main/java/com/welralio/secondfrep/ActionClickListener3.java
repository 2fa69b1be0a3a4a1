/*
 * Click listener shared by several buttons, with kind picking what a click does: kind 0 toggles an
 * EditText between enabled-and-focused and disabled, kind 2 runs the fragment's processing over
 * the list's non-skipped items, and kinds 1, 3 and any other value open an anchored popup menu for
 * a DVEditRect, DVEditMLOCR or DVEditOCR. The three stored objects are untyped and are cast in
 * onClick according to kind, so the caller must pass objects that match the kind it gives.
 */
package com.welralio.secondfrep;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

public final class ActionClickListener3 implements View.OnClickListener {
    /**
     * 0 to 3 pick a branch in onClick, and every other value falls to the default DVEditOCR
     * branch.
     */
    public final int kind;
    /**
     * the EditText for kind 0, otherwise the ActionMenuFragment that builds the menus and
     * processes items.
     */
    public final Object target;
    /**
     * a LinearLayout for kind 0, used only for its Context, and the DVEditRect, StrFileListView10,
     * DVEditMLOCR or DVEditOCR for kinds 1, 2, 3 and default.
     */
    public final ViewGroup viewa;
    /**
     * the ImageView icon for kind 0 and the View handed to processItems for kind 2; the other
     * kinds ignore it.
     */
    public final Object viewb;

    public ActionClickListener3(Object obj, ViewGroup viewGroup, Object obj2, int i) {
        this.kind = i;
        target = obj;
        viewa = viewGroup;
        viewb = obj2;
    }

    // kind selects which button this listener serves
    @Override
    public final void onClick(View view) {
        Object viewb = this.viewb;
        ViewGroup viewa = this.viewa;
        Object target = this.target;
        switch (kind) {
            case 0: {
                EditText text = (EditText) target;
                // passing the negation of isEnabled makes each click flip the field, so a disabled
                // field becomes enabled and focused and an enabled one is disabled.
                DVImageTestView.setInputFocused(!text.isEnabled(), ((LinearLayout) viewa).getContext(), text, (ImageView) viewb);
                return;
            }
            case 1: {
                ActionMenuFragment fragment = (ActionMenuFragment) target;
                // while allowBack is set the click does nothing and no menu opens.
                if (!fragment.allowBack) {
                    Context context = fragment.getContext();
                    DVEditRect rect = (DVEditRect) viewa;
                    // the menu contents depend on whether the rect is collapsed, the clicked view
                    // is the anchor, and a RectMenuListener bound to this fragment and rect
                    // handles the choice.
                    PopupMenuHelper.showMenuAnchored(context, view, rect, 0, fragment.buildMenu(!rect.collapsed), false, null,
                            new ActionMenuFragment.RectMenuListener(fragment, rect), 3, R.drawable.popup_menu_background);
                }
                return;
            }
            case 2: {
                ActionMenuFragment fragment = (ActionMenuFragment) target;
                StrFileListView10 listView = (StrFileListView10) viewa;
                // processed is set before the work and cleared by setProcessed(false) after it, so
                // a click that arrives while it is true does nothing.
                if (!listView.processed) {
                    listView.processed = true;
                    ArrayList<FileItem> list = new ArrayList<>();
                    int count = listView.adapter.getCount();
                    for (int i = 0; i < count; i++) {
                        FileItem item = listView.adapter.getItem(i);
                        // null entries and items whose isSkipped is true are left out; with items
                        // A, skipped B and C the list becomes A, C and A is passed as the first
                        // item.
                        if (item != null && !item.isSkipped()) {
                            list.add(item);
                        }
                    }
                    if (list.size() == 0) {
                        fragment.showSnackbar(listView, R.string.test_no_pictures, R.color.warn1);
                    } else {
                        // a nonzero result is used as a string resource id for the warning
                        // snackbar, and zero shows nothing.
                        int error = fragment.processItems(list.get(0), (View) viewb, list);
                        if (error != 0) {
                            fragment.showSnackbar(listView, error, R.color.warn1);
                        }
                    }
                    // runs after both the empty and the non-empty path.
                    listView.setProcessed(false);
                }
                return;
            }
            case 3: {
                ActionMenuFragment fragment = (ActionMenuFragment) target;
                if (!fragment.allowBack) {
                    Context context = fragment.getContext();
                    DVEditMLOCR mlocr = (DVEditMLOCR) viewa;
                    PopupMenuHelper.showMenuAnchored(context, view, mlocr, 0, fragment.buildMenu(!mlocr.collapsed), false, null,
                            new ActionMenuFragment.MlOcrMenuListener(fragment, mlocr), 3, R.drawable.popup_menu_background);
                }
                return;
            }
            default: {
                ActionMenuFragment fragment = (ActionMenuFragment) target;
                if (!fragment.allowBack) {
                    Context context = fragment.getContext();
                    DVEditOCR ocr = (DVEditOCR) viewa;
                    PopupMenuHelper.showMenuAnchored(context, view, ocr, 0, fragment.buildMenu(!ocr.collapsed), false, null,
                            new ActionMenuFragment.OcrMenuListener(fragment, ocr), 3, R.drawable.popup_menu_background);
                }
                return;
            }
        }
    }
}

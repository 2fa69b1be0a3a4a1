/*
 * Each click switches a layout between shown and gone; both mode branches run the same toggle.
 */
package com.welralio.secondfrep;

import android.view.View;
import android.widget.LinearLayout;

public final class VisibilityToggleClickListener implements View.OnClickListener {
    public final int mode;
    public final LinearLayout target;

   public VisibilityToggleClickListener(LinearLayout l, int m) {
        this.mode = m;
        this.target = l;
   }

   @Override
   public final void onClick(View v) {
      switch(mode) {
         case 0:
            LinearLayout layout = target;
            byte visibility;
            // 8 is View.GONE and 0 is View.VISIBLE. A layout that is INVISIBLE or GONE therefore
            // becomes visible, and a visible one becomes gone.
            if (target.getVisibility() == View.VISIBLE) {
               visibility = 8;
            } else {
               visibility = 0;
            }
            layout.setVisibility(visibility);
            break;
         default:
            layout = target;
            byte otherVisibility;
            // Same rule as mode 0: visible becomes gone and anything else becomes visible.
            if (target.getVisibility() == View.VISIBLE) {
               otherVisibility = 8;
            } else {
               otherVisibility = 0;
            }
            layout.setVisibility(otherVisibility);
      }
   }
}

/*
 * Handles the variable popup menu of a DVInitVar: one item adds a default line for each known
 * variable the script lacks, and other titled items select the variable named by their title.
 */
package com.welralio.secondfrep;

import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

public final class InitVarInputListener implements PopupMenuHelper.MenuActionListener {
    public final DVInitVar owner;

    public InitVarInputListener(DVInitVar owner) {
        this.owner = owner;
    }

    @Override
    public final void onDismissed() {
    }

    @Override
    public final boolean onMenuItemSelected(View view, int itemId, CharSequence title, boolean checked) {
        DVInitVar initVar = this.owner;
        // Item 65537 walks varTypes and skips names that are null, empty, or already found by
        // script.indexOf.
        if (itemId == 65537) {
            // Adds a line for every known variable that the script does not contain yet.
            boolean added = false;
            int addedCount = 0;
            HashMap<String, Integer> varTypes = initVar.varTypes;
            if (varTypes != null) {
                for (String name : varTypes.keySet()) {
                    if (name != null && name.length() > 0 && initVar.script.indexOf(name) < 0) {
                        HashMap<String, Integer> currentTypes = initVar.varTypes;
                        String trimmed = name.trim();
                        ScriptLine line;
                        // A trimmed name that is empty or fails ScriptLine.isName gives no line. A
                        // missing type defaults to 1. Type 2 gives "rect", 3 gives "str" and
                        // anything else "num", with the default value from
                        // DVInitVar.defaultValueFor and "ifnull".
                        if (trimmed.length() > 0 && ScriptLine.isName(trimmed)) {
                            int type;
                            if (currentTypes != null) {
                                type = currentTypes.getOrDefault(trimmed, 1).intValue();
                            } else {
                                type = 1;
                            }
                            line = new ScriptLine(type != 2 ? type != 3 ? "num" : "str" : "rect", trimmed,
                                    DVInitVar.defaultValueFor(type), "ifnull", null);
                        } else {
                            line = null;
                        }
                        if (line != null) {
                            ArrayList<ScriptLine> lines = initVar.script.lines;
                            if (lines != null) {
                                lines.add(line);
                            }
                            // addedCount also rises when the script has no line list, so the
                            // refresh below can run with nothing appended.
                            addedCount++;
                        }
                    }
                }
            }
            if (addedCount > 0) {
                added = true;
            }
            // The list is refreshed once, and only when at least one line was counted.
            if (added) {
                initVar.refreshList();
            }
        } else if (itemId != 65538 && title != null) {
            String text = title.toString();
            int mode = DVInitVar.mode;
            initVar.selectVariable(text);
        }
        return true;
    }
}

package com.welralio.secondfrep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The action panel (issue 10), from the app's start: a new macro flow, its step editor, a step
 * added or selected, its editor in the panel, the edit stored when the user leaves.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionPanelTest {

    MainActivity activity;

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void click(int id) {
        View v = activity.findViewById(id);
        assertNotNull(activity.getResources().getResourceEntryName(id), v);
        assertTrue(v.performClick());
        idle();
    }

    MacroFlowFragment flow() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof MacroFlowFragment) return (MacroFlowFragment) f;
        }
        return null;
    }

    /** Starts the app, makes a macro flow, opens its step editor and adds a step with the panel's button. */
    ActionMenuFragment addStep(int addButton) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "com.welralio.secondfrep/.FingerAccService");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        click(R.id.emptyAddFile);
        click(R.id.sff_add);
        click(addButton);
        return flow().functionPanel;
    }

    /** Back until the list shows, then the macro's steps as stored; the step of that type. */
    ControlTable.Control leaveAndLoad(int type) {
        final long fid = flow().fid;
        while (flow() != null) {
            activity.onBackPressed();
            idle();
        }
        final FrepSession db = activity.getDatabase();
        assertTrue(db.ensureOpen(500));
        final ItemList list = db.loadFunctionSequence(fid, false);
        db.endOperation();
        for (AppEntry e : list) {
            if (e.action != null && e.action.type == type) return e.action;
        }
        throw new AssertionError("no step of type " + type);
    }

    @Test
    public void keyStepTakesTheKeyTapped() {
        final ActionMenuFragment panel = addStep(R.id.amf_add_key);
        final GridView grid = panel.editorView.findViewById(R.id.key_grid);
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        idle();
        assertEquals(KeyEvent.KEYCODE_HOME, leaveAndLoad(7).reservedInt);
    }
}

package com.welralio.secondfrep;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * What the action panel's tests do as the user: start the app, make a macro flow, add or select a
 * step, answer the dialogs, tap in the menus and the file sheet, leave and read what was stored.
 */
abstract class PanelDriver {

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
        openFlow();
        click(addButton);
        return flow().functionPanel;
    }

    /** Starts the app, makes a macro flow and opens the panel on a new step. */
    void openFlow() {
        FrepSession.instance = null; // a new database for each test's app
        PopupMenuHelper.dialog = null;
        AppSettings.lastFolder = null;
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "com.welralio.secondfrep/.FingerAccService");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        click(R.id.emptyAddFile);
        click(R.id.sff_add);
    }

    /** The OK of the dialog shown last. */
    void answer(int which) {
        answer((AlertDialog) ShadowDialog.getLatestDialog(), which);
    }

    void answer(AlertDialog dialog, int which) {
        assertTrue(dialog.getButton(which).performClick());
        idle();
    }

    /** Picks the row of that title in the popup menu shown (a list, or menu items). */
    void pick(CharSequence title) {
        final ViewGroup content = PopupMenuHelper.dialog.findViewById(android.R.id.content);
        final View first = ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        if (first instanceof ListView) {
            final ListView list = (ListView) first;
            for (int i = 0; i < list.getCount(); i++) {
                if (title.toString().equals(String.valueOf(((MenuSupport.MenuItemData) list.getItemAtPosition(i)).title))) {
                    list.performItemClick(list.getChildAt(i), i, i);
                    idle();
                    return;
                }
            }
        } else {
            final StrMenuItemView item = findMenuItem(content, title.toString());
            if (item != null) {
                item.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no menu row " + title);
    }

    /** Picks the item of that id in the popup menu shown. */
    void pickId(int id) {
        final StrMenuItemView item = findMenuId(PopupMenuHelper.dialog.findViewById(android.R.id.content), id);
        item.performClick();
        idle();
    }

    static StrMenuItemView findMenuId(ViewGroup group, int id) {
        for (int i = 0; i < group.getChildCount(); i++) {
            final View child = group.getChildAt(i);
            if (child instanceof StrMenuItemView && ((StrMenuItemView) child).getMenuId() == id) return (StrMenuItemView) child;
            if (child instanceof ViewGroup) {
                final StrMenuItemView found = findMenuId((ViewGroup) child, id);
                if (found != null) return found;
            }
        }
        return null;
    }

    static StrMenuItemView findMenuItem(ViewGroup group, String title) {
        for (int i = 0; i < group.getChildCount(); i++) {
            final View child = group.getChildAt(i);
            if (child instanceof StrMenuItemView && title.equals(String.valueOf(((StrMenuItemView) child).getTitle()))) {
                return (StrMenuItemView) child;
            }
            if (child instanceof ViewGroup) {
                final StrMenuItemView found = findMenuItem((ViewGroup) child, title);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Sets the slider of the popup shown to value and takes it. */
    void slide(int value) {
        final StrSliderView slider = (StrSliderView) ((ViewGroup) PopupMenuHelper.dialog.findViewById(android.R.id.content)).getChildAt(0);
        slider.setValue(value);
        slider.findViewById(R.id.slider_ok).performClick();
        idle();
    }

    /** The file sheet that the panel shows. */
    StrFileListView10 sheet() {
        return (StrFileListView10) flow().functionPanel.activeDialog.findViewById(R.id.sheet_list).getParent();
    }

    /** Taps the row of that name in the file sheet. */
    void tapFile(String name) {
        final ListView list = sheet().listView;
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(((FileItem) list.getItemAtPosition(i)).getDisplayName())) {
                list.performItemClick(list.getChildAt(i), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no file " + name);
    }

    /** A file of that name and content in the sheet's first folder. */
    File putFile(String name, byte[] data) throws Exception {
        final File dir = activity.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        final File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    /** Back until the list shows, then the macro's steps as stored; the step of that type. */
    ControlTable.Control leaveAndLoad(int type) {
        return leaveAndLoadStep(type).action;
    }

    AppEntry leaveAndLoadStep(int type) {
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
            if (e.action != null && e.action.type == type) return e;
        }
        throw new AssertionError("no step of type " + type);
    }

    /** A 200 x 300 white picture with a black square at (50,50)-(100,100), as PNG. */
    static byte[] picture() {
        final Bitmap bitmap = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        final Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        canvas.drawRect(50, 50, 100, 100, paint);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Lets the reading thread of a dialog end and its result show. */
    void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.getAsBoolean());
        Thread.sleep(50);
        idle();
    }

    /** The picture of that name tapped in the sheet and taken as it is in the rotate dialog. */
    DVEditRect takePicture(String name) {
        tapFile(name);
        final ActionMenuFragment panel = flow().functionPanel;
        panel.rotateDialog.findViewById(R.id.rotate_ok).performClick();
        idle();
        return (DVEditRect) panel.activeDialog.findViewById(R.id.edit_area).getParent().getParent();
    }

    /** Drags over the area view from one picture point to another. */
    void drag(DVEditRect view, Rect area) {
        final DVEditRect.AreaView areaView = view.imageView;
        areaView.updateMatrix();
        final float[] p = {area.left, area.top, area.right, area.bottom};
        areaView.matrix.mapPoints(p);
        final long t = SystemClock.uptimeMillis();
        areaView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        areaView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, p[2], p[3], 0));
        areaView.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, p[2], p[3], 0));
        idle();
    }

    /** A new image step: the black square of shot.png; the panel then holds its editor. */
    ActionMenuFragment imageStep() throws Exception {
        openFlow();
        putFile("shot.png", picture());
        click(R.id.amf_add_image);
        final DVEditRect view = takePicture("shot.png");
        drag(view, new Rect(50, 50, 100, 100));
        view.findViewById(R.id.edit_ok).performClick();
        idle();
        return flow().functionPanel;
    }

}

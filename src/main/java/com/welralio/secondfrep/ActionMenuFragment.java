package com.welralio.secondfrep;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The action panel of the macro flow editor. It shows the step chosen in the step editor with
 * the editor for its action type, offers new actions to add, and runs the dialogs that go with
 * them: the file sheet, picture rotation, area capture, the records picker and the image test.
 * <p>
 * actionMode says what the panel holds: 0 a new step to insert, 8 a step with an editor, 9 a
 * step without one. allowBack is the one-shot guard of the dialogs' buttons: a button sets it
 * while it acts, and closing or re-enabling a dialog clears it.
 */
public class ActionMenuFragment extends MacroFlowFragment.SubFragment implements View.OnClickListener {

    // file sheet kinds
    public static final int SHEET_PICTURE = 0;
    public static final int SHEET_IMAGE_PATH = 1;
    public static final int SHEET_SOUND = 2;
    public static final int SHEET_TEXT = 3;
    public static final int SHEET_SAVE = 4;
    public static final int SHEET_TEST = 5;
    public static final int SHEET_FOLDER = 6;

    // the capture kinds of the "new action" buttons, as OcrClickListener and ActionClickListener read them
    public static final int NEW_VARIABLE_RECT = 257;
    public static final int NEW_OCR = 258;
    public static final int NEW_ML_OCR = 259;

    public final Handler handler = new Handler(Looper.getMainLooper());

    // the panel's data, set by the macro flow editor
    public ActionItem entry = null;
    public AppEntry item = null;
    public AppEntry afterItem = null;
    public int actionMode = 0;
    public boolean modified = false;
    public IconImage itemIcon = null;
    public ArrayList<AppEntry> items = new ArrayList<>();
    public HashSet<String> selectedNames = new HashSet<>();
    public boolean filterSet = false;
    public HashMap<String, String> varTypeMap = null;
    public int newItemVisibility = View.GONE;
    // which attribute row of the editor is open (0 none, 2 on success, 4 on fail)
    public int openRow = 0;

    // the step's editor, which the macro flow editor commits; without one it stores the panel's
    // own state (itemClickListener.applyChanges)
    public FunctionEditor editor = null;
    public final EditPanelListener itemClickListener = new EditPanelListener(this);
    public UnitEditorView editorView = null;
    public AppEntry boundItem = null;

    // dialogs
    public boolean allowBack = false;
    public Dialog activeDialog = null;
    public Dialog secondDialog = null;
    public Dialog rotateDialog = null;
    public DVImageTestView.ImageTestTask testTask = null;
    public DVImageTestView pendingTestView = null;
    public TestDialogCancelListener pendingCancelListener = null;

    // the capture in progress: the action it is for (null for a new image action) and its view
    public ControlTable.Control captureTarget = null;
    public DVEditRect captureView = null;
    public Selections.AppRef lastCapture = null;
    // the macro picked last in the records picker
    public ActionItem currentItem = null;

    public View rootView = null;

    // --- the panel ---

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_action_menu, container, false);
        final int[] buttons = {R.id.amf_add_image, R.id.amf_add_ocr, R.id.amf_add_mlocr, R.id.amf_add_key,
                R.id.amf_add_wait, R.id.amf_add_variable, R.id.amf_add_switch, R.id.amf_add_sound,
                R.id.amf_add_screenshot, R.id.amf_add_macro, R.id.amf_files};
        for (int id : buttons) {
            this.rootView.findViewById(id).setOnClickListener(this);
        }
        this.boundItem = null;
        this.editorView = null;
        refreshViews();
        return this.rootView;
    }

    /** Leaving the panel stores the step's edit in the macro flow editor. */
    @Override
    public void onPause() {
        super.onPause();
        if (this.modified && this.item != null && this.actionMode != 0 && getParentFragment() instanceof MacroFlowFragment) {
            ((MacroFlowFragment) getParentFragment()).commitFunctionEdit(false);
        }
    }

    @Override
    public void onDestroyView() {
        dismissPending();
        dismissRotateDialog();
        stopTest();
        if (this.editorView instanceof UnitEditorSoundView) {
            ((UnitEditorSoundView) this.editorView).stopPlayback();
        }
        this.editorView = null;
        this.rootView = null;
        super.onDestroyView();
    }

    /**
     * Takes the step to show. selectedItem null means a new step after afterItem; the panel then
     * shows the actions that can be added (newVisibility).
     */
    public final void setData(ActionItem entry, AppEntry selectedItem, AppEntry afterItem, int newVisibility, IconImage itemIcon,
                              ArrayList<AppEntry> listItems, HashSet<String> groupVartypes, boolean filterSet, HashMap<String, String> varTypeMap) {
        this.entry = entry;
        this.item = selectedItem;
        this.afterItem = afterItem;
        this.newItemVisibility = newVisibility;
        this.itemIcon = itemIcon;
        this.items = listItems != null ? listItems : new ArrayList<AppEntry>();
        this.selectedNames = groupVartypes != null ? groupVartypes : new HashSet<String>();
        this.filterSet = filterSet;
        this.varTypeMap = varTypeMap;
        this.modified = false;
        this.openRow = 0;
        this.actionMode = selectedItem == null ? 0 : (editorLayoutFor(selectedItem.action) != 0 ? 8 : 9);
        dismissPending();
        if (this.rootView != null) {
            refreshViews();
        }
    }

    /** The editor layout for an action type, 0 for a step without an editor. */
    public static int editorLayoutFor(ControlTable.Control action) {
        if (action == null) return 0;
        switch (action.type) {
            case 6:
            case 7:
                return R.layout.unit_editor_key;
            case 0:
            case 17:
            case 19:
                return R.layout.unit_editor_wait;
            case 1:
                return R.layout.unit_editor_image;
            case 9:
                return R.layout.unit_editor_screenshot;
            case 10:
                return R.layout.unit_editor_sound;
            case 14:
            case 15:
            case 16:
                return R.layout.unit_editor_variable;
            case 18:
                return R.layout.unit_editor_varswitch;
            case 20:
                return R.layout.unit_editor_varocr;
            case 22:
                return R.layout.unit_editor_mlocr;
            default:
                return 0;
        }
    }

    /** Shows the current step: its title and icon, its editor, and the add buttons for a new step. */
    public final void refreshViews() {
        final View root = this.rootView;
        if (root == null) return;
        root.findViewById(R.id.amf_new_panel).setVisibility(this.item == null ? View.VISIBLE : this.newItemVisibility);
        final FrameLayout container = root.findViewById(R.id.amf_editor_container);
        if (this.boundItem != this.item || (this.editorView == null && this.actionMode == 8)) {
            if (this.editorView instanceof UnitEditorSoundView) {
                ((UnitEditorSoundView) this.editorView).stopPlayback();
            }
            container.removeAllViews();
            this.editorView = null;
            this.editor = null;
            this.boundItem = this.item;
            final int layout = this.item != null ? editorLayoutFor(this.item.action) : 0;
            if (layout != 0) {
                this.editorView = (UnitEditorView) LayoutInflater.from(root.getContext()).inflate(layout, container, false);
                container.addView(this.editorView);
                this.editorView.state = this.itemClickListener;
                this.editorView.enabled = true;
                this.editorView.applyUnitOption(this.item, this.afterItem, this.itemIcon);
                this.editor = this.editorView;
            } else {
                this.itemClickListener.bindItem(this.item, this.itemIcon);
            }
        }
        if (this.editorView != null) {
            this.editorView.bindView(this.editorView, this.item);
        } else {
            this.itemClickListener.bindView(root, this.item);
        }
    }

    /** Brings the panel back to its top, where the step's header is. */
    public final void applyCoordinates() {
        if (this.rootView != null) {
            final ScrollView scroll = this.rootView.findViewById(R.id.amf_scroll);
            scroll.scrollTo(0, 0);
        }
    }

    @Override
    public void onClick(View v) {
        if (this.allowBack) return;
        final int id = v.getId();
        if (id == R.id.amf_files) {
            openFileSheet(SHEET_SAVE);
        } else if (id == R.id.amf_add_image) {
            startCapture(null);
        } else if (id == R.id.amf_add_ocr) {
            startCapture(AppEntry.newAction(NEW_OCR, 0));
        } else if (id == R.id.amf_add_mlocr) {
            startCapture(AppEntry.newAction(NEW_ML_OCR, 0));
        } else if (id == R.id.amf_add_screenshot) {
            openFileSheet(SHEET_FOLDER);
        } else if (id == R.id.amf_add_macro) {
            openRecordsPicker(0);
        } else if (id == R.id.amf_add_key) {
            final ControlTable.Control action = AppEntry.newAction(7, 100);
            action.flag = 4;
            action.reservedInt = 4;
            insertNewStep(action, R.string.step_type7);
        } else if (id == R.id.amf_add_wait) {
            insertNewStep(AppEntry.newAction(0, 1000), R.string.step_type0);
        } else if (id == R.id.amf_add_variable) {
            final ControlTable.Control action = AppEntry.newAction(14, 0);
            action.content = "v1=num:0";
            insertNewStep(action, R.string.step_type14);
        } else if (id == R.id.amf_add_switch) {
            insertNewStep(AppEntry.newAction(18, 0), R.string.step_type18);
        } else if (id == R.id.amf_add_sound) {
            insertNewStep(AppEntry.newAction(10, 0), R.string.step_type10);
        }
    }

    public final void insertNewStep(ControlTable.Control action, int titleRes) {
        final ActionItem owner = getCurrentItem();
        if (owner == null) return;
        final AppEntry step = AppEntry.newWithAction(action, owner.fileId, getString(titleRes));
        step.getRow(0).order = 0;
        step.startPage = 0;
        step.flags |= 3;
        step.reset();
        insertEntry(step);
    }

    /**
     * Hands a new step to the macro flow editor, which inserts it after the current one and opens
     * the panel on it.
     */
    public final void insertEntry(AppEntry newItem) {
        if (newItem == null) return;
        final androidx.fragment.app.Fragment parent = getParentFragment();
        if (!(parent instanceof MacroFlowFragment)) return;
        // an edit of the step shown so far is stored before the new step takes the panel
        if (this.item != null && this.actionMode != 0 && this.modified) {
            ((MacroFlowFragment) parent).commitFunctionEdit(false);
        }
        this.item = newItem;
        this.actionMode = 0;
        this.modified = true;
        ((MacroFlowFragment) parent).commitFunctionEdit(true);
    }

    // --- what the panel and its listeners ask of the host ---

    /** The macro the panel edits. */
    public final ActionItem getCurrentItem() {
        return this.entry != null ? this.entry : getCurrentEntry();
    }

    public final FrepSession getSession() {
        final MainActivity activity = getMainActivity();
        return activity != null ? activity.getDatabase() : null;
    }

    /** A short message under the anchor (or the panel); colorRes 0 keeps the default colour. */
    public final void showSnackbar(View anchor, int res, int colorRes) {
        final View view = anchor != null ? anchor : this.rootView;
        if (view == null) return;
        final Snackbar bar = Snackbar.make(view, view.getResources().getText(res), Snackbar.LENGTH_SHORT);
        if (colorRes != 0) {
            bar.setTextColor(view.getResources().getColor(colorRes, null));
        }
        bar.show();
    }

    /** The popup items of a capture dialog's menu; expanded says whether its settings show. */
    public final ArrayList<PopupMenuHelper.MenuItemData> buildMenu(boolean expanded) {
        final ArrayList<PopupMenuHelper.MenuItemData> list = new ArrayList<>();
        list.add(new PopupMenuHelper.MenuItemData(getText(expanded ? R.string.capture_menu_hide : R.string.capture_menu_show), 1));
        list.add(new PopupMenuHelper.MenuItemData(getText(R.string.capture_menu_whole), 2));
        if (this.captureView instanceof DVEditMLOCR) {
            list.add(new PopupMenuHelper.MenuItemData(getText(R.string.ml_word_confidence_item), 4));
            list.add(new PopupMenuHelper.MenuItemData(getText(R.string.ml_char_confidence_item), 5));
            list.add(new PopupMenuHelper.MenuItemData(getText(R.string.ml_angle_item), 6));
        } else {
            list.add(new PopupMenuHelper.MenuItemData(getText(R.string.capture_menu_mask), 3));
        }
        return list;
    }

    /** Which attribute row of the editor is open: 0 none, 2 on success, 4 on fail. */
    public final void updateSelection(int row) {
        this.openRow = row;
    }

    /**
     * A category of apps chosen: a new step starts the app that the system picks for the
     * action and category.
     */
    public final void openWithCategory(String action, String category, String label, String extra) {
        final ActionItem owner = getCurrentItem();
        if (owner == null || category == null) return;
        final android.content.Intent intent = new android.content.Intent(action != null ? action : android.content.Intent.ACTION_MAIN);
        intent.addCategory(category);
        insertEntry(AppEntry.createIntentItem(owner.fileId, label, "", "", intent.toUri(0), extra));
    }

    /** A category not in the grid: asks for its name, then as openWithCategory. */
    public final void showOtherChooser(boolean keepOpen, String action, int unused) {
        final Context context = getContext();
        if (context == null) return;
        final android.widget.EditText name = new android.widget.EditText(context);
        name.setSingleLine(true);
        name.setHint(R.string.category_hint);
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_Welralio_Dialog_Alert);
        builder.setView(name);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            final String category = name.getText().toString().trim();
            dismissDialog();
            if (category.length() > 0) openWithCategory(action, category, category, null);
        });
        builder.setNegativeButton(R.string.cancel, new DialogClickListener(this, 3));
        builder.setOnCancelListener(new DialogDismissListener(this, 13));
        this.secondDialog = builder.create();
        updateDialogState(!keepOpen);
    }

    // --- dialogs ---

    /** Closes the second dialog (a name or confirm prompt). */
    public final void dismissDialog() {
        if (this.secondDialog != null) {
            this.secondDialog.dismiss();
            this.secondDialog = null;
        }
    }

    /** Closes every open dialog of the panel and makes the panel usable again. */
    public final void dismissPending() {
        dismissDialog();
        if (this.activeDialog != null) {
            this.activeDialog.dismiss();
            this.activeDialog = null;
        }
        cancelPending();
        PopupMenuHelper.dismiss();
        this.allowBack = false;
        refreshViews();
    }

    /** Stops the work of an open capture dialog; the dialog itself is gone or going. */
    public final void cancelPending() {
        if (this.captureView != null) {
            this.captureView.closed = true;
            this.captureView = null;
        }
        this.activeDialog = null;
        this.allowBack = false;
    }

    public final void dismissRotateDialog() {
        if (this.rotateDialog != null) {
            this.rotateDialog.dismiss();
            this.rotateDialog = null;
        }
    }

    /** Shows again the active dialog that a prompt or the rotate dialog covered. */
    public final void refreshActiveDialog() {
        if (this.activeDialog != null && !this.activeDialog.isShowing()) {
            this.activeDialog.show();
        }
        this.allowBack = false;
    }

    /** The running step of the panel has ended: back to the step. */
    public final void finishAction() {
        this.captureTarget = null;
        dismissPending();
    }

    /** Shows the second dialog, hiding the active one first when asked. */
    public final void updateDialogState(boolean hideActive) {
        if (hideActive && this.activeDialog != null) {
            this.activeDialog.hide();
        }
        this.allowBack = false;
        this.handler.post(new DialogShowTask(this, 1));
    }

    public final void setupDialogWindow(Dialog dialog) {
        if (dialog.getWindow() == null) return;
        final WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(params);
    }

    public final void showActiveDialog(View content, DialogInterface.OnCancelListener cancel) {
        dismissPending();
        final Dialog dialog = new Dialog(requireContext(), R.style.Theme_Welralio_Dialog_Alert);
        dialog.setContentView(content, new LinearLayout.LayoutParams(-1, -2));
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(cancel);
        setupDialogWindow(dialog);
        this.activeDialog = dialog;
        this.allowBack = false;
        this.handler.post(new DialogShowTask(this, 0));
    }

    @Override
    public boolean onBackPressed() {
        if (this.activeDialog != null || this.secondDialog != null || this.rotateDialog != null) {
            dismissRotateDialog();
            dismissPending();
            return true;
        }
        return false;
    }

    @Override
    public void onParentHidden() {
        dismissRotateDialog();
        dismissPending();
    }

    @Override
    public void onFunctionShown(String tag, boolean shown) {
    }

    @Override
    public boolean handleMenuItem(MenuItem item) {
        return false;
    }

    @Override
    public void onShortcutCreated(String category, CharSequence label, String key, String launchUri) {
    }

    @Override
    public boolean onEntryChanged(ActionItem changed, String originName) {
        if (changed != null) this.entry = changed;
        return false;
    }

    // --- the file sheet ---

    /**
     * Opens the file sheet of the given kind: pick a picture to capture from, set an editor's
     * picture path, import a sound, make a text file, save the editor's image, test on the listed
     * pictures or choose a screenshot folder.
     */
    public final void openFileSheet(int kind) {
        final Context context = getContext();
        if (context == null) return;
        final StrFileListView10 sheet = (StrFileListView10) LayoutInflater.from(context).inflate(R.layout.str_file_list, null);
        final boolean image = this.editorView instanceof ImageUnitEditor;
        sheet.setMode(kind);
        sheet.setFileExtensionAllowFilter(kind == SHEET_SOUND ? StrFileListView10.SOUND_EXTENSIONS
                : kind == SHEET_TEXT ? StrFileListView10.TEXT_EXTENSIONS
                : kind == SHEET_FOLDER ? new String[0] : StrFileListView10.IMAGE_EXTENSIONS);
        switch (kind) {
            case SHEET_PICTURE:
                sheet.setOnItemClickListener(new ItemClickListener2(this, sheet, 1));
                break;
            case SHEET_IMAGE_PATH:
                sheet.setOnItemClickListener(new PickerItemClickListener(this, 1));
                break;
            case SHEET_SOUND:
                sheet.setOnItemClickListener(new PickerItemClickListener(this, 0));
                break;
            case SHEET_TEST:
                final DVChooser chooser = (DVChooser) LayoutInflater.from(context).inflate(R.layout.dv_chooser, sheet, false);
                chooser.setTargetControl(editorAction(), this.item != null ? this.item.title : null);
                sheet.addHeader(chooser);
                sheet.setAction(R.string.sheet_test_all, new ActionClickListener3(this, sheet, chooser, 2));
                sheet.setOnItemClickListener(new PickerItemClickListener(this, 2));
                break;
            case SHEET_TEXT:
                // a text file tapped becomes the value of the variable line being edited
                sheet.setOnItemClickListener((parent, view, position, id) -> {
                    if (this.allowBack) return;
                    this.allowBack = true;
                    if (this.editorView instanceof UnitEditorControl) {
                        ((UnitEditorControl) this.editorView).setEditingVarContentReferTextFileMedia((StorageEntry) parent.getItemAtPosition(position));
                    }
                    dismissPending();
                });
                break;
            default:
                sheet.setOnItemClickListener(new PickerItemClickListener(this, 2));
                break;
        }
        if (kind == SHEET_TEXT) {
            sheet.setAction(R.string.sheet_new_text, new ToolbarActionListener(this, sheet, 1));
        } else if (kind == SHEET_FOLDER) {
            sheet.setAction(R.string.sheet_use_folder, new ToolbarActionListener(this, sheet, 0));
        } else if (kind == SHEET_SAVE && image) {
            sheet.setAction(R.string.sheet_save_image, new ActionClickListener(this, sheet, true, null));
        } else if (kind == SHEET_SAVE && this.editorView instanceof UnitEditorWaitView) {
            sheet.setAction(R.string.sheet_save_image, new ActionClickListener(this, sheet, false, null));
        }
        sheet.findViewById(R.id.sheet_close).setOnClickListener(new ActionClickListener2(this, 3));
        showActiveDialog(sheet, new DialogDismissListener(this, 0));
    }

    /** The action of the step in the editor, or null. */
    public final ControlTable.Control editorAction() {
        return this.editorView instanceof UnitEditorControl ? ((UnitEditorControl) this.editorView).varState : null;
    }

    /** Makes an empty text file of that name in the sheet's folder; null when it cannot. */
    public final StorageEntry createFile(StrFileListView10 sheet, String name) {
        final StorageEntry dir = sheet.getCurrentDir();
        final String fileName = StorageEntry.sanitizeName(name);
        if (dir == null || fileName == null || !dir.isFile() || !dir.isFolder()) {
            showSnackbar(sheet, R.string.file_create_failed, R.color.warn1);
            return null;
        }
        final File file = new File((File) dir.location, fileName.contains(".") ? fileName : fileName + ".txt");
        try {
            if (!file.exists()) {
                new FileOutputStream(file).close();
            }
        } catch (IOException e) {
            showSnackbar(sheet, R.string.file_create_failed, R.color.warn1);
            return null;
        }
        sheet.refresh();
        return new StorageEntry(file);
    }

    /**
     * A picture picked in the sheet: shows it in the rotate dialog, whose OK loads it turned as
     * chosen and goes on to the capture.
     */
    public final void showImagePreview(Bitmap thumbnail, StorageEntry picture, boolean capture) {
        final Context context = getContext();
        if (context == null || picture == null) return;
        if (thumbnail == null) {
            showSnackbar(null, R.string.image_load_failed, R.color.warn1);
            return;
        }
        final DVRotateImageFile dv = openRotateDialog(thumbnail, picture.getDisplayName());
        if (capture) {
            dv.findViewById(R.id.rotate_ok).setOnClickListener(new TestRunClickListener(this, dv, picture, false,
                    rotationPrefs(), 0, new Point(thumbnail.getWidth(), thumbnail.getHeight()), null, dv));
        } else {
            dv.findViewById(R.id.rotate_ok).setOnClickListener(v -> {
                dismissRotateDialog();
                refreshActiveDialog();
            });
        }
    }

    /**
     * Tests the step on the listed pictures: the first one, shown in the rotate dialog, sets the
     * turn for the rest. Returns 0, or the message to show.
     */
    public final int processItems(FileItem first, View anchor, ArrayList<FileItem> list) {
        final Context context = getContext();
        final ControlTable.Control action = editorAction();
        if (context == null || action == null) return R.string.test_prepare_failed;
        final Bitmap thumbnail = StorageEntry.loadThumbnail(context, first, 256, 256);
        if (thumbnail == null) return R.string.image_load_failed;
        final DVRotateImageFile dv = openRotateDialog(thumbnail, first.getDisplayName());
        dv.findViewById(R.id.rotate_ok).setOnClickListener(new TestRunClickListener(this, dv, first, true,
                rotationPrefs(), 0, new Point(thumbnail.getWidth(), thumbnail.getHeight()), list, anchor));
        return 0;
    }

    public final SharedPreferences rotationPrefs() {
        return requireContext().getSharedPreferences("frep2act", Context.MODE_PRIVATE);
    }

    public final DVRotateImageFile openRotateDialog(Bitmap thumbnail, String name) {
        dismissRotateDialog();
        final DVRotateImageFile dv = (DVRotateImageFile) LayoutInflater.from(getContext()).inflate(R.layout.dv_rotate_image, null);
        final boolean landscape = thumbnail.getWidth() > thumbnail.getHeight();
        dv.setup(thumbnail, name, DVRotateImageFile.getSavedRotation(rotationPrefs(), 0, landscape), selectedCapture());
        final Dialog dialog = new Dialog(requireContext(), R.style.Theme_Welralio_Dialog_Alert);
        dialog.setContentView(dv);
        dialog.setOnCancelListener(new DialogCancelListener5(this, dv, 2));
        dv.findViewById(R.id.rotate_cancel).setOnClickListener(v -> dialog.cancel());
        setupDialogWindow(dialog);
        this.rotateDialog = dialog;
        if (this.activeDialog != null) this.activeDialog.hide();
        this.handler.post(new DialogShowTask(this, 3));
        return dv;
    }

    /** The capture of the image editor in the panel, the area to keep when the picture changes. */
    public final Selections.AppRef selectedCapture() {
        return this.editorView instanceof ImageUnitEditor ? ((ImageUnitEditor) this.editorView).selectedApp : null;
    }

    // --- capture ---

    /**
     * Starts a capture: pick a picture, turn it, mark the area. target null makes a new image
     * action, NEW_OCR and NEW_ML_OCR new text actions, NEW_VARIABLE_RECT a rect for the variable
     * editor; an editor's own action is captured again.
     */
    public final void startCapture(ControlTable.Control target) {
        this.captureTarget = target;
        openFileSheet(SHEET_PICTURE);
    }

    /** Opens the capture dialog for the loaded picture. */
    public final void applyImage(View anchor, DecodedImage image, PageModel.ImageInfo record) {
        openCapture(image, record, null);
    }

    /** As applyImage, with the area of the given capture marked from the start. */
    public final void applyImageWithApp(View anchor, DecodedImage image, Selections.AppRef app, PageModel.ImageInfo record) {
        openCapture(image, record, app != null ? app.bounds() : null);
    }

    public final void openCapture(DecodedImage image, PageModel.ImageInfo record, Rect selection) {
        final Context context = getContext();
        if (context == null) return;
        if (image == null || image.bitmap == null) {
            showSnackbar(null, R.string.image_load_failed, R.color.warn1);
            return;
        }
        final ControlTable.Control target = this.captureTarget;
        final int type = target == null ? 1 : target.type;
        final LayoutInflater inflater = LayoutInflater.from(context);
        final DVEditRect view;
        final View.OnClickListener ok;
        final int menuKind;
        if (type == NEW_ML_OCR || type == 22) {
            final DVEditMLOCR ml = (DVEditMLOCR) inflater.inflate(R.layout.dv_edit_mlocr, null);
            ml.setConfig(target);
            view = ml;
            ok = new OcrClickListener(this, ml, target.flag, target, 0);
            menuKind = 3;
        } else if (type == NEW_OCR || type == 20) {
            final DVEditOCR ocr = (DVEditOCR) inflater.inflate(R.layout.dv_edit_ocr, null);
            ocr.setConfig(target);
            view = ocr;
            ok = new OcrClickListener(this, ocr, target.flag, target, 1);
            menuKind = 4;
        } else {
            view = (DVEditRect) inflater.inflate(R.layout.dv_edit_rect, null);
            ok = new ActionClickListener(this, false, view, target);
            menuKind = 1;
        }
        view.setImage(image, record, selection);
        view.findViewById(R.id.edit_ok).setOnClickListener(ok);
        view.findViewById(R.id.edit_cancel).setOnClickListener(new ActionClickListener2(this, 3));
        view.findViewById(R.id.edit_menu).setOnClickListener(new ActionClickListener3(this, view, null, menuKind));
        showActiveDialog(view, new CancelListener2(this, false, 0));
        this.captureView = view;
    }

    /** Marks the part of the image editor's capture that the step matches ("imagerect:"). */
    public final void editImageRect() {
        if (!(this.editorView instanceof ImageUnitEditor)) return;
        final ImageUnitEditor ed = (ImageUnitEditor) this.editorView;
        final DecodedImage image = ed.selectedApp != null ? ImageDecoder.decode(ed.selectedApp) : null;
        if (image == null || image.bitmap == null) {
            showSnackbar(null, R.string.image_load_failed, R.color.warn1);
            return;
        }
        final DVEditRect view = (DVEditRect) LayoutInflater.from(getContext()).inflate(R.layout.dv_edit_rect, null);
        final Rect rect = ScriptLine.toRect(ed.varState.getImageRectText());
        view.setImage(image, null, rect);
        view.findViewById(R.id.edit_ok).setOnClickListener(new ActionClickListener(this, true, view, ed.varState));
        view.findViewById(R.id.edit_cancel).setOnClickListener(new ActionClickListener2(this, 3));
        view.findViewById(R.id.edit_menu).setOnClickListener(new ActionClickListener3(this, view, null, 1));
        showActiveDialog(view, new CancelListener2(this, false, 0));
        this.captureView = view;
    }

    /** Keeps a capture in the database, which gives it the id that the step stores. */
    public final void registerResult(Selections.AppRef capture) {
        final FrepSession session = getSession();
        if (capture == null || session == null) return;
        final boolean wasOpen = session.opened;
        if (!wasOpen && !session.ensureOpen(500)) return;
        final long id = session.saveImage(capture, true);
        if (!wasOpen) session.endOperation();
        if (id > 0) capture.id = id;
        this.lastCapture = capture;
    }

    // --- the records picker ---

    /**
     * Lists the macros. kind 0: a pick makes a step that runs the macro (with the box checked, one
     * that waits for it to end), 1: one that waits for it, 2: the pick is the wait editor's macro.
     */
    public final void openRecordsPicker(int kind) {
        final Context context = getContext();
        if (context == null) return;
        final DVRecords records = (DVRecords) LayoutInflater.from(context).inflate(R.layout.dv_records, null);
        records.load(getSession(), getCurrentItem());
        records.setCallback(kind == 2 ? new FingerSelectListener(this) : new ItemPickListener(this, records, kind == 1));
        records.checkBox.setChecked(AppSettings.lastPickChecked);
        records.checkBox.setVisibility(kind == 0 ? View.VISIBLE : View.GONE);
        showActiveDialog(records, new DialogDismissListener(this, 1));
    }

    /**
     * A macro picked: in the wait editor it becomes the step's macro, otherwise a new step runs
     * it (type 19), or with checked runs it and waits for its end (pickForced).
     */
    public final void pickItem(ActionItem picked, boolean checked) {
        this.currentItem = picked;
        if (this.actionMode == 8 && this.editorView instanceof UnitEditorWaitView) {
            ((UnitEditorWaitView) this.editorView).setTarget(picked);
            return;
        }
        if (checked) {
            pickForced(picked);
            return;
        }
        final ActionItem owner = getCurrentItem();
        if (owner == null) return;
        insertEntry(AppEntry.createText(owner.fileId, picked.name, picked));
    }

    /** A macro picked to run until it ends, within the step's time (type 17). */
    public final void pickForced(ActionItem picked) {
        this.currentItem = picked;
        final ActionItem owner = getCurrentItem();
        if (owner == null) return;
        insertEntry(AppEntry.createImage(owner.fileId, 10000, 0, picked.name, picked));
    }

    /** Asks before the pick replaces the read-only macro that the step holds. */
    public final void showSaveDialog(ActionItem picked, boolean checked, boolean force, boolean select) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.Theme_Welralio_Dialog_Alert);
        builder.setMessage(getString(R.string.records_replace, picked.name));
        builder.setPositiveButton(R.string.ok, new ControlClickListener(this, false, picked, false, force));
        builder.setNegativeButton(R.string.cancel, new DialogClickListener(this, 3));
        builder.setOnCancelListener(new DialogDismissListener(this, 13));
        this.secondDialog = builder.create();
        this.allowBack = false;
        this.handler.post(new DialogShowTask(this, 1));
    }

    public final void openEntry(ActionItem picked, boolean chain) {
        if (chain) {
            pickForced(picked);
        } else {
            pickItem(picked, AppSettings.lastPickChecked);
        }
    }

    /** The macro is gone: the wait step that points at it points nowhere. */
    public final void deleteEntry(ActionItem removed) {
        if (this.editorView instanceof UnitEditorWaitView && removed != null) {
            final UnitEditorWaitView wait = (UnitEditorWaitView) this.editorView;
            if (wait.varState != null && wait.varState.memId == removed.fileId) {
                wait.setTarget(null);
            }
        }
    }

    /** The macro was renamed: the wait step that points at it takes the new name. */
    public final void renameEntry(ActionItem renamed) {
        if (this.editorView instanceof UnitEditorWaitView && renamed != null) {
            final UnitEditorWaitView wait = (UnitEditorWaitView) this.editorView;
            if (wait.varState != null && wait.varState.memId == renamed.fileId) {
                wait.setTarget(renamed);
            }
        }
    }

    // --- the image test ---

    /** Starts a test of the editor's step on pictures that the file sheet lists. */
    public final void startTest() {
        if (editorAction() == null) return;
        openFileSheet(SHEET_TEST);
    }

    /** A new test replaces the last one and the test view that was kept. */
    public final void prepareImageTest() {
        stopTest();
        // the file sheet that the rotate dialog covered goes
        if (this.activeDialog != null && !this.activeDialog.isShowing()) {
            this.activeDialog.dismiss();
            this.activeDialog = null;
        }
        this.pendingTestView = null;
        this.pendingCancelListener = null;
    }

    public final void stopTest() {
        if (this.testTask != null) {
            this.testTask.cancelled = true;
        }
    }

    /** A run with the changed settings of the test, while no run is going. */
    public final void reload(boolean skipInputs, boolean unused) {
        final DVImageTestView view = this.pendingTestView != null ? this.pendingTestView : findTestView();
        new RerunDialogClickListener(this, skipInputs, view != null ? view.controls : null).onClick(null, 0);
    }

    public final DVImageTestView findTestView() {
        if (this.activeDialog == null) return null;
        final View view = this.activeDialog.findViewById(R.id.test_root);
        return view instanceof DVImageTestView ? (DVImageTestView) view : null;
    }

    /** Asked while a test runs: stop it? */
    public final void showPermissionDialog(boolean unused) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.Theme_Welralio_Dialog_Alert);
        builder.setMessage(R.string.test_running_stop);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            stopTest();
            dismissDialog();
            this.allowBack = false;
        });
        builder.setNegativeButton(R.string.cancel, new DialogClickListener(this, 2));
        builder.setOnCancelListener(new DialogDismissListener(this, 14));
        this.secondDialog = builder.create();
        this.handler.post(new DialogShowTask(this, 1));
    }

    // --- nested types ---

    /**
     * What the step's editor shares with the panel: the step's place in the flow (what runs after
     * success and after failure), its skip switch and its level, and the calls that refresh and
     * store it.
     */
    public static final class EditPanelListener {
        public final ActionMenuFragment fragment;
        // the skip switch: the step is left out when the flow runs
        public boolean hasAction = false;
        // the steps that follow on success (top) and on failure (bottom): 0 the next one, -1 end,
        // -3 the parameter's step, n > 0 the step of order n - 1
        public int topGroup = 0;
        public int bottomGroup = 0;
        public String topLabel = null;
        public String bottomLabel = null;
        public boolean topSelected = false;
        public boolean bottomSelected = false;
        // the level of a simple step (image or text check), typed in a number prompt
        public boolean editable = false;
        public int groupIndex = 0;
        public boolean applyIndex = false;

        public EditPanelListener(ActionMenuFragment fragment) {
            this.fragment = fragment;
        }

        /** Loads the panel's state from the step. */
        public final void bindItem(AppEntry entry, IconImage icon) {
            if (entry == null) return;
            this.hasAction = entry.isDisabled();
            this.editable = entry.isSimpleAction();
            this.groupIndex = entry.getLevel();
            this.applyIndex = false;
            loadLabel(entry.startRow, true);
            loadLabel(entry.startPage, false);
        }

        /** Sets the step that follows on success (top) or failure, with its title. */
        public final void loadLabel(int value, boolean top) {
            String label = null;
            boolean locked = false;
            if (value > 0) {
                for (AppEntry e : this.fragment.items) {
                    if (e != null && e.orderKey + 1 == value) {
                        label = e.title;
                        locked = e.isLocked();
                        break;
                    }
                }
            }
            if (top) {
                this.topGroup = value;
                this.topLabel = label;
                this.topSelected = locked;
            } else {
                this.bottomGroup = value;
                this.bottomLabel = label;
                this.bottomSelected = locked;
            }
        }

        /** Writes the panel's state into the step. */
        public final void applyChanges(AppEntry orig, AppEntry newItem) {
            if (orig == null) return;
            if (this.hasAction) {
                orig.disable();
            } else {
                orig.styleFlags &= ~1;
            }
            orig.startRow = this.topGroup;
            orig.startPage = this.bottomGroup;
            if (this.applyIndex) {
                orig.setLevel(this.groupIndex);
                this.applyIndex = false;
            }
        }

        /** The step changed; with navigate the editor shows it again. */
        public final void requestRefresh(boolean navigate) {
            this.fragment.modified = true;
            this.fragment.markModified();
            if (navigate) {
                refresh();
            }
        }

        public final void refresh() {
            final UnitEditorView editorView = this.fragment.editorView;
            if (editorView != null) {
                editorView.bindView(editorView, this.fragment.item);
            }
        }

        /** Shows the step's title, icon and type in the panel's header. */
        public final void bindView(View view, AppEntry entry) {
            final View root = this.fragment.rootView;
            if (root == null) return;
            final TextView title = root.findViewById(R.id.amf_title);
            final ImageView icon = root.findViewById(R.id.amf_icon);
            if (entry == null) {
                title.setText(R.string.amf_new_step);
                icon.setImageResource(R.drawable.ic_amf_add);
                return;
            }
            title.setText((entry.orderKey + 1) + "." + (entry.title != null ? entry.title : ""));
            if (this.fragment.itemIcon != null) {
                this.fragment.itemIcon.applyTo(icon, 0);
            } else {
                icon.setImageResource(R.drawable.ic_amf_add);
            }
        }

        public final void scrollToView(int id, boolean smooth) {
            final View root = this.fragment.rootView;
            if (root == null) return;
            final ScrollView scroll = root.findViewById(R.id.amf_scroll);
            final View target = root.findViewById(id);
            if (target == null) return;
            final Rect rect = new Rect();
            target.getDrawingRect(rect);
            scroll.offsetDescendantRectToMyCoords(target, rect);
            if (smooth) scroll.smoothScrollTo(0, rect.top);
            else scroll.scrollTo(0, rect.top);
        }

        public final void showMessage(int res) {
            this.fragment.showSnackbar(null, res, 0);
        }

        /** The sound editor asks for a new sound file. */
        public final void handleMenuCommand(int type) {
            this.fragment.openFileSheet(SHEET_SOUND);
        }
    }

    /** A row of the test's picture list picked: the test ends and that picture is captured from. */
    public static final class SelectionListener implements AdapterView.OnItemClickListener {
        public final ActionMenuFragment owner;
        public final boolean printText;
        public final boolean tts;
        public final ControlTable.Control data;

        public SelectionListener(ActionMenuFragment owner, boolean printText, boolean tts, ControlTable.Control data) {
            this.owner = owner;
            this.printText = printText;
            this.tts = tts;
            this.data = data;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final ActionMenuFragment owner = this.owner;
            final DVImageTestView.ImageTestTask task = owner.testTask;
            if (owner.allowBack || (task != null && task.running)) return;
            final PageModel.ImageInfo info = (PageModel.ImageInfo) parent.getItemAtPosition(position);
            final DecodedImage image = PageModel.decodeImage(info, owner.getContext(), owner.getSession());
            if (image == null || image.bitmap == null) {
                owner.showSnackbar(view, R.string.image_load_failed, R.color.warn1);
                return;
            }
            owner.captureTarget = this.data;
            owner.applyImage(view, image, info);
        }
    }

    /** Carries the test's progress from its thread to the test view. */
    public static final class TestResultCallback {
        public final ActionMenuFragment owner;
        public final DVImageTestView view;
        public final Handler handler;

        public TestResultCallback(ActionMenuFragment owner, DVImageTestView view, Handler handler) {
            this.owner = owner;
            this.view = view;
            this.handler = handler;
        }

        public final void onPageStarted(PageModel.ImageInfo info) {
            this.handler.post(() -> DVImageTestView.updateProgress(this.view.rowFor(info), info, false));
        }

        public final void onPageDone(PageModel.ImageInfo info, ControlTable.Control action, Bitmap bitmap, boolean found) {
            // The row is looked up on the main thread, where the list makes its rows.
            this.handler.post(() -> new ResultRunnable(this.view.rowFor(info), false, false, info, action, bitmap,
                    this.view.screenRotation, found, this.owner.getMainActivity(), this.owner.getSession()).run());
        }

        public final void onFinished(int flags, int count, int extra, int choice) {
            this.handler.post(new DVImageTestViewUpdater(this.view, flags, count, extra, choice));
        }
    }

    /** The menu of the area dialog: settings shown or hidden, whole picture, mask. */
    public static class RectMenuListener implements PopupMenuHelper.MenuActionListener {
        public final ActionMenuFragment fragment;
        public final DVEditRect view;

        public RectMenuListener(ActionMenuFragment fragment, DVEditRect view) {
            this.fragment = fragment;
            this.view = view;
        }

        @Override
        public boolean onMenuItemSelected(View anchor, int id, CharSequence name, boolean checked) {
            PopupMenuHelper.dismiss();
            if (id == 1) {
                this.view.setCollapsed(!this.view.collapsed);
            } else if (id == 2) {
                this.view.selectAll();
            } else if (id == 3) {
                showSlider(anchor, 0, 255, AppSettings.maskAlpha, R.string.capture_mask_alpha);
            }
            return true;
        }

        public StrSliderView.OnValueListener sliderListener(StrSliderView slider) {
            return new MaskSliderListener(this.view, slider, 0);
        }

        public final void showSlider(View anchor, int min, int max, int start, int label) {
            final StrSliderView slider = (StrSliderView) LayoutInflater.from(anchor.getContext()).inflate(R.layout.da_dialog_slider, null);
            slider.setup(min, max, start, label, sliderListener(slider));
            PopupMenuHelper.showBelowAnchor(slider, this, anchor, this.view);
        }

        @Override
        public void onDismissed() {
        }
    }

    /** The classic OCR dialog's menu: as the area dialog's, its mask through SliderCallback. */
    public static final class OcrMenuListener extends RectMenuListener {
        public OcrMenuListener(ActionMenuFragment fragment, DVEditOCR view) {
            super(fragment, view);
        }

        @Override
        public StrSliderView.OnValueListener sliderListener(StrSliderView slider) {
            return new SliderCallback((DVEditOCR) this.view, slider, 0);
        }
    }

    /**
     * The ML OCR dialog's menu: as the area dialog's, with the word and character confidence and
     * the angle of the reading instead of the mask.
     */
    public static final class MlOcrMenuListener extends RectMenuListener {
        public MlOcrMenuListener(ActionMenuFragment fragment, DVEditMLOCR view) {
            super(fragment, view);
        }

        public int slider = 9;

        @Override
        public boolean onMenuItemSelected(View anchor, int id, CharSequence name, boolean checked) {
            if (id < 4) {
                return super.onMenuItemSelected(anchor, id, name, checked);
            }
            PopupMenuHelper.dismiss();
            final DVEditMLOCR.OcrRequest req = ((DVEditMLOCR) this.view).ocrRequest;
            this.slider = id + 5;
            if (id == 4) {
                showSlider(anchor, 0, 100, req.wordConfidence, R.string.ml_word_confidence);
            } else if (id == 5) {
                showSlider(anchor, 0, 100, req.charConfidence, R.string.ml_char_confidence);
            } else {
                showSlider(anchor, 0, 180, req.degree, R.string.ml_angle);
            }
            return true;
        }

        @Override
        public StrSliderView.OnValueListener sliderListener(StrSliderView slider) {
            return new SliderListener((DVEditMLOCR) this.view, this.slider);
        }
    }
}

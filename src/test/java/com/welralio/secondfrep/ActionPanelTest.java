package com.welralio.secondfrep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The action panel, from the app's start: a new macro flow, its step editor, a step
 * added or selected, its editor in the panel, the edit stored when the user leaves.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActionPanelTest extends PanelDriver {

    @Test
    public void keyStepTakesTheKeyTapped() {
        final ActionMenuFragment panel = addStep(R.id.amf_add_key);
        final GridView grid = panel.editorView.findViewById(R.id.key_grid);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        idle();
        assertEquals(KeyEvent.KEYCODE_HOME, leaveAndLoad(7).reservedInt);
    }

    @Test
    public void variableStepTakesTheLineTyped() {
        final ActionMenuFragment panel = addStep(R.id.amf_add_variable);
        panel.editorView.findViewById(R.id.var_add).performClick();
        final DVVarContent body = ((UnitEditorControl) panel.editorView).varContentView;
        body.nameView.setText("v2");
        body.primaryTarget.setText("5");
        body.opView.setText("+");
        body.secondaryTarget.setText("v1");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("v1=num:0\nv2=num:5 + v1", leaveAndLoad(14).content);
    }

    @Test
    public void switchStepTakesItsConditionAndIndices() {
        final ActionMenuFragment panel = addStep(R.id.amf_add_switch);
        panel.editorView.findViewById(R.id.switch_line).performClick();
        final DVVarContent body = ((UnitEditorControl) panel.editorView).varContentView;
        body.primaryTarget.setText("v1");
        body.opView.setText(">");
        body.secondaryTarget.setText("2");
        answer(DialogInterface.BUTTON_POSITIVE);
        final EditText indices = panel.editorView.findViewById(R.id.switch_indices);
        indices.requestFocus();
        indices.setText("1");
        indices.clearFocus();
        final AppEntry step = leaveAndLoadStep(18);
        assertEquals("num:v1 > 2", step.action.content);
        assertEquals("1", step.indexCsv);
    }

    /** A step of the list tapped opens in the panel; its seconds field sets the wait. */
    @Test
    public void selectedWaitStepTakesTheSecondsTyped() {
        addStep(R.id.amf_add_wait);
        final androidx.recyclerview.widget.RecyclerView list = activity.findViewById(R.id.sff_list);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        final ActionMenuFragment panel = flow().functionPanel;
        assertEquals(0, panel.item.orderKey);
        final EditText seconds = panel.editorView.findViewById(R.id.EditSec);
        assertEquals("5.0", seconds.getText().toString());
        panel.editorView.findViewById(R.id.ViewSecSettings).performClick();
        seconds.setText("2.5");
        panel.editorView.findViewById(R.id.ViewSecSettings).performClick();
        idle();
        assertEquals(2500, leaveAndLoad(0).timeout);
    }

    /** A sound imported through the file sheet is the step's sound. */
    @Test
    public void soundStepTakesTheSoundImported() throws Exception {
        final ActionMenuFragment panel = addStep(R.id.amf_add_sound);
        final File clip = putFile("beep.wav", new byte[64]);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.fromFile(clip)), new ShadowMediaPlayer.MediaInfo(800, 0));
        final GridView grid = panel.editorView.findViewById(R.id.sound_grid);
        grid.getChildAt(grid.getCount() - 1).performClick();
        idle();
        tapFile("beep.wav");
        assertTrue(new File(activity.getDir("f2snd", 0), "beep.wav").isFile());
        assertEquals("beep.wav", leaveAndLoad(10).content);
    }

    /** The screenshot step keeps the folder that the sheet was in, and takes another one. */
    @Test
    public void screenshotStepTakesTheFolderChosen() throws Exception {
        addStep(R.id.amf_add_screenshot);
        final File shots = new File(activity.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), "shots");
        assertTrue(shots.mkdirs());
        sheet().findViewById(R.id.sheet_action).performClick();
        idle();
        final ActionMenuFragment panel = flow().functionPanel;
        assertTrue(panel.editorView instanceof UnitEditorScreenshotView);
        panel.editorView.findViewById(R.id.shot_choose).performClick();
        idle();
        tapFile("shots");
        sheet().findViewById(R.id.sheet_action).performClick();
        idle();
        assertEquals(shots.getAbsolutePath(), leaveAndLoad(9).getDir(true).getFullPath());
    }

    /** A macro picked in the records picker makes a step that runs it; the step's editor picks another. */
    @Test
    public void macroStepRunsTheMacroPicked() {
        addStep(R.id.amf_add_wait);
        final long first = flow().fid;
        while (flow() != null) {
            activity.onBackPressed();
            idle();
        }
        click(R.id.footerAdd);
        pick(activity.getText(R.string.dlg_add_finger));
        click(R.id.sff_add);
        click(R.id.amf_add_macro);
        final DVRecords records = (DVRecords) flow().functionPanel.activeDialog.findViewById(R.id.records_list).getParent();
        records.checkBox.setChecked(true);
        records.listView.performItemClick(records.listView.getChildAt(0), 0, 0);
        idle();
        final ActionMenuFragment panel = flow().functionPanel;
        assertTrue(panel.editorView instanceof UnitEditorWaitView);
        assertEquals(first, ((UnitEditorWaitView) panel.editorView).varState.memId);
        assertEquals(17, leaveAndLoad(17).type);
    }

    /**
     * The rows under an editor: the wait in a variable, a script run on success, the step that
     * follows on failure.
     */
    @Test
    public void stepAttributesAreStored() {
        addStep(R.id.amf_add_variable);
        click(R.id.sff_add);
        click(R.id.amf_add_switch);
        final UnitEditorControl editor = (UnitEditorControl) flow().functionPanel.editorView;
        final View seconds = editor.findViewById(R.id.EditSecBotton);
        seconds.performClick();
        idle();
        pick("v1");
        final View success = editor.findViewById(R.id.AttrSuccessRow);
        success.findViewById(R.id.AttrTitleBar).performClick();
        success.findViewById(R.id.AttrIconMenu).performClick();
        idle();
        answer(DialogInterface.BUTTON_POSITIVE);
        final View fail = editor.findViewById(R.id.AttrFailRow);
        fail.findViewById(R.id.AttrTitleBar).performClick();
        fail.findViewById(R.id.ViewCountEditButton).performClick();
        idle();
        pick(flow().sequenceEditor.items.get(0).orderKey + 1 + "." + flow().sequenceEditor.items.get(0).title);
        final AppEntry step = leaveAndLoadStep(18);
        assertEquals("v1", step.action.readKey("waitsec:"));
        assertEquals("vsuccess=num:1", step.action.readKey("onsuccess:"));
        assertEquals(1, step.startPage);
    }

    /** The variable dialog's file button opens the sheet; a text file tapped is the line's value. */
    @Test
    public void textFileTappedIsTheLineValue() throws Exception {
        final ActionMenuFragment panel = addStep(R.id.amf_add_variable);
        final File text = putFile("names.txt", "a\nb".getBytes());
        panel.editorView.findViewById(R.id.var_add).performClick();
        final DVVarContent body = ((UnitEditorControl) panel.editorView).varContentView;
        body.findViewById(R.id.var_file).performClick();
        idle();
        tapFile("names.txt");
        assertEquals(text.getAbsolutePath(), body.primaryTarget.getText().toString());
        answer(((UnitEditorControl) panel.editorView).activeDialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(leaveAndLoad(14).content.endsWith("=num:" + text.getAbsolutePath()));
    }

    /** The sheet's new-file button asks for a name and makes the file, the line's value. */
    @Test
    public void newTextFileIsMadeAndTaken() {
        final ActionMenuFragment panel = addStep(R.id.amf_add_variable);
        panel.editorView.findViewById(R.id.var_add).performClick();
        final DVVarContent body = ((UnitEditorControl) panel.editorView).varContentView;
        body.findViewById(R.id.var_file).performClick();
        idle();
        final File dir = (File) sheet().getCurrentDir().location;
        sheet().findViewById(R.id.sheet_action).performClick();
        idle();
        ((EditText) panel.secondDialog.findViewById(2131296541)).setText("notes");
        answer(DialogInterface.BUTTON_POSITIVE);
        final File made = new File(dir, "notes.txt");
        assertTrue(made.isFile());
        assertEquals(made.getAbsolutePath(), body.primaryTarget.getText().toString());
    }

    /** A long press on a file in the sheet asks, then deletes it. */
    @Test
    public void fileIsDeletedAfterTheQuestion() throws Exception {
        addStep(R.id.amf_add_sound);
        final File clip = putFile("old.wav", new byte[8]);
        final GridView grid = flow().functionPanel.editorView.findViewById(R.id.sound_grid);
        grid.getChildAt(grid.getCount() - 1).performClick();
        idle();
        final ListView list = sheet().listView;
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0));
        idle();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(!clip.exists());
        assertEquals(0, list.getCount());
    }

    /** The editor's files button: its capture saved as PNG, and as BMP for a ".bmp" name. */
    @Test
    public void editorImageIsSavedAsPngOrBmp() throws Exception {
        final ActionMenuFragment panel = imageStep();
        final File dir = activity.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES);
        for (String name : new String[]{"cut.png", "cut.bmp"}) {
            panel.editorView.findViewById(R.id.unit_files).performClick();
            idle();
            sheet().findViewById(R.id.sheet_action).performClick();
            idle();
            ((EditText) panel.secondDialog.findViewById(R.id.dialog_text1)).setText(name);
            answer((AlertDialog) panel.secondDialog, DialogInterface.BUTTON_POSITIVE);
        }
        final android.graphics.Bitmap png = android.graphics.BitmapFactory.decodeFile(new File(dir, "cut.png").getPath());
        assertEquals(50, png.getWidth());
        final byte[] bmp = java.nio.file.Files.readAllBytes(new File(dir, "cut.bmp").toPath());
        assertEquals("BM", new String(bmp, 0, 2, "US-ASCII"));
        assertEquals(android.graphics.Color.BLACK, png.getPixel(25, 25));
    }

    /** The image editor's picture button: a picture tapped in the sheet is the step's picture path. */
    @Test
    public void pictureTappedIsTheStepsPicturePath() throws Exception {
        final ActionMenuFragment panel = imageStep();
        final File other = putFile("other.png", picture());
        panel.editorView.findViewById(R.id.unit_path).performClick();
        idle();
        tapFile("other.png");
        assertEquals(other.getAbsolutePath(), leaveAndLoad(1).readKey("imagepath:"));
    }

    /** A name the file system cannot take makes no file; the sheet stays for another try. */
    @Test
    public void badFileNameMakesNoFile() {
        final ActionMenuFragment panel = addStep(R.id.amf_add_variable);
        panel.editorView.findViewById(R.id.var_add).performClick();
        ((UnitEditorControl) panel.editorView).varContentView.findViewById(R.id.var_file).performClick();
        idle();
        final File dir = (File) sheet().getCurrentDir().location;
        final String[] before = dir.list();
        sheet().findViewById(R.id.sheet_action).performClick();
        idle();
        ((EditText) panel.secondDialog.findViewById(2131296541)).setText("a:b");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(before.length, dir.list().length);
        assertTrue(panel.activeDialog.isShowing());
        assertTrue(!panel.allowBack);
    }

    /** A clip longer than ten seconds is not taken into the sounds. */
    @Test
    public void longSoundIsRefused() throws Exception {
        final ActionMenuFragment panel = addStep(R.id.amf_add_sound);
        final File clip = putFile("song.mp3", new byte[64]);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.fromFile(clip)), new ShadowMediaPlayer.MediaInfo(12000, 0));
        final GridView grid = panel.editorView.findViewById(R.id.sound_grid);
        grid.getChildAt(grid.getCount() - 1).performClick();
        idle();
        tapFile("song.mp3");
        assertTrue(!new File(activity.getDir("f2snd", 0), "song.mp3").exists());
        assertEquals("", leaveAndLoad(10).content);
    }
}

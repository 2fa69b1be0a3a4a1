package com.welralio.secondfrep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

/**
 * Image and OCR actions, from the app's start: a picture from the file sheet, turned
 * in the rotate dialog, an area marked on it; the test on stored pictures and its settings.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageActionTest extends PanelDriver {

    /** A 480 x 120 white picture with the text in black at (20,80), 56 px high letters, as PNG. */
    static byte[] textPicture(String text) {
        final Bitmap bitmap = Bitmap.createBitmap(480, 120, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        final Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);
        paint.setTextSize(56);
        canvas.drawText(text, 20, 80, paint);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The editor's test on every picture of the sheet's folder, run to its end. */
    DVImageTestView runTest(ActionMenuFragment panel) throws Exception {
        panel.editorView.findViewById(R.id.unit_test).performClick();
        idle();
        sheet().findViewById(R.id.sheet_action).performClick();
        idle();
        panel.rotateDialog.findViewById(R.id.rotate_ok).performClick();
        idle();
        final DVImageTestView view = (DVImageTestView) panel.activeDialog.findViewById(R.id.test_root);
        waitFor(() -> !panel.testTask.running && view.found.size() == view.pageRecords.size() && !stillTesting(view));
        return view;
    }

    /** Whether a picture's row still shows that it is being tested. */
    boolean stillTesting(DVImageTestView view) {
        for (PageModel.ImageInfo info : view.pageRecords) {
            if (activity.getString(R.string.test_running).equals(result(view, info.tagLabel))) return true;
        }
        return false;
    }

    /** The result shown for the picture of that name. */
    static String result(DVImageTestView view, String name) {
        for (PageModel.ImageInfo info : view.pageRecords) {
            if (name.equals(info.tagLabel)) {
                return ((android.widget.TextView) view.rowFor(info).findViewById(R.id.test_row_result)).getText().toString();
            }
        }
        throw new AssertionError("no picture " + name);
    }

    @Test
    public void imageActionFromAnAreaOfAPicture() throws Exception {
        final ActionMenuFragment panel = imageStep();
        assertTrue(panel.editorView instanceof UnitEditorImageView);
        final ControlTable.Control action = leaveAndLoad(1);
        assertEquals("50 50 100 100", action.content);
        assertTrue(action.imgId > 0);
    }

    /** The digit reader's settings are set in the dialog, which shows what it reads; OK makes the step. */
    @Test
    public void classicOcrActionReadsTheArea() throws Exception {
        openFlow();
        putFile("digits.png", textPicture("2024"));
        click(R.id.amf_add_ocr);
        final DVEditOCR view = (DVEditOCR) takePicture("digits.png");
        ((android.widget.EditText) view.findViewById(R.id.editText_color)).setText("#000000");
        view.findViewById(R.id.edit_ocr_decimal).performClick();
        view.findViewById(R.id.edit_ocr_time).performClick();
        waitFor(() -> !view.reading);
        drag(view, new Rect(10, 20, 290, 100));
        waitFor(() -> !view.reading && view.resultText != null);
        assertEquals("2024", ((android.widget.TextView) view.findViewById(R.id.edit_ocr_result)).getText().toString());
        view.findViewById(R.id.edit_ok).performClick();
        idle();
        assertTrue(flow().functionPanel.editorView instanceof UnitEditorVarOCRView);
        final ControlTable.Control action = leaveAndLoad(20);
        assertEquals(Color.BLACK, action.reservedInt);
        assertEquals(0x1100, action.flag & 0x3700);
        assertEquals("10 20 290 100", action.content);
    }

    /** The text reader's language, text to look for, variable and confidence; the preview reads the area. */
    @Test
    public void mlOcrActionReadsTheArea() throws Exception {
        openFlow();
        putFile("words.png", textPicture("HELLO WORLD"));
        click(R.id.amf_add_mlocr);
        final DVEditMLOCR view = (DVEditMLOCR) takePicture("words.png");
        final android.widget.TextView language = view.findViewById(R.id.ml_edit_lang);
        for (int i = 0; i < UnitEditorMLOCRView.LANGUAGES.length; i++) language.performClick();
        assertEquals(activity.getString(UnitEditorMLOCRView.getModeLabel(0)), language.getText().toString());
        ((android.widget.EditText) view.findViewById(R.id.ml_edit_target)).setText("WORLD");
        ((android.widget.EditText) view.findViewById(R.id.ml_edit_var)).setText("word");
        view.findViewById(R.id.edit_menu).performClick();
        idle();
        pick(activity.getText(R.string.ml_word_confidence_item));
        slide(40);
        drag(view, new Rect(10, 10, 470, 110));
        waitFor(() -> !view.ocrRunning && view.resultText != null);
        assertEquals("WORLD", ((android.widget.TextView) view.findViewById(R.id.ml_edit_result)).getText().toString());
        assertFalse(view.imageView.boxes.isEmpty());
        // A search for text that is not in the area shows nothing read, without the earlier box.
        final android.widget.EditText target = view.findViewById(R.id.ml_edit_target);
        target.setText("COINS");
        view.findViewById(R.id.ml_edit_read).performClick();
        waitFor(() -> !view.ocrRunning && view.ocrRequest.done);
        assertEquals(activity.getString(R.string.ocr_nothing_read), ((android.widget.TextView) view.findViewById(R.id.ml_edit_result)).getText().toString());
        assertTrue(view.imageView.boxes.isEmpty());
        target.setText("WORLD");
        view.findViewById(R.id.edit_ok).performClick();
        idle();
        assertTrue(flow().functionPanel.editorView instanceof UnitEditorMLOCRView);
        final ControlTable.Control action = leaveAndLoad(22);
        assertEquals("WORLD", action.content);
        assertEquals("word", action.cls);
        assertEquals(40, action.fromIndex & 255);
        assertEquals(0, action.reservedInt);
    }

    /** The image step tested on the folder's pictures: found on its own picture, not on a blank one. */
    @Test
    public void imageTestShowsWhereTheStepFinds() throws Exception {
        final ActionMenuFragment panel = imageStep();
        putFile("blank.png", textPicture(""));
        final DVImageTestView view = runTest(panel);
        assertEquals(activity.getString(R.string.test_found), result(view, "shot.png"));
        assertEquals(activity.getString(R.string.test_not_found), result(view, "blank.png"));
    }

    /** A similarity typed in the test, run again, is written into the step when the test closes. */
    @Test
    public void testSettingsAreWrittenBack() throws Exception {
        final ActionMenuFragment panel = imageStep();
        final DVImageTestView view = runTest(panel);
        view.findViewById(R.id.test_input_edit).performClick();
        final android.widget.EditText input = view.findViewById(R.id.test_input);
        input.setText("80");
        input.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        view.findViewById(R.id.test_rerun).performClick();
        idle();
        waitFor(() -> !panel.testTask.running);
        panel.activeDialog.cancel();
        idle();
        answer(android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals(80, leaveAndLoad(1).fromIndex);
    }

    /** A text reader's step looking for WORLD, made from words.png. */
    ActionMenuFragment textStep() throws Exception {
        openFlow();
        putFile("words.png", textPicture("HELLO WORLD"));
        click(R.id.amf_add_mlocr);
        final DVEditMLOCR dialog = (DVEditMLOCR) takePicture("words.png");
        ((android.widget.EditText) dialog.findViewById(R.id.ml_edit_target)).setText("WORLD");
        drag(dialog, new Rect(10, 10, 470, 110));
        waitFor(() -> !dialog.ocrRunning);
        dialog.findViewById(R.id.edit_ok).performClick();
        idle();
        return flow().functionPanel;
    }

    /** The text reader's step tested on the folder's pictures: the text it reads on each. */
    @Test
    public void textTestShowsWhatIsReadOnEachPicture() throws Exception {
        final ActionMenuFragment panel = textStep();
        putFile("blank.png", textPicture(""));
        final DVImageTestView view = runTest(panel);
        assertEquals("WORLD", result(view, "words.png"));
        assertEquals(activity.getString(R.string.test_nothing_read), result(view, "blank.png"));
    }

    /** OK with no area marked makes no step; the dialog stays to mark one. */
    @Test
    public void captureWithoutAreaMakesNoStep() throws Exception {
        openFlow();
        putFile("shot.png", picture());
        click(R.id.amf_add_image);
        final DVEditRect view = takePicture("shot.png");
        view.findViewById(R.id.edit_ok).performClick();
        idle();
        final ActionMenuFragment panel = flow().functionPanel;
        assertTrue(panel.activeDialog.isShowing());
        assertEquals(null, panel.item);
        assertTrue(!panel.allowBack);
    }

    /** Declining the question keeps the step's own settings. */
    @Test
    public void declinedTestSettingsStayOutOfTheStep() throws Exception {
        final ActionMenuFragment panel = imageStep();
        final int similarity = ((UnitEditorImageView) panel.editorView).varState.fromIndex;
        final DVImageTestView view = runTest(panel);
        view.findViewById(R.id.test_input_edit).performClick();
        final android.widget.EditText input = view.findViewById(R.id.test_input);
        input.setText("80");
        input.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        panel.activeDialog.cancel();
        idle();
        answer(android.content.DialogInterface.BUTTON_NEGATIVE);
        assertEquals(similarity, leaveAndLoad(1).fromIndex);
    }

    /** The text test's settings menu: a word confidence on its slider, written into the step. */
    @Test
    public void textTestConfidenceIsWrittenBack() throws Exception {
        final ActionMenuFragment panel = textStep();
        final DVImageTestView view = runTest(panel);
        view.findViewById(R.id.test_settings).performClick();
        idle();
        pickId(9);
        slide(60);
        panel.activeDialog.cancel();
        idle();
        answer(android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals(60, leaveAndLoad(22).fromIndex & 255);
    }
}

package com.welralio.secondfrep;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The image-replace editor: offers to replace a step's image with the same area of a new
 * screenshot. Extras: "ctrlid" the step's control row, "path" the screenshot file, "rotation" the
 * screen's rotation when it was taken (Surface.ROTATION_*, 0 when not given), by which it is
 * turned before the clip is cut, and "maxsize" the largest side the step image is decoded at (0
 * for full size). MessageRunnable kind 1 loads both images off the UI thread.
 */
public class EditReplaceActivity extends AppCompatActivity implements View.OnClickListener {
    /** Read by the menu listener before each action; nothing else uses it. */
    public static int sharedState = 0;

    public SharedPreferences preferences;
    public ControlTable.Control control;
    public StorageLocation sourceLocation;
    public int baseRotation = -1;
    public int maxImageSize = 0;
    /** The step's image row and picture; the picture's transparent pixels mask the new clip. */
    public Selections.AppRef maskInfo;
    public Bitmap maskBitmap;
    /** The new image row (no id yet) and its picture, cut from the screenshot. */
    public Selections.AppRef editInfo;
    public Bitmap clipBitmap;
    public volatile boolean maskLoaded = false;
    public volatile boolean imageLoaded = false;
    public boolean showErrors = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_replace);
        this.preferences = Settings2.getConfigPrefs(this, false);
        final Intent intent = getIntent();
        this.sourceLocation = StorageLocation.fromPath(intent.getStringExtra("path"));
        this.baseRotation = intent.getIntExtra("rotation", 0);
        this.maxImageSize = intent.getIntExtra("maxsize", 0);
        this.control = loadControl(intent.getLongExtra("ctrlid", -1L));
        findViewById(R.id.replace_menu).setOnClickListener(this);
        if (this.control == null || this.sourceLocation == null) {
            // Nothing to replace: the views show the error.
            this.maskLoaded = true;
            this.imageLoaded = true;
        } else {
            new Thread(new MessageRunnable(1, this, this.control), "replaceload").start();
        }
        updateViews();
    }

    public final FrepSession getDatabase() {
        return FrepSession.getInstance(this, null);
    }

    public final ControlTable.Control loadControl(long rowId) {
        final FrepSession session = getDatabase();
        if (rowId <= 0 || !session.ensureOpen(1500)) {
            return null;
        }
        ControlTable.Control found = null;
        final Cursor cursor = session.queryControlById(rowId);
        if (cursor != null) {
            final ControlTable.Control item = new ControlTable.Control();
            if (session.fillControl(item, cursor)) {
                found = item;
            }
            cursor.close();
        }
        session.endOperation();
        return found;
    }

    public final void updateViews() {
        ((ImageView) findViewById(R.id.replace_mask)).setImageBitmap(this.maskBitmap);
        ((ImageView) findViewById(R.id.replace_clip)).setImageBitmap(this.clipBitmap);
        final TextView message = findViewById(R.id.replace_message);
        if (!this.maskLoaded || !this.imageLoaded) {
            message.setText(R.string.replace_loading);
        } else if (this.showErrors && !isInputValid()) {
            message.setText(R.string.replace_invalid);
        } else {
            message.setText(R.string.replace_question);
        }
    }

    /** A clip was cut from the screenshot for a step that is still there. */
    public final boolean isInputValid() {
        return this.imageLoaded && this.control != null && this.editInfo != null && this.clipBitmap != null;
    }

    /** Stores the clip as a new image and points the step at it. */
    public final boolean saveChanges() {
        final Selections.AppRef image = this.editInfo;
        image.setData(1, FileUtils.toPngBytes(this.clipBitmap));
        image.timeStamp = System.currentTimeMillis();
        final FrepSession session = getDatabase();
        if (!session.ensureOpen(1500)) {
            return false;
        }
        boolean saved = session.linkImageToControl(this.control, image);
        if (saved) {
            final ContentValues values = new ContentValues();
            values.put("l_imgid", this.control.imgId);
            saved = session.database.update("control", values, "_id=?", new String[] {String.valueOf(this.control.rowId)}) > 0;
        }
        session.endOperation();
        return saved;
    }

    @Override
    public void onClick(View view) {
        PopupMenuHelper.showMenuAnchored(this, view, view.getRootView(), R.menu.edit_replace, null, false, null,
                new EditReplaceMenuListener(this), Gravity.TOP | Gravity.RIGHT, R.drawable.popup_background);
    }
}

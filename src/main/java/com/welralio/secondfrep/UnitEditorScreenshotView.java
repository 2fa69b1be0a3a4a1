package com.welralio.secondfrep;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * Editor of a screenshot step (type 9): the folder that the screenshots go to ("successdir:"),
 * which the file sheet's folder button sets.
 */
public class UnitEditorScreenshotView extends UnitEditorControl {

    public UnitEditorScreenshotView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getEditorType() {
        return 9;
    }

    @Override
    public boolean isMultiline() {
        return false;
    }

    @Override
    public void onFinishInflate() {
        findViewById(R.id.shot_choose).setOnClickListener(this);
        super.onFinishInflate();
    }

    @Override
    public void bindView(View view, AppEntry entry) {
        if (this.varState != null) {
            final StorageEntry dir = this.varState.getDir(true);
            final TextView folder = findViewById(R.id.shot_folder);
            folder.setText(dir != null ? dir.getFullPath() : getResources().getString(R.string.shot_no_folder));
        }
        super.bindView(view, entry);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.shot_choose && this.state != null) {
            if (!this.state.fragment.allowBack) this.state.fragment.openFileSheet(ActionMenuFragment.SHEET_FOLDER);
            return;
        }
        super.onClick(v);
    }
}

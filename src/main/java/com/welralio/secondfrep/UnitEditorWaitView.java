package com.welralio.secondfrep;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Editor of a wait step: type 0 waits its time (the seconds field of every editor); types 17 and
 * 19 wait for another macro (memId), which the records picker chooses, and show its first
 * picture (imgId), which the file sheet can save.
 */
public class UnitEditorWaitView extends UnitEditorControl {

    public UnitEditorWaitView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getEditorType() {
        return 0;
    }

    @Override
    public boolean isMultiline() {
        return false;
    }

    @Override
    public void onFinishInflate() {
        findViewById(R.id.wait_pick).setOnClickListener(this);
        findViewById(R.id.wait_save).setOnClickListener(this);
        super.onFinishInflate();
    }

    @Override
    public void bindView(View view, AppEntry entry) {
        if (this.varState != null) {
            final boolean macro = this.varState.type != 0;
            findViewById(R.id.wait_macro_row).setVisibility(macro ? View.VISIBLE : View.GONE);
            final TextView target = findViewById(R.id.wait_target);
            target.setText(this.varState.memId > 0 ? this.varState.content : getResources().getString(R.string.wait_no_macro));
            final ImageView image = findViewById(R.id.wait_image);
            final IconImage icon = this.state != null ? this.state.fragment.itemIcon : null;
            if (icon != null) {
                icon.applyTo(image, 0);
            } else {
                image.setImageResource(R.drawable.ic_no_capture);
            }
            findViewById(R.id.wait_save).setEnabled(this.varState.imgId > 0);
        }
        super.bindView(view, entry);
    }

    /** The macro that the step waits for; null clears it. */
    public final void setTarget(ActionItem picked) {
        if (this.varState == null) return;
        if (picked == null) {
            this.varState.memId = 0;
            this.varState.imgId = -1;
            this.varState.content = "";
        } else {
            this.varState.memId = picked.fileId;
            this.varState.content = picked.name;
            this.varState.cls = picked.className;
            this.varState.pkg = picked.packageName;
            this.varState.imgId = picked.startPos;
        }
        setMemoryControlChanged(true);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (this.state != null && id == R.id.wait_pick) {
            if (!this.state.fragment.allowBack) this.state.fragment.openRecordsPicker(2);
        } else if (this.state != null && id == R.id.wait_save) {
            if (!this.state.fragment.allowBack) this.state.fragment.openFileSheet(ActionMenuFragment.SHEET_SAVE);
        } else {
            super.onClick(v);
        }
    }
}

package com.welralio.secondfrep;

import android.content.Context;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * The file sheet: the files of one folder, folders first, the files filtered by extension.
 * Tapping a folder opens it, tapping a file goes to the owner's listener, a long press asks to
 * delete the file. Its action button does what the sheet was opened for.
 */
public class StrFileListView10 extends RelativeLayout implements View.OnClickListener {
    public static final String[] IMAGE_EXTENSIONS = {".png", ".jpg", ".jpeg", ".bmp", ".webp"};
    public static final String[] SOUND_EXTENSIONS = {".mp3", ".ogg", ".wav", ".m4a", ".aac"};
    public static final String[] TEXT_EXTENSIONS = {".txt", ".csv", ".log"};

    public ArrayAdapter<FileItem> adapter = null;
    public ListView listView = null;
    public StorageEntry currentDir = null;
    public String[] extensions = null;
    public String tmpString = null;
    public String filename = null;
    public int mode = 0;
    public boolean processed = false;
    public boolean deleting = false;
    public AlertDialog confirmDialog = null;
    public AdapterView.OnItemClickListener fileListener = null;

    public StrFileListView10(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        this.listView = findViewById(R.id.sheet_list);
        this.adapter = new ArrayAdapter<>(getContext(), R.layout.item_file_row, R.id.file_row_name);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener((parent, view, position, id) -> {
            final FileItem item = this.adapter.getItem(position);
            if (item != null && item.isFolder()) {
                setCurrentDir(item);
            } else if (this.fileListener != null) {
                this.tmpString = item != null ? item.getDisplayName() : null;
                this.fileListener.onItemClick(parent, view, position, id);
            }
        });
        this.listView.setOnItemLongClickListener((parent, view, position, id) -> {
            final FileItem item = this.adapter.getItem(position);
            if (item == null || item.isFolder()) return false;
            confirmDelete(item);
            return true;
        });
        findViewById(R.id.sheet_up).setOnClickListener(this);
        final String last = AppSettings.lastFolder;
        File start = last != null ? new File(last) : null;
        if (start == null || !start.isDirectory()) {
            start = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        }
        if (start == null) {
            start = getContext().getFilesDir();
        }
        setCurrentDir(new StorageEntry(start));
    }

    /** The listener of taps on files (folder taps open the folder). */
    public final void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.fileListener = listener;
    }

    public final void setMode(int mode) {
        this.mode = mode;
        this.filename = mode == ActionMenuFragment.SHEET_SAVE ? "frep2.png" : null;
    }

    /** Only files with these extensions are listed; an empty list lists folders only. */
    public final void setFileExtensionAllowFilter(String[] extensions) {
        this.extensions = extensions;
        refresh();
    }

    /** The action button of the sheet. */
    public final void setAction(int labelRes, View.OnClickListener listener) {
        final Button action = findViewById(R.id.sheet_action);
        action.setText(labelRes);
        action.setOnClickListener(listener);
        action.setVisibility(View.VISIBLE);
    }

    public final void addHeader(View header) {
        final LinearLayout headers = findViewById(R.id.sheet_header);
        headers.addView(header);
    }

    public final StorageEntry getCurrentDir() {
        return this.currentDir;
    }

    public final void setCurrentDir(StorageEntry dir) {
        this.currentDir = dir;
        if (dir != null && dir.isFile()) {
            AppSettings.lastFolder = dir.getFullPath();
        }
        refresh();
    }

    public final String getFilename() {
        return this.filename != null ? this.filename : "";
    }

    public final String getTmpString() {
        return this.tmpString;
    }

    public final void setTmpString(String text) {
        this.tmpString = text;
    }

    public final void setProcessed(boolean processed) {
        this.processed = processed;
    }

    /** Lists the current folder again. */
    public final void refresh() {
        if (this.adapter == null) return;
        this.deleting = false;
        this.adapter.clear();
        final TextView path = findViewById(R.id.sheet_path);
        final File dir = this.currentDir != null && this.currentDir.isFile() ? (File) this.currentDir.location : null;
        path.setText(dir != null ? dir.getAbsolutePath() : "");
        final File[] files = dir != null ? dir.listFiles() : null;
        if (files == null) return;
        Arrays.sort(files);
        final ArrayList<FileItem> folders = new ArrayList<>();
        final ArrayList<FileItem> others = new ArrayList<>();
        for (File f : files) {
            if (f.isDirectory()) {
                folders.add(new FileItem(f));
            } else if (accepts(f.getName())) {
                others.add(new FileItem(f));
            }
        }
        this.adapter.addAll(folders);
        this.adapter.addAll(others);
    }

    public final boolean accepts(String name) {
        if (this.extensions == null) return true;
        final String lower = name.toLowerCase(Locale.ROOT);
        for (String ext : this.extensions) {
            if (lower.endsWith(ext)) return true;
        }
        return false;
    }

    public final void confirmDelete(FileItem item) {
        if (this.confirmDialog != null && this.confirmDialog.isShowing()) return;
        final ArrayList<StorageEntry> files = new ArrayList<>();
        files.add(item);
        this.deleting = false;
        this.confirmDialog = new AlertDialog.Builder(getContext(), R.style.Theme_Welralio_Dialog_Alert)
                .setMessage(getResources().getString(R.string.file_delete_confirm, item.getDisplayName()))
                .setPositiveButton(R.string.ok, new FileDeleteConfirmListener(this, files))
                .setNegativeButton(R.string.cancel, null)
                .create();
        this.confirmDialog.show();
    }

    public final void showError(View anchor, int res) {
        final Snackbar bar = Snackbar.make(anchor != null ? anchor : this, getResources().getText(res), Snackbar.LENGTH_SHORT);
        bar.setTextColor(getResources().getColor(R.color.warn1, null));
        bar.show();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.sheet_up && this.currentDir != null && this.currentDir.isFile()) {
            final File parent = ((File) this.currentDir.location).getParentFile();
            if (parent != null && parent.canRead()) {
                setCurrentDir(new StorageEntry(parent));
            }
        }
    }
}

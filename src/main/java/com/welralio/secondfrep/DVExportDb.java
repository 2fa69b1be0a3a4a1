package com.welralio.secondfrep;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

/**
 * Form for choosing where an export file goes, what it is called and whether it gets a password;
 * the child views are bound in onFinishInflate, so most setters assume inflation has finished.
 * The list's export dialog (layout dv_export_db) fills the macros to export and their counts, and
 * its buttons call exportListener and cancelListener; the file itself is then picked through the
 * system's document picker.
 */
public class DVExportDb extends LinearLayout {
  public TextView titleView;
  public TextView pathView;
  public TextView chkMsgView;
  public TextView passwordLabel;
  public EditText filenameEdit;
  public EditText passwordEdit;
  public CheckBox onlyCheckedBox;
  public CheckBox passwordCheckBox;
  public String defaultDir;
  public String dirPath;
  public Button browseButton;
  public SharedPreferences prefs;

  public Dialog dialog;
  public boolean initialState = true;

  /** The macros to export, all of the list's when selectAll. */
  public ArrayList<ActionItem> fingers;
  public boolean selectAll;
  /** The newest calibration macro, offered for export when there is one. */
  public ActionItem escapeRecord;
  public int readOnlyCount;
  public int unlinkedCount;
  public int otherCount;
  /** A text shown over the counts, or null. */
  public CharSequence message;
  public View.OnClickListener exportListener;
  public View.OnClickListener cancelListener;
  public Switch calibrationSwitch;

  public DVExportDb(
      Context context, AttributeSet attrs) {
    super(context, attrs);

    titleView = null;
    pathView = null;
    chkMsgView = null;
    passwordLabel = null;
    filenameEdit = null;
    passwordEdit = null;
    onlyCheckedBox = null;
    passwordCheckBox = null;
    defaultDir =
        Environment.getExternalStorageDirectory().getAbsolutePath();
    dirPath = null;
    browseButton = null;
    prefs = null;
    dialog = null;

    // The last chosen directory is kept per key in the "exportpath" preferences file and read back
    // by setPreferenceName.
    prefs = getContext().getSharedPreferences("exportpath", Context.MODE_PRIVATE);
  }

  public static boolean isReadableDir(final File dir) {
    return dir.exists() && dir.isDirectory() && dir.canRead();
  }

  /**
   * Accepts the directory only when it exists, is a directory and is readable; otherwise dirPath
   * and the shown path stay as they were and false is returned.
   */
  public boolean setDirPath(final String dirName) {
    final File dir = new File(dirName);
    if (isReadableDir(dir)) {
      pathView.setText(dir.getAbsolutePath() + File.separator);
      dirPath = dirName;
      return true;
    }
    return false;
  }

  public String getDirPath() {
    return dirPath;
  }

  /**
   * Builds the target path, adding a separator only when dirPath lacks one. With dirPath "/sdcard"
   * and name "records" this gives "/sdcard/records.frepdb". An empty name leaves just the
   * directory with a trailing separator. dirPath must already be set.
   */
  public String getFilePath() {
    String filePath = dirPath;
    if (!dirPath.endsWith(File.separator))
      filePath = filePath + File.separator;
    if (filenameEdit.getText().length() > 0)
      filePath = new StringBuilder(filePath)
          .append(filenameEdit.getText()).append(".frepdb").toString();
    return filePath;
  }

  /**
   * Always returns null; the checkbox state is read but not used.
   */
  public ArrayList<ActionItem> getFingerList() {
    if (onlyCheckedBox != null)
      onlyCheckedBox.isChecked();
    return null;
  }

  /**
   * Null means no password was requested, which differs from an empty string typed with the box
   * checked.
   */
  public String getPassword() {
    if (passwordCheckBox != null && !passwordCheckBox.isChecked()) return null;
    if (passwordEdit == null || passwordEdit.getVisibility() != View.VISIBLE) return null;
    final String password = passwordEdit.getText().toString();
    return password.length() > 0 ? password : null;
  }

  /** The calibration macro when its switch is on, else null. */
  public ActionItem getCalibrationFingerToExport() {
    if (calibrationSwitch == null || !calibrationSwitch.isChecked()) return null;
    return escapeRecord;
  }

  @Override
  public void onFinishInflate() {
    super.onFinishInflate();

    titleView = findViewById(R.id.tv_title);
    pathView = findViewById(R.id.tv_path);
    chkMsgView = findViewById(R.id.tv_chkmsg);
    passwordLabel = findViewById(R.id.tv_password);
    browseButton = findViewById(R.id.button_browse);
    if (browseButton != null) browseButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(final View v) {
      // Guards against stacking a second chooser while one is still showing.
      if (dialog == null || !dialog.isShowing()) {

        final LayoutInflater inflater = (LayoutInflater)
            getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final StrFileListView10 fileList =
            (StrFileListView10)(inflater.inflate(R.layout.str_file_list, null));

        final String extensionFilter[] = { ".frepdb" };
        fileList.setFileExtensionAllowFilter(extensionFilter);

        fileList.setAction(R.string.s_savetohere, new SaveHereListener(DVExportDb.this, fileList));
        fileList.setOnItemClickListener(new FileMediaClickListener(DVExportDb.this));

        dialog = new AlertDialog.Builder(
            getContext(), R.style.Theme_StrAlertDialog
            ).setTitle(R.string.s_dialog_selectsavedir).setView(fileList).setCancelable(true).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(new CancelListener(DVExportDb.this));
        // Set before show so the flag already reflects that the chooser was opened by the time any
        // listener runs.
        initialState = false;

        dialog.show();
      }
      }
    });

    filenameEdit = findViewById(R.id.dvExportFileName);
    if (filenameEdit != null) {
      filenameEdit.setFocusable(true);
      filenameEdit.setFocusableInTouchMode(true);
      filenameEdit.setEnabled(true);
      filenameEdit.setText("records");
    }

    // Clearing chkMsgView on every toggle assumes tv_chkmsg exists whenever this checkbox does.
    onlyCheckedBox = findViewById(R.id.checkBox_onlychecked);
    if (onlyCheckedBox != null) {
      onlyCheckedBox.setOnCheckedChangeListener(
          new CompoundButton.OnCheckedChangeListener(){
            public void onCheckedChanged(CompoundButton buttonView, boolean b) {
              chkMsgView.setText(null);
            }
          });
    }
    passwordCheckBox = findViewById(R.id.checkBox_password);
    if (passwordCheckBox != null) {
      passwordCheckBox.setOnCheckedChangeListener(
          new CompoundButton.OnCheckedChangeListener(){
            // The lock icon and the hidden caption mark password mode; unchecking restores the
            // prompt text and hides the input row again.
            public void onCheckedChanged(CompoundButton buttonView, boolean b) {
              passwordCheckBox.setButtonDrawable(b
                  ? android.R.drawable.ic_lock_lock
                  : android.R.drawable.checkbox_off_background);
              int visibility = View.GONE;
              if (b) {
                passwordCheckBox.setText("");
                visibility = View.VISIBLE;
              } else {
                passwordCheckBox.setText(R.string.s_edit_taptosetpassword);
              }

              passwordLabel.setVisibility(visibility);
              passwordEdit.setVisibility(visibility);
            }
          });
    }
    // Bound after the listener is attached; this is fine because the listener only reads
    // passwordEdit when the box is toggled.
    passwordEdit = findViewById(R.id._pvtool_manager_pass);
    calibrationSwitch = findViewById(R.id.dvExportTimerEsc);
    // The listeners are read when a button is tapped, since the list sets them after inflation.
    final View ok = findViewById(R.id.dvExportOk);
    if (ok != null) ok.setOnClickListener(new PasswordToggleClickListener(this, 0));
    final View cancel = findViewById(R.id.dvExportCancel);
    if (cancel != null) cancel.setOnClickListener(new PasswordToggleClickListener(this, 1));
    final View showPassword = findViewById(R.id._pref_show_password);
    if (showPassword != null) showPassword.setOnClickListener(new PasswordToggleClickListener(this, 2));
  }

  /**
   * An unreadable directory is ignored, so defaultDir always keeps a value that was readable when
   * it was set.
   */
  public void setDefaultDir(final String newDir) {
    if (isReadableDir(new File(newDir)))
      defaultDir = newDir;
  }

  public void setFileName(final String newName) {
    filenameEdit.setText(newName);
  }

  public void setOnEditorActionListener(
      final TextView.OnEditorActionListener listener) {
    filenameEdit.setOnEditorActionListener(listener);
  }

  /**
   * Forwards focus changes from both text fields instead of from this container.
   */
  @Override
  public void setOnFocusChangeListener(final OnFocusChangeListener listener) {
    filenameEdit.setOnFocusChangeListener(listener);
    passwordEdit.setOnFocusChangeListener(listener);
  }

  /**
   * Tries the saved path, then defaultDir, then the external storage root, stopping at the first
   * one that is a readable directory. If none are, dirPath stays unchanged and may still be null.
   */
  public void setPreferenceName(final String name) {
    final String path = prefs.getString(name, null);
    if (!setDirPath(path != null ? path : defaultDir))
      if (!setDirPath(defaultDir))
        setDirPath(Environment.getExternalStorageDirectory().getAbsolutePath());
  }

  public void setTitle(final int resId) {
    if (titleView != null)
      titleView.setText(resId);
  }
}

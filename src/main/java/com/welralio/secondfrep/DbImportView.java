package com.welralio.secondfrep;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import core.frep.app.ui.ImportFileClickListener;
import core.frep.app.ui.ImportCancelListener;
import core.frep.app.ui.ForceImportListener;

import java.io.File;

/**
 * Form for picking a .frepdb file to import. The shown text comes from fields that only take
 * effect once refreshViews runs.
 */
public class DbImportView extends LinearLayout {
  public static final int NONE = 0;

  public LinearLayout passwordRow =  null;
  public EditText passwordEdit = null;
  public TextView titleView = null;
  public TextView pathView = null;
  public TextView statusView = null;
  public TextView reasonView = null;
  public String filePath = null;
  public String statusMessage = "";
  public String reasonMessage = "";

  public Button browseButton = null;
  public Button applyButton = null;
  public Button cancelButton = null;

  public boolean forceImport = false;
  public AdapterView.OnItemClickListener fileClickListener = null;
  public Dialog dialog = null;
  /**
   * Cleared whenever one of this view's dialogs is shown.
   */
  public boolean dialogPending = true;

  public DbImportView(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
  }

  /**
   * Opens the file chooser unless a dialog of this view is already showing; both dialogs share the
   * single dialog field, so only one can be open at a time.
   */
  public static void showFileDialog(final DbImportView view) {
    if (view.dialog == null || !view.dialog.isShowing()) {

      final LayoutInflater inflater = (LayoutInflater)
          view.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      final StrFileListView10 fileList =
          (StrFileListView10)(inflater.inflate(R.layout.dialog_filelist10, null));

      fileList.setTitle(R.string.s_dialog_selectimportfile);

      final String extensionFilter[] = { ".frepdb" };
      fileList.setFileExtensionAllowFilter(extensionFilter);
      fileList.setEntryIcon(R.drawable.ic_file, false);
      fileList.setOnFileMediaClickListener(new ImportFileClickListener(view, fileList));

      view.dialog = new AlertDialog.Builder(
          view.getContext(), R.style.Theme_StrAlertDialog
          ).setView(fileList).setCancelable(true).create();
      view.dialog.setCanceledOnTouchOutside(true);
      view.dialog.setOnCancelListener(new ImportCancelListener(view));
      view.dialogPending = false;
      view.dialog.show();
    }
  }

  /**
   * Asks for confirmation only when force mode is still off and the chosen file can be read;
   * otherwise nothing is shown.
   */
  public static void showForceImportDialog(final DbImportView view) {
    if (view.dialog == null || !view.dialog.isShowing()) {
      if (!view.forceImport && view.isFileReadable()) {
        final LayoutInflater inflater = (LayoutInflater)view.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final LinearLayout container = (LinearLayout)inflater.inflate(R.layout.forceimportconfirm, null);

        view.dialog = new AlertDialog.Builder(
            view.getContext(), R.style.Theme_StrAlertDialog
            ).setView(container).setCancelable(true).setNegativeButton(
            R.string.cancel, null).setPositiveButton(
            R.string.s_dialog_forcetoimport, new ForceImportListener(view)).create();
        view.dialog.setCanceledOnTouchOutside(true);
        view.dialogPending = false;
        view.dialog.show();

        // Buttons exist only after show, so the recolouring must follow it.
        final Button button = ((AlertDialog)view.dialog).getButton(AlertDialog.BUTTON_POSITIVE);
        if (button != null)
          button.setTextColor(view.getResources().getColor(R.color.colorTextConfirmDelete));
      }
    }
  }

  /**
   * A null path counts as unreadable, so callers can pass an unset selection straight in.
   */
  public final boolean isFileReadable() {
    if (getFilePath() == null)
      return false;
    final File file = new File(getFilePath());
    return file.exists() && file.canRead();
  }

  /**
   * The apply button is usable only in force mode. An empty status leaves the old text in place,
   * while an empty reason hides its view. The password row is always hidden.
   */
  public void refreshViews() {
    if (applyButton != null) {
      applyButton.setEnabled(forceImport);
      applyButton.setClickable(forceImport);
    }

    if (pathView != null) {
      if (filePath != null && filePath.length() > 0)
        pathView.setText(filePath);
      else
        pathView.setText(R.string.s_selectbybrowse);
    }

    if (statusView != null) {
      if (statusMessage != null && statusMessage.length() > 0)
        statusView.setText(statusMessage);
    }

    if (reasonView != null) {
      if (reasonMessage == null || reasonMessage.length() == 0) {
        reasonView.setVisibility(GONE);
      } else {
        reasonView.setVisibility(VISIBLE);
        reasonView.setText(reasonMessage);
      }
    }

    if (passwordRow != null)
      passwordRow.setVisibility(GONE);
  }

  public String getFilePath() {
    return filePath;
  }

  /**
   * Always returns null; passwordEdit is never read.
   */
  public String getPassword() {
    return null;
  }

  @Override
  public void onFinishInflate() {
    super.onFinishInflate();
    titleView = findViewById(R.id.tv_title);
    pathView = findViewById(R.id.tv_path);
    statusView = findViewById(R.id.tv_status);
    reasonView = findViewById(R.id.tv_reason);
    passwordRow = findViewById(R.id.ll_password);
    passwordEdit = findViewById(R.id.editText_password);

    browseButton = findViewById(R.id.button_browse);
    // browseButton, applyButton and cancelButton are dereferenced unconditionally, so the layout
    // must contain them.
    browseButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(final View v) {
        showFileDialog(DbImportView.this);
      }
    });

    applyButton = findViewById(R.id.button_apply);
    applyButton.setText(R.string.s_menu_import);
    applyButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(final View v) {
      }
    });

    cancelButton = findViewById(R.id.button_cancel);
    cancelButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(final View v) {
      }
    });

    if (pathView != null) {
      pathView.setOnClickListener(new View.OnClickListener() {
        public void onClick(final View v) {
        if (!isFileReadable())
          showFileDialog(DbImportView.this);
        }
      });
    }

    // An unreadable file opens the chooser first. The confirm dialog then returns early because a
    // dialog is already showing, so tapping again is needed to reach it.
    if (statusView != null) {
      statusView.setOnClickListener(new View.OnClickListener() {
        public void onClick(final View v) {
        if (!isFileReadable())
          showFileDialog(DbImportView.this);
        if (!forceImport)
          showForceImportDialog(DbImportView.this);
        }
      });
    }

    if (reasonView != null) {
      reasonView.setOnClickListener(new View.OnClickListener() {
        public void onClick(final View v) {
        if (!forceImport)
          showForceImportDialog(DbImportView.this);
        }
      });
    }

    // Brings the views in line with the field values that were set before inflation.
    refreshViews();
  }

  /**
   * Setters only store values; call refreshViews to display them.
   */
  public void setFilePath(final String path) {
    filePath = path;
  }

  public void setOnFileItemClickListener(
      final AdapterView.OnItemClickListener listener) {
    fileClickListener = listener;
  }

  public void setReasonMessage(final String message) {
    reasonMessage = message;
  }

  public void setStatusMessage(final String message) {
    statusMessage = message;
  }

  public void setTitle(final int resId) {
    if (titleView != null)
      titleView.setText(resId);
  }
}

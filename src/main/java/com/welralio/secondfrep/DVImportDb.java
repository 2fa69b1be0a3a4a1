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


import java.io.File;

/**
 * Form for picking a .frepdb file to import. The shown text comes from fields that only take
 * effect once refreshViews runs. The import dialog (layout dialog_import) shows an archive picked
 * through the system's document picker instead: its description and warning (refresh), its
 * options and, for an encrypted archive, the password; its buttons call onConfirm and onCancel.
 */
public class DVImportDb extends LinearLayout {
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

  /** The archive shown, and what is known of it. */
  public CacheImporter.Attachment attachment;
  public String description;
  /** A .frep2 archive (else an older .frepdb one). */
  public boolean isFrep2;
  /** The archive matches this device: nothing to warn about. */
  public boolean noWarning;
  /** The import options are shown. */
  public boolean showOptions = true;
  public boolean accepted;
  /** Set when the dialog was cancelled; close then stops what the form started. */
  public boolean aborted;
  public TextView descriptionView;
  public TextView warningView;
  public View.OnClickListener onConfirm;
  public View.OnClickListener onCancel;

  public DVImportDb(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
  }

  /**
   * Opens the file chooser unless a dialog of this view is already showing; both dialogs share the
   * single dialog field, so only one can be open at a time.
   */
  public static void showFileDialog(final DVImportDb view) {
    if (view.dialog == null || !view.dialog.isShowing()) {

      final LayoutInflater inflater = (LayoutInflater)
          view.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      final StrFileListView10 fileList =
          (StrFileListView10)(inflater.inflate(R.layout.str_file_list, null));

      final String extensionFilter[] = { ".frepdb" };
      fileList.setFileExtensionAllowFilter(extensionFilter);
      fileList.setOnItemClickListener(new ImportFileClickListener(view, fileList));

      view.dialog = new AlertDialog.Builder(
          view.getContext(), R.style.Theme_StrAlertDialog
          ).setTitle(R.string.s_dialog_selectimportfile).setView(fileList).setCancelable(true).create();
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
  public static void showForceImportDialog(final DVImportDb view) {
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
   * The password typed for an encrypted archive, or null while the password row is hidden.
   */
  public String getPassword() {
    if (passwordEdit == null || passwordRow == null || passwordRow.getVisibility() != VISIBLE) return null;
    return passwordEdit.getText().toString();
  }

  /**
   * Shows the archive: its description and warning, and the password row when it is encrypted;
   * the apply button imports it.
   */
  public void refresh() {
    if (descriptionView != null) descriptionView.setText(description);
    final String warning = attachment != null ? attachment.data : null;
    if (warningView != null) {
      warningView.setText(warning);
      warningView.setVisibility(showOptions && !noWarning ? VISIBLE : GONE);
    }
    if (passwordRow != null)
      passwordRow.setVisibility(attachment != null && attachment.enabled ? VISIBLE : GONE);
    if (applyButton != null) {
      applyButton.setEnabled(true);
      applyButton.setClickable(true);
    }
  }

  /** Closes the form's own chooser dialog. */
  public void close() {
    if (dialog != null) {
      if (dialog.isShowing()) dialog.dismiss();
      dialog = null;
    }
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

    descriptionView = findViewById(R.id.dialog_description);
    warningView = findViewById(R.id.tvWarnMsg);
    browseButton = findViewById(R.id.button_browse);
    // applyButton and cancelButton are dereferenced unconditionally, so the layout must contain
    // them.
    if (browseButton != null) browseButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(final View v) {
        showFileDialog(DVImportDb.this);
      }
    });

    applyButton = findViewById(R.id.button_apply);
    applyButton.setText(R.string.s_menu_import);
    applyButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(final View v) {
        if (onConfirm != null) onConfirm.onClick(v);
      }
    });

    cancelButton = findViewById(R.id.button_cancel);
    cancelButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(final View v) {
        if (onCancel != null) onCancel.onClick(v);
      }
    });

    if (pathView != null) {
      pathView.setOnClickListener(new View.OnClickListener() {
        public void onClick(final View v) {
        if (!isFileReadable())
          showFileDialog(DVImportDb.this);
        }
      });
    }

    // An unreadable file opens the chooser first. The confirm dialog then returns early because a
    // dialog is already showing, so tapping again is needed to reach it.
    if (statusView != null) {
      statusView.setOnClickListener(new View.OnClickListener() {
        public void onClick(final View v) {
        if (!isFileReadable())
          showFileDialog(DVImportDb.this);
        if (!forceImport)
          showForceImportDialog(DVImportDb.this);
        }
      });
    }

    if (reasonView != null) {
      reasonView.setOnClickListener(new View.OnClickListener() {
        public void onClick(final View v) {
        if (!forceImport)
          showForceImportDialog(DVImportDb.this);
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

  public void setTitle(final CharSequence title) {
    if (titleView != null)
      titleView.setText(title);
  }
}

package com.welralio.secondfrep;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * The launcher's "create shortcut" screen: the user picks a macro (dialog) and may name the
 * shortcut (labelDialog). Started from the shortcut (extra "fid"), it asks the player to play
 * that macro and closes.
 */
public class ShortcutActivity extends AppCompatActivity implements DialogInterface.OnClickListener {
    public boolean cancelling = false;
    public boolean answered = false;
    public String shortcutLabel = null;
    public AlertDialog dialog;
    public AlertDialog labelDialog;
    public ArrayList<ActionItem> fingers;
    public ActionItem finger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final long fid = getIntent().getLongExtra("fid", -1L);
        if (fid > 0) {
            AppMonitorService.startFinger(this, fid);
            finish();
            return;
        }
        this.fingers = AppMonitorService.loadFingers(this);
        final String[] names = new String[this.fingers.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = this.fingers.get(i).name;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.shortcut_pick_title);
        if (names.length > 0) {
            builder.setItems(names, this);
        } else {
            builder.setMessage(R.string.shortcut_no_macro);
        }
        this.dialog = builder.setOnCancelListener(new ShortcutCancelListener(this)).create();
        this.dialog.show();
    }

    /** A macro was picked: the label dialog offers its name for the shortcut. */
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        this.finger = this.fingers.get(which);
        final View view = getLayoutInflater().inflate(R.layout.dialog_name_input, null);
        ((TextView) view.findViewById(R.id.name_title)).setText(R.string.shortcut_label_title);
        final EditText editText = view.findViewById(R.id.name_input);
        editText.setText(this.finger.name);
        this.labelDialog = new AlertDialog.Builder(this).setView(view).setCancelable(false)
                .setPositiveButton(android.R.string.ok, new ShortcutSaveListener(this, view))
                .setNegativeButton(R.string.shortcut_no_label, new ShortcutCancelListener2(this)).create();
        this.labelDialog.show();
    }

    /** Ends without a shortcut. */
    public final void finishShortcut() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /** Hands the launcher a shortcut to the picked macro, named shortcutLabel or the macro's name. */
    public final void completeShortcut() {
        final ActionItem finger = this.finger;
        final String label = (this.shortcutLabel != null) ? this.shortcutLabel : finger.name;
        final Intent launch = new Intent(Intent.ACTION_MAIN).setClass(this, ShortcutActivity.class).putExtra("fid", finger.fileId);
        Intent result = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final ShortcutManager manager = getSystemService(ShortcutManager.class);
            if (manager != null) {
                result = manager.createShortcutResultIntent(new ShortcutInfo.Builder(this, "fid" + finger.fileId)
                        .setShortLabel(label).setIcon(Icon.createWithResource(this, R.drawable.ic_launcher)).setIntent(launch).build());
            }
        }
        if (result == null) {
            result = new Intent();
        }
        // Launchers that read the older extras get the same shortcut.
        result.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
        result.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
        result.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_launcher));
        setResult(RESULT_OK, result);
        finish();
    }
}

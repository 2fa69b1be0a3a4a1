package com.welralio.secondfrep;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * The edit screen of the Tasker (Locale) condition plug-in "a macro's last run succeeded": the
 * user picks the macro, seeing its last run from FrepStorage's run log. The answer is a bundle
 * with the macro's "fid" and its name as the blurb; TaskerQueryReceiver answers Tasker's queries
 * with it, and Tasker is asked to query again at once.
 */
public class TaskerEditActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
    public static final String EXTRA_BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
    public static final String EXTRA_BLURB = "com.twofortyfouram.locale.intent.extra.BLURB";

    public ArrayList<ActionItem> fingers;
    public ActionItem selected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tasker_edit);
        this.fingers = AppMonitorService.loadFingers(this);
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice);
        for (final ActionItem finger : this.fingers) {
            adapter.add(finger.name);
        }
        final ListView list = findViewById(R.id.tasker_list);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        findViewById(R.id.tasker_done).setOnClickListener(this);
        // Editing an existing condition starts on its macro.
        final Bundle bundle = getIntent().getBundleExtra(EXTRA_BUNDLE);
        final long fid = bundle != null ? bundle.getLong("fid", -1L) : -1L;
        for (int i = 0; i < this.fingers.size(); i++) {
            if (this.fingers.get(i).fileId == fid) {
                list.setItemChecked(i, true);
                select(i);
            }
        }
        if (this.selected == null) {
            showLog();
        }
    }

    public final void select(int position) {
        this.selected = this.fingers.get(position);
        showLog();
    }

    /** The picked macro's last run: its time, result and event text. */
    public final void showLog() {
        final TextView text = findViewById(R.id.tasker_log);
        final FrepStorage.FrepRecord record = this.selected != null ? FrepStorage.loadFrep(this, this.selected.fileId) : null;
        if (record == null) {
            text.setText(this.selected != null ? R.string.tasker_no_run : R.string.tasker_pick);
            return;
        }
        text.setText(getString(record.success ? R.string.tasker_run_ok : R.string.tasker_run_failed,
                DateFormat.getDateFormat(this).format(record.lastTime) + " " + DateFormat.getTimeFormat(this).format(record.lastTime),
                record.event_wz));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        select(position);
    }

    @Override
    public void onClick(View view) {
        if (this.selected == null) {
            return;
        }
        final Bundle bundle = new Bundle();
        bundle.putLong("fid", this.selected.fileId);
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_BUNDLE, bundle).putExtra(EXTRA_BLURB, this.selected.name));
        sendBroadcast(FrepStorage.queryIntent);
        finish();
    }
}

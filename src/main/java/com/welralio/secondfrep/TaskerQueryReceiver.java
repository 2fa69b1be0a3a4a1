package com.welralio.secondfrep;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Answers Tasker's (Locale's) query of the condition set up in TaskerEditActivity: satisfied when
 * the macro's last run succeeded, unsatisfied when it failed, unknown when it has not run.
 */
public final class TaskerQueryReceiver extends BroadcastReceiver {
    public static final String ACTION_QUERY = "com.twofortyfouram.locale.intent.action.QUERY_CONDITION";
    public static final int RESULT_SATISFIED = 16;
    public static final int RESULT_UNSATISFIED = 17;
    public static final int RESULT_UNKNOWN = 18;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_QUERY.equals(intent.getAction())) {
            return;
        }
        final Bundle bundle = intent.getBundleExtra(TaskerEditActivity.EXTRA_BUNDLE);
        final long fid = bundle != null ? bundle.getLong("fid", -1L) : -1L;
        final FrepStorage.FrepRecord record = fid > 0 ? FrepStorage.loadFrep(context, fid) : null;
        setResultCode(record == null ? RESULT_UNKNOWN : (record.success ? RESULT_SATISFIED : RESULT_UNSATISFIED));
    }
}

package com.welralio.secondfrep;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

/**
 * An invisible screen that asks the user for screen-capture consent: it starts the capture
 * intent of extra "captureintent" and hands the answer (result code, and the whole reply intent
 * under "wholeintent") to the ResultReceiver of extra "resreceiver", then closes.
 */
public final class RequestActivity extends Activity {
    public ResultReceiver receiver;
    public boolean answered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        this.receiver = intent.getParcelableExtra("resreceiver");
        final Intent capture = intent.getParcelableExtra("captureintent");
        if (capture == null || savedInstanceState != null) {
            if (capture == null) reply(RESULT_CANCELED, null);
            return;
        }
        try {
            startActivityForResult(capture, 1);
        } catch (RuntimeException ex) {
            reply(RESULT_CANCELED, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        reply(resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // A screen closed without an answer counts as refused, so the waiting task goes on.
        if (!this.answered && isFinishing()) reply(RESULT_CANCELED, null);
        super.onDestroy();
    }

    private void reply(int resultCode, Intent data) {
        if (this.answered) return;
        this.answered = true;
        if (this.receiver != null) {
            final Bundle bundle = new Bundle();
            bundle.putParcelable("wholeintent", data);
            this.receiver.send(resultCode, bundle);
        }
        finish();
    }
}

/*
 * Runs one of several deferred tasks on an ActivityContext, chosen by the action code. Code 0
 * rebuilds the owner's notification from its title suffix and content intent and posts it. Codes 1
 * and 2 both pass the current session to handleSession with a null second argument. Any other code
 * plays the owner's collected key codes as a single key script, then resets the input state and
 * refreshes the views.
 */
package com.welralio.secondfrep;

import android.content.Intent;

import java.util.ArrayList;

/**
 * Runnable that performs one of the owner's actions, selected by action.
 */
public final class DeferredAction implements Runnable {

    public final int action;
    public final ActivityContext owner;

    public DeferredAction(ActivityContext owner, int action) {
        super();
        this.action = action;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch(action) {
            case 0:
                // The notification is kept on the owner and posted under id 1, so each post
                // replaces the one shown before.
                owner.notification = NotificationHelper.buildNotification(owner.getBaseContext(),
                                                     owner.getText(R.string.notifyapp) + " " + owner.titleSuffix,
                                                     owner.getText(R.string.notifyappprocess),
                                                     R.drawable.ic_notify,
                                                     owner.contentIntent
                );
                owner.notificationManager.notify(1, owner.notification);
                break;
            case 1:
                boolean debug = ActivityContext.debug;
                ActivityContext activityContext = owner;
                activityContext.handleSession(activityContext.getSession(), null);
                break;
            case 2:
                debug = ActivityContext.debug;
                activityContext = owner;
                activityContext.handleSession(activityContext.getSession(), null);
                break;
            default:
                activityContext = owner;
                debug = ActivityContext.debug;
                FrepSession session = activityContext.getSession();
                int flags = ActionItem.flagsOf(owner.currentItem);
                // pendingCount is cleared before beginPlayback. endPlayback runs after the play
                // attempt whether or not a script was actually played.
                owner.inputState.pendingCount = 0;
                owner.beginPlayback();
                // The key codes are copied one by one into a short array, each narrowed with
                // shortValue, because buildKeyScript takes a short array.
                int n = owner.keyCodes.size();
                short[] keys = new short[n];
                for(int i = 0; i < n; i++) {
                    keys[i] = owner.keyCodes.get(i).shortValue();
                }
                EventScript script = EventScript.buildKeyScript(keys, owner.currentItem.keyMode, owner.keyScriptOptions);
                // A script plays only if one was built and either the owner is unlimited or fewer
                // scripts are running than getMaxRunning allows. For example, with a maximum of 3
                // and 3 already running, the keys are dropped.
                if(script != null && (owner.unlimited || owner.runningScripts.size() < owner.getMaxRunning(owner.unlimited))) {
                    int fingerNum = owner.inputState.getFingerCount();
                    Intent intent = owner.playIntent;
                    ArrayList<EventScript> scripts = new ArrayList<>();
                    scripts.add(script);
                    // The single script is wrapped in a list for playScripts, along with the
                    // item's flags, the current finger count and the play intent.
                    owner.playScripts(session, scripts, intent, flags, 1, false, false, fingerNum, false, owner.currentItem.playMode, -1);
                }
                owner.endPlayback();
                owner.refreshState();
                // started and finished are cleared after refreshState and before updateViews, so
                // the views are drawn from the reset input state.
                owner.inputState.started = false;
                owner.inputState.finished = false;
                owner.updateViews();
                break;
        }
    }
}

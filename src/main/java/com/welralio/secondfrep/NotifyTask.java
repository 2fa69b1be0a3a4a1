/*
 * Runnable that rebuilds and posts the controller's notification, and can move its run state from
 * 0 to 1.
 */
package com.welralio.secondfrep;

public final class NotifyTask implements Runnable {
    public final ActivityContext controller;
    public final boolean showFlag;
    public final boolean resetFlag;

    public NotifyTask(ActivityContext controller, boolean showFlag, boolean resetFlag) {
        this.controller = controller;
        this.showFlag = showFlag;
        this.resetFlag = resetFlag;
    }

    @Override
    public final void run() {
        ActivityContext controller = this.controller;
        boolean showFlag = this.showFlag;
        boolean resetFlag = this.resetFlag;
        controller.buildNotification(controller.currentStatus, showFlag);
        controller.notificationManager.notify(1, controller.notification);
        if (resetFlag && controller.runState == 0) {
            controller.runState = 1;
        }
    }
}

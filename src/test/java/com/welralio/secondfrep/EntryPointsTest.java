package com.welralio.secondfrep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowSettings;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The entry points beside the main screen: clipboard, shortcut, summary and image
 * editors, the Tasker plug-in, the app monitor and the root helper, then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EntryPointsTest {

    private Application app;
    private ServiceController<FingerAccService> acc;
    private ServiceController<AppMonitorService> monitor;
    private ServiceController<ActivityContext> player;
    private FrepSession session;

    @Before
    public void open() {
        app = RuntimeEnvironment.getApplication();
        FrepSession.instance = null;
        PopupMenuHelper.dialog = null;
        session = FrepSession.getInstance(app, null);
    }

    @After
    public void close() {
        // The accessibility service and the monitor leave no static service or local receiver
        // behind for the next test.
        if (acc != null) acc.destroy();
        if (monitor != null) monitor.destroy();
        if (player != null) player.destroy();
        Settings2.RootSettings.isRooted = -1;
        Settings2.ScreenshotSettings.takeShotOnRecord = true;
        if (session.ensureOpen(0)) {
            session.close();
        }
        FrepSession.instance = null;
    }

    /**
     * Stores a macro with the given flags (bits 0-1 = 3: bound to pkg) and, when
     * step is given, that one step (as ReplayBuilder.saveReplay stores a macro).
     */
    private long storeFinger(String name, int flags, String pkg, AppEntry step) {
        assertTrue(session.ensureOpen(500));
        session.beginTransaction();
        final long fid = session.insertFinger(flags, 1, 0, 1, 0, name, "", pkg != null ? pkg : "", "",
                -1, 0, 0, 0, 1000L, 2000L, 3000L, 0, "", "");
        if (step != null) {
            final ItemList blocks = new ItemList();
            step.orderKey = 0;
            blocks.add(step);
            blocks.groupId = fid;
            assertTrue(session.replaceFunctionSequence(fid, blocks, new ArrayList<Long>(), new ArrayList<Long>()) > 0);
            final HashMap<Long, StrokeGroup> hubs = new HashMap<>();
            session.refreshCache(hubs, blocks);
            assertTrue(session.saveMemSequence(fid, blocks.buildGroup(hubs)) > 0);
        }
        session.commitTransaction();
        session.endTransaction();
        session.endOperation();
        return fid;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The player service, started with intent when one is given. */
    private ActivityContext startPlayer(Intent intent) {
        player = Robolectric.buildService(ActivityContext.class, intent).create();
        if (intent != null) player.startCommand(0, 1);
        return player.get();
    }

    /** Taps the row with the given id in the popup menu that PopupMenuHelper shows. */
    static void pickMenuItem(int id) {
        idle();
        final LinearLayout rows = PopupMenuHelper.dialog.findViewById(R.id.popup_menu_wrapper);
        for (int i = 0; i < rows.getChildCount(); i++) {
            final View row = rows.getChildAt(i);
            if (row instanceof StrMenuItemView && ((StrMenuItemView) row).menuId == id) {
                row.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + id);
    }

    @Test
    public void clipboardIsReadIntoTheVariable() {
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("t", "copied text"));
        final ActivityController<ClipboardActivity> controller = Robolectric.buildActivity(ClipboardActivity.class).setup();
        controller.windowFocusChanged(true);
        assertTrue(controller.get().isFinishing());

        final ActivityContext player = startPlayer(null);
        final ActionItem finger = new ActionItem(storeFinger("clip", 0, null, null));
        final ActivityContext.Runner runner = player.new Runner(session, finger, null);
        runner.startVars(System.currentTimeMillis());
        assertEquals("\"copied text\"", runner.vars.get("@clipboard"));

        // An empty clipboard gives the empty string.
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).clearPrimaryClip();
        Robolectric.buildActivity(ClipboardActivity.class).setup().windowFocusChanged(true);
        runner.startVars(System.currentTimeMillis());
        assertTrue(runner.runLines("got=str:@clipboard"));
        assertEquals("\"\"", runner.vars.get("got"));
    }

    @Test
    public void shortcutStartsItsMacro() {
        final long fid = storeFinger("morning", 0, null, null);
        final ActivityController<ShortcutActivity> controller = Robolectric.buildActivity(ShortcutActivity.class,
                new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup();
        final ShortcutActivity activity = controller.get();
        final AlertDialog picker = activity.dialog;
        assertTrue(picker.isShowing());
        picker.getListView().performItemClick(null, 0, 0);
        idle();
        activity.labelDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(ShortcutActivity.RESULT_OK, shadowOf(activity).getResultCode());
        final Intent result = shadowOf(activity).getResultIntent();
        assertEquals("morning", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));

        final Intent launch = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        final ShortcutActivity started = Robolectric.buildActivity(ShortcutActivity.class, launch).setup().get();
        assertTrue(started.isFinishing());
        final Intent play = shadowOf(app).getNextStartedService();
        assertEquals(ActivityContext.class.getName(), play.getComponent().getClassName());
        final ActivityContext player = startPlayer(play);
        assertEquals(fid, player.currentItem.fileId);
        assertNotNull(player.playThread);
    }

    /** Records a tap on the panel's record screen, then taps Save and waits for the save to end. */
    private void recordATouchAndSave(ActivityContext player) throws InterruptedException {
        player.toggleMenu();
        player.menu.recordButton.performClick();
        final long t = SystemClock.uptimeMillis();
        player.recordScreen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 60, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120));
        player.recordScreen.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 40, 60, 0));
        PlayerTest.await(() -> player.recordScreen.done);
        shadowOf(app).clearNextStartedActivities();
        player.menu.saveButton.performClick();
        PlayerTest.await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(th -> "FREPSAVE".equals(th.getName())));
    }

    @Test
    public void aRecordingSavedOnThePanelIsNamedInTheSummaryEditorAndListed() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.welralio.secondfrep/.FingerAccService");
        ShadowSettings.setCanDrawOverlays(true);
        Settings2.ScreenshotSettings.takeShotOnRecord = false;
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final ActivityContext player = startPlayer(runFromTheMenu(controller.get(), R.string.action_start_player));
        controller.pause().stop();
        // A touch recorded on the panel's record screen, then its Save.
        recordATouchAndSave(player);
        final Intent naming = shadowOf(app).getNextStartedActivity();
        assertTrue(naming.getBooleanExtra("new", false));
        final EditSummaryActivity summary = Robolectric.buildActivity(EditSummaryActivity.class, naming).setup().get();
        final EditText input = summary.findViewById(R.id.summary_text);
        // An empty name is refused; a name is taken.
        input.setText("   ");
        summary.findViewById(R.id.summary_save).performClick();
        pickMenuItem(0);
        assertEquals(summary.getText(R.string.summary_not_saved), input.getError());
        input.setText("  morning walk ");
        summary.findViewById(R.id.summary_save).performClick();
        pickMenuItem(0);
        assertNull(input.getError());

        controller.restart().resume();
        idle();
        final FingerListFragment list = (FingerListFragment) controller.get().getCurrentSection();
        assertEquals(1, list.adapter.items.size());
        assertEquals("morning walk", list.adapter.items.get(0).name);
    }

    @Test
    public void theFreeVersionRefusesTheFourthRecording() throws Exception {
        for (int i = 0; i < MainActivity.FREE_LIMIT; i++) storeFinger("kept " + i, 0, null, null);
        Settings2.ScreenshotSettings.takeShotOnRecord = false;
        recordATouchAndSave(startPlayer(new Intent()));
        assertTrue(session.ensureOpen(500));
        assertEquals(MainActivity.FREE_LIMIT, session.countFingers(""));
        session.endOperation();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void taskerConditionIsSetUpAndAnswersAfterARun() throws Exception {
        final long fid = storeFinger("wait a bit", 0, null, AppEntry.createBlank(10, 0, "wait", false));
        final TaskerEditActivity edit = Robolectric.buildActivity(TaskerEditActivity.class,
                new Intent("com.twofortyfouram.locale.intent.action.EDIT_CONDITION")).setup().get();
        final ListView list = edit.findViewById(R.id.tasker_list);
        list.performItemClick(null, 0, 0);
        edit.findViewById(R.id.tasker_done).performClick();
        assertTrue(edit.isFinishing());
        final Intent answer = shadowOf(edit).getResultIntent();
        final Bundle condition = answer.getBundleExtra(TaskerEditActivity.EXTRA_BUNDLE);
        assertEquals(fid, condition.getLong("fid"));
        assertEquals("wait a bit", answer.getStringExtra(TaskerEditActivity.EXTRA_BLURB));
        final Intent query = new Intent(TaskerQueryReceiver.ACTION_QUERY).setPackage(app.getPackageName())
                .putExtra(TaskerEditActivity.EXTRA_BUNDLE, condition);
        assertEquals(TaskerQueryReceiver.RESULT_UNKNOWN, queryCondition(query));

        // The macro plays to its end: its run is logged and Tasker is asked to query.
        shadowOf(app).clearBroadcastIntents();
        startPlayer(new Intent().putExtra("fid", fid));
        for (int i = 0; i < 500 && shadowOf(app).getBroadcastIntents().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertEquals("com.twofortyfouram.locale.intent.action.REQUEST_QUERY",
                shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals(TaskerQueryReceiver.RESULT_SATISFIED, queryCondition(query));
    }

    /** Sends Tasker's query as Tasker does (an ordered broadcast) and returns the answer. */
    private int queryCondition(Intent query) {
        final int[] code = {-1};
        app.sendOrderedBroadcast(query, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                code[0] = getResultCode();
            }
        }, null, 0, null, null);
        idle();
        return code[0];
    }

    @Test
    public void macroStartsWhenItsAppComesToTheForeground() {
        final long fid = storeFinger("on maps", 3, "com.example.maps", null);
        final FingerAccService acc = connectAccessibility();
        acc.onAccessibilityEvent(windowOf("com.example.maps"));
        idle();
        final Intent play = shadowOf(app).getNextStartedService();
        assertEquals(ActivityContext.class.getName(), play.getComponent().getClassName());
        assertEquals(fid, play.getLongExtra("fid", -1L));
    }

    /** The accessibility service is turned on; it starts the app monitor. */
    private FingerAccService connectAccessibility() {
        acc = Robolectric.buildService(FingerAccService.class).create();
        acc.get().onServiceConnected();
        final Intent monitorIntent = shadowOf(app).getNextStartedService();
        assertEquals(AppMonitorService.class.getName(), monitorIntent.getComponent().getClassName());
        monitor = Robolectric.buildService(AppMonitorService.class, monitorIntent).create().startCommand(0, 1);
        return acc.get();
    }

    /** A window of pkg came to the front, as the accessibility service hears it. */
    private static AccessibilityEvent windowOf(String pkg) {
        final AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        return event;
    }

    @Test
    public void rootCheckFromTheSettingsEndsWithoutRoot() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        shadowOf(main).clickMenuItem(R.id.action_prefs_finger);
        idle();
        final SecondFrepSettingsFragment settings = (SecondFrepSettingsFragment) main.getCurrentSection();
        settings.headerFragment.findPreference("screen_system").performClick();
        idle();
        settings.systemFragment.findPreference("check_rooted").performClick();
        for (int i = 0; i < 500 && (main.prefs.getInt("isrooted", -1) == -1 || main.deviceManager.busy); i++) {
            Thread.sleep(20);
        }
        idle();
        assertEquals(0, main.prefs.getInt("isrooted", -1));
        assertEquals(0, Settings2.RootSettings.isRooted);
        assertTrue(main.getCurrentSection() instanceof FingerListFragment);
        // The check's end reads the service state again: the notice asks to turn it on.
        assertEquals(main.getString(R.string.msg_service_off), ((TextView) main.snackbar.getView()
                .findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
    }

    /** Taps the list's start/stop item, whose title says what it does; returns the player it started, if any. */
    static Intent runFromTheMenu(MainActivity main, int title) throws InterruptedException {
        final RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        assertEquals(main.getString(title), menu.findItem(R.id.action_run_player).getTitle().toString());
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        shadowOf(main).clickMenuItem(R.id.action_run_player);
        if (title == R.string.action_stop_player) {
            idle();
            return null;
        }
        PlayerTest.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null
                && !main.deviceManager.busy);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /** The player started from the list's menu; the system then lists it among the app's running services. */
    static Intent startFromTheMenu(MainActivity main) throws InterruptedException {
        final Intent started = runFromTheMenu(main, R.string.action_start_player);
        final ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = started.getComponent();
        shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(running));
        main.refreshStatus();
        return started;
    }

    @Test
    public void theMenuStartsThePlayerWithItsPanelAndStopsIt() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.welralio.secondfrep/.FingerAccService");
        ShadowSettings.setCanDrawOverlays(true);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        final Intent started = startFromTheMenu(main);
        assertEquals(ActivityContext.class.getName(), started.getComponent().getClassName());
        assertTrue(startPlayer(started).panel.attached);
        assertTrue(!main.remoteEnabled);
        runFromTheMenu(main, R.string.action_stop_player);
        assertEquals(ActivityContext.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(!main.serviceEnabled);
    }

    @Test
    public void rootModeFindsTheServerAtTheAddressTheSettingsGive() throws Exception {
        // The test's own local socket answers as the root server does: a header for each request.
        final ServerSocket server = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
        final int[] answered = {0};
        final Thread answer = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket client = server.accept()) {
                    final byte[] request = new byte[17];
                    int read = 0;
                    while (read < 17) read += client.getInputStream().read(request, read, 17 - read);
                    client.getOutputStream().write(request);
                    answered[0]++;
                } catch (Exception ignored) {
                }
            }
        });
        answer.start();
        Settings2.getConfigPrefs(app, false).edit().putInt("rootmode", 1).putInt("isrooted", 1)
                .putString("rootserverhost", server.getInetAddress().getHostAddress())
                .putInt("rootserverport", server.getLocalPort()).commit();
        try {
            final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            ShadowSettings.setCanDrawOverlays(true);
            // Root plays the touches: the player starts without the touch service.
            assertEquals(ActivityContext.class.getName(), runFromTheMenu(main, R.string.action_start_player).getComponent().getClassName());
            assertTrue(!main.deviceManager.waitingForServer);
            idle();
            assertTrue(main.remoteEnabled);
            assertTrue(answered[0] > 0);
        } finally {
            server.close();
            Settings2.RootSettings.rootMode = 0;
            Settings2.RootSettings.isRooted = -1;
            Settings2.RootSettings.serverPort = 6221;
        }
    }

    @Test
    public void monitorStartsBoundMacrosWithAutorunOnceEachTimeTheirAppComesUp() {
        final long maps = storeFinger("on maps", 3, "com.example.maps", null);
        storeFinger("autorun off", 3 | 0x100, "com.example.maps", null);
        final long mail = storeFinger("on mail", 3, "com.example.mail", null);
        storeFinger("any app", 1, "", null);
        final FingerAccService acc = connectAccessibility();

        acc.onAccessibilityEvent(windowOf("com.example.maps"));
        acc.onAccessibilityEvent(windowOf("com.example.maps"));
        acc.onAccessibilityEvent(windowOf("com.example.mail"));
        idle();
        assertEquals(maps, shadowOf(app).getNextStartedService().getLongExtra("fid", -1L));
        assertEquals(mail, shadowOf(app).getNextStartedService().getLongExtra("fid", -1L));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void shortcutPickCancelledEndsWithoutAShortcut() {
        storeFinger("morning", 0, null, null);
        final ShortcutActivity activity = Robolectric.buildActivity(ShortcutActivity.class,
                new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        activity.dialog.cancel();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(ShortcutActivity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}

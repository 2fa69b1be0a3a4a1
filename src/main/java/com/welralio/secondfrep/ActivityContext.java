package com.welralio.secondfrep;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.view.Surface;
import android.view.WindowManager;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The player: the foreground service that plays macros (the tree also calls it AppContext and
 * FingerService). It loads a macro's steps flattened by ItemList.buildGroup and plays them on its
 * own thread: recorded touches and taps as gestures through FingerAccService, keys, waits, image
 * waits, text reading into variables, variable lines, conditions, sub-macros and loops. It keeps
 * the variables of the run, shows the state in its notification and its floating panel, and owns
 * the screen capture (ScreenRecorder) and the touch recorder (OverlayRecordScreen).
 * <p>
 * Start intents: extra "fid" (a macro id) plays that macro; extra "stop" stops the playing one;
 * extra "toggle" (the notification) plays the current macro or stops it; extra "vars" (a
 * HashMap of names to values) seeds the variables of the run.
 */
public class ActivityContext extends Service {
    public static boolean debug = false;

    public static final int STATE_READY = 1;
    public static final int STATE_PLAYING = 2;
    public static final int STATE_RECORDING = 3;

    // ---- notification ----
    public NotificationManager notificationManager;
    public Notification notification;
    public PendingIntent contentIntent;
    public String titleSuffix = "";
    public int iconResId = R.drawable.ic_notify;
    /** 0 idle, 1 playing, 2 recording: the level of the notification icon. */
    public int iconLevel = 0;
    public CharSequence currentStatus = "";
    /** 0 starting, then STATE_READY, STATE_PLAYING or STATE_RECORDING. */
    public int runState = 0;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final StopSignal stopSignal = new StopSignal();
    public final InputState inputState = new InputState();
    public boolean active = false;

    // ---- overlays ----
    public OverlayManager overlay;
    public OverlayLayoutExtend panel;
    public OverlayMenu menu;
    public OverlayPreview preview;
    public OverlayRecordScreen recordScreen;

    // ---- what plays ----
    public ActionItem currentItem;
    public Intent playIntent;
    public final ArrayList<Integer> keyCodes = new ArrayList<>();
    /** Milliseconds between the key presses of a key step. */
    public int keyScriptOptions = 100;
    /** The paid flag: nothing in the app sets it, so the free limits stay in force. */
    public boolean unlimited = false;
    public final ArrayList<EventScript> runningScripts = new ArrayList<>();
    public Thread playThread;
    public final VarStore varStore = new VarStore();
    /** The variables as the last run left them. */
    public final VarStore lastVars = new VarStore();
    public String stepName = "";
    public int stepIndex = -1;
    public int stepCount = 0;
    public boolean lastSuccess = true;
    public String lastMessage;
    /** The control row of the image step that the last run did not find, or -1. */
    public long missedImage = -1L;

    // ---- capture ----
    public final Object captureLock = new Object();
    public boolean requestingCapture = false;
    public boolean captureRequested = false;
    public boolean captureStarted = false;
    /** 0: screenshots through the accessibility service where it can; 1: media projection. */
    public int captureMode = 0;
    public int requestedCaptureMode = 0;

    // ---- root server ----
    public int featureFlags = 0;
    public int headerParam = -1;
    public RootChannel rootChannel;

    // ---- sound ----
    public MediaPlayer mediaPlayer;
    public int loopsRemaining = 0;

    // ---- the macro list of the panel ----
    public ActionItem headerItem;
    public ActionItem footerItem;
    public ActionItem placeholderItem;
    public ActionItem spacerItem;
    public ArrayList<ActionItem> listItems = new ArrayList<>();
    public String currentFolder = "";

    /** The play thread's clock in milliseconds (monotonic, like SystemClock.uptimeMillis). */
    public static long now() {
        return System.nanoTime() / 1000000L;
    }

    /** A stop request that the play thread polls and sleeps on. */
    public static final class StopSignal {
        public volatile boolean requested = false;
        public volatile boolean paused = false;

        /** Sleeps ms (less while paused time is added); true when a stop cut the sleep short. */
        public final synchronized boolean sleep(long ms) {
            long end = now() + ms;
            while (!this.requested) {
                final long left = end - now();
                if (left <= 0 && !this.paused) return false;
                try {
                    if (this.paused) {
                        final long before = now();
                        wait(200);
                        end += now() - before;
                    } else {
                        wait(left);
                    }
                } catch (InterruptedException e) {
                    return true;
                }
            }
            return true;
        }

        public final synchronized void set(boolean stop) {
            this.requested = stop;
            notifyAll();
        }
    }

    /** The touch state of an injected script: how many fingers are down, and its run flags. */
    public static final class InputState {
        public int pendingCount = 0;
        public boolean started = false;
        public boolean finished = false;
        public int fingers = 0;

        public final int getFingerCount() {
            return this.fingers;
        }
    }

    /** The variables of a run: values by name, and the names the run has set. */
    public static final class VarStore {
        public final HashMap<String, String> entries = new HashMap<>();
        public final HashSet<String> names = new HashSet<>();

        public final void clear() {
            this.entries.clear();
            this.names.clear();
        }

        /** Copies every value of map. */
        public final void putAll(HashMap<String, String> map) {
            map.forEach(new MapPutConsumer(this));
            this.names.addAll(map.keySet());
        }

        /** Copies the values that callers hand in, but none of the built-in "@" variables. */
        public final void copyParams(HashMap<String, String> map) {
            map.keySet().forEach(new ParamCopyConsumer(this, map));
            for (String name : map.keySet()) {
                if (this.entries.containsKey(name)) this.names.add(name);
            }
        }
    }

    /** Requests to the root server (SocketClient on Settings2.RootSettings' host and port), one exchange each. */
    public static final class RootChannel {
        public final SocketClient client = new SocketClient(196628, null);
        public byte[] response = new byte[196628];
        public int lastLength = 0;

        /** Sends data as a request of the given kind; returns the bytes answered, or -1. */
        public final synchronized int send(boolean connect, byte kind, byte[] data) {
            if (data == null || data.length == 0) return -1;
            if (connect && !this.client.connectSocket()) return -1;
            data[0] = kind;
            this.lastLength = this.client.exchangeBytes(data, this.response);
            this.client.closeSocket();
            return this.lastLength;
        }

        public final synchronized byte[] readResponse() {
            return this.response;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.active = true;
        Settings2.getConfigPrefs(this, true);
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        final Intent toggle = new Intent(this, ActivityContext.class).putExtra("toggle", true);
        this.contentIntent = PendingIntent.getService(this, 1, toggle,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        this.overlay = OverlayManager.getInstance(this);
        this.featureFlags = Settings2.RootSettings.rootMode > 0 ? 2 : 0;
        this.captureMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? 0 : 1;
        this.placeholderItem = specialItem(R.string.panel_empty);
        this.headerItem = specialItem(0);
        this.footerItem = specialItem(0);
        this.spacerItem = specialItem(0);
        new DeferredAction(this, 0).run();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(1, this.notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(1, this.notification);
        }
        this.runState = 0;
        buildNotification(getText(R.string.notifyappprocess), false);
        new NotifyTask(this, true, true).run();
        if (Settings2.PanelSettings.autoShow) showPanel();
    }

    private ActionItem specialItem(int labelId) {
        final ActionItem item = new ActionItem(0);
        item.name = labelId != 0 ? getString(labelId) : "";
        return item;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final long fid = intent.getLongExtra("fid", -1L);
            if (intent.getBooleanExtra("stop", false)) {
                stopPlaying();
            } else if (fid > 0) {
                this.playIntent = intent;
                final FrepSession session = getSession();
                ActionItem item = null;
                if (session.ensureOpen(2000)) {
                    item = session.loadFinger(fid);
                    session.endOperation();
                }
                if (item != null) {
                    this.currentItem = item;
                    handleSession(session, item);
                }
            } else if (intent.getBooleanExtra("toggle", false)) {
                if (isPlaying()) stopPlaying();
                else if (this.currentItem != null) handleSession(getSession(), null);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        this.active = false;
        stopPlaying();
        stopPlayback();
        stopRecording();
        if (this.recordScreen != null) this.recordScreen.close();
        final ScreenRecorder recorder = ScreenRecorder.instance;
        if (recorder != null) {
            recorder.stopAndWait(false);
            recorder.stopAll(null);
        }
        if (this.panel != null) {
            this.panel.requestedState = 1;
            new ActionRunnable2(this.panel, 6).run();
        }
        if (this.menu != null) this.menu.hide();
        if (this.preview != null) {
            this.preview.showing = false;
            this.preview.detachFromWindow();
        }
        this.notificationManager.cancel(1);
        stopForeground(true);
        super.onDestroy();
    }

    public final boolean isActive() {
        return this.active;
    }

    public final boolean isPlaying() {
        return this.playThread != null && this.playThread.isAlive();
    }

    public final FrepSession getSession() {
        return FrepSession.getInstance(this, null);
    }

    public final ScreenRecorder getCaptureManager() {
        final ScreenRecorder recorder = ScreenRecorder.getInstance(this);
        if (recorder.projectionManager == null) {
            recorder.projectionManager = (android.media.projection.MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        }
        return recorder;
    }

    public final RootChannel channel() {
        if (this.rootChannel == null) this.rootChannel = new RootChannel();
        return this.rootChannel;
    }

    /** Readies a request to the root server: the next request id goes into headerParam. */
    public final void prepareSend() {
        this.headerParam = (this.headerParam + 1) & 0x7fffffff;
    }

    // ---- notification and views ----

    /** Builds the ongoing notification with status as its text; show adds the running step. */
    public final void buildNotification(CharSequence status, boolean show) {
        this.currentStatus = status == null ? "" : status;
        CharSequence text = this.currentStatus;
        if (show && this.stepIndex >= 0 && Settings2.NotifSettings.hasFlag(2)) {
            text = text + " " + (this.stepIndex + 1) + "/" + this.stepCount + " " + this.stepName;
        }
        this.notification = NotificationHelper.buildNotification(this,
                getText(R.string.notifyapp) + " " + this.titleSuffix, text, this.iconResId, this.contentIntent);
        this.notification.iconLevel = this.iconLevel;
    }

    /** Recomputes the run state and the title from what is playing or recording. */
    public final void refreshState() {
        if (this.recordScreen != null && this.recordScreen.recording) {
            this.runState = STATE_RECORDING;
            this.iconLevel = 2;
        } else if (isPlaying()) {
            this.runState = STATE_PLAYING;
            this.iconLevel = 1;
        } else {
            this.runState = STATE_READY;
            this.iconLevel = 0;
        }
        this.titleSuffix = this.currentItem != null ? this.currentItem.name : "";
    }

    /** Posts the notification and the panel as the state now stands. */
    public final void updateViews() {
        this.handler.post(new NotifyTask(this, true, false));
        updateOverlay();
    }

    public final void updateOverlay() {
        if (this.panel == null) return;
        final OverlayLayoutExtend p = this.panel;
        p.primaryLabelText = this.currentItem != null ? this.currentItem.name : getText(R.string.notifyappprocess);
        p.secondaryLabelText = isPlaying() && this.stepIndex >= 0
                ? (this.stepIndex + 1) + "/" + this.stepCount + " " + this.stepName : this.currentStatus;
        p.extraLabelText = this.lastMessage != null ? this.lastMessage : "";
        p.extraLabelVisibility = this.lastMessage != null ? android.view.View.VISIBLE : android.view.View.GONE;
        p.mainText = getText(isPlaying() ? R.string.panel_stop : R.string.panel_play);
        p.drawableLevel = this.iconLevel;
        this.handler.post(new ActionRunnable2(p, 6));
        if (this.menu != null && this.menu.open) this.handler.post(new ActionRunnable2(this.menu, 7));
    }

    public final void showPanel() {
        if (this.panel == null) {
            this.panel = new OverlayLayoutExtend(this);
        }
        this.panel.requestedState = 0;
        refreshState();
        updateOverlay();
    }

    public final void toggleMenu() {
        if (this.menu == null) this.menu = new OverlayMenu(this);
        if (this.menu.open) this.menu.hide();
        else this.menu.show();
    }

    // ---- the macro list (panel) ----

    public final String getCurrentFolder() {
        return this.currentFolder;
    }

    /** Shows the macros whose tag is folder ("" for all) in the preview, selecting selection. */
    public final void showList(String folder, ActionItem selection) {
        this.currentFolder = folder == null ? "" : folder;
        if (this.preview == null) this.preview = new OverlayPreview(this, getSession());
        this.preview.selectedItem.id = selection != null ? selection.fileId
                : this.currentItem != null ? this.currentItem.fileId : -1L;
        new Thread(new MainScreenTaskD(this), "FREPLIST").start();
    }

    /** Puts list (the macros loaded for the folder) in the preview, with the placeholder when empty. */
    public final void updateList(ArrayList<ActionItem> list) {
        if (this.preview == null) return;
        final ArrayList<ActionItem> shown = new ArrayList<>();
        shown.add(this.headerItem);
        this.headerItem.name = this.currentFolder;
        if (list.isEmpty()) shown.add(this.placeholderItem);
        shown.addAll(list);
        shown.add(this.footerItem);
        this.preview.setItems(shown, new OwnerPredicate(this));
        this.preview.showing = true;
        this.handler.post(new PreviewUpdateTask(this.preview, 0));
    }

    /** A macro picked in the preview becomes the current one. */
    public final void selectItem(ActionItem item) {
        this.currentItem = item;
        this.missedImage = -1L;
        refreshState();
        updateViews();
    }

    // ---- playing ----

    /**
     * Plays item (or the current macro when null) from session on the play thread. Nothing
     * starts while another macro plays or when the running limit is reached.
     */
    public final void handleSession(FrepSession session, ActionItem item) {
        if (item != null) this.currentItem = item;
        if (this.currentItem == null || isPlaying() || this.runState == STATE_RECORDING) return;
        if (!this.unlimited && this.runningScripts.size() >= getMaxRunning(this.unlimited)) return;
        this.stopSignal.set(false);
        this.stopSignal.paused = false;
        this.lastMessage = null;
        this.playThread = new Thread(new Runner(session, this.currentItem, this.playIntent), "FREPPLAY");
        this.playThread.start();
        this.playIntent = null;
    }

    public final void stopPlaying() {
        this.stopSignal.set(true);
        final FingerAccService acc = DisplayUtil.accService;
        if (acc != null) acc.cancelGestures();
        if (this.playThread != null) this.playThread.interrupt();
    }

    public final void togglePause() {
        synchronized (this.stopSignal) {
            this.stopSignal.paused = !this.stopSignal.paused;
            this.stopSignal.notifyAll();
        }
        updateViews();
    }

    /** How many key scripts may play at once. */
    public final int getMaxRunning(boolean unlimited) {
        return unlimited ? 8 : 1;
    }

    public final void beginPlayback() {
        this.inputState.started = true;
        this.inputState.finished = false;
    }

    public final void endPlayback() {
        this.inputState.finished = true;
        this.inputState.fingers = 0;
    }

    /**
     * Plays key scripts: through the root server when it is there, else each key press as the
     * accessibility service's global action, repeat times.
     */
    public final int playScripts(FrepSession session, ArrayList<EventScript> scripts, Intent intent, int flags,
                                 int repeat, boolean wait, boolean silent, int fingers, boolean fromStart,
                                 int playMode, int startIndex) {
        int played = 0;
        synchronized (this.runningScripts) {
            this.runningScripts.addAll(scripts);
        }
        try {
            for (int r = 0; r < Math.max(1, repeat) && !this.stopSignal.requested; r++) {
                for (EventScript script : scripts) {
                    if (this.stopSignal.requested) break;
                    if ((this.featureFlags & 2) != 0) {
                        prepareSend();
                        script.updateHeader(this.headerParam);
                        if (channel().send(true, script.kind, script.data) > 0) played++;
                        continue;
                    }
                    final FingerAccService acc = DisplayUtil.accService;
                    final ArrayList<EventScript.InputEvent2> events = new ArrayList<>();
                    script.readEvents(events);
                    for (EventScript.InputEvent2 ev : events) {
                        if (ev.delay > 0 && this.stopSignal.sleep(ev.delay)) break;
                        if (ev.type == 1 && ev.value == 1 && acc != null) {
                            final int action = GestureBuilder.mapCode(ev.code);
                            if (action != 0 && acc.performGlobalAction(action)) played++;
                        }
                    }
                }
            }
        } finally {
            synchronized (this.runningScripts) {
                this.runningScripts.removeAll(scripts);
            }
        }
        return played;
    }

    // ---- sound ----

    /** Plays the sound file path loops + 1 times (PlaybackLoopListener repeats it) at volume percent. */
    public final void playSound(String path, int loops, int volume) {
        stopPlayback();
        try {
            this.mediaPlayer = new MediaPlayer();
            this.mediaPlayer.setDataSource(path);
            final float level = volume > 0 && volume <= 100 ? volume / 100f : 1f;
            this.mediaPlayer.setVolume(level, level);
            this.mediaPlayer.setOnCompletionListener(new PlaybackLoopListener(this));
            this.loopsRemaining = loops;
            this.mediaPlayer.prepare();
            this.mediaPlayer.start();
        } catch (Exception e) {
            stopPlayback();
        }
    }

    public final void stopPlayback() {
        final MediaPlayer mp = this.mediaPlayer;
        this.mediaPlayer = null;
        this.loopsRemaining = 0;
        if (mp != null) {
            try {
                mp.stop();
            } catch (IllegalStateException ignore) {
            }
            mp.release();
        }
    }

    // ---- recording (touches through the record screen, the screen through ScreenRecorder) ----

    /** Shows the record screen; with the screenshot setting on, the screen is recorded as video. */
    public final void startRecording() {
        if (isPlaying()) return;
        if (this.recordScreen == null) this.recordScreen = new OverlayRecordScreen(this);
        this.recordScreen.start();
        if (Settings2.ScreenshotSettings.takeShotOnRecord) startScreenRecord();
        refreshState();
        updateViews();
    }

    /** Ends the touch recording and the screen video. */
    public final void stopRecording() {
        if (this.recordScreen != null && this.recordScreen.recording) this.recordScreen.stop();
        final ScreenRecorder recorder = ScreenRecorder.instance;
        if (recorder != null && recorder.isThreadAlive()) recorder.stopAndWait(false);
        this.captureStarted = false;
        refreshState();
        this.handler.post(new NotificationPoster(this));
    }

    /** A touch made on the record screen goes on to the app under it. */
    public final void passThrough(ArrayList<GestureBuilder.StrokeGroup> groups, OverlayRecordScreen screen) {
        if ((this.featureFlags & 2) != 0) {
            new Thread(new ScanRecordsTask(this, groups, 0, screen), "FREPSEND").start();
            return;
        }
        new Thread(() -> {
            final FingerAccService acc = DisplayUtil.accService;
            if (acc != null) acc.playGroups(groups, new StopSignal());
            screen.setDone(true);
            onTaskFinished();
        }, "FREPPASS").start();
    }

    /** Called when a recorded touch has been passed on: the record screen takes touches again. */
    public final void onTaskFinished() {
        this.handler.post(() -> {
            if (this.recordScreen != null) this.recordScreen.refresh();
            updateOverlay();
        });
    }

    /** Stores the recorded touches as a new macro of one step; returns its id or -1. */
    public final long saveRecording() {
        if (this.recordScreen == null || this.recordScreen.groups.isEmpty()) return -1L;
        stopRecording();
        final ArrayList<EventScript> chunks = new ArrayList<>();
        if (!ConvertTask.packChunks(chunks, this.recordScreen.groups, 0) || chunks.isEmpty()) return -1L;
        final FrepSession db = getSession();
        if (!db.ensureOpen(2000)) return -1L;
        long id = -1L;
        try {
            // The free version keeps MainActivity.FREE_LIMIT macros, as the list does.
            if (!this.unlimited && db.countFingers("") >= MainActivity.FREE_LIMIT) {
                this.handler.post(() -> this.overlay.showMessage(R.drawable.ic_red_dark, getString(R.string.err_over_record_limit)));
                return -1L;
            }
            final String name = getString(R.string.recorded_name,
                    android.text.format.DateFormat.format("yyyy/MM/dd kk:mm:ss", System.currentTimeMillis()));
            final long now = System.currentTimeMillis();
            id = db.insertFinger(0, 0, 0, 0, 0, name, "", "", "", -1, 0,
                    this.recordScreen.getStrokeTotalLengthMs(), 0, now, now, 0, 0, "", "");
            if (id > 0) {
                final StrokeGroup group = new StrokeGroup();
                group.cursorId = id;
                final SearchEntry step = new SearchEntry(0, null);
                step.name = name;
                step.extraInfo = new RecordTable.IdRange();
                step.extraInfo.abuf = chunks.get(0).data;
                step.extraInfo.recTime = this.recordScreen.getStrokeTotalLengthMs();
                group.addRow(step);
                if (!db.saveSequenceItems(group) || db.saveMemSequence(id, group) <= 0) id = -1L;
                else this.currentItem = db.loadFinger(id);
            }
        } finally {
            db.endOperation();
        }
        if (id > 0) {
            this.recordScreen.groups.clear();
            if (this.preview != null && this.preview.showing) new MainScreenTaskG(this).run();
            // The summary editor names the new macro.
            startActivity(new Intent(this, EditSummaryActivity.class).putExtra("fid", id).putExtra("new", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        refreshState();
        updateViews();
        return id;
    }

    /** Starts recording the screen into numbered MP4 segments in the app's movie folder. */
    public final void startScreenRecord() {
        final ScreenRecorder recorder = getCaptureManager();
        final Runnable start = () -> {
            final Point size = DisplayUtil.getScreenSize(this);
            recorder.setSourceSize(size.x, size.y);
            recorder.setRotation(currentRotation(), true);
            recorder.callbackHandler = this.handler;
            recorder.finishedAction = new RecordingFinishedTask(this, recorder);
            final File dir = getExternalFilesDir(android.os.Environment.DIRECTORY_MOVIES);
            if (dir != null && (dir.exists() || dir.mkdirs())) {
                this.captureStarted = recorder.startRecording(new File(dir, "rec" + System.currentTimeMillis()).getPath());
            }
        };
        if (recorder.shouldRequestProjection()) {
            new Thread(new MessageRunnable(2, this, start), "FREPCAPTURE").start();
        } else {
            start.run();
        }
    }

    // ---- screen capture ----

    /**
     * Called once the user granted the capture, before the projection starts: from Android 14 a
     * projection needs a foreground service of that type.
     */
    public final void promoteForCapture() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(1, this.notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                    | android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        }
    }

    public final int currentRotation() {
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay() != null ? wm.getDefaultDisplay().getRotation() : Surface.ROTATION_0;
    }

    /**
     * The screen now, at full size: through the accessibility service where it can (capture mode
     * 0, API 30 and up), else a frame of the media projection, asking for consent first. Must not
     * run on the main thread. Null when no picture could be had.
     */
    public final Bitmap captureScreen() {
        final FingerAccService acc = DisplayUtil.accService;
        if (this.captureMode == 0 && acc != null) {
            final Bitmap shot = acc.captureScreen();
            if (shot != null) return shot;
        }
        final ScreenRecorder recorder = getCaptureManager();
        if (recorder.shouldRequestProjection()) {
            new MessageRunnable(2, this, null).run();
            if (recorder.projection == null) return null;
        }
        return grabFrame(recorder);
    }

    /** One frame of the projection through its image reader, waiting up to a second for it. */
    public final Bitmap grabFrame(ScreenRecorder recorder) {
        if (recorder.isThreadAlive()) return null;
        final Point size = DisplayUtil.getScreenSize(this);
        synchronized (recorder) {
            recorder.setSourceSize(size.x, size.y);
            final int divisor = recorder.scaleDivisor;
            recorder.scaleDivisor = 1;
            recorder.setRotation(currentRotation(), false);
            recorder.scaleDivisor = divisor;
            recorder.releaseImageReader();
            recorder.imageReader = ImageReader.newInstance(recorder.displayWidth, recorder.encodeHeight, PixelFormat.RGBA_8888, 2);
            recorder.handlerThread = new HandlerThread("StrImageReader");
            recorder.handlerThread.start();
            recorder.imageReader.setOnImageAvailableListener(recorder.imageListener, new Handler(recorder.handlerThread.getLooper()));
            recorder.attachSurface(recorder.imageReader.getSurface());
        }
        final long end = now() + 1000L;
        while (!recorder.paused && now() < end) {
            if (this.stopSignal.sleep(20)) break;
        }
        Bitmap bitmap = null;
        synchronized (recorder) {
            final Image image = recorder.imageReader != null ? recorder.imageReader.acquireLatestImage() : null;
            if (image != null) {
                final Image.Plane plane = image.getPlanes()[0];
                final int rowPixels = plane.getRowStride() / plane.getPixelStride();
                final Bitmap padded = Bitmap.createBitmap(rowPixels, image.getHeight(), Bitmap.Config.ARGB_8888);
                final ByteBuffer buffer = plane.getBuffer();
                padded.copyPixelsFromBuffer(buffer);
                bitmap = Bitmap.createBitmap(padded, 0, 0, image.getWidth(), image.getHeight());
                image.close();
            }
            recorder.releaseImageReader();
        }
        return bitmap;
    }

    /**
     * Saves the screen as a PNG named prefix (or "shot") and the time, in folder or else the
     * screenshot folder; the editors pick their images there. The path, or null.
     */
    public final String takeScreenshot(File folder, String prefix) {
        final Bitmap bitmap = captureScreen();
        if (bitmap == null) return null;
        File dir = folder;
        final String last = Settings2.ScreenshotSettings.lastShotDir;
        if (dir == null && last != null && last.length() > 0) dir = new File(last);
        if (dir == null || !(dir.isDirectory() || dir.mkdirs())) {
            dir = getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES);
        }
        if (dir == null || !(dir.isDirectory() || dir.mkdirs())) return null;
        final File file = new File(dir, (prefix != null && prefix.length() > 0 ? prefix : "shot") + System.currentTimeMillis() + ".png");
        if (!FileUtils.saveBitmap(bitmap, file.getPath())) return null;
        Settings2.ScreenshotSettings.lastShotDir = dir.getPath();
        Settings2.ScreenshotSettings.lastShotFile = file.getName();
        Settings2.ScreenshotSettings.lastShotMs = System.currentTimeMillis();
        final SharedPreferences prefs = Settings2.getConfigPrefs(this, false);
        if (prefs != null) {
            prefs.edit().putString("lastshot_dir", dir.getPath()).putString("lastshot_file", file.getName())
                    .putLong("lastshot_ms", Settings2.ScreenshotSettings.lastShotMs).apply();
        }
        if (this.recordScreen != null && this.recordScreen.recording) this.recordScreen.screenshotCount++;
        return file.getPath();
    }

    /**
     * Screenshot from the menu: asks for consent first where the projection is needed. Where the
     * settings allow it, the image that the last run missed is offered to be replaced from it.
     */
    public final void requestScreenshot() {
        final Runnable shoot = () -> new Thread(() -> {
            final int rotation = currentRotation();
            final String path = takeScreenshot(null, null);
            this.handler.post(() -> {
                if (path != null) this.overlay.showMessage(R.drawable.ic_notify, getString(R.string.screenshot_saved, path));
                else this.overlay.showMessage(R.drawable.ic_red_dark, getString(R.string.cantcapture));
                if (path != null && this.missedImage > 0
                        && Settings2.PanelSettings.isShowAllowed(isPlaying(), Settings2.PanelSettings.isReplaceShotEnabled())) {
                    startActivity(new Intent(this, EditReplaceActivity.class).putExtra("ctrlid", this.missedImage)
                            .putExtra("path", path).putExtra("rotation", rotation).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                updateOverlay();
            });
        }, "FREPSHOT").start();
        final FingerAccService acc = DisplayUtil.accService;
        if ((this.captureMode != 0 || acc == null) && getCaptureManager().shouldRequestProjection()) {
            new Thread(new MessageRunnable(2, this, shoot), "FREPCAPTURE").start();
        } else {
            shoot.run();
        }
    }

    /** Messages of an image match or a text read go to the overlay toast. */
    final class PlayMonitor extends TaskMonitor {
        PlayMonitor() {
            super(ActivityContext.this);
        }

        @Override
        public boolean isCancelled() {
            return this.cancelled || stopSignal.requested;
        }

        @Override
        public void showMessage(int icon, String message, String tag, Object extra, int ms) {
            handler.post(() -> overlay.showOverlay(ms, 0, tag, 0, message, icon, null, null, 0));
        }
    }

    /**
     * Plays one macro on the play thread. Rows of the flattened group are played in order; a
     * row's next target (group, taken on success) or else target (order, on failure) is 0 for
     * the next row, n for row n - 1, and negative for the end of the sequence (or of the
     * sub-macro being played). Rows 512 and 1024 open and close a loop whose count is the start
     * row's displayMode; a sub-macro step (17, 19) jumps to the hub header row at its
     * displayMode and comes back when the hub ends.
     */
    final class Runner implements Runnable {
        final FrepSession session;
        final ActionItem finger;
        final Intent intent;
        final HashMap<String, String> vars = ActivityContext.this.varStore.entries;
        final HashSet<String> names = ActivityContext.this.varStore.names;
        final RunResult result = new RunResult(ActivityContext.this);
        final PlayMonitor monitor = new PlayMonitor();
        final HashMap<Integer, int[]> loops = new HashMap<>();
        /** Sub-macro calls: the caller's row and its next target. */
        final ArrayList<long[]> returns = new ArrayList<>();
        StrokeGroup group;
        Rect lastMatch;
        int lastStep;

        Runner(FrepSession session, ActionItem finger, Intent intent) {
            this.session = session;
            this.finger = finger;
            this.intent = intent;
        }

        @Override
        public final void run() {
            boolean success = false;
            final long start = System.currentTimeMillis();
            missedImage = -1L;
            beginPlayback();
            refreshState();
            buildNotification(getText(R.string.status_playing), true);
            updateViews();
            try {
                if (this.session.ensureOpen(2000)) {
                    try {
                        this.group = loadGroup(this.session, this.finger);
                    } finally {
                        this.session.endOperation();
                    }
                }
                if (this.group == null || this.group.rows.isEmpty()) {
                    lastMessage = getString(R.string.play_load_failed);
                    return;
                }
                stepCount = this.group.rows.size();
                startVars(start);
                if (Settings2.PanelSettings.countdown && Settings2.PanelSettings.countSec > 0) {
                    for (int s = Settings2.PanelSettings.countSec; s > 0; s--) {
                        stepName = getString(R.string.status_countdown, s);
                        updateViews();
                        if (stopSignal.sleep(1000)) return;
                    }
                }
                // The macro's count (its editor's count setting): 0 or 1 once, negative until stopped.
                final int plays = this.finger.count < 0 ? Integer.MAX_VALUE : Math.max(1, this.finger.count);
                success = true;
                for (int p = 0; p < plays && success && !stopSignal.requested; p++) {
                    this.vars.put("@loop", String.valueOf(p + 1));
                    success = playSequence();
                }
                success &= !stopSignal.requested;
            } finally {
                finish(success, start);
            }
        }

        /** Plays the rows from the first; false when stopped. */
        final boolean playSequence() {
            this.loops.clear();
            this.returns.clear();
            int i = 0;
            while (!stopSignal.requested) {
                if (i < 0 || i >= this.group.rows.size()) {
                    if (this.returns.isEmpty()) return true;
                    i = returnFromHub();
                    continue;
                }
                final SearchEntry e = this.group.getRow(i);
                if (e == null || !e.isVisible() || e.type == 9) {
                    // A hub header reached in order ends the sequence before the hubs.
                    i = e != null && e.type == 9 ? -1 : i + 1;
                    continue;
                }
                // A paused player waits here, between two steps.
                if (stopSignal.paused && stopSignal.sleep(0)) return false;
                this.lastStep = i;
                stepIndex = i;
                stepName = e.name != null ? e.name : "";
                showStep(e);
                final int target = playRow(e, i);
                if (stopSignal.requested) return false;
                i = target > 0 ? target - 1 : target == 0 ? i + 1 : -1;
            }
            return false;
        }

        /** Leaves the sub-macro being played for its caller's next target. */
        final int returnFromHub() {
            final long[] call = this.returns.remove(this.returns.size() - 1);
            final int target = (int) call[1];
            return target > 0 ? target - 1 : target == 0 ? (int) call[0] + 1 : -1;
        }

        /** Plays one row; returns its raw target. */
        final int playRow(SearchEntry e, int i) {
            if (e.type == 512) {
                // A count of 0 skips the loop: its else target is the loop's end.
                if (e.displayMode <= 0) return e.order;
                final int[] loop = new int[]{e.displayMode, 1};
                this.loops.put(i, loop);
                CommandEvaluator.putRepeat(this.vars, loop[1], this.names);
                return e.group;
            }
            if (e.type == 1024) {
                // The end's next target is the row after the loop's start row.
                final int[] loop = e.group > 1 ? this.loops.get(e.group - 2) : null;
                if (loop != null && loop[1] < loop[0]) {
                    loop[1]++;
                    CommandEvaluator.putRepeat(this.vars, loop[1], this.names);
                    return e.group;
                }
                if (loop != null) this.loops.remove(e.group - 2);
                CommandEvaluator.clearRepeat(this.vars, this.names);
                return e.order;
            }
            if (e.isBasic()) {
                final boolean ok = playRecorded(e);
                return ok ? e.group : e.order;
            }
            final ControlTable.Control item = e.item;
            if (!e.isMediaItem() || item == null) return 0;
            final int before = item.getBeforeMs();
            if (before > 0 && stopSignal.sleep(before)) return -1;
            final int outcome = playAction(e, item, i);
            if (outcome == NEXT) return 0;
            if (outcome == JUMPED) return this.jumpTarget;
            final boolean ok = outcome == SUCCESS;
            if (item.type != 14 && item.type != 15) {
                final String script = item.readKey(ok ? "onsuccess:" : "onfail:");
                if (script != null && script.length() > 0) runLines(script);
            }
            // The time after an image or text step counts where its switch is on (flags 2 and 4,
            // or 16 and 32 for text).
            final int on = item.type == 1 ? (ok ? 2 : 4) : item.type == 22 ? (ok ? 16 : 32) : 0;
            final int after = on != 0 && item.hasFlag(on) ? item.getMs(ok) : 0;
            if (after > 0 && stopSignal.sleep(after)) return -1;
            lastSuccess = ok;
            return ok ? e.group : e.order;
        }

        static final int SUCCESS = 1;
        static final int FAILURE = 2;
        static final int NEXT = 3;
        static final int JUMPED = 4;
        int jumpTarget;

        /** Plays the action of a step row. */
        final int playAction(SearchEntry e, ControlTable.Control item, int row) {
            final int wait = CommandEvaluator.evalScaledInt(item.readKey("waitsec:"), this.vars, this.names, item.timeout);
            switch (item.type) {
                case 0:
                    // The header of a recording (ItemList.buildSection) keeps its first delay here.
                    return stopSignal.sleep(wait + Math.max(0, item.reservedInt)) ? FAILURE : SUCCESS;
                case 1:
                    return findImage(e, item, wait) ? SUCCESS : FAILURE;
                case 2:
                case 5:
                    return launch(item, wait) ? SUCCESS : FAILURE;
                case 3:
                    return waitRotation(item.flag, wait) ? SUCCESS : FAILURE;
                case 6:
                    return pressKeys(new int[]{item.flag & 0xffff}, 1, wait) ? SUCCESS : FAILURE;
                case 7:
                    return pressKeys(new int[]{item.reservedInt}, Math.max(1, e.displayMode), wait) ? SUCCESS : FAILURE;
                case 9: {
                    // A screenshot step: the screen into its folder ("successdir:"), named after its content.
                    final StorageEntry dir = item.getDir(true);
                    return takeScreenshot(dir != null && dir.isFile() ? (File) dir.location : null, item.content) != null ? SUCCESS : FAILURE;
                }
                case 10: {
                    // A sound of the app's sound folder (UnitEditorSoundView), played on as the steps go on.
                    final File sound = new File(getDir("f2snd", Context.MODE_PRIVATE), item.content == null ? "" : item.content);
                    if (!sound.isFile()) return FAILURE;
                    playSound(sound.getPath(), item.reservedInt, item.fromIndex);
                    return SUCCESS;
                }
                case 12:
                    return touch(e, item, wait) ? SUCCESS : FAILURE;
                case 14:
                case 15:
                    return runLines(item.content) ? SUCCESS : FAILURE;
                case 16:
                    return condition(item.content) ? SUCCESS : FAILURE;
                case 18: {
                    // One condition of a chain: a true one jumps to its target, a false one goes on
                    // to the next, and the last one takes the chain's else target.
                    final boolean ok = condition(item.content);
                    this.vars.put("@lastsw", String.valueOf(ok ? row + 1 : 0));
                    if (ok || item.hasFlag(0x200)) return ok ? SUCCESS : FAILURE;
                    return NEXT;
                }
                case 17:
                case 19: {
                    // Its timeout is the other macro's length (a time to show), not a limit.
                    if (!item.isTimedWait()) return SUCCESS;
                    // Only a locked block's macro step points at a hub row; any other plays the
                    // macro's stored steps in its place.
                    final SearchEntry hub = e.displayMode >= 0 ? this.group.getRow(e.displayMode) : null;
                    if (hub == null || hub.type != 9) return playOther(item.memId) ? SUCCESS : FAILURE;
                    this.returns.add(new long[]{row, e.group});
                    this.jumpTarget = e.displayMode + 2;
                    return JUMPED;
                }
                case 20:
                    return readDigits(e, item, wait) ? SUCCESS : FAILURE;
                case 22:
                    return readText(e, item, wait) ? SUCCESS : FAILURE;
                default:
                    return NEXT;
            }
        }

        /** Plays the stored steps of macro fid, then goes back to this one's. */
        final boolean playOther(long fid) {
            StrokeGroup other = null;
            if (this.session.ensureOpen(2000)) {
                try {
                    other = this.session.loadMemSequenceChecked(fid, false);
                } finally {
                    this.session.endOperation();
                }
            }
            if (other == null || other.rows.isEmpty()) return false;
            final StrokeGroup outer = this.group;
            final HashMap<Integer, int[]> outerLoops = new HashMap<>(this.loops);
            final ArrayList<long[]> outerReturns = new ArrayList<>(this.returns);
            this.group = other;
            try {
                return playSequence();
            } finally {
                this.group = outer;
                this.loops.clear();
                this.loops.putAll(outerLoops);
                this.returns.clear();
                this.returns.addAll(outerReturns);
            }
        }

        // ---- steps ----

        /** A recorded step: its delay, then its gestures (or, with root, its chunk). */
        final boolean playRecorded(SearchEntry e) {
            final RecordTable.IdRange rec = e.extraInfo;
            if (rec == null) return true;
            if (!e.isFlag16() && rec.startTime > 0 && stopSignal.sleep(rec.startTime)) return false;
            final GestureBuilder gesture = GestureBuilder.fromBytes(rec.abuf);
            if (gesture == null || gesture.strokes == null || gesture.strokes.isEmpty()) return true;
            if ((featureFlags & 2) != 0) {
                new ScanRecordsTask(ActivityContext.this, gesture.strokes, 0, null).run();
                return !stopSignal.requested;
            }
            final FingerAccService acc = DisplayUtil.accService;
            if (acc == null) return noService();
            return acc.playGroups(gesture.strokes, stopSignal);
        }

        final boolean noService() {
            lastMessage = getString(R.string.no_accessibility);
            updateViews();
            return false;
        }

        /** Waits for the step's image on screen; with flag 8 it taps what it found. */
        final boolean findImage(SearchEntry e, ControlTable.Control item, int wait) {
            final DecodedImage template = ImageDecoder.loadImage(ActivityContext.this, this.session, e, this.monitor);
            if (template == null || template.bitmap == null || e.extraData == null) return false;
            final java.nio.IntBuffer pixels = FileUtils.getPixelBuffer(template.bitmap);
            final Rect area = CommandEvaluator.resolveRect(item.getImageRectText(), this.vars, this.names);
            final long end = now() + wait;
            do {
                final Bitmap screen = captureScreen();
                if (screen != null) {
                    final Point hit = item.hasFlag(32)
                            ? TemplateMatcher.findMatchPointFast(screen, 1, e.extraData, item, template, pixels, null, area, this.monitor, item.flag)
                            : TemplateMatcher.findMatchPoint(screen, e.extraData, item, template, pixels, null, area, this.monitor, item.flag);
                    if (hit != null) {
                        this.lastMatch = new Rect(hit.x, hit.y, hit.x + template.getScaledWidth(), hit.y + template.getScaledHeight());
                        CommandEvaluator.putMatchVars(this.vars, this.lastMatch, this.names, e.name);
                        showArea(this.lastMatch, e.name, 1);
                        if (item.hasFlag(8)) tap(this.lastMatch.centerX(), this.lastMatch.centerY(), Math.max(50, item.getImageTapMs()));
                        return true;
                    }
                }
            } while (now() < end && !stopSignal.sleep(250));
            CommandEvaluator.putMatchVars(this.vars, null, this.names, null);
            missedImage = item.rowId;
            return false;
        }

        /** Starts the app (pkg, cls) or the intent of the step, then waits. */
        final boolean launch(ControlTable.Control item, int wait) {
            Intent launch;
            if (item.type == 2 && (item.cls == null || item.cls.length() == 0 || item.hasFlag(1))) {
                launch = item.pkg != null ? getPackageManager().getLaunchIntentForPackage(item.pkg) : null;
            } else {
                // An intent step's content (flag 0x10) is the whole intent as Intent.toUri wrote it.
                try {
                    launch = item.type == 5 && item.hasFlag(0x10) && item.content != null ? Intent.parseUri(item.content, 0)
                            : new Intent(item.type == 2 ? Intent.ACTION_MAIN : Intent.ACTION_VIEW);
                } catch (java.net.URISyntaxException ex) {
                    return false;
                }
                if (item.pkg != null && item.pkg.length() > 0 && item.cls != null && item.cls.length() > 0) {
                    launch.setClassName(item.pkg, item.cls);
                } else if (item.pkg != null && item.pkg.length() > 0) {
                    launch.setPackage(item.pkg);
                }
            }
            if (launch == null) return false;
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(launch);
            } catch (RuntimeException ex) {
                return false;
            }
            return !stopSignal.sleep(wait);
        }

        /** Waits until the screen turns as the step asks (flag: rotation, 4 upright either way, 5 sideways). */
        final boolean waitRotation(int flag, int wait) {
            final long end = now() + wait;
            do {
                final int rotation = currentRotation();
                final int code = flag & 7;
                if (code == rotation || (code == 4 && rotation % 2 == 0) || (code == 5 && rotation % 2 == 1)) return true;
            } while (now() < end && !stopSignal.sleep(200));
            return false;
        }

        /** Presses each key times times through DeferredAction's key script. */
        final boolean pressKeys(int[] codes, int times, int interval) {
            keyCodes.clear();
            for (int code : codes) keyCodes.add(code);
            if (currentItem != null) currentItem.keyMode = times;
            keyScriptOptions = Math.max(50, interval);
            new DeferredAction(ActivityContext.this, 3).run();
            return !stopSignal.requested;
        }

        /** Taps, swipes, drags or multi-taps at the step's coordinates (screen pixels). */
        final boolean touch(SearchEntry e, ControlTable.Control item, int duration) {
            final FingerAccService acc = DisplayUtil.accService;
            if (acc == null) return noService();
            Rect c = CommandEvaluator.resolveRect(item.content, this.vars, this.names);
            if (c == null) {
                final ScriptLine.FlatRect flat = UnitEditorTouchView.coordsOf(item);
                c = flat != null ? flat.toRect() : null;
            }
            if (c == null) return false;
            int ox = 0, oy = 0;
            if (item.hasFlag(256) && this.lastMatch != null) {
                ox = this.lastMatch.centerX();
                oy = this.lastMatch.centerY();
            }
            final ArrayList<Point> path = new ArrayList<>();
            path.add(new Point(c.left + ox, c.top + oy));
            final ArrayList<Point> listed = CommandEvaluator.parsePointList(item.readKey("coords:"), this.vars, this.names);
            final boolean hasEnd = c.right != 0 || c.bottom != 0;
            if ((item.hasFlag(8) || item.hasFlag(16)) && listed != null) {
                for (Point p : listed) path.add(new Point(p.x + ox, p.y + oy));
            }
            if ((item.hasFlag(8) || item.hasFlag(16) || item.hasFlag(4)) && hasEnd) {
                path.add(new Point(c.right + ox, c.bottom + oy));
            }
            final int ms = Math.max(50, duration);
            final ArrayList<GestureBuilder.StrokeGroup> groups = new ArrayList<>();
            final Point screen = DisplayUtil.getScreenSize(ActivityContext.this);
            for (int r = 0; r < Math.max(1, e.displayMode); r++) {
                if (item.hasFlag(16)) {
                    for (Point p : path) groups.add(strokeGroup(screen, groups.size() * (ms + 100), ms, p));
                } else {
                    groups.add(strokeGroup(screen, groups.size() * (ms + 100), ms,
                            path.size() > 1 ? path.toArray(new Point[0]) : new Point[]{path.get(0)}));
                }
            }
            this.lastMatch = new Rect(path.get(0).x, path.get(0).y, path.get(0).x + 1, path.get(0).y + 1);
            return acc.playGroups(groups, stopSignal);
        }

        final void tap(int x, int y, int ms) {
            final FingerAccService acc = DisplayUtil.accService;
            if (acc == null) return;
            final ArrayList<GestureBuilder.StrokeGroup> groups = new ArrayList<>();
            groups.add(strokeGroup(DisplayUtil.getScreenSize(ActivityContext.this), 0, ms, new Point(x, y)));
            acc.playGroups(groups, stopSignal);
        }

        /** A touch group of one finger through points, from start for ms milliseconds. */
        final GestureBuilder.StrokeGroup strokeGroup(Point screen, int start, int ms, Point... points) {
            final GestureBuilder.PointStroke stroke = new GestureBuilder.PointStroke(points.length);
            for (int p = 0; p < points.length; p++) {
                stroke.setPoint(points[p].x / (float) Math.max(1, screen.x - 1), points[p].y / (float) Math.max(1, screen.y - 1), p);
            }
            stroke.start = start;
            stroke.end = start + ms;
            final ArrayList<GestureBuilder.PointStroke> strokes = new ArrayList<>();
            strokes.add(stroke);
            final GestureBuilder.StrokeGroup group = new GestureBuilder.StrokeGroup(strokes);
            group.kind = 1;
            return group;
        }

        /** Reads digits with the built-in recogniser into the step's variable (cls). */
        final boolean readDigits(SearchEntry e, ControlTable.Control item, int wait) {
            final DecodedImage mask = ImageDecoder.loadImage(ActivityContext.this, this.session, e, this.monitor);
            if (mask == null || e.extraData == null) return false;
            final long end = now() + wait;
            do {
                final Bitmap screen = captureScreen();
                if (screen != null) {
                    final OcrRecognizer.OcrParam read = OcrRecognizer.recognizeBitmap(screen, 1, e.extraData, item, mask,
                            getResources(), this.monitor, false);
                    if (read != null && OcrRecognizer.normalizeText(read, item)) {
                        storeText(item.cls, read.text, e.extraData.bounds(), e.name);
                        return true;
                    }
                }
            } while (now() < end && !stopSignal.sleep(250));
            CommandEvaluator.putOcrVars(null, null, this.vars, this.names);
            return false;
        }

        /** Reads text with the text recogniser into the step's variable (cls), or looks for content. */
        final boolean readText(SearchEntry e, ControlTable.Control item, int wait) {
            final OcrSearchHelper helper = new OcrSearchHelper(item.reservedInt);
            final Rect area = CommandEvaluator.resolveRect(item.getImageRectText(), this.vars, this.names);
            final int rotation = (item.flag & 6) >> 1;
            final float words = (item.fromIndex & 0xff) / 100.0f;
            final float chars = ((item.fromIndex >> 8) & 0xff) / 100.0f;
            final long end = now() + wait;
            try {
                do {
                    final Bitmap screen = captureScreen();
                    if (screen != null) {
                        helper.clearResults();
                        final int n = item.content != null && item.content.trim().length() > 0
                                ? helper.recognizeWithSearch(screen, rotation, area, words, chars, item.toIndex, 0, item.content, item.pkg, false)
                                : helper.recognizeBitmap(screen, rotation, area, words, chars, item.toIndex, 0, item.pkg);
                        if (n > 0) {
                            final int best = Math.max(0, helper.findNearestBox(0, screen.getWidth(), screen.getHeight(), area));
                            final Rect rect = helper.getRect(best);
                            storeText(item.cls, item.content != null && item.content.trim().length() > 0
                                    ? helper.getMatchText(best) : helper.joinTexts(), rect, e.name);
                            if (item.hasFlag(8) && rect != null) tap(rect.centerX(), rect.centerY(), Math.max(50, item.getImageTapMs()));
                            return true;
                        }
                    }
                } while (now() < end && !stopSignal.sleep(250));
            } finally {
                helper.closeRecognizer();
            }
            CommandEvaluator.putOcrVars(null, null, this.vars, this.names);
            return false;
        }

        /** Puts text read on screen into the variable name (numbers as numbers), @lastocr and @lastmatch. */
        final void storeText(String name, String text, Rect rect, String label) {
            if (name != null && name.length() > 0 && text != null) {
                if (ScriptLine.typeOf(text) == 1) CommandEvaluator.assignNumber(name, ScriptLine.toDouble(text), this.vars, this.names);
                else CommandEvaluator.assignString(name, text, this.vars, this.names);
            }
            CommandEvaluator.putOcrVars(text, label, this.vars, this.names);
            if (rect != null) {
                this.lastMatch = rect;
                CommandEvaluator.putMatchVars(this.vars, rect, this.names, label);
                showArea(rect, text, 2);
            }
        }

        /** Runs variable lines; an error shows its message and fails the step. */
        final boolean runLines(String script) {
            if (script == null || script.length() == 0) return true;
            putSpecialVars();
            this.result.errorMessage = null;
            final int code = CommandEvaluator.runBlock(ActivityContext.this, script, this.vars, this.names, this.result);
            if (CommandEvaluator.isError(code)) {
                showError();
                return false;
            }
            return true;
        }

        /** Evaluates a condition; an error counts as false and shows its message. */
        final boolean condition(String script) {
            putSpecialVars();
            this.result.errorMessage = null;
            final int code = CommandEvaluator.runIf(ActivityContext.this, script, this.vars, this.names, this.result, true);
            if (CommandEvaluator.isError(code)) {
                showError();
                return false;
            }
            return code == 1;
        }

        final void showError() {
            lastMessage = this.result.errorMessage;
            if (lastMessage != null) {
                final String text = lastMessage;
                handler.post(() -> overlay.showMessage(R.drawable.ic_red_dark, text));
            }
        }

        // ---- variables and views ----

        final void startVars(long start) {
            varStore.clear();
            CommandEvaluator.putStartTime(this.vars, start);
            CommandEvaluator.putLastStatus(this.vars, ActivityContext.this, this.finger.fileId);
            CommandEvaluator.putCpuUsage(this.vars);
            final SharedPreferences config = Settings2.getConfigPrefs(ActivityContext.this, false);
            if (config != null && usesClipboard()) readClipboard(config);
            final String clip = config != null ? config.getString("clipread", null) : null;
            this.vars.put("@clipboard", ScriptLine.quoteString(clip != null ? clip : ""));
            runLines(this.finger.vars);
            if (this.intent != null && this.intent.getSerializableExtra("vars") instanceof HashMap) {
                @SuppressWarnings("unchecked")
                final HashMap<String, String> given = (HashMap<String, String>) this.intent.getSerializableExtra("vars");
                varStore.copyParams(given);
            }
        }

        /** Whether the macro's lines read @clipboard. */
        final boolean usesClipboard() {
            int refs = CommandEvaluator.collectVarsFrom(this.finger.vars, null);
            if (this.group != null) {
                for (SearchEntry e : this.group.rows) {
                    final ControlTable.Control c = e != null ? e.item : null;
                    if (c == null) continue;
                    refs |= CommandEvaluator.collectVarsFrom(c.content, null) | CommandEvaluator.collectVarsFrom(c.readKey("onsuccess:"), null)
                            | CommandEvaluator.collectVarsFrom(c.readKey("onfail:"), null);
                }
            }
            return (refs & ScriptLine.REFTYPE_ATCLIP) != 0;
        }

        /**
         * Only a screen with focus may read the clipboard: ClipboardActivity reads it into the
         * config's "clipread" and stamps "clipupdate", which is waited for (a second at most).
         */
        final void readClipboard(SharedPreferences config) {
            final long before = config.getLong("clipupdate", 0L);
            startActivity(new Intent(ActivityContext.this, ClipboardActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION));
            for (int i = 0; i < 20 && config.getLong("clipupdate", 0L) == before; i++) {
                if (stopSignal.sleep(50)) return;
            }
        }

        final void putSpecialVars() {
            final Point size = DisplayUtil.getScreenSize(ActivityContext.this);
            final boolean sideways = currentRotation() % 2 == 1;
            this.vars.put("@screen", ScriptLine.rectToString(new Rect(0, 0, sideways ? size.y : size.x, sideways ? size.x : size.y)));
            this.vars.put("@rotation", String.valueOf(currentRotation()));
            this.vars.put("@now", String.valueOf(System.currentTimeMillis()));
        }

        final void showStep(SearchEntry e) {
            putSpecialVars();
            updateViews();
            if (preview != null) preview.showStep(this.group, stepIndex);
            if (Settings2.NotifSettings.hasFlag(1) && !Settings2.NotifSettings.isSilentFor(e)) {
                final String title = this.finger.name;
                final String text = (stepIndex + 1) + "/" + stepCount + " " + stepName;
                final int icon = e.getIconRes() > 0 ? e.getIconRes() : 0;
                handler.post(() -> overlay.showOverlay(1500L, 0, title, 0, text, icon, null, null, 0));
            }
        }

        final void showArea(Rect rect, String label, int kind) {
            if (!Settings2.NotifSettings.hasFlag(4)) return;
            final Rect copy = new Rect(rect);
            handler.post(() -> overlay.showOverlay(1500L, 0, this.finger.name, 0, stepName, 0, copy, label, kind));
        }

        final void finish(boolean played, long start) {
            endPlayback();
            // A step that ended in the player's error (noService, showError) fails the run; only a
            // macro that could not be loaded logs its own message.
            final boolean success = played && lastMessage == null;
            final String message = stopSignal.requested ? getString(R.string.status_stopped)
                    : !played && lastMessage != null ? lastMessage
                    : getString(success ? R.string.status_finished : R.string.status_failed);
            lastSuccess = success;
            CommandEvaluator.saveStepStatus(ActivityContext.this, this.finger.fileId, success, this.lastStep + 1, start);
            // The run log that the Tasker plug-in answers from; saving it asks Tasker to query.
            FrepStorage.saveFrep(ActivityContext.this, success, this.finger.fileId, message, stepName, null);
            lastVars.clear();
            lastVars.putAll(this.vars);
            if (this.session.ensureOpen(2000)) {
                this.finger.lastUsed = System.currentTimeMillis();
                this.session.updateFingerUsage(this.finger);
                this.session.endOperation();
            }
            stepIndex = -1;
            stepName = "";
            handler.post(() -> {
                playThread = null;
                refreshState();
                buildNotification(getText(stopSignal.requested ? R.string.status_stopped
                        : success ? R.string.status_finished : R.string.status_failed), false);
                updateViews();
            });
        }
    }

    /** A macro's steps as the player plays them: the flattened sequence that its editor stored. */
    public static StrokeGroup loadGroup(FrepSession session, ActionItem finger) {
        return session.loadMemSequenceChecked(finger.fileId, false);
    }
}

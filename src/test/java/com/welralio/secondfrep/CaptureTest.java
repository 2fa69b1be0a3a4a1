package com.welralio.secondfrep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.welralio.secondfrep.PlayerTest.await;
import static com.welralio.secondfrep.PlayerTest.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.view.LayoutInflater;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.util.HashMap;

/**
 * Screen capture: screenshots through the accessibility service, and the consent the
 * media projection asks for before it captures or records. Robolectric has no projection to hand
 * out, so the consented capture and the recorder's segments stop where the projection is made.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureTest {
    private Application app;
    private FingerAccService acc;
    private ActivityContext player;

    @Before
    public void setUp() {
        FrepSession.instance = null;
        OverlayManager.instance = null;
        ScreenRecorder.instance = null;
        Settings2.ScreenshotSettings.lastShotDir = "";
        Settings2.ScreenshotSettings.lastShotFile = "";
        AppSettings.lastFolder = null;
        app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        final Bitmap screen = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        screen.eraseColor(Color.RED);
        PlayerTest.ScreenService.screen = screen;
        acc = Robolectric.setupService(PlayerTest.ScreenService.class);
        acc.onServiceConnected();
        player = Robolectric.setupService(ActivityContext.class);
        idle();
    }

    /** The accessibility service is gone with the test (its static marks stay otherwise). */
    @After
    public void tearDown() {
        DisplayUtil.accService = null;
        FingerAccService.serviceRunning = false;
    }

    /** The consent screen the player opened, answered as the user does. */
    void answerConsent(int result) throws InterruptedException {
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        final Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(RequestActivity.class.getName(), request.getComponent().getClassName());
        final RequestActivity consent = Robolectric.buildActivity(RequestActivity.class, request).setup().get();
        final Intent capture = shadowOf(consent).getNextStartedActivityForResult().intent;
        shadowOf(consent).receiveResult(capture, result, result == Activity.RESULT_OK ? new Intent("granted") : null);
        assertTrue(consent.isFinishing());
        await(() -> !player.requestingCapture);
    }

    @Test
    public void theMenuScreenshotIsAPictureTheEditorsPickFrom() throws Exception {
        player.toggleMenu();
        player.menu.screenshotButton.performClick();
        await(() -> Settings2.ScreenshotSettings.lastShotFile.length() > 0);
        final File shot = new File(Settings2.ScreenshotSettings.lastShotDir, Settings2.ScreenshotSettings.lastShotFile);
        assertEquals(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), shot.getParentFile());
        assertEquals(Color.RED, BitmapFactory.decodeFile(shot.getPath()).getPixel(160, 235));
        assertEquals(shot.getName(), Settings2.ScreenshotSettings.getLastShot(app).getDisplayName());
        // the action panel's picture sheet opens on that folder and lists it
        final StrFileListView10 sheet = (StrFileListView10) LayoutInflater.from(app).inflate(R.layout.str_file_list, null);
        sheet.setFileExtensionAllowFilter(StrFileListView10.IMAGE_EXTENSIONS);
        sheet.refresh();
        assertEquals(1, sheet.adapter.getCount());
        assertEquals(shot.getName(), sheet.adapter.getItem(0).getDisplayName());
    }

    @Test
    public void aScreenshotStepSavesIntoItsFolder() throws Exception {
        final File folder = new File(app.getFilesDir(), "shots");
        assertTrue(folder.mkdirs());
        final ControlTable.Control shot = AppEntry.newAction(9, 0);
        shot.flag = 4;
        shot.content = "screenshot7";
        shot.setDir(true, new StorageEntry(folder));
        final FrepSession db = FrepSession.getInstance(app, null);
        assertTrue(db.ensureOpen(1000));
        final long fid = db.insertFinger(0, 0, 0, 0, 0, "shots", "", "", "", -1, 1, 0, 0, 0, 0, 0, 0, "", "");
        final ItemList list = new ItemList();
        list.groupId = fid;
        final AppEntry step = PlayerTest.step(shot, "shot");
        step.orderKey = 0;
        list.add(step);
        final StrokeGroup group = list.buildGroup(new HashMap<>());
        assertTrue(db.saveSequenceItems(group));
        assertTrue(db.saveMemSequence(fid, group) > 0);
        db.endOperation();
        player.onStartCommand(new Intent().putExtra("fid", fid), 0, 2);
        player.playThread.join(5000);
        final String[] names = folder.list();
        assertEquals(1, names.length);
        assertTrue(names[0], names[0].startsWith("screenshot7") && names[0].endsWith(".png"));
        assertTrue(player.lastSuccess);
    }

    @Test
    public void refusedConsentLeavesTheCaptureUnstarted() throws Exception {
        // without the accessibility service a screenshot needs the media projection
        DisplayUtil.accService = null;
        player.requestScreenshot();
        answerConsent(Activity.RESULT_CANCELED);
        final ScreenRecorder recorder = ScreenRecorder.instance;
        assertEquals(Activity.RESULT_CANCELED, recorder.projectionResultCode);
        assertNull(recorder.projection);
        assertTrue(player.captureRequested);
        assertFalse(player.captureStarted);
        assertEquals("", Settings2.ScreenshotSettings.lastShotFile);
    }

    @Test
    public void givenConsentReachesTheWaitingCapture() throws Exception {
        DisplayUtil.accService = null;
        player.requestScreenshot();
        answerConsent(Activity.RESULT_OK);
        final ScreenRecorder recorder = ScreenRecorder.instance;
        assertEquals(Activity.RESULT_OK, recorder.projectionResultCode);
        assertEquals("granted", recorder.projectionIntent.getAction());
        assertTrue(player.captureRequested);
    }

    @Test
    public void recordingAsksForTheScreenAndEndsWhenRefused() throws Exception {
        player.toggleMenu();
        player.menu.recordButton.performClick();
        idle();
        assertNotNull(player.recordScreen);
        assertTrue(player.recordScreen.recording);
        assertEquals(ActivityContext.STATE_RECORDING, player.runState);
        assertFalse(player.menu.recordButton.isEnabled());
        // the screen video asks for the projection first; without it the recording ends
        answerConsent(Activity.RESULT_CANCELED);
        assertFalse(player.recordScreen.recording);
        assertEquals(ActivityContext.STATE_READY, player.runState);
        assertFalse(ScreenRecorder.instance.isThreadAlive());
    }
}

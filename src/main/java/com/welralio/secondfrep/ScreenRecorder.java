/*
 * Captures the screen through a MediaProjection into an RGBA ImageReader, converts each frame to
 * YUV 4:2:0 by hand, feeds it to an AVC MediaCodec encoder and writes the encoded output with a
 * MediaMuxer into numbered MP4 segment files. One shared instance keeps all state in public
 * fields, and several threads use it: the caller, the recording thread and the callback handler.
 * startProjection must succeed before startRecording, which runs EncodeTask on its own thread.
 * EncodeTask sets up the reader, encoder and virtual display, encodes at frameRate until a stop or
 * restart is requested, then releases everything and records a Segment. A restart posts
 * restartTask, which reapplies rotation through setRotation and configureSize before starting the
 * next segment file, while a stop posts finishedAction instead.
 */
package com.welralio.secondfrep;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;

public final class ScreenRecorder {

    /**
     * Created lazily by getInstance under the class lock, so at most one recorder exists per
     * process.
     */
    public static ScreenRecorder instance;    // singleton.

    // 동기화를 위한 락
    public Object syncLock;

    // ---- 화면 크기/회전에 따라 변하는 값 ----
    public int rotation;                          // 촬영 방향(Surface.ROTATION_*)
    /**
     * When configureSize is called with align16, the encode width is rounded up to a multiple of
     * this, e.g. 540 becomes 544.
     */
    public int blockAlign = 16;
    /**
     * Unpadded scaled width used for the virtual display and the ImageReader; encodeWidth can be
     * wider because of alignment, and the gap is filled with padding in each YUV row.
     */
    public int displayWidth = 0;
    public HandlerThread handlerThread = null;    // 이미지 처리용 스레드

    /**
     * Size last passed to the virtual display, so attachSurface calls resize only when
     * displayWidth or encodeHeight has changed.
     */
    public int lastDisplayWidth = 0;
    public int lastDisplayHeight = 0;

    /**
     * When true, the conversion loop reads the third byte of each pixel int as red and the low
     * byte as blue, instead of the reverse.
     */
    public boolean swapChroma = false;            // 빨강/파랑 채널을 바꿔 읽습니다.

    // MediaMuxer
    public MediaMuxer muxer = null;
    /**
     * Track index returned by addTrack when the muxer is created lazily in drainEncoder.
     */
    public int videoTrack = -1;
    // MediaCodec
    public MediaCodec encoder = null;
    /**
     * Capacity of the first encoder input buffer, cached until it is reset to -1 at encoder
     * creation and teardown; it is also the size passed to queueInputBuffer.
     */
    public int inputCapacity = -1;
    /**
     * Last converted YUV frame, kept between ticks so it can be sent again when no new image has
     * arrived.
     */
    public byte[] frameBuffer = null;
    /**
     * Bytes left free after the chroma plane when the encoder input buffer is larger than
     * frameSize; a negative value turns the relocation off.
     */
    public int inputTrailer = 1;
    /**
     * Stays false until the first image has been converted, so no input buffer is taken before
     * there is real frame data.
     */
    public boolean frameReady = false;

    // ---- 녹화 스레드 생성 설정 ----
    public Thread recordThread = null;
    /**
     * Number appended to the file name; EncodeTask increments it only after a segment that wrote
     * data, and startProjection resets it to 0.
     */
    public int segmentIndex = 0;
    /**
     * When null, no error messages are shown, restartTask returns at once and finishedAction is
     * never posted.
     */
    public Handler callbackHandler = null;
    /**
     * Posted once when a stopped recording finishes, then cleared so it cannot run twice.
     */
    public RecordingFinishedTask finishedAction = null;
    /**
     * The list is also the lock for its own contents, shared by the recording thread and the
     * readers of segment paths.
     */
    public ArrayList<Segment> segments = null;

    /**
     * Saved projection permission that shouldRequestProjection reuses on Android 10 to 13; stopAll
     * clears it below Android 10.
     */
    public Intent projectionIntent = null;
    public int projectionResultCode = 0;

    public volatile boolean paused = false;

    // ---- 화면 가져오기 ----
    public final FrameAvailableListener imageListener = new FrameAvailableListener(this);
    /**
     * Passed to createVirtualDisplay only on Android 14 and later.
     */
    public final VirtualDisplayCallback displayCallback = new VirtualDisplayCallback();
    /**
     * Built with no looper argument, so it posts to the looper of the thread that constructed the
     * recorder.
     */
    public final Handler mainHandler = new Handler();

    /**
     * When the system ends the projection, stopAll(null) releases reader, display and projection
     * without notifying any waiter and without dropping the saved permission.
     */
    public final MediaProjection.Callback projectionCallback =
            new MediaProjection.Callback() {
                @Override
                public final void onStop() {
                    stopAll(null);
                }
        };

    public final EncodeTask encodeTask = new EncodeTask();
    /**
     * Only the low two bits are used, as a Surface.ROTATION_* value: 7 & 3 gives 3, which is
     * ROTATION_270.
     */
    public int rotationFlags = 0;

    /**
     * 회전을 다시 적용하고, 이전 녹화 스레드가 끝나면 다음 세그먼트 녹화를 시작합니다.
     */
    public final Runnable restartTask = new Runnable() {

        @Override
        public final void run() {
            // Runs before the lock below is taken; setRotation locks on its own, and it updates
            // the sizes the new EncodeTask run will read.
            setRotation(rotationFlags & 3, true);
            synchronized (ScreenRecorder.this) {

                // Nothing is restarted after the projection was released or when there is no
                // handler to report through.
                if (projection == null || callbackHandler == null) {
                    return;
                }

                // 먼저 녹화 중이던 스레드가 끝나기를 기다립니다.
                if (isThreadAlive()) {
                    try {
                        // Waits at most 500 ms for the previous segment thread; if it is still
                        // alive afterwards, this restart is abandoned.
                        recordThread.join(500L);
                    } catch (InterruptedException ex) {
                        // nothing.
                    }
                    // 그랬는데도 녹화 중지 실패
                    if (isThreadAlive()) {
                        return;
                    }
                }

                System.currentTimeMillis();
                // The previous run incremented segmentIndex if it wrote data, so the new file gets
                // the next number: prefix "/x/rec" with index 2 gives "/x/rec2.mp4".
                encodeTask.prepareFile(segmentIndex);
                recordThread = new Thread(encodeTask);
                recordThread.start();
            }
        }
    };

    // App
    public final Context appContext;
    /**
     * Read from the default display once at construction and used for every virtual display.
     */
    public final int densityDpi;

    // ---- 영상 설정값 ----
    public int encodeHeight;
    public int encodeWidth;
    /**
     * Byte size of one YUV 4:2:0 frame at the encode size, luma plane followed by interleaved
     * chroma.
     */
    public int frameSize;
    /**
     * Size of the luma plane; frameSize minus this is the chroma part.
     */
    public int pixelCount;
    public int frameRate;
    public int iFrameInterval;
    public int bitRate;

    // Media 프로젝션
    public MediaProjectionManager projectionManager;
    public MediaProjection projection;
    public VirtualDisplay virtualDisplay;
    public ImageReader imageReader;

    // ---- 외부 설정값 ----
    public int sourceHeight;
    public int sourceWidth;
    /**
     * configureSize divides the source size by this value; 2 means half-resolution capture.
     */
    public int scaleDivisor;

    public static final class Counter {
        public int value = 0;
    }

    // ---- 결과 ----
    public final class Segment {
        /** 저장 경로 */
        public String path;
        /** 1초 당 프레임 */
        public int fps;
        /** 촬영 방향 */
        public int rotation;
        /** 이 세그먼트 시작 시간 */
        public long startMs;
        /** 이 세그먼트 끝낸 시간 */
        public long endMs;

        @Override
        public final String toString() {
            // Millisecond time of day modulo one day, shown in seconds: 90061000 ms gives 3661 s.
            long s = startMs % 86400000L / 1000L;
            long e = endMs % 86400000L / 1000L;
            return s + "-" + e + "s(" + (endMs - startMs) + "ms) rot:" + rotation + " " + path;
        }
    }

    /**
     * 멤버 변수들을 초기값으로 초기화합니다.
     */
    public ScreenRecorder(Context c) {
        // Only the application context is kept, so the long-lived singleton does not hold on to an
        // activity.
        this.appContext = c.getApplicationContext();

        WindowManager wm = (WindowManager) appContext.getSystemService(
                Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        densityDpi = metrics.densityDpi;

        // ---- 각종 상수를 설정합니다. ----
        this.encodeHeight = 512; /* 기본 해상도는 16의 배수로 하십시오. */
        this.encodeWidth = this.encodeHeight;
        // For 512x512: 262144 luma bytes plus 2 x 65536 chroma bytes gives 393216.
        this.frameSize = yuvFrameSize(this.encodeWidth, this.encodeHeight);
        this.pixelCount = this.encodeWidth * this.encodeHeight;
        this.frameRate = 4;
        this.iFrameInterval = 4;
        // 512 x 512 x 15 / 10 gives 393216 bits per second.
        this.bitRate = bitrateFor(this.encodeWidth, this.encodeHeight);

        this.projectionManager = null;
        this.projection = null;
        this.virtualDisplay = null;
        this.imageReader = null;
        this.handlerThread = null;
        this.encoder = null;
        this.inputCapacity = -1;
        this.frameBuffer = null;
        this.frameReady = false;
        this.recordThread = null;
        this.callbackHandler = null;
        this.finishedAction = null;
        this.swapChroma = false;

        // ---- 비디오 세그먼트 초기화 ----
        this.clearSegments(false);
        // clearSegments(false) above only creates the list here, because segments is still null.
        this.segmentIndex = 0;

        this.sourceHeight = 0;
        this.sourceWidth = 0;
        this.scaleDivisor = 2;
    }

    /**
     * 인코더의 출력을 꺼내 muxer에 씁니다. muxer가 없으면 여기서 만듭니다.
     * endOfStream이 true면 스트림 끝 표시를 받을 때까지 반복합니다.
     *
     * @return 한 번이라도 샘플을 썼으면 true
     */
    public static boolean drainEncoder(ScreenRecorder toStatic,
                                       MediaCodec.BufferInfo bufInfo,
                                       String fullPathString,
                                       boolean endOfStream) {
        // Each pass takes at most one output buffer with a 10 ms timeout; a negative index
        // (timeout or format change) is ignored and the pass does nothing.
        boolean wroteOne = false;
        // With endOfStream false the body runs once; with true it repeats until a buffer carries
        // the end-of-stream flag, so the end-of-stream must already have been queued.
        do {
            int out = toStatic.encoder.dequeueOutputBuffer(bufInfo, 10000L);
            if (out >= 0) {
                ByteBuffer encodedData = toStatic.encoder.getOutputBuffer(out);
                // Codec config buffers are not written as samples; the muxer gets that data from
                // the output format passed to addTrack.
                if ((bufInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
                    bufInfo.size = 0;
                if (bufInfo.size > 0) {
                    encodedData.position(bufInfo.offset);
                    encodedData.limit(bufInfo.offset + bufInfo.size);
                    // The muxer is created at the first non-empty sample, when the encoder's
                    // output format is final, so a run that produced nothing leaves no file.
                    if (toStatic.muxer == null
                         && toStatic.muxer == null
                         && toStatic.encoder != null
                          && fullPathString != null) {
                        try {
                            toStatic.muxer = new MediaMuxer(fullPathString, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                            MediaFormat fmt = toStatic.encoder.getOutputFormat();
                            toStatic.videoTrack = toStatic.muxer.addTrack(fmt);
                            toStatic.muxer.start();
                        } catch (Exception e) {
                            // On failure the sample is dropped and the next sample tries to create
                            // the muxer again.
                            toStatic.muxer = null;
                        }
                    }
                    if (toStatic.muxer != null) {
                        toStatic.muxer.writeSampleData(toStatic.videoTrack, encodedData, bufInfo);
                        wroteOne = true;
                    }
                }
                // The output buffer is released whether or not its data was written, so the
                // encoder can reuse it.
                toStatic.encoder.releaseOutputBuffer(out, false);
            }
        } while ((bufInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0 && endOfStream);

        return wroteOne;
    }

    /**
     * 화면 크기에 따른 권장 비트레이트를 얻습니다.
     *
     * @param width  px 가로 길이
     * @param height px 세로 길이
     */
    public static int bitrateFor(int width, int height) {
        // The product is computed in int before the long division; 1080 x 1920 x 15 / 10 gives
        // 3110400, the same as the fallback used when the result is out of range.
        long ret = width * height * 15 / 10L;
        if (ret >= 0L && ret <= Integer.MAX_VALUE) {
            return (int) ret;
        }
        return 3110400;
    }

    public static ScreenRecorder getInstance(ContextWrapper c) {
        // A null context returns null even when an instance already exists.
        synchronized (ScreenRecorder.class) {
            if (c != null) {
                if (instance == null) {
                    instance = new ScreenRecorder(c.getApplicationContext());
                }
                return instance;
            }
        }

        return null;
    }

    /**
     * YUV 4:2:0의 크기를 얻습니다.
     */
    public static int yuvFrameSize(int width, int height) {
        int y = width * height;
        // Odd sizes round the chroma dimensions up: 5x3 gives 15 + 3 x 2 x 2 = 27 bytes.
        int aw = width % 2 == 0 ? width / 2 : width / 2 + 1;
        int ah = height % 2 == 0 ? height / 2 : height / 2 + 1;
        int u = aw * ah;
        return y + u + u;
    }

    /**
     * AVC 비디오 인코더 중 처음 찾은 것을 돌려줍니다.
     */
    public static MediaCodecInfo findAvcEncoder() {
        // Walks the legacy codec list in order and returns the first encoder advertising the AVC
        // MIME type, or null if none does.
        int nCodecs = MediaCodecList.getCodecCount();
        for (int iCodec = 0; iCodec < nCodecs; iCodec++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(iCodec);
            if (!codecInfo.isEncoder()) {
                continue;
            }
            String[] types = codecInfo.getSupportedTypes();
            for (int iType = 0; iType < types.length; iType++) {
                if (types[iType].equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                    return codecInfo;
                }
            }
        }
        return null;
    }

    /**
     * 가능한 경우 색 구성을 결정합니다. semi-planar를 우선하고, 없으면 flexible, 둘 다 없으면 0입니다.
     */
    public static int pickColorFormat(MediaCodecInfo info) {
        boolean hasSemiplanar = false, hasFlexible = false;
        MediaCodecInfo.CodecCapabilities caps = info.getCapabilitiesForType(
                MediaFormat.MIMETYPE_VIDEO_AVC);
        // Every listed format is checked before choosing, so semi-planar wins regardless of its
        // position in the list.
        for (int i = 0; i < caps.colorFormats.length; i++) {
            int cf = caps.colorFormats[i];
            switch(cf) {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                hasSemiplanar = true;
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible:
                hasFlexible = true;
                break;
            }
        }
        if (hasSemiplanar)
            return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        if (hasFlexible)
            return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;
        // 0 is passed on to configure unchanged when neither format is offered.
        return 0;
    }

    public final boolean startProjection(int resultCode, Intent resultData, Handler hnd) {
        // Any result other than RESULT_OK fails before the index or the segment list is touched.
        if (resultCode != Activity.RESULT_OK)
            return false;
        else
            this.segmentIndex = 0;

        // 이전 녹화 기록 지우기
        this.clearSegments(false);
        // Resetting the index and clearing the list first means a failed request still discards
        // earlier segment records, though not their files.
        try {
            this.projection = this.projectionManager.getMediaProjection(
                    resultCode, resultData);
        } catch (SecurityException ex) {
            this.projection = null;
            return false;
        } catch (NullPointerException ex) {
            this.projection = null;
            return false;
        }
        if (this.projection == null) {
            return false;
        } else {
            // The callback is registered on the caller's handler so a system stop reaches stopAll.
            this.projection.registerCallback(this.projectionCallback, hnd);
        }

        return true;
    }

    /**
     * 녹화가 끝난 세그먼트 목록을 초기화합니다.
     *
     * @param deleteFiles 실제 파일을 삭제합니다.
     */
    public final void clearSegments(boolean deleteFiles) {
        // The first call only creates the list; there is nothing to clear or delete yet.
        if (this.segments == null) {
            this.segments = new ArrayList<Segment>();
            return;
        }

        synchronized (this.segments) {
            if (deleteFiles) {
                for (int iSeg = 0; iSeg < this.segments.size(); iSeg++)
                {
                    Segment item = this.segments.get(iSeg);
                    if (item == null || item.path == null) {
                        continue;
                    }
                    File file = new File(item.path);
                    // Only files reported writable are deleted, and the delete result is ignored;
                    // the list is cleared either way.
                    if (file.canWrite()) {
                        file.delete();
                    }
                }
            }
            this.segments.clear();
        }
    }

    /**
     * 녹화에 사용되는 이미지 리더, 가상 디스플레이, 프로젝션을 해제합니다.
     * @param worker 해제가 끝나면 깨울 대기 객체
     */
    public final void stopAll(Object worker) {
        // The reader is released before the display that writes into it, and the display before
        // the projection it was created from.
        releaseImageReader();
        releaseVirtualDisplay();
        releaseProjection();
        if (worker != null) {
            // Below Android 10 the saved permission is dropped; on later versions it is kept for
            // shouldRequestProjection.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                this.projectionIntent = null;
                this.projectionResultCode = 0;
            }
            synchronized (worker) {
                // notifyAll requires holding the waiter's monitor, hence the synchronized block.
                worker.notifyAll();
            }
        }
    }

    public final void releaseProjection() {
        synchronized (this) {
            if (this.projection != null) {
                // Unregistering first keeps stop() from calling back into stopAll through onStop.
                this.projection.unregisterCallback(this.projectionCallback);
                this.projection.stop();
                this.projection = null;
            }
        }
    }

    public final void releaseImageReader() {
        synchronized (this) {
            if (this.imageReader != null) {
                try {
                    // Any pending image is taken and closed before the reader itself is closed.
                    Image frame = this.imageReader.acquireLatestImage();
                    if (frame != null) {
                        frame.close();
                    }
                } finally {
                    this.imageReader.close();
                    this.imageReader = null;
                }
                this.paused = false;
            }
            if (this.handlerThread != null) {
                // quitSafely lets already queued frame callbacks run before the thread stops.
                handlerThread.quitSafely();
                this.handlerThread = null;
            }
        }
    }

    public final void releaseVirtualDisplay() {
        synchronized (this) {
            if (this.virtualDisplay != null) {
                this.virtualDisplay.release();
                this.virtualDisplay = null;
            }
        }
    }

    /**
     * 가상 디스플레이를 만들거나, 이미 있으면 크기와 Surface를 맞춥니다.
     */
    public final void attachSurface(Surface surface) {
        if (this.virtualDisplay != null) {
            // The display uses the unpadded displayWidth but encodeHeight, which is never padded,
            // matching the ImageReader created in EncodeTask.run.
            if (lastDisplayWidth != displayWidth || lastDisplayHeight != encodeHeight) {
                this.virtualDisplay.resize(displayWidth, encodeHeight, densityDpi);
            }
            if (this.virtualDisplay.getSurface() != surface) {
                this.virtualDisplay.setSurface(surface);
            }
        } else {
            // Android 14 and later get a callback and the main handler; earlier versions pass
            // none.
            this.virtualDisplay = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                    ? projection.createVirtualDisplay("StrVirtualDisp", displayWidth, encodeHeight, densityDpi,
                            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, displayCallback, mainHandler)
                    : projection.createVirtualDisplay("StrVirtualDisp", displayWidth, encodeHeight, densityDpi,
                            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);
        }
        lastDisplayWidth = displayWidth;
        lastDisplayHeight = encodeHeight;
    }

    public final class EncodeTask implements Runnable {
        /**
         * Set by startRecording and reused by prepareFile for each later segment.
         */
        public String filePrefix = null;
        public String currentFile = null;
        public boolean stopRequested = false;
        public boolean restartRequested = false;
        public boolean showErrors = false;
        public int errorCode = 0;

        /**
         * Sequence 0 gets no number, so segments are named prefix.mp4, prefix1.mp4, prefix2.mp4
         * and so on; a null prefix or negative sequence leaves currentFile unchanged.
         */
        public final void prepareFile(int fileSeq) {
            if (filePrefix == null) {
                return;
            }

            if (fileSeq < 0)
                return;

            this.currentFile = this.filePrefix +
                (fileSeq > 0 ? fileSeq : "") +
                    ".mp4";

            this.stopRequested = false;
            this.showErrors = (callbackHandler != null);
        }

        @Override
        public final void run() {
            // Integer division: frameRate 4 gives 250 ms between frames; frameRate must be
            // positive.
            long msPerFrame = 1000 / frameRate;

            this.restartRequested = false;
            this.errorCode = 0;

            // ---- 이미지 리더 준비 ----
            if (imageReader == null
                    || (imageReader.getWidth() != displayWidth || imageReader.getHeight() != encodeHeight)) {
                // The reader is rebuilt when missing or when the display size changed, e.g. after
                // a rotation restart; it holds up to 2 images.
                releaseImageReader();
                imageReader = ImageReader.newInstance(displayWidth, encodeHeight,
                        PixelFormat.RGBA_8888, 2);
                if (imageReader == null) {
                    errorCode = 1;
                } else {
                    // Frames are reported on their own thread, which releaseImageReader quits.
                    handlerThread = new HandlerThread("StrImageReader");
                    handlerThread.start();
                    imageReader.setOnImageAvailableListener(imageListener, new Handler(handlerThread.getLooper()));
                }
            }

            // ---- Create encoder. ----
            if (errorCode == 0) {
                // A non-positive bitRate falls back to the size-based value.
                int bitrate = bitRate > 0 ? bitRate : bitrateFor(encodeWidth, encodeHeight);
                boolean codecReady = false;
                MediaCodecInfo selectedCodec = findAvcEncoder();
                if (selectedCodec != null) {
                    // Cleared so the new encoder's input buffer capacity is measured again.
                    inputCapacity = -1;
                    boolean created = true;
                    try {
                        encoder = MediaCodec.createByCodecName(selectedCodec.getName());
                    } catch (Exception ex) {
                        encoder = null;
                        created = false;
                    }
                    if (created) {
                        int colorFormat = pickColorFormat(selectedCodec);
                        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, encodeWidth,
                                encodeHeight);
                        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                                colorFormat);
                        format.setInteger(MediaFormat.KEY_COLOR_RANGE, MediaFormat.COLOR_RANGE_LIMITED);

                        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
                        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
                        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
                        try {
                            // No input surface is given, so frames are supplied through
                            // ByteBuffers in the loop below.
                            encoder.configure(format, /* surface */ null, null,
                                    MediaCodec.CONFIGURE_FLAG_ENCODE);
                            codecReady = true;
                        } catch (Exception ex) {
                            encoder = null;
                        }
                    }
                }
                // Error codes: 1 reader, 2 encoder creation or configuration, 3 encoder start, 4
                // input buffer or queue failure, 5 muxer not stopped cleanly.
                if (!codecReady) {
                    errorCode = 2;
                }
            }

            // ---- 녹화 시작 ----
            if (errorCode == 0) {
                // The virtual display is attached before the encoder starts, so the reader already
                // receives frames when the loop begins.
                attachSurface(imageReader.getSurface());
                try {
                    encoder.start();
                } catch (Exception ex) {
                    errorCode = 3;
                }
            }

            /// Exception handler
            if (errorCode != 0) {
                // Code 2 shows the folder message without a number; every other code is formatted
                // into the image-reader message.
                if (showErrors) {
                    Handler handler = callbackHandler;
                    if (handler != null) {
                        if (errorCode == 2) {
                            CharSequence text = appContext.getText(R.string.cant_open_folder);
                            Context c = appContext.getApplicationContext();
                            if (text != null && text.length() > 0)
                                handler.post(new MessageRunnable(5, c, text));
                        } else {
                            String message = appContext.getString(R.string.cant_start_image_reader,
                                errorCode);
                            Context c = appContext.getApplicationContext();
                            if (message != null && message.length() > 0)
                                handler.post(new MessageRunnable(5, c, message));
                        }
                    }
                }
                // Calling stop on an encoder that was configured but never started throws, so that
                // failure is ignored.
                if (encoder != null) {
                    try {
                        encoder.stop();
                    } catch (IllegalStateException ex) {
                        // never started
                    }
                    encoder.release();
                    encoder = null;
                }
                releaseImageReader();
                // Android 14 미만에서는 녹화가 끝날 때 가상 디스플레이도 해제합니다.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                    releaseVirtualDisplay();

                // The same teardown as at the end of a normal run, so the next run starts from a
                // fresh encoder, reader and frame buffer.
                if (frameBuffer != null)
                    frameBuffer = null;
                frameReady = false;
                inputCapacity = -1;

                if (muxer != null) {
                    try {
                        muxer.stop();
                    } catch (IllegalStateException ex) {
                        // ignore
                    }
                    try {
                        muxer.release();
                    } catch (IllegalStateException ex) {
                        // ignore
                    }
                    muxer = null;
                }

                // This return happens before any segment is recorded or any callback posted, so
                // neither finishedAction nor restartTask runs after a startup failure.
                return;
            }

            // ---- 프레임 간격을 지키면서 매 프레임마다 녹화 ----
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Set once drainEncoder writes any sample; it decides whether end-of-stream is sent,
            // the file is kept as a Segment and the index advances.
            boolean wroteSegment = false;
            boolean eosQueued = false;
            // 녹화 시간을 정확히 알기 위한 녹화 시작 시간
            long startLoopMs = 0L;
            // Time of the last queued frame, stored later as the segment end.
            long endInMs = 0L;
            while (true) {
                long nowMs = System.currentTimeMillis();
                // The first tick fixes the start, so presentation times count from 0.
                if (startLoopMs <= 0L) {
                    startLoopMs = nowMs;
                }
                long elapsedMs = nowMs - startLoopMs;

                // ---- 화면 이미지 읽기 ----
                ImageReader reader = imageReader;
                // The reader can be released from another thread, e.g. by stopAll, which ends the
                // loop.
                if (reader == null) {
                    break;
                }
                Image image = reader.acquireLatestImage();
                // With no new image but a converted frame, the previous frame is queued again so
                // the frame rate stays constant; before the first image nothing is queued.
                int inBufIndex;
                // 새 이미지가 없으면 이전 프레임 데이터를 다시 보냅니다.
                if (image == null && !frameReady) {
                    inBufIndex = -1;
                } else {
                    // A zero timeout means a busy encoder just skips this tick rather than
                    // blocking.
                    inBufIndex = encoder.dequeueInputBuffer(0L);
                }

                // The presentation time is elapsed wall time in microseconds: 750 ms after the
                // start gives 750000.
                if (inBufIndex >= 0) {
                    // Presentation timestamp (microseconds)
                    long ptimeUs = elapsedMs * 1000L;
                    ByteBuffer inputBuf = encoder.getInputBuffer(inBufIndex);

                    if (inputBuf == null) {
                        if (image != null) {
                            image.close();
                        }
                        errorCode = 4;
                        break;
                    }
                    // Image -> byte buffer
                    if (frameBuffer == null || frameBuffer.length != frameSize) {
                        // Reallocated when frameSize changed, and marked not ready because the old
                        // contents no longer match the layout.
                        frameBuffer = new byte[frameSize];
                        frameReady = false;
                    }
                    // image to frame buffer (RGBA -> Y 평면 + UV 교차)
                    if (image != null) {
                        // Conversion writes into frameBuffer first, so the same data can be queued
                        // again on later ticks without an image.
                        byte[] frameData = frameBuffer;
                        int encWidth = encodeWidth;
                        Image.Plane[] planes = image.getPlanes();
                        int pixelStride = planes[0].getPixelStride();   // RGBA_8888 → 4
                        final int width = image.getWidth();             // 디스플레이 너비
                        final int height = image.getHeight();           // 디스플레이 높이
                        // Padding at the end of each source row, in pixels: row stride 2176, width
                        // 540 and stride 4 give (2176 - 2160) / 4 = 4.
                        int rowSkipInInts = (planes[0].getRowStride() - pixelStride * width) / pixelStride;    // 한 행의 남는 픽셀 수
                        IntBuffer buffer = planes[0].getBuffer().asIntBuffer();
                        // Padding pixels per luma row when encodeWidth was rounded up: 544 - 540
                        // gives 4, left unwritten at the end of each row.
                        int fillRightPixels = Math.max(0, encWidth - width);
                        // Chroma rows hold interleaved U and V for half as many pixels, so each
                        // needs half the luma padding.
                        int fillRightDst = fillRightPixels / 2;
                        // Chroma starts right after the luma plane; width plus padding equals
                        // encodeWidth, so this is encodeWidth times height.
                        int offsetDstUV = (width + fillRightPixels) * height;

                        if (swapChroma) {
                            for (int y = 0, bufferOffset = 0, dstOffsetY = 0; y < height; y++) {
                                for (int x = 0; x < width; x++) {
                                    int rgba = buffer.get(bufferOffset++);
                                    int b = rgba & 0xFF;
                                    int g = (rgba & 0xFF00) >>> 8;
                                    int r = (rgba & 0xFF0000) >>> 16;

                                    // Integer BT.601 limited-range luma: white (255, 255, 255)
                                    // gives (56100 + 128) >> 8 = 219, plus 16 = 235.
                                    int yInt = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                                    frameData[dstOffsetY++] = (byte)(yInt < 0 ? 0 : yInt > 0xFF ? 0xFF : yInt);

                                    // U and V: 2x2 픽셀마다 하나씩
                                    if (y % 2 == 0 && x % 2 == 0) {
                                        // Chroma is taken from the top-left pixel of each 2x2
                                        // block and written U then V; a grey pixel gives (0 + 128)
                                        // >> 8 + 128 = 128 for both.
                                        int uInt = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                                        int vInt = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                                        frameData[offsetDstUV++] =
                                                (byte) (uInt < 0 ? 0 : uInt > 0xFF ? 0xFF : uInt);
                                        frameData[offsetDstUV++] =
                                                (byte) (vInt < 0 ? 0 : vInt > 0xFF ? 0xFF : vInt);
                                    }
                                }
                                bufferOffset += rowSkipInInts;
                                dstOffsetY += fillRightPixels;
                                // Added on every row although chroma is written only on even rows,
                                // so a pair of rows advances the chroma pointer by width plus
                                // twice half the padding: 540 + 2 + 2 = 544, one full chroma row.
                                offsetDstUV += fillRightDst;
                            }
                        } else {
                            for (int y = 0, bufferOffset = 0, dstOffsetY = 0; y < height; y++) {
                                for (int x = 0; x < width; x++) {
                                    int rgba = buffer.get(bufferOffset++);
                                    int r = rgba & 0xFF;
                                    int g = (rgba & 0xFF00) >>> 8;
                                    int b = (rgba & 0xFF0000) >>> 16;

                                    int yInt = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                                    frameData[dstOffsetY++] = (byte)(yInt < 0 ? 0 : yInt > 0xFF ? 0xFF : yInt);

                                    // U and V: 2x2 픽셀마다 하나씩
                                    if (y % 2 == 0 && x % 2 == 0) {
                                        // Same formulas as the swapped branch; only the byte
                                        // chosen for red and blue differs.
                                        int uInt = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                                        int vInt = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                                        frameData[offsetDstUV++] =
                                                (byte) (uInt < 0 ? 0 : uInt > 0xFF ? 0xFF : uInt);
                                        frameData[offsetDstUV++] =
                                                (byte) (vInt < 0 ? 0 : vInt > 0xFF ? 0xFF : vInt);
                                    }
                                }
                                bufferOffset += rowSkipInInts;
                                dstOffsetY += fillRightPixels;
                                offsetDstUV += fillRightDst;
                            }
                        }
                        // Marked only after a full conversion, so the repeat path never sends a
                        // half-written frame.
                        frameReady = true;
                    }
                    // input buffer -> queue it to the encoder.
                    if (inputCapacity < 0) {
                        // Measured once per encoder and used both for the chroma placement and as
                        // the queued size.
                        inputCapacity = inputBuf.capacity();
                    }
                    // With 544x960, pixelCount is 522240 and the chroma part 261120; a capacity of
                    // 786432 puts chroma at 786432 - 261120 - 1 = 525311, leaving one trailing
                    // byte.
                    if (inputTrailer >= 0 && inputCapacity > frameSize) {
                        // 입력 버퍼가 더 크면 색차 평면을 버퍼 끝쪽에 맞춰 씁니다.
                        int dstBottom = frameSize - pixelCount;
                        inputBuf.put(frameBuffer, 0, pixelCount);
                        inputBuf.position(inputCapacity - dstBottom - inputTrailer);
                        inputBuf.put(frameBuffer, pixelCount, dstBottom);
                    } else {
                        inputBuf.put(frameBuffer);
                    }
                    try {
                        // The whole capacity is queued with no flags, whatever the frame size.
                        encoder.queueInputBuffer(inBufIndex, 0, inputCapacity, ptimeUs, 0);
                    } catch (IllegalStateException ex) {
                        if (image != null) {
                            image.close();
                        }
                        errorCode = 4;
                        break;
                    }
                    catch (Exception ex) {
                        if (image != null) {
                            image.close();
                        }
                        errorCode = 4;
                        break;
                    }
                    if (image != null) {
                        image.close();
                    }

                    // One non-blocking drain pass per frame keeps output from piling up inside the
                    // encoder.
                    if (drainEncoder(ScreenRecorder.this, info, this.currentFile, false)) {
                        wroteSegment = true;
                    }
                    endInMs = nowMs;
                    // 중지나 재시작이 요청되면 스트림 끝을 보내고 loop를 종료합니다.
                    if (stopRequested || restartRequested) {
                        // End-of-stream is sent only if a sample was written; a run that never
                        // produced output just stops. Stop and restart requests are checked only
                        // after a frame was queued.
                        if (wroteSegment) {
                            // A timeout of -1 blocks until an input buffer is free, so the
                            // end-of-stream flag is not lost.
                            int inputBufferIndex = encoder.dequeueInputBuffer(-1L);
                            encoder.queueInputBuffer(inputBufferIndex, 0, 0, ptimeUs,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            eosQueued = true;
                            // A single pass that does not wait for the end-of-stream flag; the
                            // cleanup below waits for it.
                            drainEncoder(ScreenRecorder.this, info, this.currentFile, false);
                        }
                        break;
                    }
                } else if (image != null) {
                    image.close();
                }

                // Sleeps for what is left of the frame interval after conversion and encoding,
                // e.g. 250 - 40 gives 210 ms.
                long waitMs = msPerFrame - (System.currentTimeMillis() - nowMs);
                // While the thread is interrupted the sleep is skipped, so a stop request reaches
                // the next frame sooner.
                if (waitMs > 0L && !Thread.currentThread().isInterrupted()) {
                    try {
                        Thread.sleep(waitMs);
                    } catch (InterruptedException ex) {
                        // nothing.
                    }
                }
            }

            // ---- 녹화 멈출 때 정리 ---
            if (wroteSegment && (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
                // The flags belong to the last dequeued output; a full drain waits for
                // end-of-stream only if it was queued, otherwise this is one more pass.
                drainEncoder(ScreenRecorder.this, info, this.currentFile, eosQueued);
            }
            encoder.stop();
            encoder.release();
            encoder = null;
            releaseImageReader();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                releaseVirtualDisplay();

            if (frameBuffer != null)
                frameBuffer = null;
            frameReady = false;
            inputCapacity = -1;

            // Stays false when there was no muxer at all, so a run that wrote nothing ends with
            // code 5.
            boolean muxerStopped = false;
            if (muxer != null) {
                try {
                    muxer.stop();
                    muxerStopped = true;
                } catch (IllegalStateException ex) {
                    // ignore
                }
                try {
                    muxer.release();
                } catch (IllegalStateException ex) {
                    muxerStopped = false;
                }
                muxer = null;
            }
            if (errorCode == 0 && !muxerStopped) {
                errorCode = 5;
            }

            // Only runs that wrote a sample become segments and advance the index, so an empty run
            // reuses its file name next time.
            if (wroteSegment) {
                synchronized (segments) {
                    Segment segment = new Segment();
                    segment.path = currentFile;
                    segment.fps = frameRate;
                    // Rotation is read at the end of the run, from the value setRotation set
                    // before the run.
                    segment.rotation = rotation;
                    segment.startMs = startLoopMs;
                    segment.endMs = endInMs;
                    segments.add(segment);
                }
                segmentIndex++;
            }
            // 지금 녹화 멈춤.
            if (stopRequested) {
                // Without both a handler and a finished action, a stop falls through to the
                // restart and error checks below.
                if (callbackHandler != null && finishedAction != null) {
                    callbackHandler.removeCallbacks(restartTask);
                    callbackHandler.removeCallbacks(finishedAction);
                    // Clears this thread's interrupted flag before posting; the returned value is
                    // not used.
                    Thread.interrupted();
                    callbackHandler.post(finishedAction);
                    finishedAction = null;
                    return;
                }
            }
            // 다음 세그먼트로 재시작.
            if (restartRequested && callbackHandler != null) {
                // restartTask waits for this thread to end and then starts a new one for the next
                // segment.
                if (finishedAction != null)
                    callbackHandler.removeCallbacks(finishedAction);
                callbackHandler.removeCallbacks(restartTask);
                Thread.interrupted();
                callbackHandler.post(restartTask);
                return;
            }
            // Errors are reported only when neither the stop nor the restart path returned above.
            if (errorCode != 0 && showErrors) {
                Handler handler = callbackHandler;
                if (handler != null) {
                    String message = appContext.getString(
                            R.string.error_on_recording, errorCode);
                    Context cc = appContext.getApplicationContext();
                    if (message != null && message.length() > 0)
                        handler.post(new MessageRunnable(5, cc, message));
                }
            }
        }
    }

    public final String getLastSegmentPath() {
        if (this.segments == null)
            return null;
        // The list is in recording order, so the last entry is the newest segment.
        synchronized (this.segments) {
            if (this.segments.size() > 0) {
                // The list is in recording order, so the last entry is the newest segment.
                Segment len = this.segments.get(this.segments.size() - 1);
                if (len == null)
                    return null;
                return len.path;
            }
        }
        return null;
    }

    public final boolean isThreadAlive() {
        return this.recordThread != null
                && this.recordThread.isAlive()
                ;
    }

    public final boolean isActive() {
        // restartRequested counts as active in the gap between one segment thread ending and the
        // next starting.
        return this.projection != null
                && this.virtualDisplay != null
                && (isThreadAlive() || this.encodeTask.restartRequested)
                ;
    }

    /** 프로젝션이 없고 저장된 권한으로 다시 얻지도 못하면 true를 리턴합니다. */
    public final boolean shouldRequestProjection() {
        // Only Android 10 to 13 try the saved permission again; other versions need a fresh
        // request whenever the projection is gone.
        if (this.projection == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                    this.projectionResultCode != Activity.RESULT_CANCELED &&
                    this.projectionIntent != null) {

                try {
                    this.projection = this.projectionManager.getMediaProjection(
                            this.projectionResultCode, this.projectionIntent);
                    if (this.projection != null) {
                        return false;
                    }
                } catch (SecurityException ex) {
                    // A rejected saved permission is discarded, so later calls skip straight to
                    // asking again.
                    this.projectionIntent = null;
                    this.projectionResultCode = Activity.RESULT_CANCELED;
                } catch (NullPointerException ex) {
                    this.projectionIntent = null;
                    this.projectionResultCode = Activity.RESULT_CANCELED;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * 처리할 소스 화면 사이즈를 지정합니다.
     */
    public final void setSourceSize(int width, int height) {
        this.sourceWidth = width;
        this.sourceHeight = height;
    }

    /**
     * 인코딩할 영상의 크기를 설정합니다.
     */
    public final void configureSize(int arbitraryWidth, int arbitraryHeight, boolean align16) {
        synchronized (this) {
            // Source 1080x2340 with divisor 2 gives display width 540, encode width 544 after
            // alignment, height 1170, pixelCount 636480 and frameSize 636480 + 2 x 159120 =
            // 954720.
            encodeWidth = arbitraryWidth / scaleDivisor;
            displayWidth = encodeWidth;
            // 인코딩 너비는 blockAlign의 배수로 맞춥니다.
            if (align16 && blockAlign > 1) {
                // Only the width is aligned; the height is used exactly as divided.
                int margin = encodeWidth % blockAlign;
                if (margin != 0) {
                    encodeWidth += (blockAlign - margin);
                }
            }
            encodeHeight = arbitraryHeight / scaleDivisor;
            frameSize = yuvFrameSize(encodeWidth, encodeHeight);
            pixelCount = encodeWidth * encodeHeight;
        }
    }

    /**
     * 기기의 방향에 따라 녹화 크기를 재조정합니다.
     */
    public final void setRotation(int quadDegrees, boolean align16) {
        synchronized (this) {
            rotation = quadDegrees;
            // Until a source size and divisor are set, only the rotation is stored and sizes stay
            // unchanged.
            if (sourceWidth > 0 && sourceHeight > 0 && scaleDivisor > 0) {
                // Quarter turns of 90 or 270 swap the source width and height before scaling.
                if (quadDegrees == Surface.ROTATION_90 || quadDegrees == Surface.ROTATION_270) {
                    configureSize(sourceHeight, sourceWidth, align16);
                } else {
                    configureSize(sourceWidth, sourceHeight, align16);
                }
            }
        }
    }

    /** 녹화가 시작된 상태면 새로 시작할 수 없습니다. */
    public final boolean startRecording(String savePathWithName) {
        // A running segment thread blocks a new start; the caller must stop it first.
        if (isThreadAlive()) {
            return false;
        }
        int fileSeq = this.segmentIndex;
        // An empty path or negative index starts nothing and returns false.
        if (savePathWithName.length() > 0 && fileSeq >= 0) {
            this.encodeTask.filePrefix = savePathWithName;
            this.encodeTask.currentFile = savePathWithName +
                    (fileSeq > 0 ? fileSeq : "") +
                    ".mp4";
            this.encodeTask.restartRequested = false;
            this.encodeTask.stopRequested = false;
            this.encodeTask.showErrors = (callbackHandler != null);
            // Sets up the same state as prepareFile, then starts the first segment thread
            // directly.
            this.recordThread = new Thread(this.encodeTask);
            this.recordThread.start();
            return true;
        }
        return false;
    }

    /**
     * 녹화 스레드에 중지를 요청하고, wait이면 잠시 종료를 기다립니다.
     */
    public final void stopAndWait(boolean wait) {
        // The join happens outside the lock because the recording thread's cleanup locks this
        // object in releaseImageReader and releaseVirtualDisplay.
        Thread joinThread = null;
        long sleep = 0L;
        synchronized (this) {
            if (isThreadAlive()) {
                sleep = wait ? 500L : 0L;
                // The loop sees this after its next queued frame, sends end-of-stream and finishes
                // the segment.
                encodeTask.stopRequested = true;

                if (isThreadAlive()) {
                    // Cuts short the frame sleep so the flag is seen sooner.
                    recordThread.interrupt();
                }
                if (sleep > 0L && isThreadAlive()) {
                    joinThread = recordThread;
                }
            }
        }
        if (joinThread != null) {
            try {
                joinThread.join(sleep);
            } catch (InterruptedException ex) {
                // nothing
            }
        }
    }

}

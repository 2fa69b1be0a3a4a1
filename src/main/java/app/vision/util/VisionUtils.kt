/*
 * Supplies a small set of helpers for a text-recognition and ads stack. A `VisionUtils` instance
 * acts as a component factory and a mapper, and its `mode`, fixed at construction, picks which
 * component `create` builds and which input type `map` converts into a `RecognizedText` line or
 * block. The companion holds static helpers: coroutine completion, running cleanup tasks, cursor
 * column lookup, cached module checks, language choice and ad debug logging. Its Parcel writers
 * share one layout: `beginHeader` writes a field header with a placeholder length, the payload
 * follows, and `finishHeader` patches the real length, so every `beginHeader` must be paired with
 * a later `finishHeader`.
 */
package app.vision.util

import coroutines.CompletedWithError
import coroutines.JobStates

import callbacks.Listener

import runnables.PostRunnable

import app.codec.CodecUtil
import common.InputInjector
import common.LineData
import common.Mapper
import common.TextUtil

import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable
import android.provider.Settings
import android.util.Log

import com.google.android.gms.dynamite.DynamiteModule
import com.google.android.gms.internal.ads.zzbka
import com.google.android.gms.internal.ads.zzcff
import com.google.android.gms.internal.ads.zzcfi
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.c6
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.e4
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.j3_2
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.k_2
import com.google.android.libraries.vision.visionkit.pipeline.alt.a_2

import components.ComponentContainer
import components.ComponentFactory
import continuations.BaseContinuation
import events.Callbacks
import files.ModelFileHelper
import functions.ReceiverBlock
import functions.SuspendTask
import models.ModelManager
import registry.ModelRegistry
import rewards.RewardInfo
import scopes.ScopedCoroutine
import shared.CommonUtils
import storage.DataUpdater
import storage.MigrationStep
import tasks.IndexedRunnable
import text.RecognizedText

import results.PipelineResult

import java.nio.ByteBuffer
import java.util.ArrayList
import java.util.Arrays

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

import resources.DrawableManager

import adsdebug.DebugFlags
import adsdebug.DebugLogUpdater
import adslog.AdLogState
import adslog.AdLogger

/**
 * `mode` is read only by `create` and `map`, so one class can serve as several different factories
 * and mappers depending on the value it was built with.
 */
open class VisionUtils(@JvmField val mode: Int) : RewardInfo,
    Listener,
    ComponentFactory,
    a_2,
    Mapper,
    j3_2,
    Callbacks {

    /**
     * Mode 9 gives a `SharedComponent` and mode 11 a registration bound to the `ModelManager`
     * provider. Mode 10 gives a `ReferenceCleaner` and starts its worker thread. Every other
     * value, including 15, falls through to `ModelFileHelper`, which needs `SharedContext` to be
     * present in the container.
     */
    override fun create(container: ComponentContainer): Any = when (mode) {
        9 -> SharedComponent()
        10 -> {
            val cleaner = ReferenceCleaner()
            val task = CleanupTask()
            val queue = cleaner.queue
            val references = cleaner.references
            // The cleaner's own reference is added to the shared references list before the worker
            // thread starts, so the list is not empty when the runnable first sees it.
            references.add(CleanableReference(cleaner, queue, references, task))
            IndexedRunnable(10, queue, references).also {
                // As a daemon, the cleaner thread does not keep the process alive on its own, and
                // it is started before `create` returns.
                Thread(it, "MlKitCleaner").apply { isDaemon = true; start() }
            }
            cleaner
        }
        11 -> {
            val provider = container.getProvider(ModelManager::class.java)
            ModelRegistry.Registration(provider)
        }
        else -> {
            val context = container.get(SharedContext::class.java)
            ModelFileHelper(context)
        }
    }

    /**
     * Mode 15 expects `LineData`, and every other mode expects `InputInjector`. Passing the other
     * type throws `ClassCastException`.
     */
    override fun map(o: Any?): Any = when (mode) {
        15 -> {
            val line = o as LineData
            RecognizedText.Line(line)
        }
        else -> {
            val f = o as InputInjector
            val list = CommonUtils.toCornerPoints(f.geometry)
            val text = f.text
            val language = f.language
            // Null or empty text becomes "", and a missing language becomes "und". The bounding
            // box is computed from the same corner points stored in the block, and each line is
            // converted through `PostRunnable(18)`.
            RecognizedText.Block(
                if (TextUtil.isNullOrEmpty(text)) "" else text,
                CommonUtils.toBoundingBox(list),
                list,
                if (TextUtil.isNullOrEmpty(language)) "und" else language,
                CodecUtil.transform(Arrays.asList(*f.lines), PostRunnable(18)),
                f.geometry.angle
            )
        }
    }

    override fun d(o: Any?): String = (o as e4).d

    override fun getType(): String = ""
    override fun getAmount(): Int = 1
    override fun onCleared() {}
    override fun onFinished() {}
    override fun onStarted() {}

    override fun close(
        p0: Long,
        p1: Long,
        p2: Long,
        p3: Long,
        p4: Long
    ) {

    }

    /**
     * The pipeline entry points ignore their arguments. The initialize calls return the handle 1,
     * and each process call returns the serialized default `PipelineResult`.
     */
    override fun initialize(
        p0: ByteArray?,
        p1: Long,
        p2: Long,
        p3: Long,
        p4: Long,
        p5: Long
    ): Long {
        return 1
    }

    override fun initializeFrameBufferReleaseCallback(p0: Long): Long {
        return 1
    }

    override fun initializeFrameManager(): Long {
        return 1
    }

    override fun initializeIsolationCallback(): Long {
        return 1
    }

    override fun initializeResultsCallback(): Long {
        return 1
    }

    override fun process(
        p0: Long,
        p1: Long,
        p2: Long,
        p3: ByteArray?,
        p4: Int,
        p5: Int,
        p6: Int,
        p7: Int
    ): ByteArray {
        return PipelineResult.getDefaultInstance().toByteArray()
    }

    override fun processBitmap(
        p0: Long,
        p1: Long,
        p2: Bitmap?,
        p3: Int,
        p4: Int,
        p5: Int,
        p6: Int
    ): ByteArray {
        return PipelineResult.getDefaultInstance().toByteArray()
    }

    override fun processYuvFrame(
        p0: Long,
        p1: Long,
        p2: ByteBuffer?,
        p3: ByteBuffer?,
        p4: ByteBuffer?,
        p5: Int,
        p6: Int,
        p7: Int,
        p8: Int,
        p9: Int,
        p10: Int
    ): ByteArray {
        return PipelineResult.getDefaultInstance().toByteArray()
    }

    override fun start(p0: Long) {
    }

    override fun stop(p0: Long):Boolean {
        return true
    }

    override fun waitUntilIdle(p0: Long) {
    }

    companion object {

        @JvmField
        var instance : VisionUtils?=null

        /**
         * The block is run with `receiver` and `scope`, through `startFallback` unless it is a
         * `BaseContinuation`. Any throwable becomes `CompletedWithError`, so a failing block still
         * completes the scope and is not thrown straight out.
         */
        @JvmStatic
        fun invokeSafely(scope: ScopedCoroutine, receiver: ScopedCoroutine, block: ReceiverBlock): Any? {
            return try {
                if (block !is BaseContinuation) CommonUtils.startFallback(block, receiver, scope) else block.invoke(receiver, scope)
            } catch (e: Throwable) { CompletedWithError(false, e) }.let { result ->
                if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                // If the scope is still waiting for children, the caller sees
                // `COROUTINE_SUSPENDED`. A failed completion rethrows its cause, and any other
                // state is unboxed into the plain result.
                when (val r = scope.makeCompleting(result)) { JobStates.waitingForChildren -> COROUTINE_SUSPENDED; is CompletedWithError -> throw r.cause; else -> JobStates.unbox(r) }
            }
        }

        @JvmStatic
        suspend fun collectAllSuspending(list: List<Any?>, updater: DataUpdater) {
            val cleanups = ArrayList<Any?>()
            // `update` is expected to fill `cleanups` through the `MigrationStep`. Every entry
            // must be a `SuspendTask`, or the cast below throws.
            updater.update(MigrationStep(list, cleanups, null))
            var caught: Throwable? = null
            // Every task runs even after a failure. For example, if the second and third of three
            // tasks throw, the second's exception is rethrown with the third's attached as
            // suppressed.
            cleanups.forEach { handle -> try { (handle as SuspendTask).run() } catch (e: Throwable) { if (caught == null) caught = e else caught!!.addSuppressed(e) } }
            caught?.let { throw it }
        }

        @JvmStatic
        fun logDebug(tag: String, format: String, arg: Any?) { Log.d("TransportRuntime.$tag", String.format(format, arg)) }

        @JvmStatic
        fun getColumnIndexSafe(cursor: Cursor, column: String): Int {
            val idx = cursor.getColumnIndex(column)
            // `getColumnIndex` returns -1 when the name is missing, so a second lookup tries the
            // backtick-quoted name. If that also fails, `getColumnIndexOrThrow` throws
            // `IllegalArgumentException`.
            return if (idx >= 0) idx else cursor.getColumnIndexOrThrow("`$column`")
        }

        @JvmStatic
        fun loadDrawable(context: Context, resourceId: Int): Drawable? {
            return DrawableManager.get().getDrawable(context, resourceId)
        }

        @JvmStatic
        fun isModuleAvailable(cached: java.util.concurrent.atomic.AtomicReference<Any?>, abi: String): Boolean {
            // A non-null cached value is taken as the earlier Boolean answer. Concurrent first
            // calls may each query the module before one of them stores a result.
            if (cached.get() != null) return cached.get() as Boolean
            // The module counts as available only when `DynamiteModule.a` returns a value greater
            // than zero.
            val available = DynamiteModule.a(SharedContext.getInstance().getApplicationContext(), abi) > 0
            cached.set(available)
            return available
        }

        @JvmStatic
        fun writeString(parcel: Parcel, i: Int, s: String?) {
            // A null value writes nothing, not even a header, so the field is simply absent from
            // the parcel. The other single-value writers below follow the same rule.
            if (s == null) return
            val y = beginHeader(i, parcel)
            parcel.writeString(s)
            finishHeader(y, parcel)
        }

        @JvmStatic
        fun writeParcelable(parcel: Parcel, i: Int, parcelable: Parcelable?, i2: Int) {
            if (parcelable == null) return
            val y = beginHeader(i, parcel)
            parcelable.writeToParcel(parcel, i2)
            finishHeader(y, parcel)
        }

        @JvmStatic
        fun writeStringArray(parcel: Parcel, i: Int, ss: Array<String>?) {
            if (ss == null) return
            val y = beginHeader(i, parcel)
            parcel.writeStringArray(ss)
            finishHeader(y, parcel)
        }

        @JvmStatic
        fun writeByteArray(parcel: Parcel, i: Int, bs: ByteArray?) {
            if (bs == null) return
            val y = beginHeader(i, parcel)
            parcel.writeByteArray(bs)
            finishHeader(y, parcel)
        }

        @JvmStatic
        fun writeBinder(parcel: Parcel, i: Int, iBinder: IBinder?) {
            if (iBinder == null) return
            val y = beginHeader(i, parcel)
            parcel.writeStrongBinder(iBinder)
            finishHeader(y, parcel)
        }

        @JvmStatic
        fun writeStringList(parcel: Parcel, i: Int, list: List<String>?) {
            if (list == null) return
            val y = beginHeader(i, parcel)
            parcel.writeStringList(list)
            finishHeader(y, parcel)
        }

        @JvmStatic
        fun writeParcelableArray(parcel: Parcel, i: Int, parcelables: Array<out Parcelable?>?, i2: Int) {
            if (parcelables == null) return
            val y = beginHeader(i, parcel)
            val length = parcelables.size
            // The element count comes first. Each element is then written as 0 for null, or as its
            // byte length followed by its data.
            parcel.writeInt(length)
            for (i3 in 0 until length) {
                val parcelable = parcelables[i3]
                if (parcelable == null) {
                    parcel.writeInt(0)
                } else {
                    val dataPosition = parcel.dataPosition()
                    // This 1 is a placeholder. Once the element has been written, the code seeks
                    // back and overwrites it with the element's size. For example, an element
                    // taking 12 bytes is stored as the int 12 followed by those 12 bytes.
                    parcel.writeInt(1)
                    val dataPosition2 = parcel.dataPosition()
                    parcelable.writeToParcel(parcel, i2)
                    val dataPosition3 = parcel.dataPosition()
                    parcel.setDataPosition(dataPosition)
                    parcel.writeInt(dataPosition3 - dataPosition2)
                    // Seeking back to the end after patching is needed, or the next element would
                    // overwrite this one.
                    parcel.setDataPosition(dataPosition3)
                }
            }
            finishHeader(y, parcel)
        }

        @JvmStatic
        fun <T : Parcelable> writeParcelableList(parcel: Parcel, i: Int, list: List<T?>?) {
            if (list == null) return
            val y = beginHeader(i, parcel)
            val size = list.size
            parcel.writeInt(size)
            for (i2 in 0 until size) {
                val parcelable = list[i2]
                if (parcelable == null) {
                    parcel.writeInt(0)
                } else {
                    val dataPosition = parcel.dataPosition()
                    parcel.writeInt(1)
                    val dataPosition2 = parcel.dataPosition()
                    // Unlike the array writer, list elements are always written with flags 0.
                    parcelable.writeToParcel(parcel, 0)
                    val dataPosition3 = parcel.dataPosition()
                    parcel.setDataPosition(dataPosition)
                    parcel.writeInt(dataPosition3 - dataPosition2)
                    parcel.setDataPosition(dataPosition3)
                }
            }
            finishHeader(y, parcel)
        }

        @JvmStatic
        fun writeBundle(parcel: Parcel, i: Int, bundle: Bundle?) {
            if (bundle == null) return
            val y = beginHeader(i, parcel)
            parcel.writeBundle(bundle)
            finishHeader(y, parcel)
        }

        // Field id in the low 16 bits, size in the high 16 bits.
        @JvmStatic
        fun writeShortPair(parcel: Parcel, i: Int, i2: Int) {
            // For example, id 3 with size 4 gives 0x00040003, so the size must fit in 16 bits.
            parcel.writeInt(i or (i2 shl 16))
        }

        // Writes a placeholder length that finishHeader patches later.
        @JvmStatic
        fun beginHeader(i: Int, parcel: Parcel): Int {
            // Setting the high 16 bits to 0xFFFF marks that the real length is in the following
            // int. The returned position is where the payload starts, just after the placeholder.
            parcel.writeInt(i or -0x10000)
            parcel.writeInt(0)
            return parcel.dataPosition()
        }

        @JvmStatic
        fun finishHeader(i: Int, parcel: Parcel) {
            val dataPosition = parcel.dataPosition()
            // The placeholder sits 4 bytes before the payload start. For example, a payload
            // running from 108 to 140 writes 32 at 104, and then the position returns to 140.
            parcel.setDataPosition(i - 4)
            parcel.writeInt(dataPosition - i)
            parcel.setDataPosition(dataPosition)
        }

        @JvmStatic
        fun pickLanguageTag(c: c6): String {
            var f: Float
            var s : String
            f = 0.0f
            s = "und"
            // The candidate with the highest `v()` wins, and ties keep the earlier one because the
            // comparison is strict. Since the search starts at 0, an empty input or one whose
            // scores are all at most 0 returns "und".
            for (item in c) {
                val candidate = item as k_2
                if (!(f >= candidate.v())) {
                    f = candidate.v()
                    s = candidate.w()
                }
            }
            return s
        }

        @JvmStatic
        fun updateAdDebugLogging(context: Context) {
            val lock = AdLogState.lock
            // Nothing happens unless this flag is on and the device's developer settings are
            // enabled.
            if (zzbka.zza.zze() as Boolean) {
                val setting: Int
                try {
                    // If the setting cannot be read, a warning is logged and the method returns
                    // without changing anything.
                    setting = Settings.Global.getInt(context.contentResolver, "development_settings_enabled", 0)
                } catch (e: Exception) {
                    AdLogger.warn("Fail to determine debug setting.", e)
                    return
                }
                if (setting != 0) {
                    // The enabled state is read under `AdLogState.lock`, and the update is started
                    // only when logging is not already enabled.
                    val enabled = synchronized(AdLogState.lock) { AdLogState.enabled }
                    if (!enabled) {
                        val pending = DebugLogUpdater(context).update()
                        val flags = DebugFlags.state
                        AdLogger.info("Updating ad debug logging enablement.")
                        // The pending result of `DebugLogUpdater.update()` is passed on together
                        // with the label "AdDebugLogUpdater.updateEnablement".
                        zzcfi.zza(pending, "AdDebugLogUpdater.updateEnablement", zzcff.zzh)
                    }
                }
            }
        }

    }

}

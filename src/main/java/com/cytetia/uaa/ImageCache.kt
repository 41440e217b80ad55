/*
 * Keeps downsampled bitmaps in an in-memory LRU, keyed by file path or by URI plus requested size,
 * and decodes misses on a new background thread. load and loadUri follow the same path: check the
 * cache, register the callback in inflight so that concurrent requests for one key share a single
 * decode, decode, store a successful result, then take the waiting list and post every callback to
 * the main thread with the bitmap or null.
 */
package com.cytetia.uaa

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.LruCache
import java.io.File
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap

/**
 * Loomi 本地图片缓存层。
 *
 * - LruCache 以 KB 计的内存量为上限(20MB),避免 OOM;图片解码用 inSampleSize 按请求尺寸降采样。
 * - 在后台线程解码,回主线程回调。同一文件反复 load 命中内存(按路径缓存)。
 * - 输入框附件缩略图读 content URI,URI 加请求尺寸作为 key,同样走缓存。
 *
 * 这是"前端侧"的文件缓存:URI/路径 → Bitmap,把重复解码与重复 IO 消掉。
 */
object ImageCache {

    private const val TAG = "Loomi/Img"
    /**
     * The capacity is in kilobytes to match sizeOf, so the limit is about 20 MB of pixel data.
     */
    private const val MAX_KB = 20 * 1024  // 20MB

    private val lru = object : LruCache<String, Bitmap>(MAX_KB) {
        // The size is rounded down to whole KB, so a bitmap under 1024 bytes counts as zero.
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
    }

    /**
     * Results are posted through the main looper, so callbacks always run on the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())
    // 同一 key 正在解码时,把多个请求方挂起来,避免重复解码
    private val inflight = ConcurrentHashMap<String, MutableList<(Bitmap?) -> Unit>>()

    /** 命中内存缓存的 Bitmap(同步);未命中返回 null。 */
    fun get(path: String): Bitmap? = synchronized(lru) { lru.get(path) }

    /**
     * 后台解码 [path] 文件并按 [reqW]×[reqH] 降采样,完成后回调主线程(解码失败时回调 null)。
     * 已缓存则直接回调,不起线程。
     */
    fun load(path: String, reqW: Int, reqH: Int, onReady: (Bitmap?) -> Unit) {
        get(path)?.let { onReady(it); return }
        // 同一 key 已有解码在飞 → 把回调挂起,完成后一并派发
        val key = "$path@${reqW}x$reqH"
        // Checking and inserting under one lock stops two callers from both starting a decode for
        // a key. The second caller only appends its callback and returns.
        synchronized(inflight) {
            val wait = inflight[key]
            if (wait != null) { wait.add(onReady); return }
            inflight[key] = mutableListOf(onReady)
        }
        Thread({
            val bmp = decodeFile(path, reqW, reqH)
            // Only successful decodes are cached, so after a null result the next load decodes
            // again. The entry is stored under the bare path, so a later load of that path at any
            // size returns this bitmap.
            if (bmp != null) synchronized(lru) { lru.put(path, bmp) }
            // The list is removed after the put, so a request that arrives later either hits the
            // cache or starts a fresh decode.
            val cbs = synchronized(inflight) { inflight.remove(key) } ?: emptyList()
            // runCatching stops one throwing callback from skipping the callbacks after it.
            main.post { cbs.forEach { runCatching { it(bmp) } } }
        }, "loomi-img").start()
    }

    /** 同 [load],但输入是 content URI 字符串(输入框附件缩略图用)。 */
    fun loadUri(context: Context, uriString: String,
                reqW: Int, reqH: Int, onReady: (Bitmap?) -> Unit) {
        // Unlike load, the cache key here includes the size, so the same URI at two sizes is
        // cached twice.
        val key = "$uriString@${reqW}x$reqH"
        get(key)?.let { onReady(it); return }
        synchronized(inflight) {
            val wait = inflight[key]
            if (wait != null) { wait.add(onReady); return }
            inflight[key] = mutableListOf(onReady)
        }
        Thread({
            val bmp = try {
                // A null stream gives a null bitmap. use closes the stream even if decoding
                // throws.
                context.contentResolver.openInputStream(Uri.parse(uriString))?.use { ins ->
                    decodeStream(ins, reqW, reqH)
                }
            } catch (e: Exception) {
                Log.w(TAG, "decode uri failed: ${e.message}")
                null
            }
            if (bmp != null) synchronized(lru) { lru.put(key, bmp) }
            val cbs = synchronized(inflight) { inflight.remove(key) } ?: emptyList()
            main.post { cbs.forEach { runCatching { it(bmp) } } }
        }, "loomi-img-uri").start()
    }

    /** 清空全部内存缓存。 */
    fun clear() { synchronized(lru) { lru.evictAll() } }

    // ── 内部解码 ─────────────────────────────────────────────────

    private fun decodeFile(path: String, reqW: Int, reqH: Int): Bitmap? {
        val f = File(path)
        // A missing file returns null without touching BitmapFactory.
        if (!f.exists()) return null
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This bounds-only pass fills outWidth and outHeight without allocating pixels. If the
        // file can't be decoded, these are non-positive and sampleSize returns 1.
        BitmapFactory.decodeFile(path, opts)
        val options = BitmapFactory.Options().apply {
            inSampleSize = sampleSize(opts.outWidth, opts.outHeight, reqW, reqH)
            inPreferredConfig = Bitmap.Config.RGB_565  // 缩略图用 565 省一半内存
        }
        return try {
            // An OutOfMemoryError during the full decode becomes a null result rather than a
            // crash.
            BitmapFactory.decodeFile(path, options)
        } catch (e: OutOfMemoryError) {
            Log.w(TAG, "oom decoding $path")
            null
        }
    }

    private fun decodeStream(ins: InputStream, reqW: Int, reqH: Int): Bitmap? {
        // 流不可重复读,先读 bounds 需要重新打开流;这里用 readBytes 缓一次(URI 路径一般不大)
        val bytes = ins.readBytes()
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        val options = BitmapFactory.Options().apply {
            inSampleSize = sampleSize(opts.outWidth, opts.outHeight, reqW, reqH)
            inPreferredConfig = Bitmap.Config.RGB_565
        }
        return try {
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        } catch (e: OutOfMemoryError) {
            null
        }
    }

    /** 按目标宽高算 inSampleSize(2 的幂,保留解码清晰度)。 */
    fun sampleSize(w: Int, h: Int, reqW: Int, reqH: Int): Int {
        if (w <= 0 || h <= 0) return 1
        // If either requested side is non-positive, that side's target equals the source, the loop
        // test fails at once and the result is 1.
        val tw = if (reqW > 0) reqW else w
        val th = if (reqH > 0) reqH else h
        var sample = 1
        // The sample keeps doubling while both halved sides still meet the target. For example,
        // 4000×3000 to 1000×1000 gives 2, because the next halving makes the height 750. The
        // decode is never smaller than requested.
        while (w / (sample * 2) >= tw && h / (sample * 2) >= th) sample *= 2
        return sample
    }
}

package com.admob.adspace.nativead

import com.admob.adspace.core.logging.AdSpaceLog
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Thread-safe cache of loaded native ads ([NativeAdEntry]) per space.
 *
 * Keeps up to [MAX_PER_SPACE] ready entries per space.
 * Entries expire after [CACHE_EXPIRY_MS].
 *
 * Also provides memory management:
 * - [evict] for a single space
 * - [evictAll] for all spaces
 * - [count] to query current cache size for a space
 */
internal object NativeAdCache {

    /**
     * Expired entries are dropped before this cap is checked in offer.
     */
    private const val MAX_PER_SPACE = 5
    private const val CACHE_EXPIRY_MS = 30 * 60 * 1000L // 30 minutes

    private val cache = ConcurrentHashMap<String, ConcurrentLinkedQueue<NativeAdEntry>>()

    /**
     * Retrieve and remove a cached ad entry for the given [space].
     * Returns null if the cache is empty for that space.
     * Expired entries are skipped (their NativeAd is destroyed).
     */
    fun poll(space: String): NativeAdEntry? {
        // Entries leave in FIFO order. Expired entries at the head are destroyed here, and polling
        // stops at the first fresh entry or when the queue is empty.
        val queue = cache[space] ?: return null
        while (true) {
            val entry = queue.poll() ?: return null
            if (!isExpired(entry)) return entry
            destroyEntry(entry)
        }
    }

    /**
     * Add a ready ad entry to the cache for [space].
     * Returns false if the cache is full for that space.
     */
    fun offer(space: String, entry: NativeAdEntry): Boolean {
        val queue = cache.getOrPut(space) { ConcurrentLinkedQueue() }
        queue.filter { isExpired(it) }.forEach { if (queue.remove(it)) destroyEntry(it) }
        // A rejected entry is not destroyed, so its NativeAd stays with the caller.
        if (queue.size >= MAX_PER_SPACE) return false
        queue.offer(entry)
        return true
    }

    /**
     * Peek the next ready entry without removing it.
     * Expired entries are skipped but left in the queue.
     */
    fun peek(space: String): NativeAdEntry? {
        // Unlike poll, this neither removes nor destroys expired entries.
        val queue = cache[space] ?: return null
        val iterator = queue.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            if (!isExpired(entry)) return entry
        }
        return null
    }

    /** Returns the number of ready ads in cache for the given space. */
    fun count(space: String): Int = cache[space]?.size ?: 0

    /** Check if the cache has ready ads for the given space. */
    fun hasReady(space: String): Boolean = peek(space) != null

    /** Evict all cached ads for a space. Destroys all contained NativeAd objects. */
    fun evict(space: String) {
        // The queue is removed from the map first, so a later offer creates a new queue instead of
        // joining this one.
        val queue = cache.remove(space) ?: return
        for (entry in queue) {
            destroyEntry(entry)
        }
    }

    /**
     * Evict ALL cached ads across all spaces.
     */
    fun evictAll() {
        // The keys are snapshotted because evict removes entries from the map while the loop runs.
        val spaces = cache.keys.toList()
        for (space in spaces) {
            evict(space)
        }
    }

    private fun isExpired(entry: NativeAdEntry): Boolean {
        // CACHE_EXPIRY_MS is 1,800,000. An entry exactly 30 minutes old is still valid; at
        // 1,800,001 ms it has expired.
        return System.currentTimeMillis() - entry.timestamp > CACHE_EXPIRY_MS
    }

    private fun destroyEntry(entry: NativeAdEntry) {
        // A failed destroy is logged and swallowed so the remaining entries still get evicted.
        try {
            entry.nativeAd.destroy()
        } catch (e: Exception) {
            AdSpaceLog.w(e, "NativeAdCache: Failed to destroy NativeAd for space: ${entry.space}")
        }
    }
}

package unnamed

import java.util.concurrent.atomic.AtomicReference

object SegmentPool {
    const val MAX_SIZE = 64 * 1024

    internal val LOCK = Segment(ByteArray(0), 0, 0, false, false)

    /**
     * This is a power of two, so masking a thread id with count minus 1 gives a valid index. For
     * example, 4 processors give 7, which becomes 4 buckets.
     */
    internal val HASH_BUCKET_COUNT =
        Integer.highestOneBit(Runtime.getRuntime().availableProcessors() * 2 - 1)
    val hashBuckets = Array(HASH_BUCKET_COUNT) { AtomicReference<Segment?>() }

    @JvmStatic
    fun take(): Segment {
        val hashBucketRef = hashBucket
        // Swapping in LOCK claims the bucket. Every branch must write a real value back, or the
        // bucket stays locked.
        val first = hashBucketRef.getAndSet(LOCK)

        when {
            first === LOCK -> return Segment() // Another thread holds the lock; allocate a fresh segment.
            first == null -> {
                hashBucketRef.set(null)
                return Segment() // Pool is empty.
            }
            else -> {
                hashBucketRef.set(first.next)
                first.next = null
                first.limit = 0
                return first
            }
        }
    }

    @JvmStatic
    fun recycle(unwanted: Segment) {
        require(unwanted.next == null && unwanted.prev == null)
        if (unwanted.shared) return // This segment cannot be recycled.

        val hashBucketRef = hashBucket
        val first = hashBucketRef.get()

        // A locked bucket is skipped, never waited on.
        if (first === LOCK) return
        // The head's limit holds the bucket's running byte total, so only the head is read to
        // check capacity.
        val firstLimit = first?.limit ?: 0
        if (firstLimit >= MAX_SIZE) return // Pool is full.
        unwanted.next = first
        unwanted.pos = 0
        // Each pooled segment adds 8192 bytes to the bucket's running total.
        unwanted.limit = firstLimit + 8192

        if (!hashBucketRef.compareAndSet(first, unwanted)) {
            // The bucket changed concurrently; drop the segment instead of pooling it.
            unwanted.next = null
            return
        }
    }

    private val hashBucket: AtomicReference<Segment?>
        get() {
            // Get the bucket for this thread.
            val thread = Thread.currentThread()
            val index = thread.id.toInt() and (HASH_BUCKET_COUNT - 1)
            return hashBuckets[index]
        }
}

package com.gallavio.sapi.net

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * A write preferring reader writer lock
 * implementation. No thread can acquire a read lock while a write lock
 * is active or waiting.
 */
internal class ReadWriteLock {

    private val stateLock = ReentrantLock()
    private val readersLock = ReentrantLock()
    /**
     * Writers and readers waiting for the write flag to clear wait here.
     */
    private val writerDone = stateLock.newCondition()
    private val readersDone = readersLock.newCondition()
    private var writing = false

    /**
     * Number of active read locks
     */
    private var readers = 0

    /**
     * Acquire a lock from a reading thread.
     */
    fun acquireRead() {
        stateLock.withLock {
            // Readers wait only while a writer holds or has claimed the lock, which gives writers
            // priority.
            while (writing) {
                writerDone.awaitUninterruptibly()
            }
            // The reader count is kept under its own lock, so a writer that has set the flag can
            // wait for readers without holding stateLock; it is raised before stateLock is let go,
            // so no writer sets the flag between the check and the count.
            readersLock.withLock {
                ++readers
            }
        }
    }

    /**
     * Acquire the write lock. No read locks will
     * be granted until write lock is released.
     */
    fun acquireWrite() {
        stateLock.withLock {
            while (writing) {
                writerDone.awaitUninterruptibly()
            }
            // The flag is set before waiting for readers, so no new reader gets in while current
            // ones finish.
            writing = true
        }
        readersLock.withLock {
            while (readers > 0) {
                readersDone.awaitUninterruptibly()
            }
        }
    }

    /**
     * Release a read lock.
     */
    fun releaseRead() {
        readersLock.withLock {
            // Each acquireRead needs exactly one releaseRead, or a waiting writer blocks forever.
            if (--readers <= 0) {
                readersDone.signalAll()
            }
        }
    }

    /**
     * Release the write lock.
     */
    fun releaseWrite() {
        stateLock.withLock {
            // Clears the flag only if it is set, so an extra release wakes no one.
            if (writing) {
                writing = false
                writerDone.signalAll()
            }
        }
    }

    /**
     * Wait on other writers without acquiring the lock.
     */
    fun waitForWriters() {
        stateLock.withLock {
            while (writing) {
                writerDone.awaitUninterruptibly()
            }
        }
    }
}

/*
 * Holds two private reentrant locks and creates one condition on each during construction.
 */
package com.gallavio.sapisync.sapi

import java.util.concurrent.locks.ReentrantLock

class ConditionLocks {
    private val lockPrimary = ReentrantLock()
    private val lockSecondary = ReentrantLock()

    init {
        lockPrimary.newCondition()
        lockSecondary.newCondition()
    }
}

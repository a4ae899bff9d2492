/*
 * Decides when to ask for a Google Play in-app review and runs the review flow. checkRatingPrompt
 * reads the first-launch and last-shown timestamps from the Controller configuration, requests the
 * flow once the app is a week old and 90 days have passed since the last one, then schedules a
 * save. launchReviewFlow asks for a ReviewInfo asynchronously, shows the flow and stamps the
 * last-shown time. The private objects are lazily built log messages and log-only listeners.
 */
package com.gallavio.android

import android.app.Activity
import android.text.format.DateUtils
import com.gallavio.client.controller.Controller
import com.gallavio.functional.ValueSupplier
import com.gallavio.util.AppLogger
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.tasks.OnCompleteListener
import com.google.android.play.core.tasks.OnFailureListener
import com.google.android.play.core.tasks.OnSuccessListener
import com.google.android.play.core.tasks.Task

class RatingPrompter(val activity: Activity) {
    private object RequestingReviewMessage: ValueSupplier<String> {
        override fun get(): String {
            return "Requesting review flow"
        }
    }

    private object ReviewRequestOkMessage: ValueSupplier<String> {
        override fun get(): String {
            return "Review flow request was successful, can be displayed"
        }

    }

    private object ReviewRequestFailedMessage: ValueSupplier<String> {
        override fun get(): String {
            return "Review flow request was unsuccessful, it can be displayed. Ignoring for now"
        }

    }


    private object CheckingRatingMessage: ValueSupplier<String> {
        override fun get(): String {
            return "Checking if we should show the rate dialog"
        }
    }

    private object FirstLaunchMessage: ValueSupplier<String> {
        override fun get(): String {
            return "This is the first launch"
        }
    }

    private object RatingDisplayedMessage: ValueSupplier<String> {
        override fun get(): String {
            return "Rating dialog will be displayed"
        }

    }

    private object RatingNotDisplayedMessage: ValueSupplier<String> {
        override fun get(): String {
            return "Rating dialog will NOT be displayed now"
        }
    }

    /**
     * Skips the timing checks and always requests the flow; a successful request still stamps the
     * last-shown time, which holds off the automatic prompt for 90 days.
     */
    fun requestReview() {
        launchReviewFlow()
    }

    fun checkRatingPrompt() {
        AppLogger.info(tag, CheckingRatingMessage)
        val currentTimestamp = System.currentTimeMillis()
        var gracePeriod = Controller.getInstance().getConfiguration().getRateFirstLaunch()
        AppLogger.info(tag, object: ValueSupplier<String> {
            override fun get(): String {
                return "Current time is ${currentTimestamp} time of first launch is ${gracePeriod}"
            }
        })
        // A stored zero means no first launch was recorded, so the current time is saved as the
        // first launch; on that call daysSinceFirstLaunch is 0 and no prompt follows.
        if (gracePeriod == 0L) {
            AppLogger.info(tag, FirstLaunchMessage)
            gracePeriod = currentTimestamp
            Controller.getInstance().getConfiguration().setRateFirstLaunch(gracePeriod)
        }
        // Integer division floors to whole days: a first launch 6 days 23 hours ago gives 6, still
        // short of the 7 required below.
        val daysSinceFirstLaunch = (currentTimestamp - gracePeriod) / DateUtils.DAY_IN_MILLIS

        // Defaults to 90 so that when no flow has been recorded (stored value 0 or less) the
        // spacing check passes.
        var daysSinceLastDialog = 90L
        if (Controller.getInstance().getConfiguration().getLastInAppRateShown() > 0) {
            daysSinceLastDialog = (currentTimestamp - Controller.getInstance().getConfiguration().getLastInAppRateShown()) / DateUtils.DAY_IN_MILLIS
        }

        AppLogger.info(tag, object: ValueSupplier<String> {
            override fun get(): String {
                return "Days after first launch ${daysSinceFirstLaunch} , ${Controller.getInstance().getConfiguration().getLastInAppRateShown()} days after last dialog triggered ${daysSinceLastDialog}"
            }
        })

        // Example: a first launch 10 days ago and a last flow 30 days ago give 10 and 30, so
        // nothing is shown. With no recorded flow they give 10 and 90, and the flow is requested.
        if (daysSinceFirstLaunch >= 7 && daysSinceLastDialog >= 90L) {
            AppLogger.info(tag, RatingDisplayedMessage)
            launchReviewFlow()
            // This save is scheduled while the review request is still pending. The last-shown
            // timestamp is set and saved separately inside launchReviewFlow's listener.
            if (Controller.getInstance().getConfiguration().isRateDontShowAgain()) {
                Controller.getInstance().getConfiguration().setRateLaunches(0)
                Controller.getInstance().getConfiguration().scheduleSave()
            } else {
                Controller.getInstance().getConfiguration().scheduleSave()
            }
        } else {
            AppLogger.info(tag, RatingNotDisplayedMessage)
            Controller.getInstance().getConfiguration().scheduleSave()
        }



    }

    /**
     * Two steps: requestReviewFlow obtains a ReviewInfo, and only on success does launchReviewFlow
     * show the dialog over this activity. A failed request is only logged.
     */
    private fun launchReviewFlow() {
        var r: ReviewInfo? = null
        val manager = ReviewManagerFactory.create(activity)
        AppLogger.info(tag, RequestingReviewMessage)
        val request = manager.requestReviewFlow()
        request.addOnCompleteListener(object: OnCompleteListener<ReviewInfo> {
            override fun onComplete(task: Task<ReviewInfo>) {
                if (task.isSuccessful) {
                    AppLogger.info(tag, ReviewRequestOkMessage)
                    r = task.result
                    r?.let {
                        val flow = manager.launchReviewFlow(activity, it)
                        flow.addOnSuccessListener(SuccessListener)
                        flow.addOnFailureListener(FailureListener)
                        flow.addOnCompleteListener(CompleteListener)
                    }
                    // The last-shown time is stamped right after the flow is launched and does not
                    // depend on its outcome. The attached listeners only log.
                    Controller.getInstance().getConfiguration().setLastInAppRateShown(System.currentTimeMillis())
                    Controller.getInstance().getConfiguration().scheduleSave()
                } else {
                    // There was some problem, log or handle the error code.
                    AppLogger.error(tag, ReviewRequestFailedMessage)
                    r = null
                }
            }

        })


    }



    private object SuccessListener: OnSuccessListener<Void?> {
        override fun onSuccess(v: Void?) {
            AppLogger.info(tag, object: ValueSupplier<String> {
                override fun get(): String {
                    return "addOnSuccessListener ${v}"
                }
            })
        }

    }

    private object FailureListener: OnFailureListener {
        override fun onFailure(e: Exception) {
            AppLogger.info(tag, object: ValueSupplier<String> {
                override fun get(): String {
                    return "addOnFailureListener ${e}"
                }
            })
        }

    }

    private object CompleteListener: OnCompleteListener<Void> {
        override fun onComplete(task: Task<Void>) {
            AppLogger.info(tag, object: ValueSupplier<String> {
                override fun get(): String {
                    return "addOnCompleteListener ${task}"
                }
            })
        }
    }

    /**
     * This log tag is shared by the instance code and the nested listener objects, which have no
     * access to instance state.
     */
    companion object {
        const val tag = "InvitationToRate"
    }
}

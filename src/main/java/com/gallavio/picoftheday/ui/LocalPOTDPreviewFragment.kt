/*
 * Shows the locally stored picture of the day in a zoomable image view and offers import, discard,
 * share and go-to-date actions. Once the view exists, it loads the stored record and then its
 * bitmap. Alongside that load it subscribes to deleteStoredPicOfTheDay on the io scheduler. Menu
 * actions log an analytics event (except go-to-date) and hand off to controllers built by
 * ServiceFactory. The hosting activity forwards its toolbar and bottom-menu clicks to
 * onOptionsItemSelected.
 */
package com.gallavio.picoftheday.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import app.di.ServiceFactory
import app.share.ShareIntentBuilder
import bd.com.robi.mydrive.R
import com.davemorrissey.labs.subscaleview.ImageSource
import com.gallavio.analytics.constants.Event
import com.gallavio.analytics.AnalyticsRegistry
import com.gallavio.android.activities.AndroidMainScreen
import com.gallavio.android.activities.BaseFragment
import com.gallavio.android.activities.view.GallavioSubsamplingScaleImageView
import com.gallavio.client.controller.Controller
import com.gallavio.client.ui.Screen
import com.gallavio.functional.ValueConsumer
import com.gallavio.platform.PlatformLocator
import com.gallavio.util.safeSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class LocalPOTDPreviewFragment : BaseFragment() {

    /**
     * Null until onViewCreated; the load callback uses a safe call, so a missing view is simply
     * skipped.
     */
    private var imageView: GallavioSubsamplingScaleImageView? = null

    /**
     * These lazy controllers read context on first use, so touching them before the fragment is
     * attached would pass a null context.
     */
    private val picOfTheDayManager by lazy { ServiceFactory.createPicOfTheDayManager() }
    private val picOfTheDayImportController by lazy { ServiceFactory.createPicOfTheDayImportController(context) }
    private val goToDateController by lazy { ServiceFactory.createPicOfTheDayController(context) }
    /**
     * Created eagerly with the fragment, and read by GoToDateListener through its fragment
     * reference.
     */
    private val screenLauncher = ServiceFactory.createUiFactory()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        imageView = view.findViewById(R.id.openitem_image)
        // Runs after imageView is looked up, so the success callback has a target.
        loadLocalPicOfTheDay()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, the framework would not call onCreateOptionsMenu or onOptionsItemSelected
        // for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_pic_of_the_day_preview, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.view_page_open_item, container, false)
    }

    /**
     * Returns true for import, discard and share; go-to-date and unknown ids reach the final
     * return false, so the caller can try its own handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menuid_local_pic_of_the_day_import -> {
                AnalyticsRegistry.monitor.logEvent(Event.PIC_OF_THE_DAY_SAVE_TO_GALLERY)
                picOfTheDayImportController.importTodaysPicture()
                return true
            }
            R.id.menuid_pic_of_the_day_discard -> {
                AnalyticsRegistry.monitor.logEvent(Event.PIC_OF_THE_DAY_DISCARD)
                activity?.let {
                    // The host activity must implement Screen or this cast fails;
                    // FinishActivityTask is the follow-up that closes that activity.
                    ServiceFactory.createPicOfTheDayScreenController(it as Screen)
                            .discardThen(FinishActivityTask(it))
                }
                return true
            }
            R.id.menuid_pic_of_the_day_share -> {
                AnalyticsRegistry.monitor.logEvent(Event.PIC_OF_THE_DAY_SHARE)
                activity?.let {
                    // Here it is the activity from activity?.let, and the exported uri is handed
                    // to a share intent built for that activity.
                    picOfTheDayManager.exportPicOfTheDay(PlatformLocator.createMediaUtils())
                            .safeSubscribe { uri ->
                                ShareIntentBuilder.create(it, Controller.getInstance()).apply {
                                    withUri(uri)
                                    build()
                                }
                            }
                }
                return true
            }
            R.id.menuid_pic_of_the_day_go_to_date -> {
                activity?.let {
                    val appContext = it.applicationContext
                    // GoToDateListener receives the chosen timestamp; LoadingToastListener shows a
                    // toast whenever the controller passes it any value.
                    goToDateController.goToDate(GoToDateListener(appContext, it, this),
                            LoadingToastListener(appContext))
                }
            }
        }
        return false
    }

    private fun loadLocalPicOfTheDay() {
        lifecycleDisposables.add(
                picOfTheDayManager.getStoredPicOfTheDay()
                        .flatMap { picOfTheDayManager.getStoredBitmap() }
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeBy(onSuccess = { bitmap ->
                            imageView?.setImage(ImageSource.bitmap(bitmap))
                        })
        )

        lifecycleDisposables.add(
                picOfTheDayManager.deleteStoredPicOfTheDay()
                        .subscribeOn(Schedulers.io())
                        .subscribe()
        )
    }

    /**
     * Called by the hosting activity while it sets up its bottom toolbar, before it attaches click
     * listeners to the items.
     */
    fun inflateBottomMenu(bottomMenu: Menu, menuInflater: MenuInflater) {
        menuInflater.inflate(R.menu.menu_bottom_local_pic_of_the_day, bottomMenu)
    }

    private class LoadingToastListener(private val context: Context) : ValueConsumer<Any> {
        /**
         * Ignores the value it receives and always shows the still-loading message.
         */
        override fun accept(t: Any) {
            Toast.makeText(context, R.string.error_still_loading_gallery, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Holds strong references to the activity and this fragment for as long as the controller
     * keeps the listener.
     */
    private class GoToDateListener(private val context: Context,
                                   private val activity: FragmentActivity,
                                   private val fragment: LocalPOTDPreviewFragment) : ValueConsumer<Long> {
        override fun accept(timestamp: Long) {
            // Builds a main-screen intent that navigates to the item at timestamp, using the
            // application context.
            val goToDateIntent = AndroidMainScreen.createBuilder().run {
                navigateToItem(timestamp)
                build(context)
            }

            fragment.screenLauncher.start(activity, goToDateIntent)
        }
    }

    /**
     * Passed to discardThen; when run, it finishes the given activity.
     */
    private class FinishActivityTask(private val activity: FragmentActivity) : Runnable {
        override fun run() {
            activity.finish()
        }
    }
}

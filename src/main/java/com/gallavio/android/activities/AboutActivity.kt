package com.gallavio.android.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import bd.com.robi.mydrive.R
import com.gallavio.android.AppInitializer
import com.gallavio.android.activities.view.LineDividerDecoration
import com.gallavio.androidsync.BuildConfig
import com.gallavio.client.controller.Controller
import com.gallavio.client.customization.Customization
import com.gallavio.client.ui.ScreenContext
import com.gallavio.ui.common.BaseActivity
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import java.text.SimpleDateFormat
import android.widget.TextView

class AboutActivity : BaseActivity(), ScreenContext {

    /**
     * Both fields are lazy, so the app initializer is first read when a lookup happens in
     * onCreate, after super.onCreate has run.
     */
    private val localization by lazy { AppInitializer.getInstance().localization }
    private val customization: Customization by lazy { AppInitializer.getInstance().customization }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(buildTitle())
        val listView = findViewById<RecyclerView>(R.id.about_list_view)
        listView.layoutManager = LinearLayoutManager(this)
        listView.addItemDecoration(LineDividerDecoration(this))
        listView.adapter = EntryAdapter(this, createEntries())

        OssLicensesMenuActivity.setActivityTitle(createLicenceEntry().title)
    }

    override fun getActivity2(): Activity = this

    override fun getScreenId(): Controller.ScreenID = Controller.ScreenID.ABOUT_SCREEN_ID

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /**
     * The localized template holds a literal ${APP_NAME} token; the backslash stops Kotlin from
     * interpolating it, so the token itself is found and replaced with the localized app name.
     */
    private fun buildTitle() = localization.lookup("aboutscreen_title")
        .replace("\${APP_NAME}", localization.lookup("app_name"))

    /**
     * The order of this list is the order of the rows on screen.
     */
    private fun createEntries() = listOf(
        createVersionEntry(),
        createCopyrightEntry(),
        createTermsEntry(),
        createPrivacyEntry(),
        createLicenceEntry()
    )

    /**
     * The version and build-time tokens are filled separately, and the version is turned into text
     * through a string template before replacement.
     */
    private fun createVersionEntry() = AboutEntry(
        title = localization.lookup("aboutscreen_version")
            .replace("\${APP_NAME}", localization.lookup("app_name"))
            .replace("\${VERSION}", "${customization.getVersion()}"),
        description = localization.lookup("aboutscreen_build_timestamp")
            .replace("\${TIMESTAMP}", formatBuildTimestamp())
    )


    /**
     * The pattern yields 14 digits, year first; dropping the first two leaves a 12-digit stamp
     * that starts with a two-digit year, followed by month, day, hour, minute and second.
     */
    private fun formatBuildTimestamp(): String {
        val format = SimpleDateFormat("yyyyMMddHHmmss")
        val timestamp = format.format(BuildConfig.buildTime)
        return timestamp.substring(2)
    }

    private fun createCopyrightEntry() = AboutEntry(
        title = localization.lookup("aboutscreen_copy_right")
            .replace("\${COPY_RIGHT}", customization.copyright),
        description = localization.lookup("aboutscreen_copy_right_all_rights_reserved")
    )

    /**
     * This entry has no description, so its row shows only the title; tapping it opens the terms
     * URL in whatever app handles ACTION_VIEW.
     */
    private fun createTermsEntry() = AboutEntry(
        title = localization.lookup("common_lblTermsAndConditions"),
        intent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse(customization.termsAndConditionsUrl)
        }
    )

    private fun createPrivacyEntry() = AboutEntry(
        title = localization.lookup("common_lblPrivacyPolicy"),
        intent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse(customization.privacyPolicyUrl)
        }
    )

    /**
     * Opens the licence list screen, whose title onCreate sets from this same entry's title.
     */
    private fun createLicenceEntry() = AboutEntry(
        title = localization.lookup("aboutscreen_open_source_licenses"),
        intent = Intent(this, OssLicensesMenuActivity::class.java)
    )

    private class EntryAdapter(
        private val context: Context,
        private val entries: List<AboutEntry>
    ) : RecyclerView.Adapter<EntryAdapter.EntryViewHolder>() {

        private val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        override fun getItemCount() = entries.size

        // Only entries with an intent get a click listener here; the listener starts the intent
        // from the adapter's context.
        override fun onBindViewHolder(holder: EntryViewHolder, i: Int) {
            val entry = entries[i]
            holder.bind(entry)

            entry.intent?.let { intent ->
                holder.itemView.setOnClickListener {
                    context.startActivity(intent)
                }
            }
        }

        // attachToRoot is false because the RecyclerView attaches the row itself.
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EntryViewHolder {
            val view = inflater.inflate(
                R.layout.vwaboutentry,
                parent,
                false
            )

            return EntryViewHolder(view)
        }

        class EntryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            fun bind(entry: AboutEntry) = with(itemView) {
                findViewById<TextView>(R.id.about_entry_title).text = entry.title
                with(findViewById<TextView>(R.id.about_entry_description)) {
                    text = entry.description
                    // GONE rather than INVISIBLE, so title-only rows such as terms and privacy
                    // shrink to the height of their title.
                    visibility = if (entry.description != null) View.VISIBLE else View.GONE
                }
            }
        }
    }

    /**
     * A null intent means the row is not a link, and a null description hides the second line.
     */
    private data class AboutEntry(
        val title: String,
        val description: String? = null,
        val intent: Intent? = null
    )
}

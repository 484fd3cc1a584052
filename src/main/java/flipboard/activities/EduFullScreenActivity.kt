/*
 * Reads the message id, the pages and the already-seen page numbers from its intent, and opens at
 * the first unseen page. The next button steps through the pages until, on the last one, it
 * becomes the accept button. Each page shown is recorded with UserCommsStore. actionTaken
 * separates accepting from every other way out, and onDestroy reports those other exits as a
 * dismissal.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.ads.UserCommsHelper
import app.ads.UserCommsStore
import flipboard.core.R
import flipboard.model.UserCommsItem

/**
 * A full-screen in-app message: its pages one after the other, from the first one not yet seen,
 * then its accept button. Accepting reports the action to [UserCommsHelper]; leaving otherwise
 * reports a dismissal.
 */
class EduFullScreenActivity : FlipboardActivity() {
  private lateinit var userCommId: String
  private lateinit var pages: List<UserCommsItem.Page>
  private var page = 0
  private var actionTaken = false
  private lateinit var titleView: TextView
  private lateinit var descriptionView: TextView
  private lateinit var nextButton: Button

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The id is required, and a missing extra throws here.
    userCommId = intent.getStringExtra(EXTRA_ID)!!
    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    pages = (intent.getSerializableExtra(EXTRA_PAGES) as? ArrayList<UserCommsItem.Page>).orEmpty()
    val seen = intent.getIntegerArrayListExtra(EXTRA_PAGE_NUMS).orEmpty()
    // For example, three pages with seen [0, 1] open at page 2, and with all three seen the screen
    // starts again at 0.
    page = pages.indices.firstOrNull { it !in seen } ?: 0
    val navFrom = if (intent.getBooleanExtra(EXTRA_LAUNCH_GROUP, false)) "launch_group" else "edu_full_screen"

    titleView = TextView(this).apply { textSize = 24f }
    descriptionView = TextView(this)
    nextButton = Button(this).apply {
      setOnClickListener {
        // With no pages, size - 1 is -1, so the first click already accepts.
        if (page < pages.size - 1) {
          page++
          showPage()
        } else {
          // Set before finish so that onDestroy does not also report a dismissal.
          actionTaken = true
          UserCommsHelper.onActionTaken(userCommId, this@EduFullScreenActivity, navFrom)
          finish()
        }
      }
    }
    val closeButton = Button(this).apply {
      text = getString(R.string.edu_close)
      // Closing finishes without actionTaken, so it counts as a dismissal, just as back does.
      setOnClickListener { finish() }
    }
    setContentView(LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER
      addView(titleView)
      addView(descriptionView)
      addView(nextButton)
      addView(closeButton)
    })
    showPage()
  }

  private fun showPage() {
    // An index with no page leaves the texts unchanged and records nothing.
    pages.getOrNull(page)?.let {
      titleView.text = it.title
      descriptionView.text = it.description
      UserCommsStore.addPageNum(userCommId, page)
    }
    // Only the last page (or an empty list) shows the accept text, which matches the click
    // handler's branch.
    nextButton.text = if (page < pages.size - 1) getString(R.string.edu_next) else intent.getStringExtra(EXTRA_ACCEPT)
  }

  override fun onDestroy() {
    super.onDestroy()
    // isFinishing keeps a recreation, such as a rotation, from being counted as a dismissal.
    if (isFinishing && !actionTaken) UserCommsHelper.onDismissed(userCommId)
  }

  companion object {
    private const val EXTRA_ID = "user_comm_id"
    private const val EXTRA_PAGES = "pages"
    private const val EXTRA_PAGE_NUMS = "page_nums"
    private const val EXTRA_ACCEPT = "accept_button_text"
    private const val EXTRA_LAUNCH_GROUP = "is_launch_group"

    fun start(
      activity: Activity,
      userCommId: String,
      pages: ArrayList<UserCommsItem.Page>?,
      pageNums: ArrayList<Int>,
      acceptButtonText: String,
      isLaunchGroup: Boolean,
    ) {
      activity.startActivity(
        Intent(activity, EduFullScreenActivity::class.java)
          .putExtra(EXTRA_ID, userCommId)
          .putExtra(EXTRA_PAGES, pages)
          .putIntegerArrayListExtra(EXTRA_PAGE_NUMS, pageNums)
          .putExtra(EXTRA_ACCEPT, acceptButtonText)
          .putExtra(EXTRA_LAUNCH_GROUP, isLaunchGroup)
      )
    }
  }
}

package navigation

import android.content.Intent
import com.flipboard.data.models.Magazine
import flipboard.activities.FlipboardActivity
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import magazine.CreateMagazineActivity

/** The intents that open the app's screens. */
object ActivityLaunchers {
  /** The screen that edits [magazine] (the magazine [section] shows). */
  fun createMagazineIntent(
    activity: FlipboardActivity,
    section: Section,
    magazine: Magazine,
    method: UsageEvent.MethodEventData,
    navFrom: String,
  ): Intent = CreateMagazineActivity.createEditIntent(activity, magazine, section.sectionInfo.description, navFrom)
    .putExtra("method", method.name)
}

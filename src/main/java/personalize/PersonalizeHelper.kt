/*
 * Acts on the personalize sheet's choice: when the user asked for it, the section is added to home
 * on an IO thread.
 */
package personalize

import flipboard.activities.FlipboardActivity
import flipboard.io.SectionIo
import flipboard.service.Section
import io.reactivex.rxjava3.schedulers.Schedulers
import flipboard.util.Log2

/** Carries out what the user chose on the personalize sheet. */
object PersonalizeHelper {
  fun handleResult(activity: FlipboardActivity, section: Section, navFrom: String, addToHome: Boolean) {
    if (addToHome) {
      // A failure is only logged as a warning, with the section id and the error.
      SectionIo.addToHome(section, navFrom).subscribeOn(Schedulers.io()).subscribe({}, { Log2.main.warn("Could not add %s to home: %s", section.sectionId, it) })
    }
  }
}

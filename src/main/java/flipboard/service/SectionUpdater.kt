package flipboard.service

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers

/** Fetches a section's record and items from the server and tells the section's listeners as they come. */
object SectionUpdater {
  /**
   * Starts loading [section] afresh, unless it is loading already ([force]: even then). [userInitiated]
   * tells a pull from an automatic update. Returns whether a load is going on.
   */
  fun update(section: Section, force: Boolean, userInitiated: Boolean): Boolean {
    if (section.isLoading && !force) return true
    section.isLoading = true
    FlipboardApp.getInstance().getApiClient().api().refreshFeed(section.sectionId)
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe({ stream ->
        section.isLoading = false
        // The feed carries the section's record: the screen shows it with the items.
        stream.section?.let { section.updateFrom(it); section.eventBus.post(Section.Event.Refreshed()) }
        // A server that cannot give the feed answers without items.
        val items = stream.stream
        if (items != null) section.setItems(items, stream.pageKey == null) else section.eventBus.post(Section.Event.Failed())
      }, {
        section.isLoading = false
        section.eventBus.post(Section.Event.Failed())
      })
    return true
  }
}

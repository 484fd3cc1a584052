package customfeed

import flipboard.model.FeedSectionLink

/** The editor's screens; the landing screen is where it starts and finishes. */
enum class CustomFeedScreen { Landing, ReviewSources, AddSources, ReviewFilters, AddFilters }

/** The part of the landing screen that has the focus. */
enum class CustomFeedStep { Default, EditTitle, Sources, Filters }

/** The kinds of sources, from the feedType the server gives a section. */
enum class SourceType {
  Topic, Magazine, Profile, Domain, Source, Unknown, RssFeed;

  companion object {
    fun of(feedType: String?): SourceType = when (feedType) {
      "topic" -> Topic
      "magazine" -> Magazine
      "profile", "user" -> Profile
      "domain" -> Domain
      "rss" -> RssFeed
      "source" -> Source
      else -> Unknown
    }
  }
}

/** Whether a filter lets only matching content in, or keeps it out. */
enum class FilterType { Inclusive, Exclusive }

/** The kinds of sources a filter can name. */
val filterableSourceTypes: Set<SourceType> = setOf(SourceType.Topic, SourceType.Domain, SourceType.Profile)

/**
 * A source a custom feed draws its content from (a topic, website, RSS feed, magazine or profile),
 * [checked] when it is chosen. Equal sources have the same fields.
 */
open class SourceItem(
  val remoteid: String,
  val type: SourceType,
  val title: String,
  val subtitle: String? = null,
  val imageUrl: String? = null,
  val checked: Boolean = false,
) {
  /** The name the source's tile shows. */
  val name: String get() = title

  open fun withChecked(checked: Boolean) = SourceItem(remoteid, type, title, subtitle, imageUrl, checked)

  protected open val fields: List<Any?> get() = listOf(remoteid, type, title, subtitle, imageUrl, checked)

  override fun equals(other: Any?) = other is SourceItem && other.javaClass == javaClass && other.fields == fields

  override fun hashCode() = fields.hashCode()

  companion object {
    fun of(link: FeedSectionLink, checked: Boolean) =
      SourceItem(link.remoteid, SourceType.of(link.feedType), link.title.orEmpty(), link.description, link.imageURL, checked)
  }
}

/** A source set as a filter of the feed, of [filterType]. */
class FilterSource(source: SourceItem, val filterType: FilterType, checked: Boolean = true) :
  SourceItem(source.remoteid, source.type, source.title, source.subtitle, source.imageUrl, checked) {
  override fun withChecked(checked: Boolean) = FilterSource(this, filterType, checked)

  override val fields get() = super.fields + filterType
}

/** The landing screen's state; the editor closes once [isFinished] (the feed is saved). */
data class CustomFeedUiState(
  val focusedSection: CustomFeedStep = CustomFeedStep.Default,
  val hasTitle: Boolean = false,
  val hasSources: Boolean = false,
  val canFinish: Boolean = false,
  val isFinished: Boolean = false,
)

/** The add-sources screen's state, named in package app.customfeed.ui for its nested states. */
typealias AddSourcesUiState = app.customfeed.ui.AddSourcesUiState

/** The add-filters screen for filters of [filterType]: loading, failed, or a search's results or the suggestions. */
sealed class AddFiltersState(val filterType: FilterType) {
  class Loading(filterType: FilterType) : AddFiltersState(filterType)
  class Error(filterType: FilterType, val message: String) : AddFiltersState(filterType)
  open class Content(filterType: FilterType) : AddFiltersState(filterType)
  class Suggestions(filterType: FilterType) : Content(filterType)
}

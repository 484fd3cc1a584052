package com.flipboard.mentions

import com.flipboard.data.models.Mention
import flipboard.service.FlipboardApp
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/** Finds accounts to mention: the server's search by name or username. */
class MentionsRepository {

  /**
   * The accounts matching [query]: fediverse accounts with [isActivity], otherwise the app's own.
   * A failed search finds none.
   */
  suspend fun fetchMentions(query: String, isActivity: Boolean): Iterable<Mention> =
    suspendCancellableCoroutine { continuation ->
      val subscription = FlipboardApp.getInstance().getApiClient().api()
        .searchMentions(query, if (isActivity) "activity" else null)
        .subscribeOn(Schedulers.io())
        .subscribe(
          { continuation.resume(if (it.success) it.result.orEmpty() else emptyList()) },
          { continuation.resume(emptyList()) },
        )
      continuation.invokeOnCancellation { subscription.dispose() }
    }
}

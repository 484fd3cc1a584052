package rx

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

/** Hands each posted event to every current subscriber of [events], on the posting thread. */
class EventBus<T : Any> {
  private val subject = PublishSubject.create<T>().toSerialized()

  fun post(event: T) = subject.onNext(event)

  fun events(): Observable<T> = subject
}

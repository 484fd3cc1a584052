package rx

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

/** Events of one kind, heard by whoever listens at the time they are posted. */
class EventBus<T : Any> {
  private val subject = PublishSubject.create<T>().toSerialized()

  fun post(event: T) = subject.onNext(event)

  fun events(): Observable<T> = subject
}

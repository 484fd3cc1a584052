package disposables

import io.reactivex.rxjava3.disposables.Disposable

/** A subscription that is running; [dispose] ends it. */
class SubscriptionHandle(private val disposable: Disposable) : Disposable by disposable

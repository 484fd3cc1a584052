package workers

import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.schedulers.Schedulers

object IoSchedulers {
  fun io(): Scheduler = Schedulers.io()
}

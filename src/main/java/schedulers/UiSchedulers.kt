package schedulers

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Scheduler

object UiSchedulers {
  fun mainThread(): Scheduler = AndroidSchedulers.mainThread()
}

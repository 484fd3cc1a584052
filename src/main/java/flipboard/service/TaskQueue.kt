package flipboard.service

import java.util.concurrent.Executors

/** Runs the app's background tasks one after another, off the main thread. */
object TaskQueue {
  private val executor = Executors.newSingleThreadExecutor()

  fun enqueue(task: Runnable) {
    executor.execute(task)
  }
}

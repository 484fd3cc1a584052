package flipboard.service

import flipboard.io.SectionIo

/** Brings the board [remoteId] that [user] just made into the user's boards on this device. */
class SectionSyncTask(private val user: User, private val remoteId: String) : Runnable {
  override fun run() {
    if (user === FlipboardApp.getInstance().currentUser() && !SectionIo.boards.contains(remoteId)) {
      SectionIo.boards.refresh()
    }
  }
}

package invites

import flipboard.model.Invite

/**
 * The invitations to contribute that this device holds, by magazine target.
 */
class InviteRepository private constructor() {
  private val invites = mutableMapOf<String, Invite>()

  fun getInvite(sectionTarget: String?): Invite? = invites[sectionTarget]

  companion object {
    private val instance = InviteRepository()

    @JvmStatic
    fun getInstance(): InviteRepository = instance
  }
}

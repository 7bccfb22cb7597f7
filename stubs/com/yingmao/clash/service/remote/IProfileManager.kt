// Stand-in for the service module's profile manager interface (the app calls it from coroutines).
package com.yingmao.clash.service.remote

import com.yingmao.clash.service.model.Profile
import java.util.UUID

interface IProfileManager {
    suspend fun queryAll(): List<Profile>

    suspend fun queryActive(): Profile?

    suspend fun queryByUUID(uuid: UUID): Profile?

    /** Makes [profile] the active one and loads its configuration when it has been fetched. */
    suspend fun setActive(profile: Profile)

    /** Fetches the profile's source again; a failure is only broadcast (ACTION_PROFILE_UPDATE_FAILED). */
    suspend fun update(uuid: UUID)

    suspend fun delete(uuid: UUID)

    /** A new profile with no source and no configuration yet; returns its UUID. */
    suspend fun create(type: Profile.Type, name: String): UUID

    suspend fun patch(uuid: UUID, name: String, source: String, interval: Long)

    /**
     * Fetches the profile's source and keeps it as the profile's configuration, reporting each
     * stage to [callback]; the last report is Done or Failed. Throws with a message on failure.
     */
    suspend fun commit(uuid: UUID, callback: IFetchObserver)
}

// Stand-in for the service module's profile manager client: profiles of the in-process stand-in engine, fetched with OkHttp and kept under filesDir/clash/profiles.
package com.yingmao.clash.service

import android.content.Context
import com.yingmao.clash.service.model.Profile
import com.yingmao.clash.service.remote.IFetchObserver
import com.yingmao.clash.service.remote.IProfileManager
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Every instance of one Application works on the same [ClashEngine]. The members move to
 * Dispatchers.IO (file and network work); commit throws an IOException with the reason when the
 * fetch fails, update reports it only by ACTION_PROFILE_UPDATE_FAILED (the screens wait for the
 * node list with a timeout).
 */
class ProfileManager(context: Context) : IProfileManager {
    private val engine = ClashEngine.of(context)

    override suspend fun queryAll(): List<Profile> = withContext(Dispatchers.IO) { engine.queryAll() }

    override suspend fun queryActive(): Profile? = withContext(Dispatchers.IO) { engine.queryActive() }

    override suspend fun queryByUUID(uuid: UUID): Profile? = withContext(Dispatchers.IO) { engine.queryByUUID(uuid) }

    override suspend fun setActive(profile: Profile) {
        withContext(Dispatchers.IO) { engine.setActive(profile) }
    }

    override suspend fun update(uuid: UUID) {
        withContext(Dispatchers.IO) { runCatching { engine.fetch(uuid, null) } }
    }

    override suspend fun delete(uuid: UUID) {
        withContext(Dispatchers.IO) { engine.delete(uuid) }
    }

    override suspend fun create(type: Profile.Type, name: String): UUID =
        withContext(Dispatchers.IO) { engine.create(type, name) }

    override suspend fun patch(uuid: UUID, name: String, source: String, interval: Long) {
        withContext(Dispatchers.IO) { engine.patch(uuid, name, source, interval) }
    }

    override suspend fun commit(uuid: UUID, callback: IFetchObserver) {
        withContext(Dispatchers.IO) { engine.fetch(uuid, callback) }
    }
}

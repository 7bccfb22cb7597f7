// Stand-in for the service module's fetch-progress callback of IProfileManager.commit (a fun interface, so callers pass a lambda).
package com.yingmao.clash.service.remote

import com.yingmao.clash.service.model.FetchStatus

fun interface IFetchObserver {
    fun updateStatus(status: FetchStatus)
}

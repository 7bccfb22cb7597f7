// Stand-in for the service module's profile-fetch progress report, passed to IFetchObserver during IProfileManager.commit.
package com.yingmao.clash.service.model

/**
 * [args] carries the stage's details: the source for [Action.Fetching], the byte count for
 * [Action.Verifying], the profile name for [Action.Done], the failure message for [Action.Failed].
 * [progress] counts the stages done out of [max].
 */
data class FetchStatus(val action: Action, val args: List<String>, val progress: Int, val max: Int) {
    enum class Action {
        Fetching, Verifying, Done, Failed
    }
}

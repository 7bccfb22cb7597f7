/*
 * Supplies a short-lived lifecycle owner for one activity result registration inside a suspend
 * block, and always ends it when the block returns or throws.
 */
package com.quaterix.clash.util

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A one-shot LifecycleOwner for ActivityResultRegistry.register(key, owner, …): it is CREATED
 * while the block registers, STARTED once the block calls start(), and DESTROYED when use ends,
 * which unregisters the launcher. Each instance is meant for a single use call.
 */
class ActivityResultLifecycle : LifecycleOwner {

    /**
     * Starts in INITIALIZED; only use moves it forward.
     */
    private val registry = LifecycleRegistry(this)

    override fun getLifecycle(): Lifecycle = registry

    /**
     * Runs block on the main thread, where every state change is made.
     */
    suspend fun <T> use(block: suspend (lifecycle: ActivityResultLifecycle, start: () -> Unit) -> T): T =
        withContext(Dispatchers.Main) {
            // register throws if the owner is already STARTED, so the block must register while
            // this is CREATED and call start only afterwards.
            registry.currentState = Lifecycle.State.CREATED
            try {
                block(this@ActivityResultLifecycle) {
                    // The block chooses when to call start, normally right after registering and
                    // before launching.
                    registry.currentState = Lifecycle.State.STARTED
                }
            } finally {
                // finally reaches DESTROYED even on an exception or cancellation, so the launcher
                // is never left registered.
                registry.currentState = Lifecycle.State.DESTROYED
            }
        }
}

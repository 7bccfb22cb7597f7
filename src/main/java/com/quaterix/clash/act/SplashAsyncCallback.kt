/*
 * On success it resumes the splash flow by calling isNeedRegister inside a new MainScope
 * coroutine; errors are only logged.
 */
package com.quaterix.clash.act

import android.util.Log
import com.quaterix.clash.listener.AsyncCallback
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class SplashAsyncCallback(private val activity: SplashActivity) : AsyncCallback {
    override suspend fun suc() {

        Log.e("data","getHost suc")
        val mainScope = MainScope()

        mainScope.launch {
            activity.isNeedRegister()
        }

    }

    override fun err() {
        Log.e("data","getHost err")
    }

}

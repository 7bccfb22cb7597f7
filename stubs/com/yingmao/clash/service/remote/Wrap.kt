// Stand-in for the service module's binder wrappers: the stand-in managers run in-process, so wrapping returns them as they are.
package com.yingmao.clash.service.remote

fun IClashManager.wrap(): IClashManager = this

fun IProfileManager.wrap(): IProfileManager = this

/*
 * Adapter callback handing the clicked row's Activity_ item to the listener.
 */
package com.quaterix.clash.listener

import com.quaterix.clash.net.http.entity.Activity_

interface MyAdapterListener {

    fun onMyItemChildClickListener(itemBean: Activity_)
}

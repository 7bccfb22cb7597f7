/*
 * Preselects the current mode. Picking either choice stores it under global_model, announces it
 * with a broadcast and closes the screen, so one tap makes one change.
 */
package com.quaterix.clash.act

import android.content.Intent
import android.os.Bundle
import android.widget.RadioGroup
import com.quaterix.clash.R
import com.quaterix.clash.base.BaseActivity
import com.quaterix.clash.fragment.NewAccFragment
import com.tencent.mmkv.MMKV
import com.yingmao.clash.common.constants.Intents

/**
 * Chooses global or smart (rule) mode; NewAccFragment applies it from the ACTION_Glo_Mode broadcast.
 */
class ProxyModeActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_proxy_mode)
        showTitleBar("代理模式")
        val group = findViewById<RadioGroup>(R.id.rg_proxy_mode)
        // The choice is checked before the listener is attached, so the preselection neither saves
        // nor finishes.
        group.check(if (NewAccFragment.isGlo) R.id.rb_global else R.id.rb_smart)
        group.setOnCheckedChangeListener { _, checkedId ->
            val global = checkedId == R.id.rb_global
            MMKV.defaultMMKV().encode("global_model", global)
            // setPackage limits delivery to this app.
            sendBroadcast(Intent(Intents.ACTION_Glo_Mode).setPackage(packageName).putExtra("mode", global))
            finish()
        }
    }
}

/*
 * Shows the backup recharge layout with no further logic, and sets a translucent navigation bar so
 * content can extend beneath it.
 */
package com.quaterix.clash.fragment.recharge

import android.os.Bundle
import android.view.WindowManager
import com.quaterix.clash.R
import com.quaterix.clash.base.BaseActivity

class BackupRechargeActivity : BaseActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_backup_recharge)

        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)

    }

}

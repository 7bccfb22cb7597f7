/*
 * Picks the title and the text resource from one flag, so the two always match.
 */
package com.quaterix.clash.act

import android.os.Bundle
import android.widget.TextView
import com.quaterix.clash.R
import com.quaterix.clash.base.BaseActivity

/**
 * Shows the privacy policy, or the user agreement when extra "agreement" is "user_agreement".
 */
class AgreementAndPrivacyActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agreement)
        // A missing extra also compares unequal, so any value other than the user-agreement one
        // shows the privacy policy.
        val user = intent.getStringExtra("agreement") == "user_agreement"
        showTitleBar(if (user) "用户协议" else "隐私政策")
        findViewById<TextView>(R.id.tv_agreement_content)
            .setText(if (user) R.string.user_agreement else R.string.privacy_agreement)
    }
}

/*
 * Declares an empty checkout screen that inherits all behavior from BaseActivity.
 */
package com.quaterix.clash.fragment.recharge.stripe

import com.quaterix.clash.base.BaseActivity

class CheckoutActivity : BaseActivity()

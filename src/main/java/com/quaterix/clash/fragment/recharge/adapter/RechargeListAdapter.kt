/*
 * Binds each Grade to a recharge row: original price struck through, days, amount and monthly
 * amount, highlighting the row whose position equals the stored selection index.
 */
package com.quaterix.clash.fragment.recharge.adapter

import android.graphics.Paint
import android.widget.RelativeLayout
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.quaterix.clash.R
import com.quaterix.clash.net.http.entity.Grade

class RechargeListAdapter(layoutResId: Int) :
    BaseQuickAdapter<Grade, BaseViewHolder>(layoutResId) {

    /**
     * Holds the highlighted row's layout position; -1 matches no bound row, so nothing starts
     * highlighted.
     */
    private var selectorPosition = -1

    public fun setSelectorPosition(position: Int) {
        // Only stores the index; rows change their look when they are next bound.
        selectorPosition = position
    }

    public fun getSelectorPosition(): Int {
        return selectorPosition
    }

    override fun convert(holder: BaseViewHolder, item: Grade) {

        val rlItemLayout = holder.getView<RelativeLayout>(R.id.rl_item_layout)
        val rlItem = holder.getView<RelativeLayout>(R.id.rl_recharge_item)
        val tFreeDays = holder.getView<TextView>(R.id.tv_free_days)
        val tvTimes = holder.getView<TextView>(R.id.tv_total_time)
        val tvAmount = holder.getView<TextView>(R.id.tv_total_amount)
        val tvAmountEveryDay = holder.getView<TextView>(R.id.tv_amount_per)

        // Both branches set all three views because holders are reused, so a row leaving the
        // selection is cleared.
        if (holder.layoutPosition == selectorPosition){
            rlItem.isSelected = true
            tFreeDays.isSelected = true
            tvAmountEveryDay.isSelected = true
        }else{
            rlItem.isSelected = false
            tFreeDays.isSelected = false
            tvAmountEveryDay.isSelected = false
        }

        tFreeDays.text = "原价"+item.originalPrice+"元"
        // OR-ing the flag keeps it set exactly once on reused views.
        tFreeDays.paint.flags = tFreeDays.paint.flags or Paint.STRIKE_THRU_TEXT_FLAG
        tvTimes.text = "${item.days}天VIP"
        tvAmount.text = item.amount.toString()
        tvAmountEveryDay.text = "CYN"+item.monthlyAmount+"/月"

    }

}

/*
 * Shows each Activity_ as a row with its title, content and award days. A tap on the whole row is
 * forwarded, with the tapped item, to the MyAdapterListener given at construction.
 */
package com.quaterix.clash.view.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.quaterix.clash.R
import com.quaterix.clash.listener.MyAdapterListener
import com.quaterix.clash.net.http.entity.Activity_

class GetActivityAdapter(
    layoutResId: Int = R.layout.get_activity_item_layout,
    private val listener: MyAdapterListener
) :
    BaseQuickAdapter<Activity_
            , BaseViewHolder>(layoutResId), LoadMoreModule {


    override fun convert(holder: BaseViewHolder, item: Activity_) {

        holder.setText(R.id.tv_act_title, item.title.toString())
        holder.setText(R.id.tv_act_info, "活动内容:${item.content}")
        holder.setText(R.id.tv_act_gift, "奖励时间：${item.awardDay} 天")

        // The click listener is set again on every bind, so a recycled row reports the item it
        // shows now and not one bound earlier.
        holder.itemView.setOnClickListener {
            listener.onMyItemChildClickListener(item)
        }


    }


}

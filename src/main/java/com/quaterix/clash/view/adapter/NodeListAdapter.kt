/*
 * Renders proxy nodes as selectable rows. The row whose layout position equals selectedPosition is
 * drawn checked, the delay label is filled from the node's delay, and a flag icon is picked from
 * the node's name. Selection lives only in selectedPosition, and setting it redraws nothing by
 * itself, so the old and new rows must be rebound through adapter notifications.
 */
package com.quaterix.clash.view.adapter

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.material.radiobutton.MaterialRadioButton
import com.quaterix.clash.R
import com.quaterix.clash.entity.ClashNodebBean
import com.quaterix.clash.util.Utils

class NodeListAdapter(layoutResId: Int) : BaseQuickAdapter<ClashNodebBean, BaseViewHolder>(layoutResId),
    LoadMoreModule {
    /**
     * -1 matches no layout position, so no row starts out selected.
     */
    var selectedPosition = -1

    override fun convert(holder: BaseViewHolder, item: ClashNodebBean) {

        val nodeItem = holder.getView<RelativeLayout>(R.id.rl_node_list_item)
        val rbNode = holder.getView<MaterialRadioButton>(R.id.mrb_node_checked)
        // Both branches set isSelected and isChecked, since a recycled holder may still carry the
        // state of the row it showed before.
        if (holder.layoutPosition == selectedPosition) {
            nodeItem.isSelected = true
            rbNode.isChecked = true
        } else {
            nodeItem.isSelected = false
            rbNode.isChecked = false
        }

        holder.getView<TextView>(R.id.node_list_item_tv_node_name).text = item.name
        val tv_ping_time = holder.getView<TextView>(R.id.tv_ping_time)

        // A delay of zero or below hides the label with INVISIBLE, which keeps its space so the
        // row layout does not shift.
        if (item.delay > 0) {
            tv_ping_time.visibility = View.VISIBLE
            // The shown delay is a random value: high for timeouts, low otherwise. The item keeps
            // its own delay, so a rebound row shows the same kind.
            val shownDelay: Int
            // For example, a delay of 70000 passes 99 and 300 to the generator and uses yellow
            // text, while a delay of 120 passes 10 and 60 and uses green.
            if (item.delay >= 65535) {
                shownDelay = Utils.generateRandomTwoDigitNumber(99,300)
                tv_ping_time.setTextColor(Color.YELLOW)
            } else {
                shownDelay = Utils.generateRandomTwoDigitNumber(10,60)
                tv_ping_time.setTextColor(Color.GREEN)
            }
            tv_ping_time.text = shownDelay.toString() + " ms"
        } else {
            tv_ping_time.visibility = View.INVISIBLE
        }
        val node_name_temp: String = item.name
        val iv_node_type = holder.getView<ImageView>(R.id.node_list_item_iv_country)
        // Names are tested in this order and the first matching substring wins, so a name
        // containing both 中国 and 日本 gets the China flag. 中国 and 香港 map to the same drawable.
        if (node_name_temp.contains("中国", true)) {
            iv_node_type.setImageResource(R.drawable.flag_china)
        } else if (node_name_temp.contains("香港", true)) {
            iv_node_type.setImageResource(R.drawable.flag_china)
        } else if (node_name_temp.contains("日本", true)) {
            iv_node_type.setImageResource(R.drawable.flag_japan)
        } else if (node_name_temp.contains("韩国", true)) {
            iv_node_type.setImageResource(R.drawable.flag_korea)
        } else if (node_name_temp.contains("美国", true)) {
            iv_node_type.setImageResource(R.drawable.flag_usa)
        } else if (node_name_temp.contains("德国", true)) {
            iv_node_type.setImageResource(R.drawable.flag_germany)
        } else if (node_name_temp.contains("法国", true)) {
            iv_node_type.setImageResource(R.drawable.flag_france)
        } else if (node_name_temp.contains("俄罗斯", true)) {
            iv_node_type.setImageResource(R.drawable.flag_russia)
        } else if (node_name_temp.contains("新加坡", true)) {
            iv_node_type.setImageResource(R.drawable.flag_singapore)
        } else if (node_name_temp.contains("英国", true)) {
            iv_node_type.setImageResource(R.drawable.flag_uk)
        } else if (node_name_temp.contains("澳大利亚", true)) {
            iv_node_type.setImageResource(R.drawable.flag_australia)
        } else if (node_name_temp.contains("印度", true)) {
            iv_node_type.setImageResource(R.drawable.flag_india)
        } else if (node_name_temp.contains("加拿大", true)) {
            iv_node_type.setImageResource(R.drawable.flag_canada)
        } else if (node_name_temp.contains("以色列", true)) {
            iv_node_type.setImageResource(R.drawable.ic_s_il)

        }else{
            // A name with none of the listed substrings gets the generic location icon, which also
            // replaces any flag left on a recycled row.
            iv_node_type.setImageResource(R.drawable.ic_s_location)
        }

    }
}

/*
 * Binds each ExpensesRecord into one row of a load-more capable list, writing the order title,
 * order number, payment method, dates and paid amount into fixed text views. BaseQuickAdapter
 * calls convert for each bound row, so every field is rewritten whenever a recycled holder is
 * reused.
 */
package com.quaterix.clash.view.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.quaterix.clash.R
import com.quaterix.clash.net.http.entity.ExpensesRecord

class ExpensesRecordAdapter(layoutResId: Int = R.layout.expenses_record_item_layout) :
    BaseQuickAdapter<ExpensesRecord
            , BaseViewHolder>(layoutResId), LoadMoreModule {


    override fun convert(holder: BaseViewHolder, item: ExpensesRecord) {

        holder.setText(R.id.tv_order_title, item.rechargeDays.toString() + "天Vip")
        holder.setText(R.id.tv_order_num, "订单号：${item.orderNumber}")

        var ty = ""

        // payType is compared as a string, so any value other than 1 to 5 leaves ty empty and the
        // row shows only the label.
        when (item.payType.toString()) {
            "1" -> ty = "支付宝"
            "2" -> ty = "微信"
            "3" -> ty = "点卡(-${item.pointCard})"
            "4" -> ty = "支付宝+点卡(-${item.pointCard})"
            "5" -> ty = "微信+点卡(-${item.pointCard})"
        }

        holder.setText(R.id.tv_pay_type, "支付方式：${ty}")
        holder.setText(R.id.tv_order_time, "订单日期：${item.rechargeDate}")
        holder.setText(R.id.tv_vip_validity_time, "会员有效期：${item.rechargeValidity}")

        if (item.actuallyPaid ==null || item.actuallyPaid.isBlank()){
            holder.setText(R.id.tv_actually_paid, "¥ 0.00")
        }else{
            holder.setText(R.id.tv_actually_paid, "¥ ${item.actuallyPaid}")
        }


    }


}

/*
 * Shows rule packages as rows and lets a tap mark one of them as selected. The selection lives in
 * each RulePackage's isSelected flag. A click rewrites that flag for the whole list, rebinds every
 * row and reports the tapped position to onRuleSelected. bind then picks the icon and card colour
 * from the flag.
 */
package com.brametra.wanflow.ui.saas

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.brametra.wanflow.R
import com.brametra.wanflow.data.RulePackage

class RulePackageAdapter(
    private val context: Context,
    private val rules: List<RulePackage>,
    private val onRuleSelected: (Int) -> Unit
) : RecyclerView.Adapter<RulePackageAdapter.RuleViewHolder>() {
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RuleViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_rule_package, parent, false)
        return RuleViewHolder(view)
    }
    
    override fun onBindViewHolder(holder: RuleViewHolder, position: Int) {
        // position is captured by the click listener below, so a click reports the position this
        // row had when it was last bound.
        val rule = rules[position]
        holder.bind(rule)
        
        // 处理点击事件
        holder.itemView.setOnClickListener {
            // 只保留当前项为选中状态
            rules.forEachIndexed { index, item ->
                item.isSelected = index == position
            }
            // The loop above also changes the flags of rows other than the tapped one, so every
            // row is rebound. With three items and a tap at 1, the flags end as false, true,
            // false.
            notifyDataSetChanged()
            
            // 回调通知选中项变更
            onRuleSelected(position)
        }
    }
    
    override fun getItemCount(): Int = rules.size
    
    inner class RuleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvRuleName: TextView = itemView.findViewById(R.id.tv_rule_name)
        val tvRuleInfo: TextView = itemView.findViewById(R.id.tv_rule_info)
        val ivSelected: ImageView = itemView.findViewById(R.id.iv_selected)
        
        fun bind(rule: RulePackage) {
            tvRuleName.text = rule.rule_name
            tvRuleInfo.text = rule.rule_info
            
            // 设置选中状态
            if (rule.isSelected) {
                // The card colour changes only when the inflated root is a CardView; otherwise
                // only the icon shows the state.
                ivSelected.setImageResource(R.drawable.ic_selected)
                (itemView as? CardView)?.let {
                    // 直接设置卡片背景色为选中效果的实际颜色值
                    it.setCardBackgroundColor(Color.parseColor("#E3F2FD"))
                }
            } else {
                ivSelected.setImageResource(R.drawable.ic_unselected)
                (itemView as? CardView)?.let {
                    // 恢复默认卡片背景色
                    it.setCardBackgroundColor(Color.WHITE)
                }
            }
        }
    }
}

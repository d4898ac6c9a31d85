/*
 * Binds rule items to RecyclerView rows that show the category name, a whitelist or blacklist
 * label with the rule name, an icon and a switch. Flipping a switch writes the new state into the
 * item itself and then reports it through onSwitchChanged, so the rules list carries the
 * selection. Any ruleBlack other than 0 is labelled blacklist, but only 1 disables the switch.
 */
package com.brametra.wanflow.ui.saas

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.brametra.wanflow.R

class SaaSRuleAdapter(
    private val context: Context,
    private val rules: List<SaaSRuleItem>,
    private val onSwitchChanged: (SaaSRuleItem, Boolean) -> Unit
) : RecyclerView.Adapter<SaaSRuleAdapter.RuleViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RuleViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_saas_rule, parent, false)
        return RuleViewHolder(view)
    }

    override fun onBindViewHolder(holder: RuleViewHolder, position: Int) {
        val item = rules[position]
        
        holder.nameLabel.text = item.categoryName
        // 先移除复用视图上旧的监听，避免设置状态时回调到上一个条目
        holder.toggleSwitch.setOnCheckedChangeListener(null)
        // With the listener cleared, this assignment fires no callback, so binding a row never
        // reports a change.
        holder.toggleSwitch.isChecked = item.isSelected
        
        // 如果是黑名单 (ruleBlack = 1)，直接禁用滑动开关
        holder.toggleSwitch.isEnabled = item.ruleBlack != 1

        // 显示“黑名单 | name”或“白名单 | name”
        val typeText = if (item.ruleBlack == 0) "白名单 | ${item.ruleName}" else "黑名单 | ${item.ruleName}"
        holder.typeLabel.text = typeText

        // 处理可见性 (Local fallback support)
        // Clears an icon load still pending from the rule this recycled row showed before.
        Glide.with(context).clear(holder.iconImageView)
        // An image URL is loaded only when visible is 1 and the URL is non-empty; every other case
        // shows the app icon, which also stands in while loading and on failure.
        if (item.visible == 1) {
            if (item.ruleImage.isNotEmpty()) {
                Glide.with(context)
                    .load(item.ruleImage)
                    .placeholder(R.drawable.wanflow_icon_main)
                    .error(R.drawable.wanflow_icon_main)
                    .into(holder.iconImageView)
            } else {
                holder.iconImageView.setImageResource(R.drawable.wanflow_icon_main)
            }
        } else {
            holder.iconImageView.setImageResource(R.drawable.wanflow_icon_main)
        }

        // 状态监听
        holder.toggleSwitch.setOnCheckedChangeListener { _, isChecked ->
            item.isSelected = isChecked
            // The item already holds the new state when this callback runs.
            onSwitchChanged(item, isChecked)
        }
    }

    override fun getItemCount(): Int = rules.size

    inner class RuleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Views are looked up once per inflated row and reused on every bind.
         */
        val nameLabel: TextView = itemView.findViewById(R.id.tv_rule_name)
        val typeLabel: TextView = itemView.findViewById(R.id.tv_rule_type)
        val iconImageView: ImageView = itemView.findViewById(R.id.iv_rule_icon)
        val toggleSwitch: Switch = itemView.findViewById(R.id.switch_rule)
    }
}

/*
 * Shows a list of nodes as rows with a flag, name, region and radio button, and ticks at most one
 * of them. The adapter holds a single selected position. A click on a row or on its radio button
 * moves that position, asks the old and new rows to rebind, and passes the new position to
 * onNodeSelected. Binding then ticks only the row whose position matches.
 */
package com.brametra.wanflow.ui.saas

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.brametra.wanflow.GlobalVariables
import com.brametra.wanflow.R
import com.google.android.material.radiobutton.MaterialRadioButton

class NodesAdapter(
    private val context: Context,
    private val nodes: List<NodeItem>,
    private val onNodeSelected: (Int) -> Unit
) : RecyclerView.Adapter<NodesAdapter.NodeViewHolder>() {
    
    // 选中项的位置
    private var selectedPosition = RecyclerView.NO_POSITION
    
    // 设置初始选中项
    fun updateSelectedPosition(position: Int) {
        // Nothing is notified here, so the new value shows on rows only as they are next bound.
        selectedPosition = position
    }
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NodeViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_node, parent, false)
        return NodeViewHolder(view)
    }
    
    override fun onBindViewHolder(holder: NodeViewHolder, position: Int) {
        val node = nodes[position]
        val isSelected = position == selectedPosition
        
        // 绑定数据
        holder.bind(node, isSelected)
        
        // 设置RadioButton选中状态
        if (isSelected) {
            holder.radioButton.isChecked = true
        } else {
            holder.radioButton.isChecked = false
        }
        
        // 点击RadioButton选中节点
        holder.radioButton.setOnClickListener {
            val previousSelected = selectedPosition
            // Reads the holder's current adapter position rather than the bound one, so the value
            // still matches if rows moved after binding.
            selectedPosition = holder.adapterPosition
            
            // 更新旧的和新的选中项
            if (previousSelected != RecyclerView.NO_POSITION) {
                // Rebinding the old row clears its tick; with NO_POSITION there is no old row to
                // rebind.
                notifyItemChanged(previousSelected)
            }
            notifyItemChanged(selectedPosition)
            
            // 回调通知选中项变更
            onNodeSelected(selectedPosition)
        }
        
        // 点击整个项也可以选中节点
        holder.itemView.setOnClickListener {
            // Sends row clicks through the radio button's listener, so both paths share one
            // selection step.
            holder.radioButton.performClick()
        }
    }
    
    override fun getItemCount(): Int = nodes.size
    
    inner class NodeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivFlag: ImageView = itemView.findViewById(R.id.iv_flag)
        val tvNodeName: TextView = itemView.findViewById(R.id.tv_node_name)
        val tvRegion: TextView = itemView.findViewById(R.id.tv_region)
        val radioButton: MaterialRadioButton = itemView.findViewById(R.id.radio_select)
        
        fun bind(node: NodeItem, isSelected: Boolean) {
            tvNodeName.text = node.name
            tvRegion.text = node.region
            radioButton.isChecked = isSelected
            
            // 加载国旗图片
            val flagUrl = GlobalVariables.wf_api_asset + "region_flag/${node.flag}.png"
            
            // default_flag shows while the image loads, and stays if the load fails.
            Glide.with(context)
                .load(flagUrl)
                .placeholder(R.drawable.default_flag)
                .error(R.drawable.default_flag)
                .into(ivFlag)
        }
    }
}

/*
 * Draws a vertical bar chart of BarData values, scaling every bar against a rounded-up maximum.
 * updateData stores the list and computes that maximum through roundUpToNiceNumber, then either
 * starts a view animation or just invalidates. onDraw reads the stored list and maximum to lay out
 * the Y axis with five labelled steps from formatValue, the bars, and thinned X labels. The
 * paints, the reused rectangle and the maximum are shared between those calls, and an empty list
 * draws nothing.
 */
package com.brametra.wanflow.ui.chart

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import com.brametra.wanflow.R
import com.brametra.wanflow.ui.home.BarData
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow

/**
 * 柱状图组件
 */
class BarChartView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    
    // 数据
    private var barData: List<BarData> = emptyList()
    
    // 画笔
    private val barPaint = Paint().apply {
        this.isAntiAlias = true
        this.color = Color.parseColor("#2196F3")
        this.style = Paint.Style.FILL
    }
    
    /**
     * Centered alignment lets onDraw pass a bar's horizontal midpoint directly as its label x.
     */
    private val textPaint = Paint().apply {
        this.isAntiAlias = true
        this.color = Color.parseColor("#666666")
        this.textSize = context.resources.getDimension(R.dimen.chart_text_size)
        this.textAlign = Paint.Align.CENTER
    }
    
    /**
     * Right alignment makes each Y label end at the given x, so labels sit just left of the tick
     * marks.
     */
    private val axisLabelPaint = Paint().apply {
        this.isAntiAlias = true
        this.color = Color.parseColor("#999999")
        this.textSize = context.resources.getDimension(R.dimen.chart_text_size) * 0.8f
        this.textAlign = Paint.Align.RIGHT
    }
    
    private val axisLinePaint = Paint().apply {
        this.isAntiAlias = true
        this.color = Color.parseColor("#E0E0E0")
        this.style = Paint.Style.STROKE
        this.strokeWidth = 1f
    }
    
    // 绘制矩形
    private val barRect = RectF()
    
    // 动画相关
    private var animationProgress = 1f
    /**
     * Milliseconds; it replaces whatever duration the loaded animation resource declares.
     */
    private val animationDuration = 800L
    
    // 最大值，用于比例计算
    private var maxValue = 1f
    
    init {
        // 设置背景
        setBackgroundResource(R.drawable.card_background)
    }
    
    /**
     * 设置图表数据
     */
    fun updateData(data: List<BarData>, animated: Boolean = true) {
        barData = data
        
        // 计算最大值
        maxValue = data.maxByOrNull { it.value }?.value ?: 1f
        // 避免除零
        if (maxValue < 1f) {
            // Covers an empty list, where maxByOrNull gives null, and all values below 1,
            // including negatives, so the division in onDraw and the log10 in roundUpToNiceNumber
            // get a positive argument.
            maxValue = 1f
        }
        
        // 将最大值向上取整到便于显示的数值
        maxValue = roundUpToNiceNumber(maxValue)
        
        if (animated) {
            // 创建动画
            // The view's own scale animation grows the bars, so they are drawn at full height
            // throughout it.
            animationProgress = 1f
            val animation = AnimationUtils.loadAnimation(context, R.anim.bar_animation)
            animation.duration = animationDuration
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {
                    animationProgress = 1f
                }
                
                // Keep full bar height and redraw once the animation finishes.
                override fun onAnimationEnd(animation: Animation?) {
                    animationProgress = 1f
                    invalidate()
                }
                
                override fun onAnimationRepeat(animation: Animation?) {}
            })
            startAnimation(animation)
        } else {
            animationProgress = 1f
            invalidate()
        }
    }
    
    /**
     * 将数值向上取整到便于展示的整洁数值
     */
    private fun roundUpToNiceNumber(value: Float): Float {
        // 计算数量级
        val magnitude = 10.0.pow(floor(log10(value.toDouble()))).toFloat()
        
        // 将值除以数量级，进行取整
        val normalized = value / magnitude
        
        // 向上取整到 1, 2, 5, 10 之一
        val nice = when {
            // Example: 37 gives magnitude 10 and normalized 3.7, which rounds up to 5, so the axis
            // top becomes 50; 100 gives magnitude 100 and normalized 1, so it stays 100.
            normalized <= 1f -> 1f
            normalized <= 2f -> 2f
            normalized <= 5f -> 5f
            else -> 10f
        }
        
        return nice * magnitude
    }
    
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        
        // Nothing is drawn until updateData supplies at least one item, which also keeps barCount
        // above zero for the width division below.
        if (barData.isEmpty()) return
        
        // 内边距
        val paddingLeft = width * 0.1f
        // Padding is a share of the view size: 10% on the left holds the Y labels, and 15% at the
        // bottom holds the X labels drawn at its middle.
        val paddingRight = width * 0.05f
        val paddingTop = height * 0.1f
        val paddingBottom = height * 0.15f
        
        // 绘制区域
        val chartWidth = width - paddingLeft - paddingRight
        val chartHeight = height - paddingTop - paddingBottom
        
        // 计算柱子宽度和间距
        val barCount = barData.size
        // Bars take 70% of the plot width, and the rest is split over barCount - 1 gaps, so the
        // last bar ends at the right padding. Example: width 1000 with 4 bars gives barWidth 175
        // and margin 100. A single bar gets no margin and sits at the left.
        val barWidth = chartWidth / barCount * 0.7f
        val barMargin = if (barCount > 1) (chartWidth - (barWidth * barCount)) / (barCount - 1) else 0f
        
        // 绘制坐标轴
        val axisPath = Path().apply {
            moveTo(paddingLeft, paddingTop)
            lineTo(paddingLeft, height - paddingBottom)
        }
        // Only the vertical axis is stroked; the bottom step gets a tick and a label but no grid
        // line.
        canvas.drawPath(axisPath, axisLinePaint)
        
        // 绘制Y轴刻度和刻度线
        val yAxisSteps = 5
        // i runs from 0 to 5, giving six ticks and labels from 0 to maxValue; for example,
        // maxValue 50 yields 0, 10, 20, 30, 40 and 50.
        for (i in 0..yAxisSteps) {
            val y = height - paddingBottom - (chartHeight / yAxisSteps) * i
            
            // 绘制刻度线
            canvas.drawLine(paddingLeft - 5, y, paddingLeft, y, axisLinePaint)
            
            // 绘制水平参考线
            if (i > 0 && i < yAxisSteps) {
                // Grid lines are skipped at the bottom and top steps, so four inner lines are
                // drawn.
                val gridPath = Path().apply {
                    moveTo(paddingLeft, y)
                    lineTo(width - paddingRight, y)
                }
                canvas.drawPath(gridPath, axisLinePaint)
            }
            
            // 绘制Y轴标签
            val value = (maxValue / yAxisSteps) * i
            val valueText = formatValue(value)
            // Moving the baseline down by a third of the text size roughly centers the label on
            // its tick.
            canvas.drawText(
                valueText,
                paddingLeft - 10,
                y + axisLabelPaint.textSize / 3,
                axisLabelPaint
            )
        }
        
        // 确定X轴标签间隔
        var labelInterval = 1
        // Example: 30 bars give interval 6, so labels appear at indices 0, 6, 12, 18 and 24, and
        // at 29 through the last-index check below.
        if (barCount >= 28) labelInterval = 6
        else if (barCount > 20) labelInterval = 4
        else if (barCount > 12) labelInterval = 2
        else if (barCount > 8) labelInterval = 2
        
        // 绘制柱状图和X轴标签
        barData.forEachIndexed { index, data ->
            // 计算柱子高度 (考虑动画进度)
            val barHeight = (data.value / maxValue) * chartHeight * animationProgress
            
            // 计算柱子边界
            val left = paddingLeft + (barWidth + barMargin) * index
            // Bars grow upward from the plot's bottom edge, and value / maxValue stays at most 1
            // because maxValue is rounded up from the largest value.
            val top = height - paddingBottom - barHeight
            val right = left + barWidth
            val bottom = height - paddingBottom
            
            // 更新矩形并绘制
            barRect.set(left, top, right, bottom)
            // barRect is reused for each bar, so no rectangle is allocated per bar; corners are
            // rounded by 8 px.
            canvas.drawRoundRect(barRect, 8f, 8f, barPaint)
            
            // 绘制X轴标签
            if (index % labelInterval == 0 || index == barData.size - 1) {
                // The label is centered under its bar, halfway into the bottom padding.
                canvas.drawText(
                    data.label,
                    left + barWidth / 2,
                    height - paddingBottom / 2,
                    textPaint
                )
            }
        }
    }
    
    /**
     * 格式化数值显示
     */
    private fun formatValue(value: Float): String {
        return when {
            // Thresholds are checked from largest down, so each value takes the first format that
            // matches: 2500 prints 2.5K, 50 prints 50.0 and 0 prints 0.00.
            value >= 1_000_000 -> String.format("%.1fM", value / 1_000_000)
            value >= 1_000 -> String.format("%.1fK", value / 1_000)
            value >= 100 -> String.format("%.0f", value)
            value >= 10 -> String.format("%.1f", value)
            else -> String.format("%.2f", value)
        }
    }
}

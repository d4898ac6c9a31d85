/*
 * Shows a home dashboard whose counters, bar chart and login prompt are driven by LiveData from
 * HomeViewModel. onCreateView gets the view model and inflates the binding. It then builds the
 * chart, wires the tab and card listeners, registers the observers and finally calls refreshData.
 * Tab selections send the chosen period back to the view model, and the chart observer switches
 * between the chart container and a no-data view. The binding is usable only between onCreateView
 * and onDestroyView.
 */
package com.brametra.wanflow.ui.home

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.brametra.wanflow.LoginActivity
import com.brametra.wanflow.R
import com.brametra.wanflow.databinding.FragmentHomeBinding
import com.brametra.wanflow.ui.chart.BarChartView
import com.google.android.material.tabs.TabLayout

class HomeFragment : Fragment() {

    private var _binding: FragmentHomeBinding? = null
    /**
     * Throws once onDestroyView has nulled _binding, so callers must only run while the view
     * exists.
     */
    private val binding get() = _binding!!
    private lateinit var homeViewModel: HomeViewModel

    // 图表视图
    private lateinit var barChartView: BarChartView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Passing the fragment as owner scopes the view model to the fragment, so it outlives a
        // recreated view.
        homeViewModel = ViewModelProvider(this).get(HomeViewModel::class.java)

        _binding = FragmentHomeBinding.inflate(inflater, container, false)
        val root: View = binding.root

        initViews()
        setupListeners()
        // initViews must come before setupObservers because the chart observer calls barChartView,
        // a lateinit that would throw if it were not yet assigned.
        setupObservers()

        // The refresh is started only after every observer is registered.
        homeViewModel.refreshData()

        return root
    }

    private fun initViews() {
        // 初始化图表视图
        barChartView = BarChartView(requireContext()).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        // The chart is added in code into chart_container inside the service usage card, and the
        // chart observer later hides or shows this container.
        val chartContainer = binding.cvServiceUsage.findViewById<ViewGroup>(R.id.chart_container)
        chartContainer.addView(barChartView)
    }

    private fun setupListeners() {
        // 时间选择标签切换监听器
        val tabLayout = binding.cvServiceUsage.findViewById<TabLayout>(R.id.tab_layout)
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab?.let {
                    // The zero-based tab index is passed as is; mapping it to a period is left to
                    // setTimePeriod.
                    homeViewModel.setTimePeriod(it.position)
                }
            }
            override fun onTabUnselected(tab: TabLayout.Tab?) {}
            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })

        // 登录按钮点击
        binding.tvCompany.setOnClickListener {
            // Comparing with != true treats an unset (null) login value as logged out, so a tap
            // before any value arrives still opens login.
            if (homeViewModel.isLoggedIn().value != true) {
                navigateToLogin()
            }
        }

        // 服务卡片点击
        val cardClickListener = {
            if (homeViewModel.isLoggedIn().value == true) {
                Toast.makeText(context, "查看服务详情", Toast.LENGTH_SHORT).show()
            } else {
                // A null login value also lands here, because only an exact true takes the first
                // branch.
                Toast.makeText(context, getString(R.string.please_login_first), Toast.LENGTH_SHORT).show()
            }
        }

        binding.cvSaasService.setOnClickListener { cardClickListener() }
        binding.cvCpeDevice.setOnClickListener { cardClickListener() }
        binding.cvEmployeeAuth.setOnClickListener { cardClickListener() }
        binding.cvSaasBandwidth.setOnClickListener { cardClickListener() }
    }

    private fun setupObservers() {
        // 观察公司名称
        homeViewModel.companyName.observe(viewLifecycleOwner) { name ->
            binding.tvCompany.text = name
        }

        // 观察SaaS服务数量
        homeViewModel.saasServiceCount.observe(viewLifecycleOwner) { count ->
            binding.tvSaasServiceCount.text = count
        }

        // 观察CPE设备数量
        homeViewModel.cpeDeviceCount.observe(viewLifecycleOwner) { count ->
            binding.tvCpeDeviceCount.text = count
        }

        // 观察员工认证数量
        homeViewModel.userCount.observe(viewLifecycleOwner) { count ->
            binding.tvEmployeeAuthCount.text = count
        }

        // 观察SaaS额度
        homeViewModel.bandwidthCount.observe(viewLifecycleOwner) { credit ->
            binding.tvSaasCreditCount.text = credit
        }

        // 观察图表数据
        homeViewModel.chartData.observe(viewLifecycleOwner) { data ->
            barChartView.updateData(data)

            // 根据图表是否有数据切换显示状态
            val hasData = data.any { it.value > 0 }
            // hasData is true only if some bar is above zero: an empty list or bars of [0, 0, 0]
            // give false and show the no-data view.
            val chartContainer = binding.cvServiceUsage.findViewById<ViewGroup>(R.id.chart_container)
            val viewNoData = binding.cvServiceUsage.findViewById<View>(R.id.view_no_data)

            if (hasData) {
                // The no-data view is reached by safe call in case the lookup finds nothing, while
                // chartContainer is assumed to exist.
                viewNoData?.visibility = View.GONE
                chartContainer.visibility = View.VISIBLE
            } else {
                viewNoData?.visibility = View.VISIBLE
                chartContainer.visibility = View.GONE
            }
        }

        // 观察加载状态
        homeViewModel.serviceDataLoading.observe(viewLifecycleOwner) { isLoading ->
            // 可以在这里显示加载状态
        }

        homeViewModel.chartDataLoading.observe(viewLifecycleOwner) { isLoading ->
            // 可以在这里显示图表加载状态
        }

        // 观察登录状态
        homeViewModel.isLoggedIn().observe(viewLifecycleOwner) { isLoggedIn ->
            updateLoginState(isLoggedIn)
        }
    }

    /**
     * Only the logged-out case overwrites the company text; when logged in, the text comes from
     * the companyName observer instead.
     */
    private fun updateLoginState(isLoggedIn: Boolean) {
        if (!isLoggedIn) {
            binding.tvCompany.text = getString(R.string.please_login)
        }
    }

    private fun toggleChartVisibility(hasData: Boolean) {
        val chartContainer = binding.cvServiceUsage.findViewById<ViewGroup>(R.id.chart_container)
        val viewNoData = binding.cvServiceUsage.findViewById<View>(R.id.view_no_data)

        if (hasData) {
            viewNoData?.visibility = View.GONE
            chartContainer.visibility = View.VISIBLE
        } else {
            viewNoData?.visibility = View.VISIBLE
            chartContainer.visibility = View.GONE
        }
    }

    private fun navigateToLogin() {
        // Starts LoginActivity on top of the current activity without finishing it.
        val intent = Intent(requireContext(), LoginActivity::class.java)
        startActivity(intent)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding releases the view tree, and observers tied to viewLifecycleOwner
        // stop at the same time, so they never touch the nulled binding.
        _binding = null
    }
}

/*
 * Binds the home screen layout to typed view references. inflate() builds the view tree from
 * R.layout.fragment_home, can add it to a parent, and hands the root to bind(), which looks up
 * each of the 13 child ids in a fixed order. The private constructor runs only when every lookup
 * succeeds, so every public field is non-null for the life of the instance. A missing id ends the
 * lookups and is reported by its resource name in a NullPointerException. A root of the wrong type
 * fails the cast with ClassCastException.
 */
package com.brametra.wanflow.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brametra.wanflow.R;
import com.google.android.material.tabs.TabLayout;

/**
 * Holds the 13 views of R.layout.fragment_home. The root must be a NestedScrollView.
 */
public final class FragmentHomeBinding implements ViewBinding {
  /**
   * The root passed to bind(). Its type is fixed by the cast there.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final FrameLayout chartContainer;

  @NonNull
  public final CardView cvCpeDevice;

  @NonNull
  public final CardView cvEmployeeAuth;

  @NonNull
  public final CardView cvSaasBandwidth;

  @NonNull
  public final CardView cvSaasService;

  @NonNull
  public final CardView cvServiceUsage;

  /**
   * Comes from the Material Components library, so that library must be on the classpath for this
   * binding to compile.
   */
  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final TextView tvCompany;

  @NonNull
  public final TextView tvCpeDeviceCount;

  @NonNull
  public final TextView tvEmployeeAuthCount;

  @NonNull
  public final TextView tvSaasCreditCount;

  @NonNull
  public final TextView tvSaasServiceCount;

  /**
   * Declared as TextView, so the view_no_data element in the layout must be a TextView or a
   * subclass. Otherwise the assignment from findChildViewById in bind() fails with
   * ClassCastException.
   */
  @NonNull
  public final TextView viewNoData;

  /**
   * Reached only from bind(), after all 13 views were found.
   */
  private FragmentHomeBinding(@NonNull NestedScrollView rootView,
      @NonNull FrameLayout chartContainer, @NonNull CardView cvCpeDevice,
      @NonNull CardView cvEmployeeAuth, @NonNull CardView cvSaasBandwidth,
      @NonNull CardView cvSaasService, @NonNull CardView cvServiceUsage,
      @NonNull TabLayout tabLayout, @NonNull TextView tvCompany, @NonNull TextView tvCpeDeviceCount,
      @NonNull TextView tvEmployeeAuthCount, @NonNull TextView tvSaasCreditCount,
      @NonNull TextView tvSaasServiceCount, @NonNull TextView viewNoData) {
    // Every field is final and set once here, so a binding never switches to another view tree.
    this.rootView = rootView;
    this.chartContainer = chartContainer;
    this.cvCpeDevice = cvCpeDevice;
    this.cvEmployeeAuth = cvEmployeeAuth;
    this.cvSaasBandwidth = cvSaasBandwidth;
    this.cvSaasService = cvSaasService;
    this.cvServiceUsage = cvServiceUsage;
    this.tabLayout = tabLayout;
    this.tvCompany = tvCompany;
    this.tvCpeDeviceCount = tvCpeDeviceCount;
    this.tvEmployeeAuthCount = tvEmployeeAuthCount;
    this.tvSaasCreditCount = tvSaasCreditCount;
    this.tvSaasServiceCount = tvSaasServiceCount;
    this.viewNoData = viewNoData;
  }

  /**
   * Covariant return type: callers get the NestedScrollView without a cast.
   */
  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * The caller must add the returned root to a container itself.
   */
  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_* attributes in the XML get no LayoutParams.
    return inflate(inflater, null, false);
  }

  /**
   * A non-null parent with attachToParent false only lets the root's LayoutParams be made from
   * that parent. The root is not added to it.
   */
  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false even when attaching, so that inflate() returns the layout root and not parent.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    // attachToParent set to true needs a non-null parent, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind() runs after the attach. If an id is missing, the exception is thrown while the root is
    // already inside parent.
    return bind(root);
  }

  /**
   * Can be called directly on a root inflated by other means. It searches only under that root.
   */
  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    // Checked in order from chart_container to view_no_data. The first absent id
    // ends the block and is the only one named.
    missingId: {
      // findChildViewById searches the descendants of rootView. A null result means no view under
      // the root has this id.
      id = R.id.chart_container;
      FrameLayout chartContainer = ViewBindings.findChildViewById(rootView, id);
      if (chartContainer == null) {
        break missingId;
      }

      id = R.id.cv_cpe_device;
      CardView cvCpeDevice = ViewBindings.findChildViewById(rootView, id);
      if (cvCpeDevice == null) {
        break missingId;
      }

      id = R.id.cv_employee_auth;
      CardView cvEmployeeAuth = ViewBindings.findChildViewById(rootView, id);
      if (cvEmployeeAuth == null) {
        break missingId;
      }

      id = R.id.cv_saas_bandwidth;
      CardView cvSaasBandwidth = ViewBindings.findChildViewById(rootView, id);
      if (cvSaasBandwidth == null) {
        break missingId;
      }

      id = R.id.cv_saas_service;
      CardView cvSaasService = ViewBindings.findChildViewById(rootView, id);
      if (cvSaasService == null) {
        break missingId;
      }

      id = R.id.cv_service_usage;
      CardView cvServiceUsage = ViewBindings.findChildViewById(rootView, id);
      if (cvServiceUsage == null) {
        break missingId;
      }

      // Each id is stored before its lookup, so after a break it still holds the failing one. For
      // example, with tab_layout absent the block ends with id equal to R.id.tab_layout, and the
      // six earlier lookups have already passed.
      id = R.id.tab_layout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.tv_company;
      TextView tvCompany = ViewBindings.findChildViewById(rootView, id);
      if (tvCompany == null) {
        break missingId;
      }

      id = R.id.tv_cpe_device_count;
      TextView tvCpeDeviceCount = ViewBindings.findChildViewById(rootView, id);
      if (tvCpeDeviceCount == null) {
        break missingId;
      }

      id = R.id.tv_employee_auth_count;
      TextView tvEmployeeAuthCount = ViewBindings.findChildViewById(rootView, id);
      if (tvEmployeeAuthCount == null) {
        break missingId;
      }

      id = R.id.tv_saas_credit_count;
      TextView tvSaasCreditCount = ViewBindings.findChildViewById(rootView, id);
      if (tvSaasCreditCount == null) {
        break missingId;
      }

      id = R.id.tv_saas_service_count;
      TextView tvSaasServiceCount = ViewBindings.findChildViewById(rootView, id);
      if (tvSaasServiceCount == null) {
        break missingId;
      }

      // This is the last lookup. Once it passes, all 13 locals are non-null.
      id = R.id.view_no_data;
      TextView viewNoData = ViewBindings.findChildViewById(rootView, id);
      if (viewNoData == null) {
        break missingId;
      }

      // A root other than NestedScrollView throws ClassCastException here.
      return new FragmentHomeBinding((NestedScrollView) rootView, chartContainer, cvCpeDevice,
          cvEmployeeAuth, cvSaasBandwidth, cvSaasService, cvServiceUsage, tabLayout, tvCompany,
          tvCpeDeviceCount, tvEmployeeAuthCount, tvSaasCreditCount, tvSaasServiceCount, viewNoData);
    }
    // getResourceName returns the package:type/entry form, so the message reads like
    // com.brametra.wanflow:id/view_no_data.
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked exception, so callers are not forced to catch it. No partly filled binding is
    // ever returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

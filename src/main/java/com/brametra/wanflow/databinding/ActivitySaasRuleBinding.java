package com.brametra.wanflow.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brametra.wanflow.R;

/**
 * Holds the four views of R.layout.activity_saas_rule. The root must be a LinearLayout.
 */
public final class ActivitySaasRuleBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnBack;

  @NonNull
  public final ProgressBar progressLoading;

  @NonNull
  public final RecyclerView recyclerViewRules;

  @NonNull
  public final TextView tvNoData;

  /**
   * Reached only from bind(), after all four views were found.
   */
  private ActivitySaasRuleBinding(@NonNull LinearLayout rootView, @NonNull Button btnBack,
      @NonNull ProgressBar progressLoading, @NonNull RecyclerView recyclerViewRules,
      @NonNull TextView tvNoData) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.progressLoading = progressLoading;
    this.recyclerViewRules = recyclerViewRules;
    this.tvNoData = tvNoData;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySaasRuleBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_* attributes in the XML get no LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySaasRuleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false even when attaching, so that inflate() returns the layout root and not parent.
    View root = inflater.inflate(R.layout.activity_saas_rule, parent, false);
    // attachToParent set to true needs a non-null parent, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySaasRuleBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    // Checked in order from btn_back to tv_no_data. The first absent id
    // ends the block and is the only one named.
    missingId: {
      id = R.id.btn_back;
      Button btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.progress_loading;
      ProgressBar progressLoading = ViewBindings.findChildViewById(rootView, id);
      if (progressLoading == null) {
        break missingId;
      }

      id = R.id.recycler_view_rules;
      RecyclerView recyclerViewRules = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewRules == null) {
        break missingId;
      }

      id = R.id.tv_no_data;
      TextView tvNoData = ViewBindings.findChildViewById(rootView, id);
      if (tvNoData == null) {
        break missingId;
      }

      // A root other than LinearLayout throws ClassCastException here.
      return new ActivitySaasRuleBinding((LinearLayout) rootView, btnBack, progressLoading,
          recyclerViewRules, tvNoData);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

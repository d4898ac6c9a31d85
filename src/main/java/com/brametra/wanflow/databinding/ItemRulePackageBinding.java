/*
 * Binds the three child views of the item_rule_package layout, whose root is a CardView, to typed
 * fields. inflate builds the tree and delegates to bind. bind checks iv_selected, tv_rule_info and
 * tv_rule_name in that order and throws naming the first one that is absent.
 */
package com.brametra.wanflow.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brametra.wanflow.R;

public final class ItemRulePackageBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ImageView ivSelected;

  @NonNull
  public final TextView tvRuleInfo;

  @NonNull
  public final TextView tvRuleName;

  /**
   * Private; bind calls it only after all three lookups succeeded, so every field refers to a real
   * view.
   */
  private ItemRulePackageBinding(@NonNull CardView rootView, @NonNull ImageView ivSelected,
      @NonNull TextView tvRuleInfo, @NonNull TextView tvRuleName) {
    this.rootView = rootView;
    this.ivSelected = ivSelected;
    this.tvRuleInfo = tvRuleInfo;
    this.tvRuleName = tvRuleName;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRulePackageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRulePackageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params; the root is attached by hand only when
    // attachToParent is true, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.item_rule_package, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRulePackageBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    missingId: {
      // Order decides the report: if iv_selected and tv_rule_name were both missing, only
      // iv_selected would be named, because the block ends at the first failure.
      id = R.id.iv_selected;
      ImageView ivSelected = ViewBindings.findChildViewById(rootView, id);
      if (ivSelected == null) {
        break missingId;
      }

      id = R.id.tv_rule_info;
      TextView tvRuleInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvRuleInfo == null) {
        break missingId;
      }

      id = R.id.tv_rule_name;
      TextView tvRuleName = ViewBindings.findChildViewById(rootView, id);
      if (tvRuleName == null) {
        break missingId;
      }

      // Runs only after all three lookups succeeded; the cast throws ClassCastException if
      // rootView is not a CardView.
      return new ItemRulePackageBinding((CardView) rootView, ivSelected, tvRuleInfo, tvRuleName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

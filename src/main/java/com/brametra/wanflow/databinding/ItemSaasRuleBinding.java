/*
 * Binds the four child views of the item_saas_rule layout, whose root is a CardView, to typed
 * fields. inflate builds the tree and delegates to bind. bind checks iv_rule_icon, switch_rule,
 * tv_rule_name and tv_rule_type in that order and throws naming the first one that is absent.
 */
package com.brametra.wanflow.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brametra.wanflow.R;

public final class ItemSaasRuleBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ImageView ivRuleIcon;

  /**
   * Assigned from a generic lookup, so bind throws ClassCastException if the view with id
   * switch_rule is not an android.widget.Switch.
   */
  @NonNull
  public final Switch switchRule;

  @NonNull
  public final TextView tvRuleName;

  @NonNull
  public final TextView tvRuleType;

  private ItemSaasRuleBinding(@NonNull CardView rootView, @NonNull ImageView ivRuleIcon,
      @NonNull Switch switchRule, @NonNull TextView tvRuleName, @NonNull TextView tvRuleType) {
    this.rootView = rootView;
    this.ivRuleIcon = ivRuleIcon;
    this.switchRule = switchRule;
    this.tvRuleName = tvRuleName;
    this.tvRuleType = tvRuleType;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSaasRuleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSaasRuleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false, so the card root is returned to bind; attachToParent true
    // adds it to parent by hand, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.item_saas_rule, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSaasRuleBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.iv_rule_icon;
      ImageView ivRuleIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivRuleIcon == null) {
        break missingId;
      }

      id = R.id.switch_rule;
      Switch switchRule = ViewBindings.findChildViewById(rootView, id);
      if (switchRule == null) {
        break missingId;
      }

      // Uses the same R.id.tv_rule_name as the rule package item, which causes no clash because
      // the search stays below the rootView given to this call.
      id = R.id.tv_rule_name;
      TextView tvRuleName = ViewBindings.findChildViewById(rootView, id);
      if (tvRuleName == null) {
        break missingId;
      }

      id = R.id.tv_rule_type;
      TextView tvRuleType = ViewBindings.findChildViewById(rootView, id);
      if (tvRuleType == null) {
        break missingId;
      }

      // Reached only when all four views were found; the cast requires rootView to be the item's
      // CardView.
      return new ItemSaasRuleBinding((CardView) rootView, ivRuleIcon, switchRule, tvRuleName,
          tvRuleType);
    }
    // id still holds the id of the lookup that failed, so the message names exactly that view, for
    // example switch_rule when only ivRuleIcon was found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the four text views of the settings user item layout, covering the avatar initial, the
 * email and its label, and the user type, to typed final fields. The inflate overloads inflate
 * R.layout.item_settings_user and pass the tree to bind. bind is also the entry point for an
 * already inflated item view. It builds the binding only if all four ids are found beneath the
 * root, and otherwise it throws.
 */
package com.brametra.wanflow.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brametra.wanflow.R;

/**
 * Holds the four views of R.layout.item_settings_user. The root must be a ConstraintLayout.
 */
public final class ItemSettingsUserBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView tvAvatarInitial;

  @NonNull
  public final TextView tvUserEmail;

  @NonNull
  public final TextView tvUserEmailLabel;

  @NonNull
  public final TextView tvUserType;

  private ItemSettingsUserBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView tvAvatarInitial, @NonNull TextView tvUserEmail,
      @NonNull TextView tvUserEmailLabel, @NonNull TextView tvUserType) {
    this.rootView = rootView;
    this.tvAvatarInitial = tvAvatarInitial;
    this.tvUserEmail = tvUserEmail;
    this.tvUserEmailLabel = tvUserEmailLabel;
    this.tvUserType = tvUserType;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the ConstraintLayout that bind received as the item's root.
    return rootView;
  }

  @NonNull
  public static ItemSettingsUserBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the item stays detached and its root layout_ attributes have nothing
    // to be measured against.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSettingsUserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false even when attaching, so that inflate() returns the layout root and not parent.
    View root = inflater.inflate(R.layout.item_settings_user, parent, false);
    if (attachToParent) {
      // A true attachToParent with a null parent throws NullPointerException on this call.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSettingsUserBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    // Checked in order from tv_avatar_initial to tv_user_type. The first absent id
    // ends the block and is the only one named.
    missingId: {
      id = R.id.tv_avatar_initial;
      // Searches the descendants of rootView only, and gives null for an id that is absent there.
      TextView tvAvatarInitial = ViewBindings.findChildViewById(rootView, id);
      if (tvAvatarInitial == null) {
        break missingId;
      }

      id = R.id.tv_user_email;
      TextView tvUserEmail = ViewBindings.findChildViewById(rootView, id);
      if (tvUserEmail == null) {
        break missingId;
      }

      id = R.id.tv_user_email_label;
      TextView tvUserEmailLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvUserEmailLabel == null) {
        break missingId;
      }

      id = R.id.tv_user_type;
      TextView tvUserType = ViewBindings.findChildViewById(rootView, id);
      if (tvUserType == null) {
        break missingId;
      }

      // A root other than ConstraintLayout throws ClassCastException here, and only after all four
      // lookups have succeeded.
      return new ItemSettingsUserBinding((ConstraintLayout) rootView, tvAvatarInitial, tvUserEmail,
          tvUserEmailLabel, tvUserType);
    }
    // Example: an item layout without tv_user_email_label breaks at the third check. The message
    // names tv_user_email_label, and tv_user_type is never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

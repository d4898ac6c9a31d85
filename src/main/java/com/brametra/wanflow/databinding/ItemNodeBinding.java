/*
 * Binds five child views of the item_node layout, whose root is a CardView, to typed fields: a
 * flag container, a flag image, a selection radio button and two text views. inflate builds the
 * tree and delegates to bind. bind looks the five ids up in a fixed order and throws for the first
 * one that is absent.
 */
package com.brametra.wanflow.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brametra.wanflow.R;
import com.google.android.material.radiobutton.MaterialRadioButton;

public final class ItemNodeBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final FrameLayout flFlagContainer;

  @NonNull
  public final ImageView ivFlag;

  @NonNull
  public final MaterialRadioButton radioSelect;

  @NonNull
  public final TextView tvNodeName;

  @NonNull
  public final TextView tvRegion;

  /**
   * Private, so the only instances are those bind creates after all five lookups returned non-null
   * views.
   */
  private ItemNodeBinding(@NonNull CardView rootView, @NonNull FrameLayout flFlagContainer,
      @NonNull ImageView ivFlag, @NonNull MaterialRadioButton radioSelect,
      @NonNull TextView tvNodeName, @NonNull TextView tvRegion) {
    this.rootView = rootView;
    this.flFlagContainer = flFlagContainer;
    this.ivFlag = ivFlag;
    this.radioSelect = radioSelect;
    this.tvNodeName = tvNodeName;
    this.tvRegion = tvRegion;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemNodeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemNodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false, so the card itself is returned for bind to inspect; parent
    // only shapes the layout params unless attachToParent asks for a manual addView, which then
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.item_node, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemNodeBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.fl_flag_container;
      FrameLayout flFlagContainer = ViewBindings.findChildViewById(rootView, id);
      if (flFlagContainer == null) {
        break missingId;
      }

      id = R.id.iv_flag;
      ImageView ivFlag = ViewBindings.findChildViewById(rootView, id);
      if (ivFlag == null) {
        break missingId;
      }

      id = R.id.radio_select;
      // Typed as the Material radio button class, so the cast on assignment succeeds only if the
      // layout declares that class or a subclass for radio_select.
      MaterialRadioButton radioSelect = ViewBindings.findChildViewById(rootView, id);
      if (radioSelect == null) {
        break missingId;
      }

      id = R.id.tv_node_name;
      TextView tvNodeName = ViewBindings.findChildViewById(rootView, id);
      if (tvNodeName == null) {
        break missingId;
      }

      id = R.id.tv_region;
      TextView tvRegion = ViewBindings.findChildViewById(rootView, id);
      if (tvRegion == null) {
        break missingId;
      }

      // The cast requires the root handed to bind to be the item's CardView; any other root type
      // throws ClassCastException here.
      return new ItemNodeBinding((CardView) rootView, flFlagContainer, ivFlag, radioSelect,
          tvNodeName, tvRegion);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // id holds the last value assigned before the break, which is the id of the first view that
    // was not found.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

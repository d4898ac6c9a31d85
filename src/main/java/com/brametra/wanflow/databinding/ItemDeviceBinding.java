/*
 * Binds the four child views of the item_device layout, whose root is a ConstraintLayout, to typed
 * fields. inflate builds the tree and delegates to bind. bind checks device_icon, device_id,
 * device_name and device_status in that order and throws for the first one that is absent.
 */
package com.brametra.wanflow.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brametra.wanflow.R;

public final class ItemDeviceBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView deviceIcon;

  @NonNull
  public final TextView deviceId;

  @NonNull
  public final TextView deviceName;

  @NonNull
  public final TextView deviceStatus;

  /**
   * Private and unchecked; bind calls it only after each of the four lookups returned non-null, so
   * no field of an instance is null.
   */
  private ItemDeviceBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView deviceIcon,
      @NonNull TextView deviceId, @NonNull TextView deviceName, @NonNull TextView deviceStatus) {
    this.rootView = rootView;
    this.deviceIcon = deviceIcon;
    this.deviceId = deviceId;
    this.deviceName = deviceName;
    this.deviceStatus = deviceStatus;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching, so the item root rather than the parent is returned to bind;
    // parent still supplies layout params, and attachToParent true requires it to be non-null.
    View root = inflater.inflate(R.layout.item_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDeviceBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.device_icon;
      ImageView deviceIcon = ViewBindings.findChildViewById(rootView, id);
      if (deviceIcon == null) {
        break missingId;
      }

      id = R.id.device_id;
      TextView deviceId = ViewBindings.findChildViewById(rootView, id);
      if (deviceId == null) {
        break missingId;
      }

      id = R.id.device_name;
      TextView deviceName = ViewBindings.findChildViewById(rootView, id);
      if (deviceName == null) {
        break missingId;
      }

      id = R.id.device_status;
      TextView deviceStatus = ViewBindings.findChildViewById(rootView, id);
      if (deviceStatus == null) {
        break missingId;
      }

      // The cast assumes rootView is this layout's ConstraintLayout root; a different root type
      // throws ClassCastException here even after all children were found.
      return new ItemDeviceBinding((ConstraintLayout) rootView, deviceIcon, deviceId, deviceName,
          deviceStatus);
    }
    // Reached only through a break, so id names the first missing view. For example, it is
    // device_name when deviceIcon and deviceId were found but deviceName was not.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

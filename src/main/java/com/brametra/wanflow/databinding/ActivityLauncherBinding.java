/*
 * Wraps the launcher screen's views in typed, final fields, including the download card, its
 * percent text, progress bar, status text and cancel button. inflate produces the view tree from
 * R.layout.activity_launcher and always finishes by calling bind, so inflating and binding an
 * existing tree run the same checks. bind looks up all eight ids beneath the root in a fixed order
 * and builds the binding only if every one is found. Otherwise it throws before any instance
 * exists, so a caller never receives a partly filled binding. The binding only holds references
 * and sets no view state.
 */
package com.brametra.wanflow.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brametra.wanflow.R;

/**
 * Holds the eight views of R.layout.activity_launcher. The root must be a LinearLayout.
 */
public final class ActivityLauncherBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button cancelDownloadButton;

  @NonNull
  public final CardView downloadCardView;

  @NonNull
  public final TextView downloadPercentTextView;

  @NonNull
  public final ProgressBar downloadProgressBar;

  @NonNull
  public final TextView downloadStatusTextView;

  @NonNull
  public final ImageView logoImageView;

  @NonNull
  public final TextView sloganTextView;

  @NonNull
  public final TextView titleTextView;

  /**
   * Reached only from bind(), after all eight views were found.
   */
  private ActivityLauncherBinding(@NonNull LinearLayout rootView,
      @NonNull Button cancelDownloadButton, @NonNull CardView downloadCardView,
      @NonNull TextView downloadPercentTextView, @NonNull ProgressBar downloadProgressBar,
      @NonNull TextView downloadStatusTextView, @NonNull ImageView logoImageView,
      @NonNull TextView sloganTextView, @NonNull TextView titleTextView) {
    this.rootView = rootView;
    this.cancelDownloadButton = cancelDownloadButton;
    this.downloadCardView = downloadCardView;
    this.downloadPercentTextView = downloadPercentTextView;
    this.downloadProgressBar = downloadProgressBar;
    this.downloadStatusTextView = downloadStatusTextView;
    this.logoImageView = logoImageView;
    this.sloganTextView = sloganTextView;
    this.titleTextView = titleTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the LinearLayout that bind received, the top of the inflated launcher tree.
    return rootView;
  }

  @NonNull
  public static ActivityLauncherBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so nothing is attached and the root gets no parent-derived
    // LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLauncherBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false even when attaching, so that inflate() returns the layout root and not parent.
    View root = inflater.inflate(R.layout.activity_launcher, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must not be null, because addView is called on it
      // directly.
      parent.addView(root);
    }
    // Runs the same lookups as a direct bind call, so an inflated layout that lacks any of the
    // eight ids fails right here.
    return bind(root);
  }

  @NonNull
  public static ActivityLauncherBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    // Checked in order from cancelDownloadButton to titleTextView. The first absent id
    // ends the block and is the only one named.
    missingId: {
      id = R.id.cancelDownloadButton;
      // Each lookup searches only the descendants of rootView, so an id set on rootView itself
      // would not be found.
      Button cancelDownloadButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelDownloadButton == null) {
        break missingId;
      }

      id = R.id.downloadCardView;
      CardView downloadCardView = ViewBindings.findChildViewById(rootView, id);
      if (downloadCardView == null) {
        break missingId;
      }

      id = R.id.downloadPercentTextView;
      TextView downloadPercentTextView = ViewBindings.findChildViewById(rootView, id);
      if (downloadPercentTextView == null) {
        break missingId;
      }

      id = R.id.downloadProgressBar;
      ProgressBar downloadProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (downloadProgressBar == null) {
        break missingId;
      }

      id = R.id.downloadStatusTextView;
      TextView downloadStatusTextView = ViewBindings.findChildViewById(rootView, id);
      if (downloadStatusTextView == null) {
        break missingId;
      }

      id = R.id.logoImageView;
      ImageView logoImageView = ViewBindings.findChildViewById(rootView, id);
      if (logoImageView == null) {
        break missingId;
      }

      id = R.id.sloganTextView;
      TextView sloganTextView = ViewBindings.findChildViewById(rootView, id);
      if (sloganTextView == null) {
        break missingId;
      }

      id = R.id.titleTextView;
      TextView titleTextView = ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      // A root other than LinearLayout throws ClassCastException here.
      return new ActivityLauncherBinding((LinearLayout) rootView, cancelDownloadButton,
          downloadCardView, downloadPercentTextView, downloadProgressBar, downloadStatusTextView,
          logoImageView, sloganTextView, titleTextView);
    }
    // Example: if downloadPercentTextView and titleTextView are both missing, the third check
    // breaks first. The message then names only downloadPercentTextView, and the remaining five
    // ids are never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

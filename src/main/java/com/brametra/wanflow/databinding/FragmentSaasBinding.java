/*
 * Gives typed access to the views of the fragment_saas layout, whose root must be a
 * NestedScrollView. Each inflate overload builds the view tree from that layout and passes its
 * root to bind. bind looks up all forty required child views by id in a fixed order and stores
 * them in public final fields through the private constructor. The first lookup that finds nothing
 * ends the search, and bind throws an exception naming that view's resource, so a binding either
 * holds every view or is never created. The fields and the root are set once and nothing here
 * reassigns them.
 */
package com.brametra.wanflow.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brametra.wanflow.R;

/** The binding class for the fragment_saas layout. */
@SuppressWarnings("all")
public final class FragmentSaasBinding implements ViewBinding {
  /**
   * Root of the inflated tree; bind casts the view it receives to this type only after all forty
   * lookups succeed, so a root of another class fails with a ClassCastException rather than a
   * missing-id error.
   */
  @NonNull
  private final NestedScrollView rootView;

  /**
   * Declared as plain View, as divider is, so callers get only View methods without a cast.
   */
  @NonNull
  public final View bottomNavSpacer;

  @NonNull
  public final Button buttonReload;

  @NonNull
  public final Button buttonStart;

  @NonNull
  public final Button buttonStop;

  @NonNull
  public final CardView cardDownload;

  @NonNull
  public final CardView cardServerInfo;

  @NonNull
  public final CardView cardServiceRule;

  @NonNull
  public final CardView cardServiceStatus;

  @NonNull
  public final CardView cardSingboxInfo;

  @NonNull
  public final CardView cardUpload;

  @NonNull
  public final View divider;

  @NonNull
  public final FrameLayout flFlagContainer;

  @NonNull
  public final ImageView ivFlag;

  /**
   * Typed FrameLayout, unlike ivFlag and ivServerArrow which are ImageViews, so calls made on it
   * must suit a FrameLayout.
   */
  @NonNull
  public final FrameLayout ivSecurity;

  @NonNull
  public final ImageView ivServerArrow;

  @NonNull
  public final LinearLayout layoutTraffic;

  /**
   * Typed FrameLayout; the binding only stores the reference and never changes its visibility or
   * content.
   */
  @NonNull
  public final FrameLayout progressLoading;

  /**
   * This is the platform android.widget.Switch, so its listeners and styling follow that class.
   */
  @NonNull
  public final Switch switchService;

  @NonNull
  public final TextView textArchInfo;

  @NonNull
  public final TextView textStatus;

  @NonNull
  public final TextView textTitle;

  @NonNull
  public final TextView tvConnectionStatus;

  @NonNull
  public final TextView tvDownloadSpeed;

  @NonNull
  public final TextView tvExpiryDate;

  @NonNull
  public final TextView tvExpiryLabel;

  @NonNull
  public final TextView tvLoadingText;

  @NonNull
  public final TextView tvRuleCount;

  @NonNull
  public final TextView tvRuleLabel;

  @NonNull
  public final TextView tvSecurityMode;

  @NonNull
  public final TextView tvServerLocation;

  @NonNull
  public final TextView tvServerName;

  @NonNull
  public final TextView tvServiceStatusLabel;

  @NonNull
  public final TextView tvSingboxConnIn;

  @NonNull
  public final TextView tvSingboxConnOut;

  @NonNull
  public final TextView tvSingboxDownlink;

  @NonNull
  public final TextView tvSingboxDownlinkTotal;

  @NonNull
  public final TextView tvSingboxMemory;

  @NonNull
  public final TextView tvSingboxUplink;

  @NonNull
  public final TextView tvSingboxUplinkTotal;

  @NonNull
  public final TextView tvUploadSpeed;

  /**
   * Private so that instances come only from bind, which has already checked every argument for
   * null; it just stores each reference in the field of the same name.
   */
  private FragmentSaasBinding(@NonNull NestedScrollView rootView, @NonNull View bottomNavSpacer,
      @NonNull Button buttonReload, @NonNull Button buttonStart, @NonNull Button buttonStop,
      @NonNull CardView cardDownload, @NonNull CardView cardServerInfo,
      @NonNull CardView cardServiceRule, @NonNull CardView cardServiceStatus,
      @NonNull CardView cardSingboxInfo, @NonNull CardView cardUpload, @NonNull View divider,
      @NonNull FrameLayout flFlagContainer, @NonNull ImageView ivFlag,
      @NonNull FrameLayout ivSecurity, @NonNull ImageView ivServerArrow,
      @NonNull LinearLayout layoutTraffic, @NonNull FrameLayout progressLoading,
      @NonNull Switch switchService, @NonNull TextView textArchInfo, @NonNull TextView textStatus,
      @NonNull TextView textTitle, @NonNull TextView tvConnectionStatus,
      @NonNull TextView tvDownloadSpeed, @NonNull TextView tvExpiryDate,
      @NonNull TextView tvExpiryLabel, @NonNull TextView tvLoadingText,
      @NonNull TextView tvRuleCount, @NonNull TextView tvRuleLabel,
      @NonNull TextView tvSecurityMode, @NonNull TextView tvServerLocation,
      @NonNull TextView tvServerName, @NonNull TextView tvServiceStatusLabel,
      @NonNull TextView tvSingboxConnIn, @NonNull TextView tvSingboxConnOut,
      @NonNull TextView tvSingboxDownlink, @NonNull TextView tvSingboxDownlinkTotal,
      @NonNull TextView tvSingboxMemory, @NonNull TextView tvSingboxUplink,
      @NonNull TextView tvSingboxUplinkTotal, @NonNull TextView tvUploadSpeed) {
    this.rootView = rootView;
    this.bottomNavSpacer = bottomNavSpacer;
    this.buttonReload = buttonReload;
    this.buttonStart = buttonStart;
    this.buttonStop = buttonStop;
    this.cardDownload = cardDownload;
    this.cardServerInfo = cardServerInfo;
    this.cardServiceRule = cardServiceRule;
    this.cardServiceStatus = cardServiceStatus;
    this.cardSingboxInfo = cardSingboxInfo;
    this.cardUpload = cardUpload;
    this.divider = divider;
    this.flFlagContainer = flFlagContainer;
    this.ivFlag = ivFlag;
    this.ivSecurity = ivSecurity;
    this.ivServerArrow = ivServerArrow;
    this.layoutTraffic = layoutTraffic;
    this.progressLoading = progressLoading;
    this.switchService = switchService;
    this.textArchInfo = textArchInfo;
    this.textStatus = textStatus;
    this.textTitle = textTitle;
    this.tvConnectionStatus = tvConnectionStatus;
    this.tvDownloadSpeed = tvDownloadSpeed;
    this.tvExpiryDate = tvExpiryDate;
    this.tvExpiryLabel = tvExpiryLabel;
    this.tvLoadingText = tvLoadingText;
    this.tvRuleCount = tvRuleCount;
    this.tvRuleLabel = tvRuleLabel;
    this.tvSecurityMode = tvSecurityMode;
    this.tvServerLocation = tvServerLocation;
    this.tvServerName = tvServerName;
    this.tvServiceStatusLabel = tvServiceStatusLabel;
    this.tvSingboxConnIn = tvSingboxConnIn;
    this.tvSingboxConnOut = tvSingboxConnOut;
    this.tvSingboxDownlink = tvSingboxDownlink;
    this.tvSingboxDownlinkTotal = tvSingboxDownlinkTotal;
    this.tvSingboxMemory = tvSingboxMemory;
    this.tvSingboxUplink = tvSingboxUplink;
    this.tvSingboxUplinkTotal = tvSingboxUplinkTotal;
    this.tvUploadSpeed = tvUploadSpeed;
  }

  /**
   * Narrows the ViewBinding return type to NestedScrollView, so callers get scroll methods without
   * a cast.
   */
  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSaasBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root's layout attributes have no container to produce layout
    // parameters from until a caller adds the view somewhere.
    return inflate(inflater, null, false);
  }

  /**
   * Use this overload when a container is known, so the root receives layout parameters that match
   * that container.
   */
  @NonNull
  public static FragmentSaasBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false prevents the inflater from attaching the root itself while parent still shapes its
    // layout parameters; attaching is left to the next step.
    View root = inflater.inflate(R.layout.fragment_saas, parent, false);
    // When attachToParent is true, parent must be non-null. The root is added before bind runs, so
    // if a view is missing, the exception comes after the tree is already inside parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any root that is a NestedScrollView containing all forty ids, whether or not it came
   * from the inflate methods.
   */
  @NonNull
  public static FragmentSaasBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that after a break it still holds the id of the lookup
    // that failed.
    int id;
    // Each step below sets id, looks the view up under rootView, and breaks out on null; reaching
    // the return means all forty views were found.
    missingId: {
      id = R.id.bottom_nav_spacer;
      View bottomNavSpacer = ViewBindings.findChildViewById(rootView, id);
      if (bottomNavSpacer == null) {
        break missingId;
      }

      id = R.id.button_reload;
      Button buttonReload = ViewBindings.findChildViewById(rootView, id);
      if (buttonReload == null) {
        break missingId;
      }

      id = R.id.button_start;
      Button buttonStart = ViewBindings.findChildViewById(rootView, id);
      if (buttonStart == null) {
        break missingId;
      }

      id = R.id.button_stop;
      Button buttonStop = ViewBindings.findChildViewById(rootView, id);
      if (buttonStop == null) {
        break missingId;
      }

      id = R.id.card_download;
      CardView cardDownload = ViewBindings.findChildViewById(rootView, id);
      if (cardDownload == null) {
        break missingId;
      }

      id = R.id.card_server_info;
      CardView cardServerInfo = ViewBindings.findChildViewById(rootView, id);
      if (cardServerInfo == null) {
        break missingId;
      }

      id = R.id.card_service_rule;
      CardView cardServiceRule = ViewBindings.findChildViewById(rootView, id);
      if (cardServiceRule == null) {
        break missingId;
      }

      id = R.id.card_service_status;
      CardView cardServiceStatus = ViewBindings.findChildViewById(rootView, id);
      if (cardServiceStatus == null) {
        break missingId;
      }

      id = R.id.card_singbox_info;
      CardView cardSingboxInfo = ViewBindings.findChildViewById(rootView, id);
      if (cardSingboxInfo == null) {
        break missingId;
      }

      id = R.id.card_upload;
      CardView cardUpload = ViewBindings.findChildViewById(rootView, id);
      if (cardUpload == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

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

      id = R.id.iv_security;
      // findChildViewById is generic, so if a view of another class had this id, the assignment to
      // a FrameLayout would throw a ClassCastException rather than reach the null check.
      FrameLayout ivSecurity = ViewBindings.findChildViewById(rootView, id);
      if (ivSecurity == null) {
        break missingId;
      }

      id = R.id.iv_server_arrow;
      ImageView ivServerArrow = ViewBindings.findChildViewById(rootView, id);
      if (ivServerArrow == null) {
        break missingId;
      }

      id = R.id.layout_traffic;
      LinearLayout layoutTraffic = ViewBindings.findChildViewById(rootView, id);
      if (layoutTraffic == null) {
        break missingId;
      }

      id = R.id.progress_loading;
      FrameLayout progressLoading = ViewBindings.findChildViewById(rootView, id);
      if (progressLoading == null) {
        break missingId;
      }

      id = R.id.switch_service;
      // The lookup order is fixed, so when several views are missing, the one earliest in this
      // sequence is reported.
      Switch switchService = ViewBindings.findChildViewById(rootView, id);
      if (switchService == null) {
        break missingId;
      }

      id = R.id.text_arch_info;
      TextView textArchInfo = ViewBindings.findChildViewById(rootView, id);
      if (textArchInfo == null) {
        break missingId;
      }

      id = R.id.text_status;
      TextView textStatus = ViewBindings.findChildViewById(rootView, id);
      if (textStatus == null) {
        break missingId;
      }

      id = R.id.text_title;
      TextView textTitle = ViewBindings.findChildViewById(rootView, id);
      if (textTitle == null) {
        break missingId;
      }

      id = R.id.tv_connection_status;
      TextView tvConnectionStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvConnectionStatus == null) {
        break missingId;
      }

      id = R.id.tv_download_speed;
      TextView tvDownloadSpeed = ViewBindings.findChildViewById(rootView, id);
      if (tvDownloadSpeed == null) {
        break missingId;
      }

      id = R.id.tv_expiry_date;
      TextView tvExpiryDate = ViewBindings.findChildViewById(rootView, id);
      if (tvExpiryDate == null) {
        break missingId;
      }

      id = R.id.tv_expiry_label;
      TextView tvExpiryLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvExpiryLabel == null) {
        break missingId;
      }

      id = R.id.tv_loading_text;
      TextView tvLoadingText = ViewBindings.findChildViewById(rootView, id);
      if (tvLoadingText == null) {
        break missingId;
      }

      id = R.id.tv_rule_count;
      TextView tvRuleCount = ViewBindings.findChildViewById(rootView, id);
      if (tvRuleCount == null) {
        break missingId;
      }

      id = R.id.tv_rule_label;
      TextView tvRuleLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvRuleLabel == null) {
        break missingId;
      }

      id = R.id.tv_security_mode;
      TextView tvSecurityMode = ViewBindings.findChildViewById(rootView, id);
      if (tvSecurityMode == null) {
        break missingId;
      }

      id = R.id.tv_server_location;
      TextView tvServerLocation = ViewBindings.findChildViewById(rootView, id);
      if (tvServerLocation == null) {
        break missingId;
      }

      id = R.id.tv_server_name;
      TextView tvServerName = ViewBindings.findChildViewById(rootView, id);
      if (tvServerName == null) {
        break missingId;
      }

      id = R.id.tv_service_status_label;
      TextView tvServiceStatusLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvServiceStatusLabel == null) {
        break missingId;
      }

      id = R.id.tv_singbox_conn_in;
      TextView tvSingboxConnIn = ViewBindings.findChildViewById(rootView, id);
      if (tvSingboxConnIn == null) {
        break missingId;
      }

      id = R.id.tv_singbox_conn_out;
      TextView tvSingboxConnOut = ViewBindings.findChildViewById(rootView, id);
      if (tvSingboxConnOut == null) {
        break missingId;
      }

      id = R.id.tv_singbox_downlink;
      TextView tvSingboxDownlink = ViewBindings.findChildViewById(rootView, id);
      if (tvSingboxDownlink == null) {
        break missingId;
      }

      id = R.id.tv_singbox_downlink_total;
      TextView tvSingboxDownlinkTotal = ViewBindings.findChildViewById(rootView, id);
      if (tvSingboxDownlinkTotal == null) {
        break missingId;
      }

      id = R.id.tv_singbox_memory;
      TextView tvSingboxMemory = ViewBindings.findChildViewById(rootView, id);
      if (tvSingboxMemory == null) {
        break missingId;
      }

      id = R.id.tv_singbox_uplink;
      TextView tvSingboxUplink = ViewBindings.findChildViewById(rootView, id);
      if (tvSingboxUplink == null) {
        break missingId;
      }

      id = R.id.tv_singbox_uplink_total;
      TextView tvSingboxUplinkTotal = ViewBindings.findChildViewById(rootView, id);
      if (tvSingboxUplinkTotal == null) {
        break missingId;
      }

      // This is the last lookup. If only this view is absent, the thirty-nine before it have
      // already been found, and the exception names tv_upload_speed.
      id = R.id.tv_upload_speed;
      TextView tvUploadSpeed = ViewBindings.findChildViewById(rootView, id);
      if (tvUploadSpeed == null) {
        break missingId;
      }

      // The argument order must match the constructor's parameter order exactly. Several
      // parameters share a type, so swapping two TextViews would still compile but bind the wrong
      // views.
      return new FragmentSaasBinding((NestedScrollView) rootView, bottomNavSpacer, buttonReload,
          buttonStart, buttonStop, cardDownload, cardServerInfo, cardServiceRule, cardServiceStatus,
          cardSingboxInfo, cardUpload, divider, flFlagContainer, ivFlag, ivSecurity, ivServerArrow,
          layoutTraffic, progressLoading, switchService, textArchInfo, textStatus, textTitle,
          tvConnectionStatus, tvDownloadSpeed, tvExpiryDate, tvExpiryLabel, tvLoadingText,
          tvRuleCount, tvRuleLabel, tvSecurityMode, tvServerLocation, tvServerName,
          tvServiceStatusLabel, tvSingboxConnIn, tvSingboxConnOut, tvSingboxDownlink,
          tvSingboxDownlinkTotal, tvSingboxMemory, tvSingboxUplink, tvSingboxUplinkTotal,
          tvUploadSpeed);
    }
    // Reached only through a break, so id is always the first absent view in lookup order;
    // getResourceName turns the numeric id into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // For a layout lacking both button_start and tv_rule_count, the message is "Missing required
    // view with ID: " followed by the full name of button_start only.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

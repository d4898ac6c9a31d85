/*
 * Holds typed references to the views of the settings layout, so callers use fields instead of
 * repeated id lookups. Either inflate overload turns R.layout.fragment_settings into a view tree
 * and hands it to bind. bind also accepts a tree that was inflated elsewhere. bind looks up each
 * required id below the root in a fixed order, stops at the first one that is absent and throws
 * with that id's resource name; otherwise it passes every found view to the private constructor.
 * The included sub-layout is wrapped in its own ItemSettingsUserBinding, which becomes the include
 * field.
 */
package com.brametra.wanflow.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brametra.wanflow.R;

/**
 * Instances come only from bind: the constructor is private, and bind calls it only after every
 * lookup returned non-null. So each field of a built instance refers to a real view, and being
 * final, none is ever reassigned.
 */
public final class FragmentSettingsBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot; it is the same object bind received, cast to
   * NestedScrollView.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final Button btnLogout;

  @NonNull
  public final ConstraintLayout clAnnouncement;

  @NonNull
  public final ConstraintLayout clAppVersion;

  @NonNull
  public final ConstraintLayout clDeviceManagement;

  @NonNull
  public final ConstraintLayout clPrivacyPolicy;

  @NonNull
  public final ConstraintLayout clRemoteDns;

  @NonNull
  public final ConstraintLayout clServiceTerms;

  @NonNull
  public final ConstraintLayout clSmartRouting;

  @NonNull
  public final ConstraintLayout clUsageLog;

  @NonNull
  public final ConstraintLayout clVpnCore;

  /**
   * This is not a View but a nested binding over the included sub-layout, so the child views of
   * that part are reached through this object rather than through fields of this class.
   */
  @NonNull
  public final ItemSettingsUserBinding include;

  @NonNull
  public final ImageView ivAnnouncementArrow;

  @NonNull
  public final ImageView ivAnnouncementIcon;

  @NonNull
  public final ImageView ivDeviceArrow;

  @NonNull
  public final ImageView ivDeviceIcon;

  @NonNull
  public final ImageView ivDnsIcon;

  @NonNull
  public final ImageView ivLogArrow;

  @NonNull
  public final ImageView ivLogIcon;

  @NonNull
  public final ImageView ivPrivacyArrow;

  @NonNull
  public final ImageView ivPrivacyIcon;

  @NonNull
  public final ImageView ivServiceTermsArrow;

  @NonNull
  public final ImageView ivServiceTermsIcon;

  @NonNull
  public final ImageView ivSmartRoutingIcon;

  @NonNull
  public final ImageView ivVersionIcon;

  /**
   * findChildViewById has a generic return type that is cast on assignment in bind. If the view
   * with this id were not a Switch, bind would fail with ClassCastException rather than the
   * missing-view exception.
   */
  @NonNull
  public final Switch switchDns;

  @NonNull
  public final Switch switchSmartRouting;

  @NonNull
  public final Switch switchVpnCore;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvVersionNumber;

  /**
   * Only stores its arguments and performs no checks of its own, so the non-null guarantee of the
   * fields rests on bind being its sole caller.
   */
  private FragmentSettingsBinding(@NonNull NestedScrollView rootView, @NonNull Button btnLogout,
      @NonNull ConstraintLayout clAnnouncement, @NonNull ConstraintLayout clAppVersion,
      @NonNull ConstraintLayout clDeviceManagement, @NonNull ConstraintLayout clPrivacyPolicy,
      @NonNull ConstraintLayout clRemoteDns, @NonNull ConstraintLayout clServiceTerms,
      @NonNull ConstraintLayout clSmartRouting, @NonNull ConstraintLayout clUsageLog,
      @NonNull ConstraintLayout clVpnCore, @NonNull ItemSettingsUserBinding include,
      @NonNull ImageView ivAnnouncementArrow, @NonNull ImageView ivAnnouncementIcon,
      @NonNull ImageView ivDeviceArrow, @NonNull ImageView ivDeviceIcon, @NonNull ImageView ivDnsIcon,
      @NonNull ImageView ivLogArrow, @NonNull ImageView ivLogIcon, @NonNull ImageView ivPrivacyArrow,
      @NonNull ImageView ivPrivacyIcon, @NonNull ImageView ivServiceTermsArrow,
      @NonNull ImageView ivServiceTermsIcon, @NonNull ImageView ivSmartRoutingIcon,
      @NonNull ImageView ivVersionIcon, @NonNull Switch switchDns, @NonNull Switch switchSmartRouting,
      @NonNull Switch switchVpnCore, @NonNull TextView tvTitle, @NonNull TextView tvVersionNumber) {
    this.rootView = rootView;
    this.btnLogout = btnLogout;
    this.clAnnouncement = clAnnouncement;
    this.clAppVersion = clAppVersion;
    this.clDeviceManagement = clDeviceManagement;
    this.clPrivacyPolicy = clPrivacyPolicy;
    this.clRemoteDns = clRemoteDns;
    this.clServiceTerms = clServiceTerms;
    this.clSmartRouting = clSmartRouting;
    this.clUsageLog = clUsageLog;
    this.clVpnCore = clVpnCore;
    this.include = include;
    this.ivAnnouncementArrow = ivAnnouncementArrow;
    this.ivAnnouncementIcon = ivAnnouncementIcon;
    this.ivDeviceArrow = ivDeviceArrow;
    this.ivDeviceIcon = ivDeviceIcon;
    this.ivDnsIcon = ivDnsIcon;
    this.ivLogArrow = ivLogArrow;
    this.ivLogIcon = ivLogIcon;
    this.ivPrivacyArrow = ivPrivacyArrow;
    this.ivPrivacyIcon = ivPrivacyIcon;
    this.ivServiceTermsArrow = ivServiceTermsArrow;
    this.ivServiceTermsIcon = ivServiceTermsIcon;
    this.ivSmartRoutingIcon = ivSmartRoutingIcon;
    this.ivVersionIcon = ivVersionIcon;
    this.switchDns = switchDns;
    this.switchSmartRouting = switchSmartRouting;
    this.switchVpnCore = switchVpnCore;
    this.tvTitle = tvTitle;
    this.tvVersionNumber = tvVersionNumber;
  }

  /**
   * Narrows the ViewBinding return type to NestedScrollView, so callers get the scrolling root
   * without a cast.
   */
  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Shorthand for inflating with no parent and no attachment, so the root's layout params are not
   * derived from any parent.
   */
  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false, even when attachToParent is true. A non-null parent
    // still lets LayoutInflater build matching layout params for the root, and the inflated root
    // itself is returned, which is what bind needs, rather than the parent.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    // Attaching is done by hand here, so attachToParent true needs a non-null parent; with a null
    // parent, parent.addView throws NullPointerException before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any already inflated tree as well as on the one produced by inflate. rootView must be
   * the layout's top view, because children are searched below it and it is cast to
   * NestedScrollView at the end.
   */
  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    missingId: {
      // Lookups run in this order, and the first absent view ends the block, so only one id is
      // ever reported. If both btn_logout and tv_title were missing, the message names btn_logout
      // and tv_title is never checked.
      id = R.id.btn_logout;
      Button btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.cl_announcement;
      ConstraintLayout clAnnouncement = ViewBindings.findChildViewById(rootView, id);
      if (clAnnouncement == null) {
        break missingId;
      }

      id = R.id.cl_app_version;
      ConstraintLayout clAppVersion = ViewBindings.findChildViewById(rootView, id);
      if (clAppVersion == null) {
        break missingId;
      }

      id = R.id.cl_device_management;
      ConstraintLayout clDeviceManagement = ViewBindings.findChildViewById(rootView, id);
      if (clDeviceManagement == null) {
        break missingId;
      }

      id = R.id.cl_privacy_policy;
      ConstraintLayout clPrivacyPolicy = ViewBindings.findChildViewById(rootView, id);
      if (clPrivacyPolicy == null) {
        break missingId;
      }

      id = R.id.cl_remote_dns;
      ConstraintLayout clRemoteDns = ViewBindings.findChildViewById(rootView, id);
      if (clRemoteDns == null) {
        break missingId;
      }

      id = R.id.cl_service_terms;
      ConstraintLayout clServiceTerms = ViewBindings.findChildViewById(rootView, id);
      if (clServiceTerms == null) {
        break missingId;
      }

      id = R.id.cl_smart_routing;
      ConstraintLayout clSmartRouting = ViewBindings.findChildViewById(rootView, id);
      if (clSmartRouting == null) {
        break missingId;
      }

      id = R.id.cl_usage_log;
      ConstraintLayout clUsageLog = ViewBindings.findChildViewById(rootView, id);
      if (clUsageLog == null) {
        break missingId;
      }

      id = R.id.cl_vpn_core;
      ConstraintLayout clVpnCore = ViewBindings.findChildViewById(rootView, id);
      if (clVpnCore == null) {
        break missingId;
      }

      id = R.id.include;
      // Fetched as a plain View because its only use is to be handed to
      // ItemSettingsUserBinding.bind; this null check covers the include's own root before that
      // binding is built.
      View include = ViewBindings.findChildViewById(rootView, id);
      if (include == null) {
        break missingId;
      }
      // The nested binding is built in the middle of the sequence, so anything this call throws
      // surfaces before the image, switch and text lookups that follow are attempted.
      ItemSettingsUserBinding binding_include = ItemSettingsUserBinding.bind(include);

      id = R.id.iv_announcement_arrow;
      ImageView ivAnnouncementArrow = ViewBindings.findChildViewById(rootView, id);
      if (ivAnnouncementArrow == null) {
        break missingId;
      }

      id = R.id.iv_announcement_icon;
      ImageView ivAnnouncementIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivAnnouncementIcon == null) {
        break missingId;
      }

      id = R.id.iv_device_arrow;
      ImageView ivDeviceArrow = ViewBindings.findChildViewById(rootView, id);
      if (ivDeviceArrow == null) {
        break missingId;
      }

      id = R.id.iv_device_icon;
      ImageView ivDeviceIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivDeviceIcon == null) {
        break missingId;
      }

      id = R.id.iv_dns_icon;
      ImageView ivDnsIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivDnsIcon == null) {
        break missingId;
      }

      id = R.id.iv_log_arrow;
      ImageView ivLogArrow = ViewBindings.findChildViewById(rootView, id);
      if (ivLogArrow == null) {
        break missingId;
      }

      id = R.id.iv_log_icon;
      ImageView ivLogIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivLogIcon == null) {
        break missingId;
      }

      id = R.id.iv_privacy_arrow;
      ImageView ivPrivacyArrow = ViewBindings.findChildViewById(rootView, id);
      if (ivPrivacyArrow == null) {
        break missingId;
      }

      id = R.id.iv_privacy_icon;
      ImageView ivPrivacyIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivPrivacyIcon == null) {
        break missingId;
      }

      id = R.id.iv_service_terms_arrow;
      ImageView ivServiceTermsArrow = ViewBindings.findChildViewById(rootView, id);
      if (ivServiceTermsArrow == null) {
        break missingId;
      }

      id = R.id.iv_service_terms_icon;
      ImageView ivServiceTermsIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivServiceTermsIcon == null) {
        break missingId;
      }

      id = R.id.iv_smart_routing_icon;
      ImageView ivSmartRoutingIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivSmartRoutingIcon == null) {
        break missingId;
      }

      id = R.id.iv_version_icon;
      ImageView ivVersionIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivVersionIcon == null) {
        break missingId;
      }

      id = R.id.switch_dns;
      Switch switchDns = ViewBindings.findChildViewById(rootView, id);
      if (switchDns == null) {
        break missingId;
      }

      id = R.id.switch_smart_routing;
      Switch switchSmartRouting = ViewBindings.findChildViewById(rootView, id);
      if (switchSmartRouting == null) {
        break missingId;
      }

      id = R.id.switch_vpn_core;
      Switch switchVpnCore = ViewBindings.findChildViewById(rootView, id);
      if (switchVpnCore == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tv_version_number;
      TextView tvVersionNumber = ViewBindings.findChildViewById(rootView, id);
      if (tvVersionNumber == null) {
        break missingId;
      }

      // Reached only when all lookups succeeded; the cast still throws ClassCastException if bind
      // was given a root that is not a NestedScrollView, even though every child id was found.
      return new FragmentSettingsBinding((NestedScrollView) rootView, btnLogout, clAnnouncement,
          clAppVersion, clDeviceManagement, clPrivacyPolicy, clRemoteDns, clServiceTerms,
          clSmartRouting, clUsageLog, clVpnCore, binding_include, ivAnnouncementArrow,
          ivAnnouncementIcon, ivDeviceArrow, ivDeviceIcon, ivDnsIcon, ivLogArrow, ivLogIcon,
          ivPrivacyArrow, ivPrivacyIcon, ivServiceTermsArrow, ivServiceTermsIcon,
          ivSmartRoutingIcon, ivVersionIcon, switchDns, switchSmartRouting, switchVpnCore, tvTitle,
          tvVersionNumber);
    }
    // getResourceName() gives "package:type/entry", e.g. "com.brametra.wanflow:id/btn_logout" in
    // the message. This is built only on failure, so the success path never touches Resources.
    String missingId = rootView.getResources().getResourceName(id);
    // A layout that does not match the binding surfaces as a NullPointerException naming the
    // resource rather than as a later null dereference.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the login screen's views, namely the username and password fields with their wrapping
 * layouts, the login button, the terms checkbox and the terms text, to typed final fields. Either
 * inflate overload builds the tree from R.layout.activity_login and passes it to bind. Callers
 * with a tree built some other way can call bind directly. bind checks the seven ids in a fixed
 * order and throws on the first absent one, so an instance exists only when all seven were found.
 */
package com.brametra.wanflow.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brametra.wanflow.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Holds the seven views of R.layout.activity_login. The root must be a LinearLayout.
 */
public final class ActivityLoginBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Both pairs of text fields and layouts are looked up separately. The binding does not check
   * that etUsername actually sits inside tilUsername, or etPassword inside tilPassword.
   */
  @NonNull
  public final Button btnLogin;

  @NonNull
  public final CheckBox cbAgreeTerms;

  @NonNull
  public final TextInputEditText etPassword;

  @NonNull
  public final TextInputEditText etUsername;

  @NonNull
  public final TextInputLayout tilPassword;

  @NonNull
  public final TextInputLayout tilUsername;

  @NonNull
  public final TextView tvTermsContent;

  /**
   * Reached only from bind(), after all seven views were found.
   */
  private ActivityLoginBinding(@NonNull LinearLayout rootView, @NonNull Button btnLogin,
      @NonNull CheckBox cbAgreeTerms, @NonNull TextInputEditText etPassword,
      @NonNull TextInputEditText etUsername, @NonNull TextInputLayout tilPassword,
      @NonNull TextInputLayout tilUsername, @NonNull TextView tvTermsContent) {
    this.rootView = rootView;
    this.btnLogin = btnLogin;
    this.cbAgreeTerms = cbAgreeTerms;
    this.etPassword = etPassword;
    this.etUsername = etUsername;
    this.tilPassword = tilPassword;
    this.tilUsername = tilUsername;
    this.tvTermsContent = tvTermsContent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the root that bind cast to LinearLayout, unchanged.
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root is left detached, and its layout_ attributes have no parent to
    // resolve against.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false even when attaching, so that inflate() returns the layout root and not parent.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true, since it is dereferenced here without
      // a check.
      parent.addView(root);
    }
    // Inflation and binding are one step, so a layout file missing a view fails here instead of at
    // first use.
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    // Checked in order from btn_login to tv_terms_content. The first absent id
    // ends the block and is the only one named.
    missingId: {
      id = R.id.btn_login;
      Button btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.cb_agree_terms;
      CheckBox cbAgreeTerms = ViewBindings.findChildViewById(rootView, id);
      if (cbAgreeTerms == null) {
        break missingId;
      }

      id = R.id.et_password;
      // et_password is checked before et_username, so a layout missing both reports et_password.
      TextInputEditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      id = R.id.et_username;
      TextInputEditText etUsername = ViewBindings.findChildViewById(rootView, id);
      if (etUsername == null) {
        break missingId;
      }

      id = R.id.til_password;
      TextInputLayout tilPassword = ViewBindings.findChildViewById(rootView, id);
      if (tilPassword == null) {
        break missingId;
      }

      id = R.id.til_username;
      TextInputLayout tilUsername = ViewBindings.findChildViewById(rootView, id);
      if (tilUsername == null) {
        break missingId;
      }

      id = R.id.tv_terms_content;
      TextView tvTermsContent = ViewBindings.findChildViewById(rootView, id);
      if (tvTermsContent == null) {
        break missingId;
      }

      // A root other than LinearLayout throws ClassCastException here.
      return new ActivityLoginBinding((LinearLayout) rootView, btnLogin, cbAgreeTerms, etPassword,
          etUsername, tilPassword, tilUsername, tvTermsContent);
    }
    // Example: a layout that lacks til_password and tv_terms_content breaks at the fifth check. It
    // reports til_password, and tv_terms_content is never searched.
    String missingId = rootView.getResources().getResourceName(id);
    // The absent id is reported as a NullPointerException rather than returning null, so callers
    // never get a binding with missing views.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

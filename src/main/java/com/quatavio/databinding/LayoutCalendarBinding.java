/*
 * Gives typed access to the views of the calendar layout, under a ConstraintLayout root: month
 * navigation, a month title, a ViewPager2 for the pages and a row of buttons. inflate builds the
 * layout and hands its root to bind. bind resolves eleven child views by resource id and also
 * takes clContent from the root itself. It throws on the first absent view, so the private
 * constructor only ever receives non-null views. The resulting binding is immutable and keeps no
 * state beyond these references.
 */
package com.quatavio.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.quatavio.AppResourceIds;

public final class LayoutCalendarBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView btnCancel;

  @NonNull
  public final AppCompatButton btnConfirm;

  @NonNull
  public final AppCompatButton btnReset;

  /**
   * Same object as the root, so getRoot and clContent always return the same ConstraintLayout.
   */
  @NonNull
  public final ConstraintLayout clContent;

  @NonNull
  public final ImageView imgvLastMonth;

  @NonNull
  public final ImageView imgvNextMonth;

  @NonNull
  public final LinearLayout llButtons;

  @NonNull
  public final LinearLayout llTitleMonth;

  @NonNull
  public final TextView tvMonthTitle;

  @NonNull
  public final View viewDivider2;

  @NonNull
  public final View viewDivider3;

  @NonNull
  public final ViewPager2 viewPager;

  /**
   * rootView arrives here twice, once as the root and once as clContent.
   */
  private LayoutCalendarBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView btnCancel, @NonNull AppCompatButton btnConfirm,
      @NonNull AppCompatButton btnReset, @NonNull ConstraintLayout clContent,
      @NonNull ImageView imgvLastMonth, @NonNull ImageView imgvNextMonth,
      @NonNull LinearLayout llButtons, @NonNull LinearLayout llTitleMonth,
      @NonNull TextView tvMonthTitle, @NonNull View viewDivider2, @NonNull View viewDivider3,
      @NonNull ViewPager2 viewPager) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnConfirm = btnConfirm;
    this.btnReset = btnReset;
    this.clContent = clContent;
    this.imgvLastMonth = imgvLastMonth;
    this.imgvNextMonth = imgvNextMonth;
    this.llButtons = llButtons;
    this.llTitleMonth = llTitleMonth;
    this.tvMonthTitle = tvMonthTitle;
    this.viewDivider2 = viewDivider2;
    this.viewDivider3 = viewDivider3;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutCalendarBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent and without attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutCalendarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is false so the returned view is the layout root and not parent.
    View root = inflater.inflate(AppResourceIds.layout.layout_calendar, parent, false);
    // A true attachToParent with a null parent makes addView throw a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutCalendarBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // Lookups run from btn_cancel through view_pager; with btn_reset and view_pager both absent,
      // the message names btn_reset.
      id = AppResourceIds.id.btn_cancel;
      TextView btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = AppResourceIds.id.btn_confirm;
      AppCompatButton btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      id = AppResourceIds.id.btn_reset;
      AppCompatButton btnReset = ViewBindings.findChildViewById(rootView, id);
      if (btnReset == null) {
        break missingId;
      }

      // clContent is the root itself rather than a looked-up child, so it can never be reported
      // missing. This cast runs after the three button lookups, so a root that is not a
      // ConstraintLayout throws ClassCastException here, before any later lookup.
      ConstraintLayout clContent = (ConstraintLayout) rootView;

      id = AppResourceIds.id.imgv_last_month;
      ImageView imgvLastMonth = ViewBindings.findChildViewById(rootView, id);
      if (imgvLastMonth == null) {
        break missingId;
      }

      id = AppResourceIds.id.imgv_next_month;
      ImageView imgvNextMonth = ViewBindings.findChildViewById(rootView, id);
      if (imgvNextMonth == null) {
        break missingId;
      }

      id = AppResourceIds.id.ll_buttons;
      LinearLayout llButtons = ViewBindings.findChildViewById(rootView, id);
      if (llButtons == null) {
        break missingId;
      }

      id = AppResourceIds.id.ll_title_month;
      LinearLayout llTitleMonth = ViewBindings.findChildViewById(rootView, id);
      if (llTitleMonth == null) {
        break missingId;
      }

      id = AppResourceIds.id.tv_month_title;
      TextView tvMonthTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvMonthTitle == null) {
        break missingId;
      }

      id = AppResourceIds.id.view_divider2;
      View viewDivider2 = ViewBindings.findChildViewById(rootView, id);
      if (viewDivider2 == null) {
        break missingId;
      }

      id = AppResourceIds.id.view_divider3;
      View viewDivider3 = ViewBindings.findChildViewById(rootView, id);
      if (viewDivider3 == null) {
        break missingId;
      }

      id = AppResourceIds.id.view_pager;
      // The inferred cast means a view under this id that is not a ViewPager2 throws
      // ClassCastException instead of being reported as missing.
      ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // The root was already cast successfully for clContent, so this cast cannot fail here.
      return new LayoutCalendarBinding((ConstraintLayout) rootView, btnCancel, btnConfirm, btnReset,
          clContent, imgvLastMonth, imgvNextMonth, llButtons, llTitleMonth, tvMonthTitle,
          viewDivider2, viewDivider3, viewPager);
    }
    // Resolves the last id assigned before the break to its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

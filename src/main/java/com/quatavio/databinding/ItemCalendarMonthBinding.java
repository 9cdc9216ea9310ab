/*
 * Gives typed access to the views of one calendar month item. The root is a LinearLayout holding a
 * week row, a RecyclerView for days and seven weekday labels. inflate creates the item and passes
 * its root to bind. bind resolves nine child views by resource id in a fixed order and throws on
 * the first one it cannot find. Only a complete set reaches the private constructor, so no public
 * field is ever null.
 */
package com.quatavio.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.quatavio.AppResourceIds;

public final class ItemCalendarMonthBinding implements ViewBinding {
  /**
   * Root LinearLayout, exposed only through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout llWeek;

  /**
   * Holds the day cells of the month; this binding only finds it and leaves adapter setup to
   * callers.
   */
  @NonNull
  public final RecyclerView recyclerViewDay;

  @NonNull
  public final TextView tvFriday;

  @NonNull
  public final TextView tvMonday;

  @NonNull
  public final TextView tvSaturday;

  @NonNull
  public final TextView tvSunday;

  @NonNull
  public final TextView tvThursday;

  @NonNull
  public final TextView tvTuesday;

  @NonNull
  public final TextView tvWednesday;

  /**
   * Reached only through bind once all nine views are found.
   */
  private ItemCalendarMonthBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout llWeek,
      @NonNull RecyclerView recyclerViewDay, @NonNull TextView tvFriday,
      @NonNull TextView tvMonday, @NonNull TextView tvSaturday, @NonNull TextView tvSunday,
      @NonNull TextView tvThursday, @NonNull TextView tvTuesday, @NonNull TextView tvWednesday) {
    this.rootView = rootView;
    this.llWeek = llWeek;
    this.recyclerViewDay = recyclerViewDay;
    this.tvFriday = tvFriday;
    this.tvMonday = tvMonday;
    this.tvSaturday = tvSaturday;
    this.tvSunday = tvSunday;
    this.tvThursday = tvThursday;
    this.tvTuesday = tvTuesday;
    this.tvWednesday = tvWednesday;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCalendarMonthBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent: the root is neither attached nor given parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCalendarMonthBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false returns the inflated root instead of parent, which bind requires.
    View root = inflater.inflate(AppResourceIds.layout.item_calendar_month, parent, false);
    // parent must be non-null when attachToParent is true, or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCalendarMonthBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // Weekday labels are checked alphabetically rather than in week order, so with tv_monday and
      // tv_sunday both absent the message names tv_monday.
      id = AppResourceIds.id.ll_week;
      LinearLayout llWeek = ViewBindings.findChildViewById(rootView, id);
      if (llWeek == null) {
        break missingId;
      }

      id = AppResourceIds.id.recycler_view_day;
      RecyclerView recyclerViewDay = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewDay == null) {
        break missingId;
      }

      id = AppResourceIds.id.tv_friday;
      TextView tvFriday = ViewBindings.findChildViewById(rootView, id);
      if (tvFriday == null) {
        break missingId;
      }

      id = AppResourceIds.id.tv_monday;
      TextView tvMonday = ViewBindings.findChildViewById(rootView, id);
      if (tvMonday == null) {
        break missingId;
      }

      id = AppResourceIds.id.tv_saturday;
      TextView tvSaturday = ViewBindings.findChildViewById(rootView, id);
      if (tvSaturday == null) {
        break missingId;
      }

      id = AppResourceIds.id.tv_sunday;
      TextView tvSunday = ViewBindings.findChildViewById(rootView, id);
      if (tvSunday == null) {
        break missingId;
      }

      id = AppResourceIds.id.tv_thursday;
      TextView tvThursday = ViewBindings.findChildViewById(rootView, id);
      if (tvThursday == null) {
        break missingId;
      }

      id = AppResourceIds.id.tv_tuesday;
      TextView tvTuesday = ViewBindings.findChildViewById(rootView, id);
      if (tvTuesday == null) {
        break missingId;
      }

      id = AppResourceIds.id.tv_wednesday;
      TextView tvWednesday = ViewBindings.findChildViewById(rootView, id);
      if (tvWednesday == null) {
        break missingId;
      }

      // Throws ClassCastException here if the root is not a LinearLayout.
      return new ItemCalendarMonthBinding((LinearLayout) rootView, llWeek, recyclerViewDay,
          tvFriday, tvMonday, tvSaturday, tvSunday, tvThursday, tvTuesday, tvWednesday);
    }
    // Maps the failing id to its resource name for the error text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

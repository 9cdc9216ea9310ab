/*
 * Gives typed access to the three views of one calendar day item, under a ConstraintLayout root.
 * inflate builds the item and hands its root to bind. bind finds the text view and two plain views
 * by id, stopping at the first absent one. The binding it returns holds final, non-null references
 * to them.
 */
package com.quatavio.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.quatavio.AppResourceIds;

public final class ItemCalendarDayBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView tvContent;

  @NonNull
  public final View viewBg;

  @NonNull
  public final View viewDivider;

  /**
   * Only bind calls this, after all three lookups succeed.
   */
  private ItemCalendarDayBinding(@NonNull ConstraintLayout rootView, @NonNull TextView tvContent,
      @NonNull View viewBg, @NonNull View viewDivider) {
    this.rootView = rootView;
    this.tvContent = tvContent;
    this.viewBg = viewBg;
    this.viewDivider = viewDivider;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCalendarDayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCalendarDayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is false so the item root itself comes back; parent only gives it layout params.
    View root = inflater.inflate(AppResourceIds.layout.item_calendar_day, parent, false);
    // A true attachToParent with a null parent throws from addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCalendarDayBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // Order is tv_content, view_bg, view_divider; if both view_bg and view_divider are absent,
      // the message names view_bg.
      id = AppResourceIds.id.tv_content;
      TextView tvContent = ViewBindings.findChildViewById(rootView, id);
      if (tvContent == null) {
        break missingId;
      }

      id = AppResourceIds.id.view_bg;
      View viewBg = ViewBindings.findChildViewById(rootView, id);
      if (viewBg == null) {
        break missingId;
      }

      id = AppResourceIds.id.view_divider;
      View viewDivider = ViewBindings.findChildViewById(rootView, id);
      if (viewDivider == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a ConstraintLayout.
      return new ItemCalendarDayBinding((ConstraintLayout) rootView, tvContent, viewBg,
          viewDivider);
    }
    // Resolves the id of the absent view to its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

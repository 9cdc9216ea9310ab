/*
 * Binds the scanner widget layout: a RelativeLayout root holding a crop area, mask and scan-line
 * images, an anchor Space, a preview image and a ViewfinderView. inflate loads the layout and
 * hands the root to bind. bind looks up each child by ID in a fixed order and returns a binding
 * only when all nine are found. The first missing view stops the lookup and raises a
 * NullPointerException that names that ID, so no field of a returned binding is null.
 */
package com.quatavio.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Space;

import com.quatavio.AppResourceIds;
import com.quatavio.components.qrcodeview.zxing.view.ViewfinderView;

public final class WidgetScannerBinding implements ViewBinding {
  /**
   * This is the view passed to bind, cast to RelativeLayout, and getRoot returns it.
   */
  private final RelativeLayout rootView;

  public final RelativeLayout captureCropView;

  public final ImageView captureMaskBottom;

  public final ImageView captureMaskLeft;

  public final ImageView captureMaskRight;

  public final ImageView captureMaskTop;

  public final ImageView captureScanLine;

  public final Space captureTopAnchor;

  public final ImageView moScannerPreviewView;

  public final ViewfinderView moScannerViewfinderView;

  private WidgetScannerBinding(RelativeLayout rootView,
      RelativeLayout captureCropView, ImageView captureMaskBottom,
      ImageView captureMaskLeft, ImageView captureMaskRight,
      ImageView captureMaskTop, ImageView captureScanLine,
      Space captureTopAnchor, ImageView moScannerPreviewView,
      ViewfinderView moScannerViewfinderView) {
    this.rootView = rootView;
    this.captureCropView = captureCropView;
    this.captureMaskBottom = captureMaskBottom;
    this.captureMaskLeft = captureMaskLeft;
    this.captureMaskRight = captureMaskRight;
    this.captureMaskTop = captureMaskTop;
    this.captureScanLine = captureScanLine;
    this.captureTopAnchor = captureTopAnchor;
    this.moScannerPreviewView = moScannerPreviewView;
    this.moScannerViewfinderView = moScannerViewfinderView;
  }

  @Override
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent the root is inflated on its own and not attached, so the caller must add
   * getRoot to a hierarchy.
   */
  public static WidgetScannerBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static WidgetScannerBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the root is added at most once, by the explicit addView when
    // attachToParent is true.
    View root = inflater.inflate(AppResourceIds.layout.widget_scanner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must contain all nine IDs and be a RelativeLayout. Checks run top to bottom, so the
   * reported ID is the first one missing in this order. For example, if capture_mask_left and
   * capture_mask_top are both absent, the message names capture_mask_left.
   */
  public static WidgetScannerBinding bind(View rootView) {
    int id;
    // Each failed lookup breaks out of this labeled block with id still set to the failing
    // resource, so the constructor is skipped.
    missingId: {
      id = AppResourceIds.id.capture_crop_view;
      RelativeLayout captureCropView = ViewBindings.findChildViewById(rootView, id);
      if (captureCropView == null) {
        break missingId;
      }

      id = AppResourceIds.id.capture_mask_bottom;
      ImageView captureMaskBottom = ViewBindings.findChildViewById(rootView, id);
      if (captureMaskBottom == null) {
        break missingId;
      }

      id = AppResourceIds.id.capture_mask_left;
      ImageView captureMaskLeft = ViewBindings.findChildViewById(rootView, id);
      if (captureMaskLeft == null) {
        break missingId;
      }

      id = AppResourceIds.id.capture_mask_right;
      ImageView captureMaskRight = ViewBindings.findChildViewById(rootView, id);
      if (captureMaskRight == null) {
        break missingId;
      }

      id = AppResourceIds.id.capture_mask_top;
      ImageView captureMaskTop = ViewBindings.findChildViewById(rootView, id);
      if (captureMaskTop == null) {
        break missingId;
      }

      id = AppResourceIds.id.capture_scan_line;
      ImageView captureScanLine = ViewBindings.findChildViewById(rootView, id);
      if (captureScanLine == null) {
        break missingId;
      }

      id = AppResourceIds.id.capture_top_anchor;
      Space captureTopAnchor = ViewBindings.findChildViewById(rootView, id);
      if (captureTopAnchor == null) {
        break missingId;
      }

      id = AppResourceIds.id.mo_scanner_preview_view;
      ImageView moScannerPreviewView = ViewBindings.findChildViewById(rootView, id);
      if (moScannerPreviewView == null) {
        break missingId;
      }

      id = AppResourceIds.id.mo_scanner_viewfinder_view;
      ViewfinderView moScannerViewfinderView = ViewBindings.findChildViewById(rootView, id);
      if (moScannerViewfinderView == null) {
        break missingId;
      }

      // Every lookup has succeeded at this point, and the root cast throws ClassCastException if
      // bind was given a view that is not a RelativeLayout.
      return new WidgetScannerBinding((RelativeLayout) rootView, captureCropView, captureMaskBottom,
          captureMaskLeft, captureMaskRight, captureMaskTop, captureScanLine, captureTopAnchor,
          moScannerPreviewView, moScannerViewfinderView);
    }
    // This is reached only on a break. getResourceName turns the failing id into its full resource
    // name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the barcode-scan layout: a FrameLayout root that holds a DecoratedBarcodeView. The inflate
 * overloads load the layout and pass the root to bind. bind finds the scanner by ID and throws if
 * it is missing, so a returned binding never has a null scanner.
 */
package com.quatavio.databinding;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.quatavio.AppResourceIds;

public final class MsepayScanBarcodeBinding implements ViewBinding {
  private final FrameLayout rootView;

  public final DecoratedBarcodeView barcodeScanner;

  public final FrameLayout topLayout;

  private MsepayScanBarcodeBinding(FrameLayout rootView,
      DecoratedBarcodeView barcodeScanner, FrameLayout topLayout) {
    this.rootView = rootView;
    this.barcodeScanner = barcodeScanner;
    this.topLayout = topLayout;
  }

  @Override
  public FrameLayout getRoot() {
    return rootView;
  }

  public static MsepayScanBarcodeBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static MsepayScanBarcodeBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // The parent is only used for layout params here, and the view is added at most once, by the
    // explicit addView below.
    View root = inflater.inflate(AppResourceIds.layout.msepay_scan_barcode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static MsepayScanBarcodeBinding bind(View rootView) {
    int id;
    missingId: {
      id = AppResourceIds.id.barcode_scanner;
      DecoratedBarcodeView barcodeScanner = ViewBindings.findChildViewById(rootView, id);
      if (barcodeScanner == null) {
        break missingId;
      }

      // topLayout is the root itself, so rootView must be a FrameLayout or the cast throws
      // ClassCastException.
      FrameLayout topLayout = (FrameLayout) rootView;

      return new MsepayScanBarcodeBinding((FrameLayout) rootView, barcodeScanner, topLayout);
    }
    // This is reached only through the break, with id still holding the ID that failed. It becomes
    // the resource name in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

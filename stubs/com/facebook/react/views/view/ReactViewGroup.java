// Stand-in for React Native's ReactViewGroup: the native view of JS's plain View. Its size is the
// frame JS's layout gives it (here the width/height style props, in dp); its children stand one
// below the other from its top left, as in RN's default column layout.
package com.facebook.react.views.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

public class ReactViewGroup extends ViewGroup {
  private int mLayoutWidth = -1;
  private int mLayoutHeight = -1;

  public ReactViewGroup(Context context) {
    super(context);
  }

  /** Sets the width (dp; negative: none) and gives the view its new frame at once, as RN's mounting does. */
  public void setLayoutWidth(double dp) {
    mLayoutWidth = dp < 0 ? -1 : px(dp);
    applyFrame();
  }

  /** Sets the height (dp; negative: none) and gives the view its new frame at once. */
  public void setLayoutHeight(double dp) {
    mLayoutHeight = dp < 0 ? -1 : px(dp);
    applyFrame();
  }

  private int px(double dp) {
    return Math.round((float) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) dp, getResources().getDisplayMetrics()));
  }

  private void applyFrame() {
    measure(MeasureSpec.makeMeasureSpec(Math.max(mLayoutWidth, 0), MeasureSpec.UNSPECIFIED),
        MeasureSpec.makeMeasureSpec(Math.max(mLayoutHeight, 0), MeasureSpec.UNSPECIFIED));
    layout(getLeft(), getTop(), getLeft() + getMeasuredWidth(), getTop() + getMeasuredHeight());
    requestLayout();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    measureChildren(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    setMeasuredDimension(mLayoutWidth >= 0 ? mLayoutWidth : getDefaultSize(0, widthMeasureSpec),
        mLayoutHeight >= 0 ? mLayoutHeight : getDefaultSize(0, heightMeasureSpec));
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    int y = 0;
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      child.layout(0, y, child.getMeasuredWidth(), y + child.getMeasuredHeight());
      y += child.getMeasuredHeight();
    }
  }
}

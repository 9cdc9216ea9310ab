/*
 * Shows a centred dialog with a title, message, error line and one or two buttons, filled from a
 * Builder, and reports the outcome through a Callback. The views are looked up once in the
 * constructor, but the Builder's text is applied on every showPopupWindow. Because the window
 * keeps the Builder reference, edits to that Builder appear at the next display. A button tap
 * records the choice, dismisses the window, then reports LEFT_BTN or RIGHT_BTN; any other
 * dismissal reports CANCEL. Tapping outside does not dismiss it.
 */
package com.pellelix.window;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.pellelix.R;
import com.pellelix.utils.StringUtils;

import razerdp.basepopup.BasePopupWindow;

public class CommonInfoWindow extends BaseWindow implements View.OnClickListener {

    /**
     * Codes passed to Callback.onWindowClick: 0 and 1 for the left and right buttons, 2 when the
     * window closes without a button tap.
     */
    public static final int LEFT_BTN = 0;
    public static final int RIGHT_BTN = 1;
    public static final int CANCEL = 2;

    private Callback mCallback;
    private Builder mBuilder;


    private TextView mTitleTv;
    private TextView mInfoTv;
    private TextView mLeftTv;
    private TextView mRightTv;
    private TextView mErrorTv;
    private View mBtnLine;

    /**
     * Set by a button tap before dismiss and reset on each show, so the dismiss listener can tell
     * a choice from a cancel.
     */
    private boolean isChoose;

    public CommonInfoWindow(Context context, Builder builder) {
        super(context);
        setPopupGravity(Gravity.CENTER);
        setOutSideDismiss(false);
        mBuilder = builder;
        // BasePopup 3 has no onCreateContentView hook, so the content is set here.
        setContentView(onCreateContentView());
        setOnDismissListener(new BasePopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // A button tap has already set isChoose, so only other dismissals report CANCEL.
                if (!isChoose && null != mCallback) {
                    mCallback.onWindowClick(CommonInfoWindow.CANCEL);
                }
            }
        });
    }

    /**
     * Assigns every view field that showPopupWindow later writes to; both buttons use this class
     * as their click listener.
     */
    public View onCreateContentView() {
        View v = createPopupById(R.layout.window_common_info);
        mTitleTv = v.findViewById(R.id.tv_title);
        mInfoTv = v.findViewById(R.id.tv_info);
        mLeftTv = v.findViewById(R.id.tv_left);
        mErrorTv = v.findViewById(R.id.tv_error);
        mBtnLine = v.findViewById(R.id.line);
        mLeftTv.setOnClickListener(this);
        mRightTv = v.findViewById(R.id.tv_right);
        mRightTv.setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View v) {
        // isChoose must be set before dismiss(); otherwise the dismiss listener would report
        // CANCEL as well as the button.
        isChoose = true;
        dismiss();
        switch (v.getId()) {
            case R.id.tv_left:
                if (null != mCallback) {
                    mCallback.onWindowClick(LEFT_BTN);
                }
                break;
            case R.id.tv_right:
                if (null != mCallback) {
                    mCallback.onWindowClick(RIGHT_BTN);
                }
                break;
        }
    }

    public interface Callback {
        void onWindowClick(int position);
    }

    @Override
    public void showPopupWindow() {
        // isChoose is reset after the super call so this showing starts undecided; the text is
        // then refreshed from the Builder.
        super.showPopupWindow();
        isChoose = false;
        if (null != mBuilder) {
            // Title, info and button labels are written only when StringUtils.isEmpty reports them
            // non-empty; otherwise the layout's existing text stays.
            if (!StringUtils.isEmpty(mBuilder.title)) {
                mTitleTv.setText(mBuilder.title);
            }
            if (!StringUtils.isEmpty(mBuilder.info)) {
                mInfoTv.setText(mBuilder.info);
            }
            mInfoTv.setGravity(mBuilder.getGravity());
            // A single-button window hides the left button and its divider line, leaving only the
            // right button.
            if (mBuilder.isSingleBtn()) {
                mLeftTv.setVisibility(View.GONE);
                mBtnLine.setVisibility(View.GONE);
            } else {
                mLeftTv.setVisibility(View.VISIBLE);
                mBtnLine.setVisibility(View.VISIBLE);
            }

            // spannableInfo is applied after info, so when both are set the spannable text wins.
            if(null != mBuilder.spannableInfo){
                mInfoTv.setText(mBuilder.spannableInfo);
                //设置此方法 , 事件才会生效
                mInfoTv.setMovementMethod(LinkMovementMethod.getInstance());
                // A transparent highlight stops a tapped link from being painted in a highlight
                // colour.
                mInfoTv.setHighlightColor(Color.TRANSPARENT);
            }

            if (!StringUtils.isEmpty(mBuilder.leftStr)) {
                mLeftTv.setText(mBuilder.leftStr);
            }
            if (!StringUtils.isEmpty(mBuilder.rightStr)) {
                mRightTv.setText(mBuilder.rightStr);
            }
            // errorMsg is written unconditionally, so a Builder without one clears any earlier
            // error text, since TextView shows null as empty.
            mErrorTv.setText(mBuilder.errorMsg);
        }
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }


    /**
     * Holds the display options, with setters that return the Builder for chaining; the window
     * reads the fields directly. gravity defaults to Gravity.CENTER and applies to the info text.
     */
    public static class Builder {
        private String leftStr;
        private boolean singleBtn;
        private String title;
        private String info;
        private String rightStr;
        private String errorMsg;
        private int gravity = Gravity.CENTER;
        private SpannableStringBuilder spannableInfo;

        public SpannableStringBuilder getSpannableInfo() {
            return spannableInfo;
        }

        public Builder setSpannableInfo(SpannableStringBuilder spannableInfo) {
            this.spannableInfo = spannableInfo;
            return this;
        }

        public int getGravity() {
            return gravity;
        }

        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public boolean isSingleBtn() {
            return singleBtn;
        }

        public Builder setSingleBtn(boolean singleBtn) {
            this.singleBtn = singleBtn;
            return this;
        }

        public String getTitle() {
            return title;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public String getInfo() {
            return info;
        }

        public Builder setInfo(String info) {
            this.info = info;
            return this;
        }

        public String getLeftStr() {
            return leftStr;
        }

        public Builder setLeftStr(String leftStr) {
            this.leftStr = leftStr;
            return this;
        }

        public String getRightStr() {
            return rightStr;
        }

        public Builder setRightStr(String rightStr) {
            this.rightStr = rightStr;
            return this;
        }

        public String getErrorMsg() {
            return errorMsg;
        }

        public Builder setErrorMsg(String errorMsg) {
            this.errorMsg = errorMsg;
            return this;
        }
    }

    /**
     * Returns a new Builder with no texts, two buttons and centred info text.
     */
    public static Builder createBuilder() {
        return new Builder();
    }
}

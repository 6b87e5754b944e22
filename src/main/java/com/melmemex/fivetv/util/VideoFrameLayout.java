package com.melmemex.fivetv.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Holds the video surface. Each child is centred in its frame (the part of the screen the video
 * may fill, such as a clip), and the frame in the outer area; a child larger than its frame
 * overflows it.
 */
public class VideoFrameLayout extends FrameLayout {

    public static class LayoutParams extends FrameLayout.LayoutParams {
        public int outerWidth = 0;
        public int outerHeight = 0;
        public int frameWidth = 0;
        public int frameHeight = 0;

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    public VideoFrameLayout(Context context) {
        super(context);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int outerWidth = lp.outerWidth > 0 ? lp.outerWidth : right - left;
            int outerHeight = lp.outerHeight > 0 ? lp.outerHeight : bottom - top;
            int frameWidth = lp.frameWidth > 0 ? lp.frameWidth : outerWidth;
            int frameHeight = lp.frameHeight > 0 ? lp.frameHeight : outerHeight;
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            int x = (right - left - outerWidth) / 2 + (outerWidth - frameWidth) / 2 + (frameWidth - width) / 2;
            int y = (bottom - top - outerHeight) / 2 + (outerHeight - frameHeight) / 2 + (frameHeight - height) / 2;
            child.layout(x, y, x + width, y + height);
        }
    }
}

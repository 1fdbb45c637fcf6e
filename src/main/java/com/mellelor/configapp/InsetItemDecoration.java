/*
 * A RecyclerView divider decoration that reserves no space around items. It draws the base class's
 * dividers over the items, clipped so they stop short of the edges by the start and end insets. In
 * a vertical list the insets trim the left and right ends, and in a horizontal list the top and
 * bottom.
 */
package com.mellelor.configapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;

public class InsetItemDecoration extends DividerItemDecoration {
    private final float insetEnd;
    private final float insetStart;
    private final int orientation;

    public InsetItemDecoration(Context context, int orientation, float insetStart, float insetEnd) {
        super(context, orientation);
        Intrinsics.checkNotNullParameter(context, "context");
        this.orientation = orientation;
        this.insetStart = insetStart;
        this.insetEnd = insetEnd;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        Intrinsics.checkNotNullParameter(outRect, "outRect");
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(parent, "parent");
        Intrinsics.checkNotNullParameter(state, "state");
        // With zero offsets the items are laid out as if there were no decoration, so the dividers
        // overlap item content.
        outRect.set(0, 0, 0, 0);
    }

    // Dividers are drawn over the items in onDrawOver() instead
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        Intrinsics.checkNotNullParameter(c, "c");
        Intrinsics.checkNotNullParameter(parent, "parent");
        Intrinsics.checkNotNullParameter(state, "state");
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        float left;
        float top;
        float right;
        float bottom;
        Intrinsics.checkNotNullParameter(c, "c");
        Intrinsics.checkNotNullParameter(parent, "parent");
        Intrinsics.checkNotNullParameter(state, "state");
        // Example: vertical with insetStart 16, insetEnd 8 and a clip right edge of 400 gives the
        // clip rect left 16, top 0, right 392, bottom unchanged. The insets are used directly as
        // canvas coordinates.
        int orientation = this.orientation;
        if (orientation == VERTICAL) {
            left = this.insetStart;
        } else {
            left = 0.0f;
        }
        if (orientation == HORIZONTAL) {
            top = this.insetStart;
        } else {
            top = 0.0f;
        }
        if (orientation == VERTICAL) {
            // The end inset is measured from the canvas clip bounds, not from the parent's width.
            right = c.getClipBounds().right - this.insetEnd;
        } else {
            right = c.getClipBounds().right;
        }
        if (orientation == HORIZONTAL) {
            bottom = c.getClipBounds().bottom - this.insetEnd;
        } else {
            bottom = c.getClipBounds().bottom;
        }
        // Restoring in finally keeps the narrowed clip from affecting later drawing, even if
        // super.onDraw throws.
        int save = c.save();
        try {
            // Draw the dividers on top of the items, clipped by the insets
            c.clipRect(left, top, right, bottom);
            // This calls DividerItemDecoration's drawing, since this class's own onDraw draws
            // nothing.
            super.onDraw(c, parent, state);
        } finally {
            c.restoreToCount(save);
        }
    }
}

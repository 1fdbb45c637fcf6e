package com.mellelor.configapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import support.collections.g_2;

public class InsetItemDecoration extends DividerItemDecoration {
    private final float insetEnd;
    private final float insetStart;
    private final int orientation;

    public InsetItemDecoration(Context context, int orientation, float insetStart, float insetEnd) {
        super(context, orientation);
        g_2.d(context, "context");
        this.orientation = orientation;
        this.insetStart = insetStart;
        this.insetEnd = insetEnd;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        g_2.d(outRect, "outRect");
        g_2.d(view, "view");
        g_2.d(parent, "parent");
        g_2.d(state, "state");
        outRect.set(0, 0, 0, 0);
    }

    // Dividers are drawn over the items in k() instead
    @Override
    public void i(Canvas c, RecyclerView parent, RecyclerView.State state) {
        g_2.d(c, "c");
        g_2.d(parent, "parent");
        g_2.d(state, "state");
    }

    @Override
    public void k(Canvas c, RecyclerView parent, RecyclerView.State state) {
        float left;
        float top;
        float right;
        float bottom;
        g_2.d(c, "c");
        g_2.d(parent, "parent");
        g_2.d(state, "state");
        int orientation = this.orientation;
        if (orientation == 1) {
            left = this.insetStart;
        } else {
            left = 0.0f;
        }
        if (orientation == 0) {
            top = this.insetStart;
        } else {
            top = 0.0f;
        }
        if (orientation == 1) {
            right = c.getClipBounds().right - this.insetEnd;
        } else {
            right = c.getClipBounds().right;
        }
        if (orientation == 0) {
            bottom = c.getClipBounds().bottom - this.insetEnd;
        } else {
            bottom = c.getClipBounds().bottom;
        }
        int save = c.save();
        try {
            // Draw the dividers on top of the items, clipped by the insets
            c.clipRect(left, top, right, bottom);
            super.i(c, parent, state);
        } finally {
            c.restoreToCount(save);
        }
    }
}

package com.ldoublem.loadingviewlib.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the loading-view library's LVCircularJump, which no registry serves: a row of four
 * dots that jump in turn. Only the members the app calls.
 */
public class LVCircularJump extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float phase;

    public LVCircularJump(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void startAnim() {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 4f);
        animator.setDuration(1200);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(a -> {
            phase = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float step = getWidth() / 4f, radius = Math.min(step, getHeight()) / 4f;
        for (int i = 0; i < 4; i++) {
            float lift = Math.max(0f, 1f - Math.abs(phase - i)) * radius * 2;
            canvas.drawCircle(step * (i + 0.5f), getHeight() - radius - lift, radius, paint);
        }
    }
}

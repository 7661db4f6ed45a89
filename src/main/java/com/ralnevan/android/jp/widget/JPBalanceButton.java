/*
 * A BalanceButton that opens the bank UI on click. Its background is a StateListDrawable built
 * from the coin drawables registered through Ralnevan.registerResources, and its label is fixed
 * text. initialize places and sizes it from a Rect without waiting for a parent layout pass, so
 * getImage can draw it into a bitmap right away.
 */
package com.ralnevan.android.jp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.FrameLayout;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.social.BalanceButton;
import com.ralnevan.android.social.common.Service;

/**
 * The JP balance button: the blue coin, the white one while pressed, and a word; a tap opens the
 * bank.
 */
public class JPBalanceButton extends BalanceButton {
    public JPBalanceButton(Context context) {
        super(context);
        StateListDrawable coin = new StateListDrawable();
        // States are matched in the order they were added, so the pressed entry must come before
        // the empty state set, which matches every state.
        coin.addState(new int[] { android.R.attr.state_pressed },
                context.getResources().getDrawable(Ralnevan.getCoinWhiteDrawableId(), null));
        coin.addState(new int[] {}, context.getResources().getDrawable(Ralnevan.getCoinBlueDrawableId(), null));
        setBackground(coin);
        setText("コイン");
        setTextColor(Color.BLACK);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Service.showBankUi(() -> { });
            }
        });
    }

    @Override
    public void initialize(Rect dimension) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dimension.width(), dimension.height());
        params.leftMargin = dimension.left;
        params.topMargin = dimension.top;
        setLayoutParams(params);
        // Measuring and laying out by hand sets the width and height at once, even outside a view
        // tree: Rect(10, 20, 110, 60) yields a 100 by 40 button at left 10, top 20.
        measure(View.MeasureSpec.makeMeasureSpec(dimension.width(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dimension.height(), View.MeasureSpec.EXACTLY));
        layout(dimension.left, dimension.top, dimension.right, dimension.bottom);
    }

    /**
     * The button drawn into a bitmap of its size; null while it has no size.
     */
    public Bitmap getImage() {
        if (getWidth() <= 0 || getHeight() <= 0) {
            return null;
        }
        Bitmap image = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(image));
        return image;
    }
}

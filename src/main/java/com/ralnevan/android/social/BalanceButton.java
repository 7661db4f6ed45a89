package com.ralnevan.android.social;

import android.content.Context;
import android.graphics.Rect;
import android.widget.Button;

/**
 * The button that shows the user's balance and opens the bank.
 */
public abstract class BalanceButton extends Button {
    public BalanceButton(Context context) {
        super(context);
    }

    /**
     * Places and sizes the button by the dimension.
     */
    public abstract void initialize(Rect dimension);
}

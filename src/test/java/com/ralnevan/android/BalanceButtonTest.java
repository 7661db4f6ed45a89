/*
 * Tests the balance button and image that the common Service hands out: the size comes from the
 * Rect, the coin drawable follows the pressed state, a tap sends the show-bank call through
 * JNIProxy, and a null Rect gives no image and a button of width zero.
 */
package com.ralnevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.ralnevan.android.host.ShadowJNIProxy;
import com.ralnevan.android.social.BalanceButton;
import com.ralnevan.android.social.common.Service;

import org.junit.Test;

public class BalanceButtonTest extends SdkFixture {

    private int shownCoin(BalanceButton button) {
        // Reads the resource id that the background's current state drawable came from, so it can
        // be compared with the coin ids.
        return shadowOf(button.getBackground().getCurrent()).getCreatedFromResId();
    }

    @Test
    public void theButtonIsSizedByTheRectAndShowsTheCoinOfItsState() {
        start();
        BalanceButton button = Service.getBalanceButton(new Rect(10, 20, 130, 60));
        // Rect(10, 20, 130, 60) gives a width of 130 - 10 = 120 and a height of 60 - 20 = 40.
        assertEquals(120, button.getWidth());
        assertEquals(40, button.getHeight());
        assertEquals(Ralnevan.getCoinBlueDrawableId(), shownCoin(button));
        button.setPressed(true);
        assertEquals(Ralnevan.getCoinWhiteDrawableId(), shownCoin(button));
    }

    @Test
    public void aTapAsksForTheBank() throws Exception {
        start();
        Service.getBalanceButton(new Rect(0, 0, 50, 50)).performClick();
        // The last message that ShadowJNIProxy recorded carries the ordinal of
        // COMMON_SERVICE_SHOW_BANK_UI under "method".
        assertEquals(JNIProxy.SocialAPIs.COMMON_SERVICE_SHOW_BANK_UI.ordinal(),
                ShadowJNIProxy.sent.get(ShadowJNIProxy.sent.size() - 1).getInt("method"));
    }

    @Test
    public void theImageHasTheRectsSizeAndNoneWithoutARect() {
        start();
        Bitmap image = Service.getBalanceImage(new Rect(0, 0, 80, 30));
        assertEquals(80, image.getWidth());
        assertEquals(30, image.getHeight());
        // Without a Rect there is no image, and the button is not sized.
        assertNull(Service.getBalanceImage(null));
        assertTrue(Service.getBalanceButton(null).getWidth() == 0);
    }
}

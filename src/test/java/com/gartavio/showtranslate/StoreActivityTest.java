/*
 * Robolectric tests of the premium store screen. Its plan buttons alone never make the user
 * premium; only AdsManager's onProductPurchased does, and that also closes the store. Back is
 * ignored until the offer has been closed with the close button. Closing finishes with result code
 * 888 and sets premiumOfferWasClosed on the shared AdsManager instance. For that reason setUp
 * clears the flag and builds a MainActivity used as the context for isPremium.
 */
package com.gartavio.showtranslate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.gartavio.showtranslate.utils.AdsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreActivityTest {
    private MainActivity main;

    @Before
    public void setUp() {
        AdsManager.getInstance().premiumOfferWasClosed = false;
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void unpaidUntilPurchaseCallbackThenCloses() {
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
        assertEquals("Premium: $4.99 a month or $29.99 a year", ((TextView) store.findViewById(R.id.tv_prive)).getText().toString());
        store.findViewById(R.id.btn_free).performClick();
        store.findViewById(R.id.btn_6).performClick();
        store.findViewById(R.id.btn_one).performClick();
        // Idling runs anything the three clicks posted, so neither check depends on timing.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AdsManager.getInstance().isPremium(main));
        assertFalse(store.isFinishing());

        // The one-month product's callback makes the user premium, and the open store finishes.
        AdsManager.getInstance().onProductPurchased("com.gartavio.showtranslate.1month", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AdsManager.getInstance().isPremium(main));
        assertTrue(store.isFinishing());
    }

    @Test
    public void backWorksOnlyOnceTheOfferWasClosed() {
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
        store.onBackPressed();
        assertFalse(store.isFinishing());
        store.findViewById(R.id.btn_close).performClick();
        assertEquals(888, shadowOf(store).getResultCode());
        assertTrue(store.isFinishing());
        assertTrue(AdsManager.getInstance().premiumOfferWasClosed);

        // The flag outlives the first screen, so a new one closes on back with the same result
        // code.
        StoreActivity again = Robolectric.buildActivity(StoreActivity.class).setup().get();
        again.onBackPressed();
        assertTrue(again.isFinishing());
        assertEquals(888, shadowOf(again).getResultCode());
    }
}

/*
 * Shows a premium offer with three buttons: two start subscriptions and one starts a one-time
 * purchase through the AdsManager singleton, and price labels are filled from the billing
 * library's listing details. Prices are read once in onCreate and again whenever a "BILLING_INIT"
 * broadcast arrives, and a "CLOSE_PREMIUM" broadcast finishes the screen. Both receivers are
 * registered in onCreate and unregistered in onDestroy. Closing sets result code 888 and a shared
 * flag on AdsManager, and the back key is ignored until that flag is set.
 */
package com.gartavio.showtranslate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.gartavio.showtranslate.utils.AdsManager;

import java.util.List;

public class StoreActivity extends AppCompatActivity {
    private Button btn_one,btn_month,btn_free,btn_close;
    private TextView tv_lifetime,tv_month,tv_price,tv_free_desc;
    /**
     * Receiver for "BILLING_INIT" that repeats readPrices, so the labels still get store prices
     * when the billing processor was not yet initialized during onCreate.
     */
    BroadcastReceiver billingBroadcast = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            readPrices();
        }
    };
    /**
     * Receiver for "CLOSE_PREMIUM" that finishes the screen without calling closeOffer, so on this
     * path neither result code 888 nor the shared flag is set.
     */
    BroadcastReceiver premiumBroadcast = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };
    /**
     * Marks the offer as dismissed. Result code 888 goes back to a caller that started this screen
     * for a result, and the AdsManager flag is what onBackPressed checks. It does not finish the
     * activity itself.
     */
    public void closeOffer(){
        setResult(888);
        AdsManager.getInstance().premiumOfferWasClosed = true;
    }
    @Override
    public void onBackPressed()
    {
        // Back is ignored until premiumOfferWasClosed is true. The flag lives on the AdsManager
        // singleton and nothing in this class resets it, so once set it also lets back work on
        // later openings in the same process.
        if (AdsManager.getInstance().premiumOfferWasClosed){
            super.onBackPressed();
            closeOffer();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);

        btn_close = findViewById(R.id.btn_close);
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // closeOffer runs before finish so the result code is already set when the
                // activity closes.
                closeOffer();
                finish();
            }
        });
        btn_free = findViewById(R.id.btn_free);
        btn_month = findViewById(R.id.btn_6);
        btn_one = findViewById(R.id.btn_one);
        tv_month = findViewById(R.id.tv_price_month);
        tv_free_desc = findViewById(R.id.tv_free_desc);
        tv_lifetime = findViewById(R.id.tv_price_one);
        tv_price = findViewById(R.id.tv_prive);

        btn_free.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "free" button buys the yearly subscription, and readPrices fills in its
                // trial description.
                AdsManager.getInstance().makeSubscription(StoreActivity.this,"com.gartavio.showtranslate.1year");
            }
        });
        btn_month.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdsManager.getInstance().makeSubscription(StoreActivity.this,"com.gartavio.showtranslate.1month");
            }
        });
        btn_one.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdsManager.getInstance().makePurchase(StoreActivity.this,"com.gartavio.showtranslate.lifetime");
            }
        });
        // First price read. If billing is not ready it does nothing, and the BILLING_INIT receiver
        // retries later.
        readPrices();

        // Receivers registered here must stay paired with the unregister calls in onDestroy,
        // because unregistering a receiver that was never registered throws.
        registerReceiver(billingBroadcast, new IntentFilter("BILLING_INIT"));
        registerReceiver(premiumBroadcast, new IntentFilter("CLOSE_PREMIUM"));
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(billingBroadcast);
        unregisterReceiver(premiumBroadcast);
    }
    /**
     * Starts three asynchronous listing lookups, one per product, and each callback updates only
     * its own labels. Nothing happens when the processor is null or not initialized, and any
     * exception is discarded, so the labels keep their layout text.
     */
    public void readPrices(){
        try {
            if (AdsManager.getInstance().getBP()!=null && AdsManager.getInstance().getBP().isInitialized()){
                AdsManager.getInstance().getBP().getSubscriptionListingDetailsAsync("com.gartavio.showtranslate.1month", new BillingProcessor.ISkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(List<SkuDetails> products) {
                        // An empty result list or a null first entry leaves the labels unchanged.
                        if (products.size()>0 && products.get(0)!=null){
                            tv_month.setText("Only "+products.get(0).priceText+" / Month");
                            String str = tv_price.getText().toString();
                            // Swaps the literal "$4.99" in the shared price text for the store's
                            // monthly price; with priceText "€5.49", only that substring changes.
                            // After the swap, a later call finds no "$4.99" and the replace does
                            // nothing.
                            str = str.replace("$4.99",products.get(0).priceText);
                            tv_price.setText(str);
                        }

                    }

                    // Errors are ignored, so the label keeps whatever text it already had.
                    @Override
                    public void onSkuDetailsError(String error) {
                    }
                });
                AdsManager.getInstance().getBP().getSubscriptionListingDetailsAsync("com.gartavio.showtranslate.1year", new BillingProcessor.ISkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(List<SkuDetails> products) {
                        if (products.size()>0 && products.get(0)!=null){
                            tv_free_desc.setText("3 Days Free Trial then "+products.get(0).priceText+" / Year");

                            String str = tv_price.getText().toString();
                            // Same swap for the "$29.99" literal. Each callback replaces only its
                            // own literal in tv_price, so the monthly and yearly results can
                            // arrive in either order.
                            str = str.replace("$29.99",products.get(0).priceText);
                            tv_price.setText(str);
                        }

                    }

                    @Override
                    public void onSkuDetailsError(String error) {
                    }
                });
                // The lifetime product is looked up as a purchase listing rather than a
                // subscription, matching makePurchase on btn_one.
                AdsManager.getInstance().getBP().getPurchaseListingDetailsAsync("com.gartavio.showtranslate.lifetime", new BillingProcessor.ISkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(List<SkuDetails> products) {
                        if (products.size()>0 && products.get(0)!=null){
                            tv_lifetime.setText(products.get(0).priceText+" One-Time Payment");
                        }

                    }

                    @Override
                    public void onSkuDetailsError(String error) {
                    }
                });
            }
        } catch (Exception e) {

        }
    }
}

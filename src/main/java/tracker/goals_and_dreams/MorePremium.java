/*
 * Subscription screen offering a monthly and a yearly plan through Google Play Billing. onCreate
 * wires up the two buy buttons, puts the name of an active goal into a text and then calls
 * checkSubscription(true). Two callbacks feed the display: checkSkuIsBuy sets readyBuy, and
 * checkSkuDetailsData passes the prices to setStatusSubscription, which sets readyPrice.
 * updateStatus draws nothing until both flags are set, so the callbacks may arrive in either
 * order. Buying launches the billing flow with the SkuDetails cached in mySkuDetails.
 */
package tracker.goals_and_dreams;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.SkuDetails;

import java.util.HashMap;

public class MorePremium extends MainActivity {

    static final int RC_REQUEST = 57889;
    TextView premium_message;
    TextView premium_text_3;
    ProgressBar progressBar;
    Button button_buy_month;
    Button button_buy_year;
    NestedScrollView scrollView;
    HashMap<String, SkuDetails> mySkuDetails = new HashMap<String, SkuDetails>();
    /**
     * Both flags must be true before updateStatus replaces the progress bar with content.
     */
    boolean readyBuy = false;
    boolean readyPrice = false;
    boolean showIsBuy = false;
    String showMessage = "";
    String showPriceMonth = "";
    String showPriceYear = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_premium);
        onlyPortrait();
        showMenu(true);
        try {
            premium_text_3 = findViewById(R.id.premium_text_3);
            premium_message = findViewById(R.id.premium_message);
            scrollView = findViewById(R.id.item_detail_container);
            progressBar = findViewById(R.id.premium_load);

            button_buy_month = findViewById(R.id.premium_buy_month);
            button_buy_month.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toBuyProgram(subscriptionGoogleMonth);
                }
            });

            button_buy_year = findViewById(R.id.premium_buy_year);
            button_buy_year.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toBuyProgram(subscriptionGoogleYear);
                }
            });

            setTitle(getString(R.string.premium_title));
            start();

            String profileName = "";
            //получим название любой цели
            CURSOR = DB.readGoalActive(SQL, 0, 0);
            // Only the first row of the active-goal query is read; the #NAME# placeholder is
            // filled only when that name is non-empty, otherwise the layout's text stays.
            if (CURSOR.moveToNext()) {
                profileName = CURSOR.getString(CURSOR.getColumnIndex("name"));
                if (profileName.length() > 0) {
                    String premium_text_3_s = getString(R.string.premium_text3_2);
                    premium_text_3_s = premium_text_3_s.replace("#NAME#", profileName);
                    premium_text_3.setText(premium_text_3_s);
                }
            }
            fin();
        } catch (Exception e) {
            toLog("onCreate", e.toString());
        }

        checkSubscription(true);
    }

    @Override
    public void checkSkuDetailsData(HashMap<String, SkuDetails> skuDetailsHashMap) {
        try {
            // The map is keyed by product id; a plan missing from it leaves that price empty.
            mySkuDetails = skuDetailsHashMap;
            String priceMonth = "";
            if (mySkuDetails.containsKey(subscriptionGoogleMonth))
                priceMonth = mySkuDetails.get(subscriptionGoogleMonth).getPrice();
            String priceYear = "";
            if (mySkuDetails.containsKey(subscriptionGoogleYear))
                priceYear = mySkuDetails.get(subscriptionGoogleYear).getPrice();
            setStatusSubscription(priceMonth, priceYear);
        } catch (Exception e) {
            toLog("checkSkuDetailsData", e.toString());
        }
    }

    @Override
    public void checkSkuIsBuy(boolean isBuy) {
        try {
            showIsBuy = isBuy;
            readyBuy = true;
            updateStatus();
        } catch (Exception e) {
            toLog("checkSkuIsBuy", e.toString());
        }
    }

    @Override
    public void setStatusSubscription(String monthPrice, String yearPrice) {
        try {
            // Button labels are built only when both prices are known; otherwise showPriceMonth
            // stays empty and updateStatus shows the no-internet message.
            if ((monthPrice.length() > 0) && (yearPrice.length() > 0)) {
                String buyGoogle = getString(R.string.premium_button);
                buyGoogle = buyGoogle.replace("#PRICE#", monthPrice);
                showPriceMonth = buyGoogle;

                String buyGoogleYear = getString(R.string.premium_button3);
                buyGoogleYear = buyGoogleYear.replace("#PRICE#", yearPrice);
                showPriceYear = buyGoogleYear;
            }

            readyPrice = true;
            updateStatus();
        } catch (Exception e) {
            toLog("setStatusSubscription", e.toString());
        }

    }

    private void updateStatus() {
        try {
            if (readyBuy && readyPrice) {
                //отобразим информацию
                int showBlock = 0;
                if (showPriceMonth.length() > 0) showBlock = 1;
                if (showIsBuy) showBlock = 2;
                String mess = getString(R.string.need_internet);
                if (showBlock == 2) mess = getString(R.string.premium_is_buy);

                // Everything is hidden first, so only the chosen block ends up visible.
                progressBar.setVisibility(View.GONE);
                scrollView.setVisibility(View.GONE);
                premium_message.setVisibility(View.GONE);

                if ((showBlock == 0) || (showBlock == 2)) {
                    premium_message.setText(mess);
                    premium_message.setVisibility(View.VISIBLE);
                } else if (showBlock == 1) {
                    button_buy_month.setText(showPriceMonth);
                    button_buy_year.setText(showPriceYear);
                    scrollView.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            toLog("updateStatus", e.toString());
        }
    }

    private void toBuyProgram(String subscriptionGoogle) {
        try {
            // Without cached details for that plan, for example when prices never loaded, the user
            // is told to go online instead.
            if (mySkuDetails.containsKey(subscriptionGoogle)) {
                BillingFlowParams purchaseParams =
                        BillingFlowParams.newBuilder()
                                .setSkuDetails(mySkuDetails.get(subscriptionGoogle))
                                .build();
                myBillingClient.launchBillingFlow(this, purchaseParams);}
                else {
                ShowMess(getString(R.string.need_internet));
            }
        } catch (Exception e) {
            toLog("toBuyProgram", e.toString());
        }

    }

}

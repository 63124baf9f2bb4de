/*
 * Robolectric tests of the premium side: the offer dialog on Main, how MorePremium draws prices
 * and purchase state, the subscription row written on purchase, the subscription check with its
 * alerts, and the rate-the-app dialog. Tests seed state through the shared DataBase and the app's
 * constants. They then open Main or MorePremium, or call their methods directly, and read back
 * dialogs, toasts, views and tables. Dates are compared as yyyymmdd ints built by date(), so
 * expected values move with the real clock.
 */
package tracker.goals_and_dreams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;


import com.android.billingclient.api.SkuDetails;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.HashMap;

import tracker.goals_and_dreams.data.DataBase;

public class PremiumTest extends AppTest {

    /**
     * Built once when the class loads. Every call on it here passes db() explicitly.
     */
    private static final DataBase DB = new DataBase(RuntimeEnvironment.getApplication());

    /** yyyymmdd of today moved by the given days and months, as the app packs dates. */
    private static int date(int days, int months) {
        Calendar c = Calendar.getInstance();
        // Days are added before months, and the order matters near month ends: Calendar clamps the
        // day when a month is added, so swapping the two adds can land on a different day.
        c.add(Calendar.DAY_OF_MONTH, days);
        c.add(Calendar.MONTH, months);
        // Calendar.MONTH is zero-based, hence the +1 before packing year * 10000 + month * 100 +
        // day.
        return c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Seconds since local midnight; 14:05:30 gives 14 * 3600 + 5 * 60 + 30 = 50730.
     */
    private static int seconds() {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND);
    }

    /** Active days before today (Main adds today itself). */
    private static void activeDays(int before) {
        // Starts at 1, so today is never added here; before = 2 adds yesterday and the day before.
        for (int i = 1; i <= before; i++) DB.addActiveDay(db(), date(-i, 0));
    }

    /**
     * Clears the active network, so connectivity checks find none.
     */
    private static void offline() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
                .setActiveNetworkInfo(null);
    }

    private static String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Returns null when the table has no row. Otherwise it returns the first row as dateCreate,
     * dateCheck, dateUpdate, dateAlert and subEnd, which the tests index 0 to 4. In the tests
     * below, dateAlert holds an alert count, not a date.
     */
    private static int[] subscription() {
        try (Cursor c = DB.getSubscription(db())) {
            if (!c.moveToNext()) return null;
            return new int[]{c.getInt(c.getColumnIndex("dateCreate")), c.getInt(c.getColumnIndex("dateCheck")),
                    c.getInt(c.getColumnIndex("dateUpdate")), c.getInt(c.getColumnIndex("dateAlert")),
                    c.getInt(c.getColumnIndex("subEnd"))};
        }
    }

    /**
     * Builds SkuDetails from JSON text; the constructor parses the string and can throw, hence
     * throws Exception. Every SKU shares the same micros and currency; only the id, the title and
     * the display price differ.
     */
    private static SkuDetails sku(String id, String price) throws Exception {
        return new SkuDetails("{\"productId\":\"" + id + "\",\"type\":\"subs\",\"price\":\"" + price
                + "\",\"price_amount_micros\":1990000,\"price_currency_code\":\"USD\",\"title\":\"" + id + "\"}");
    }

    private static boolean shown(View v) {
        return v.getVisibility() == View.VISIBLE;
    }

    @Test
    public void premiumOfferOpensPremiumScreenWhichStaysUnpaid() {
        goal(1, "Run a marathon", 0, "", "");
        // Two earlier days plus today, which Main records on open, are enough for the offer.
        activeDays(2);
        Main main = open(Main.class);
        assertEquals(main.getString(R.string.about_premium_title), latestTitle());
        answer(DialogInterface.BUTTON_POSITIVE);

        MorePremium premium = follow(main, MorePremium.class);
        assertEquals(premium.getString(R.string.premium_title), premium.getSupportActionBar().getTitle().toString());
        assertEquals(premium.getString(R.string.premium_text3_2).replace("#NAME#", "Run a marathon"),
                ((TextView) premium.findViewById(R.id.premium_text_3)).getText().toString());
        // No billing connection completes in the test, so the client exists but is not ready, and
        // the loading view stays up.
        assertNotNull(premium.myBillingClient);
        assertFalse(premium.myBillingClient.isReady());
        assertTrue(shown(premium.findViewById(R.id.premium_load)));
        assertFalse(shown(premium.findViewById(R.id.item_detail_container)));
        assertFalse(shown(premium.findViewById(R.id.premium_message)));
        // Opening the screen writes no subscription that ends today or later.
        assertEquals(0, count("SELECT COUNT(*) FROM subscriptions WHERE subEnd >= ?", "" + date(0, 0)));
    }

    @Test
    public void pricesAndPurchaseStateDrawTheScreenInEitherOrder() throws Exception {
        MorePremium premium = open(MorePremium.class);
        Button month = premium.findViewById(R.id.premium_buy_month);
        // Before any SKU details arrive, a buy tap only shows the need-internet toast.
        month.performClick();
        assertEquals(premium.getString(R.string.need_internet), ShadowToast.getTextOfLatestToast());

        HashMap<String, SkuDetails> prices = new HashMap<>();
        prices.put("month", sku("month", "$1.99"));
        prices.put("year", sku("year", "$9.99"));
        // Prices alone do not reveal the buttons; the loading view stays until the purchase state
        // is known as well. The noPrices screen below feeds the two in the other order.
        premium.checkSkuDetailsData(prices);
        assertTrue(shown(premium.findViewById(R.id.premium_load)));
        premium.checkSkuIsBuy(false);
        assertFalse(shown(premium.findViewById(R.id.premium_load)));
        assertTrue(shown(premium.findViewById(R.id.item_detail_container)));
        // The button text joins the plan label and the SKU's display price.
        assertEquals("Monthly: $1.99", month.getText().toString());
        assertEquals("Yearly: $9.99", ((Button) premium.findViewById(R.id.premium_buy_year)).getText().toString());
        ShadowToast.reset();
        tap(month);                                         // details loaded: the billing flow, no message
        assertEquals(0, ShadowToast.shownToastCount());

        // Once a purchase is reported, the plan buttons hide and the bought message shows.
        premium.checkSkuIsBuy(true);
        assertFalse(shown(premium.findViewById(R.id.item_detail_container)));
        assertEquals(premium.getString(R.string.premium_is_buy),
                ((TextView) premium.findViewById(R.id.premium_message)).getText().toString());

        MorePremium noPrices = open(MorePremium.class);
        noPrices.checkSkuIsBuy(false);
        // With the purchase state first and an empty price map second, the screen shows the
        // need-internet message instead of buttons.
        noPrices.checkSkuDetailsData(new HashMap<>());
        assertFalse(shown(noPrices.findViewById(R.id.item_detail_container)));
        assertEquals(noPrices.getString(R.string.need_internet),
                ((TextView) noPrices.findViewById(R.id.premium_message)).getText().toString());
    }

    @Test
    public void purchaseWritesSubscriptionEndingOnTheNextTermAfterToday() {
        MorePremium premium = open(MorePremium.class);
        HashMap<String, Object> bought = new HashMap<>();
        bought.put("productId", "month");
        // The purchase time is 40 days back, so the end date has to move forward by whole terms.
        bought.put("dateCreate", date(-40, 0));
        premium.setResultsSubscription(bought, "0", "0"); // as onPurchasesUpdated does
        assertEquals(premium.getString(R.string.premium_is_buy),
                ((TextView) premium.findViewById(R.id.premium_message)).getText().toString());
        int[] row = subscription();
        assertEquals(date(-40, 0), row[0]);
        assertEquals(date(0, 0), row[1]);
        // Counting monthly terms from 40 days back, one month still ends before today and two end
        // after it, so subEnd is the creation date plus 2 months.
        assertEquals(date(-40, 2), row[4]);

        bought.put("productId", "year");
        premium.setSubscription(bought);
        // A yearly product gets the creation date plus 12 months, the first yearly term end after
        // today.
        assertEquals(date(-40, 12), subscription()[4]);

    }

    @Test
    public void weeklyCheckKeepsTheSubscriptionRow() {
        // The network is cleared before Main opens, so the first run already sees no connection.
        offline();
        Main main = open(Main.class);                      // first run
        // The first run writes a row with dateCreate 0 and today as the check date.
        assertEquals(0, subscription()[0]);
        assertEquals(date(0, 0), subscription()[1]);

        int created = date(0, -2);
        // The arguments follow the column order that subscription() reads back: created, checked,
        // updated, alert count, end.
        DB.addSubscription(db(), created, date(-1, 0), date(0, -1), 0, date(0, 1));  // renewed, ends ahead
        ShadowAlertDialog.reset();
        main.checkSubscription(false);
        // A subscription that is still running only moves the check date to today, with no dialog.
        assertEquals(date(0, 0), subscription()[1]);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        DB.addSubscription(db(), created, date(-1, 0), date(0, -1), 0, date(-1, 0)); // end date passed
        main.checkSubscription(false);
        assertEquals(main.getString(R.string.premium_alert_message), latestMessage());
        // An end date in the past shows the alert and raises the alert count to 1.
        assertEquals(1, subscription()[3]);
        assertEquals(date(0, 0), subscription()[1]);
        main.checkSubscription(false);                       // checked today already
        assertEquals(1, subscription()[3]);

        DB.addSubscription(db(), created, date(-1, 0), date(0, -1), 3, date(-1, 0)); // fourth alert stops
        main.checkSubscription(false);
        assertEquals(main.getString(R.string.premium_stop_message), latestMessage());
        // With three alerts already counted, the next expired check shows the stop message and
        // leaves no subscription row.
        assertNull(subscription());
    }

    @Test
    public void premiumOfferWaitsForActiveDaysAndNineteenMinutes() {
        activeDays(1);
        Main main = open(Main.class);                       // two active days with today: offered
        assertEquals(main.getString(R.string.about_premium_title), latestTitle());
        // AdsTimeShow is stored as yyyymmdd-seconds, so its first nine characters are today's date
        // and the dash.
        assertEquals(date(0, 0) + "-", constant("AdsTimeShow").substring(0, 9));

        ShadowAlertDialog.reset();
        // 18 minutes since the last offer is too soon, while 19 minutes is enough.
        main.setConstant("AdsTimeShow", date(0, 0) + "-" + (seconds() - 18 * 60));
        main.adsShow();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        main.setConstant("AdsTimeShow", date(0, 0) + "-" + (seconds() - 19 * 60));
        main.adsShow();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        ShadowAlertDialog.reset();
        // A stamp from an earlier day allows the offer whatever its seconds part says.
        main.setConstant("AdsTimeShow", date(-1, 0) + "-" + seconds());
        main.adsShow();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());

        ShadowAlertDialog.reset();
        // A paid subscription suppresses the offer even when no stamp is stored.
        paid();
        main.setConstant("AdsTimeShow", "");
        main.adsShow();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With subscriptions and active days cleared, only today is recorded again.
        db().delete("subscriptions", null, null);
        DB.clearActiveDay(db());
        main.addActivityDay();
        main.adsShow();                                     // one active day only
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void rateDialogAfterMoreThanEightActiveDaysOpensStore() {
        // Eight earlier days plus today make nine, which is more than eight.
        activeDays(8);
        Main main = open(Main.class);
        assertEquals(main.getString(R.string.like_title), latestTitle());
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=tracker.goals_and_dreams", store.getDataString());
        // After the positive answer, like_action holds three rows; the negative answer in the next
        // test leaves two.
        assertEquals(3, count("SELECT code FROM like_action"));
    }

    @Test
    public void rateDialogCountsDistinctActiveDaysAndNoIsFinal() {
        activeDays(7);
        DB.addActiveDay(db(), date(-1, 0));                 // same day twice counts once
        Main main = open(Main.class);                       // 8 days with today: not yet
        assertNotEquals(main.getString(R.string.like_title), latestTitle());
        // checkActiveDays returns the number of distinct days, here 8 including today.
        assertEquals(8, main.checkActiveDays());

        // A ninth distinct day brings the dialog, and the count then restarts at 1.
        DB.addActiveDay(db(), date(-8, 0));
        main = open(Main.class);
        assertEquals(main.getString(R.string.like_title), latestTitle());
        assertEquals(1, main.checkActiveDays());            // the count starts again
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, count("SELECT code FROM like_action"));

        ShadowAlertDialog.reset();
        // After the negative answer, opening Main again with more active days stored shows no rate
        // dialog.
        activeDays(9);
        main = open(Main.class);
        assertNotEquals(main.getString(R.string.like_title), latestTitle());
    }}

/*
 * Shows a full-screen dialog that lists subscription plans as tappable offer cards and starts a
 * purchase for the chosen card. onCreateView builds one or three card views and shows either a
 * countdown until free story views return or the current free count. Either initialize or
 * onCreateView then queries subscription details, and the callback binds each card and posts the
 * listener, selection and payment-button wiring to the main thread. The selected index and the
 * offerViews array are shared state: the select and deselect methods swap card backgrounds, and
 * onPaymentClick maps the index back to a SKU through the activity's offer layout string.
 * Cancelling may show a confirmation dialog and a close ad before the dialog is dismissed.
 */
package unnamed;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.tordaren.forinstagram.Billing.BillingConstants;
import com.tordaren.forinstagram.Helper.RequestHelper;
import com.tordaren.forinstagram.Helper.RequestParams;
import com.tordaren.forinstagram.MainActivity;
import com.tordaren.forinstagram.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class BillingFragment extends DialogFragment {
    private static final String TAG = BillingFragment.class.getName();
    private View rootView;
    /**
     * Self reference set in onCreateView; every dismiss path in this class goes through it,
     * including the Runnable built by createDismissTask.
     */
    BillingFragment fragment;

    private MainActivity activity;
    private boolean premium = false;
    private boolean singleOffer = false;
    private BillingManager helper;

    /**
     * Smallest priceAmountMicros seen so far, with -1 meaning none yet; it is the baseline for
     * every savings percentage and is not reset between queries.
     */
    private double lowestPrice = -1;

    /**
     * Card views indexed by their slot in the offer layout; onCreateView allocates the array
     * before createOfferViews fills it.
     */
    private View[] offerViews;
    /**
     * Slot of the highlighted card; deselectOffer reads it to find the card to un-highlight, so it
     * must still hold the old slot when that runs.
     */
    private int selectedOffer = 0;
    /**
     * Starts at 3 and is rewritten by createOfferViews to 1 or 3, but the array is sized before
     * that rewrite, so on first creation it has 3 slots even in single-offer mode.
     */
    private int offerCount = 3;

    private TextView paymentButton;

    public BillingFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NORMAL, androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_billing, container, false);

        // When the fragment is not attached, the bare layout is returned without cards, counters
        // or listeners.
        activity = (MainActivity) getActivity();
        this.fragment = this;
        if (this.activity == null) {
            return rootView;
        }

        premium = this.activity.isPremium();
        singleOffer = this.activity.isSingleOffer();

        // On re-creation the existing array is reused and cleared so it holds no views from the
        // previous layout.
        if (this.offerViews == null) {
            this.offerViews = new View[this.offerCount];
        } else {
            Arrays.fill(this.offerViews, null);
        }

        createOfferViews();

        TextView txtSubtitle = rootView.findViewById(R.id.txtSubtitle1);
        final TextView txtCounter = rootView.findViewById(R.id.txtCounter);
        TextView txtCancel = rootView.findViewById(R.id.txtCancel);
        txtCancel.setOnClickListener(v -> onCancelClick(v));

        // initialize may have run before the fragment was attached, in which case its query
        // returned early because getActivity() was null; this re-issues the query now that the
        // cards exist.
        if (helper != null) {
            this.onActivityReady(activity);
        }

        // Without a view quota only a countdown to the next free view is shown; with a quota the
        // subtitle and counter depend on account adding and on quota state.
        if (this.activity.usesViewQuota() == false) {
            // When the interval has elapsed and a free view is available, the counter is left as
            // laid out.
            if (RequestHelper.isIntervalElapsed(this.activity, this.activity.lastFreeViewTime) && RequestHelper.hasFreeView(this.activity)) {
            } else {
                // Remaining time is the period minus the time since periodStartTime; for example a
                // 3,600,000 ms period with 600,000 ms elapsed leaves 3,000,000 ms, first shown as
                // 00:50:00.
                long remainingTime = RequestParams.freeViewPeriod - (System.currentTimeMillis() - this.activity.periodStartTime);
                new CountDownTimer(remainingTime, 1000) {
                    public void onTick(long millisUntilFinished) {
                        // Hours are not capped while minutes and seconds wrap at 60; 3,725,000 ms
                        // gives 3,725 s and formats as 01:02:05.
                        String hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                                TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % TimeUnit.HOURS.toMinutes(1),
                                TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % TimeUnit.MINUTES.toSeconds(1));
                        // Any exception from updating the label is swallowed and that tick is
                        // skipped.
                        try {
                            txtCounter.setText(hms);
                        } catch (Exception e) {
                        }
                    }

                    public void onFinish() {
                        try {
                            txtCounter.setText("A Free Story View Available!");
                        } catch (Exception e) {
                        }
                    }
                }.start();
            }
        } else {
            // The account-adding case takes precedence over every quota message.
            if (this.activity.isAddingAccount() && !this.activity.canAddAccounts()) {
                txtSubtitle.setText("Unlock Premium to Add or Switch Accounts");
            } else if (RequestHelper.isQuotaAvailable(this.activity) == false && RequestHelper.isQuotaReset(this.activity) == false) {
                txtSubtitle.setText(activity.getFreeViewCount() + " Free Story Views " + "Unlocks in");
                long remainingTime = this.activity.getFreeViewPeriod() - (System.currentTimeMillis() - this.activity.periodStartTime);
                new CountDownTimer(remainingTime, 1000) {
                    public void onTick(long millis) {
                        String hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millis), TimeUnit.MILLISECONDS.toMinutes(millis) % TimeUnit.HOURS.toMinutes(1), TimeUnit.MILLISECONDS.toSeconds(millis) % TimeUnit.MINUTES.toSeconds(1));
                        try {
                            txtCounter.setText(hms);
                        } catch (Exception e) {
                        }
                    }

                    // When the countdown ends, the counter shows the activity's current free count
                    // and the subtitle switches to a prompt.
                    public void onFinish() {
                        // The views left as the player counts them: once the period has passed,
                        // a whole block.
                        int val = activity.getFreeStoryViewCount();
                        try {
                            txtCounter.setText(val + " Free Story View Available!");
                            txtSubtitle.setText("Watch more stories");
                        } catch (Exception e) {
                        }
                    }
                }.start();
            } else {
                // Quota is available or has been reset, so the count is shown directly with no
                // timer.
                int val = activity.getFreeStoryViewCount();
                txtCounter.setText(val + " Free Story View Available!");
            }
        }

        Log.d(TAG, "onCreateView isStartingBillingFragment false");
        // Resets the activity's isStartingBillingFragment flag once the view exists.
        this.activity.isStartingBillingFragment = false;
        // setPaymentClickListener looks the button up again if this field is still null when a
        // query result arrives.
        this.paymentButton = rootView.findViewById(R.id.txtPayment);
        return rootView;
    }

    /**
     * The first close may go through the confirm dialog and close ad; otherwise the dialog is
     * dismissed at once.
     */
    private void onCancelClick(View v) {
        if (this.shouldShowCloseAd()) {
            this.showConfirmDialog();
        } else {
            this.fragment.dismiss();
        }
    }

    /**
     * Existing children are removed first so that rebuilding does not stack a second set of cards.
     */
    private void createOfferViews() {
        LinearLayout vg = this.rootView.findViewById(R.id.layOffers);
        vg.removeAllViews();

        // Single-offer mode uses one wrap-width card with 4 dp vertical margins and 16 dp
        // horizontal padding on its inner layOffer.
        if (this.singleOffer == true) {
            this.offerCount = 1;
            // Inflating with no parent leaves the card without layout params until the ones built
            // below are set.
            View v = activity.getLayoutInflater().inflate(R.layout.item_offer, null);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
            );
            int marginVertical = (int) RequestHelper.dpToPx(4, this.activity.getApplicationContext());
            params.setMargins(0, marginVertical, 0, marginVertical);
            v.setLayoutParams(params);
            RelativeLayout layOffer = v.findViewById(R.id.layOffer);
            int offerPadding = (int) RequestHelper.dpToPx(16, this.activity.getApplicationContext());
            layOffer.setPadding(offerPadding, 0, offerPadding, 0);
            vg.addView(v);
            this.offerViews[0] = v;
        } else {
            // Three cards share the row equally through zero width and weight 1; their 18 margins
            // are raw pixels, unlike the dp-converted values in the single branch.
            this.offerCount = 3;
            for (int i = 0; i < this.offerCount; i++) {
                View v = activity.getLayoutInflater().inflate(R.layout.item_offer, null);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        1.0f
                );
                params.setMargins(18, 18, 18, 18);
                v.setLayoutParams(params);
                vg.addView(v);
                this.offerViews[i] = v;
            }
        }
    }

    /**
     * Stores the manager and starts the query at once; premium and singleOffer are read here too
     * so that binding can use them even before onCreateView runs. The query itself goes through
     * activity.getBillingManager(), and the stored helper is only tested for null in onCreateView.
     */
    public void initialize(BillingManager helper, MainActivity activity) {
        this.premium = activity.isPremium();
        this.singleOffer = activity.isSingleOffer();

        this.helper = helper;

        this.onActivityReady(activity);
    }

    /**
     * Requests details for the subscription SKUs that BillingConstants lists for this activity.
     */
    private void onActivityReady(MainActivity activity) {
        Log.d(TAG, "handleManagerAndUiReady querySubsSkuDetails");
        List<String> skuList = BillingConstants.getSkuList(BillingClient.SkuType.SUBS, activity);
        this.querySkuDetails(skuList, BillingClient.SkuType.SUBS);
    }

    /**
     * Skips the query when the fragment is detached or its activity is finishing; otherwise the
     * result comes back through onSkuDetailsResult.
     */
    private void querySkuDetails(final List<String> skusList, final String type) {
        if (this.getActivity() == null || this.getActivity().isFinishing()) {
            Log.d(TAG, "querySubsSkuDetails failed #1");
            return;
        }
        activity.getBillingManager().querySkuDetails(
                type, skusList, (billingResult, skuDetailsList) -> onSkuDetailsResult(type, skusList, billingResult, skuDetailsList)
        );
    }

    /**
     * Handles one query result: it finds the cheapest price, binds each SKU to its card slot, then
     * selects the first card and wires the payment button.
     */
    private void onSkuDetailsResult(final String type, final List skusList, final BillingResult billingResult, final List skuDetailsList) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.d(TAG, "Unsuccessful query for type: " + type + ". Error code: " + billingResult.getResponseCode());
        } else if (skuDetailsList != null && skuDetailsList.size() > 0) {
            Log.d(TAG, "skusList size: " + skusList.size() + ", skuDetailsList size: " + skuDetailsList.size());
            // A partial result re-issues the identical query, and this call does no further work,
            // so processing waits until the counts match.
            if (skusList.size() != skuDetailsList.size()) {
                Log.d(TAG, "Retrying querySkuDetailsAsync");
                this.querySkuDetails(skusList, type);
                return;
            }

            // The cheapest plan is the base for the savings percentages
            for (SkuDetails details : (List<SkuDetails>) skuDetailsList) {
                double price = details.getPriceAmountMicros();
                if (this.lowestPrice < 0 || price < this.lowestPrice) {
                    this.lowestPrice = price;
                }
            }
            Log.d(TAG, "querySubsSkuDetails debug #0");

            for (SkuDetails details : (List<SkuDetails>) skuDetailsList) {
                Log.d(TAG, "Adding sku: " + details);
                Log.d(TAG, "querySubsSkuDetails debug #1");
                // In single-offer mode every SKU targets slot 0, so the last SKU in the list is
                // the one that stays on the card.
                int offerIndex = activity.isSingleOffer() ? 0 : this.getOfferIndex(details.getSku());
                // A SKU with no slot in the offer layout ends processing of the whole list: later
                // SKUs, the default selection and the payment listener are all skipped.
                if (offerIndex == -1) {
                    return;
                }
                Log.d(TAG, "querySubsSkuDetails debug #2 offerIndex: "+offerIndex+". offerViewList size: "+this.offerViews.length);
                View offerLayout = this.offerViews[offerIndex];
                Log.d(TAG, "querySubsSkuDetails debug #2.1 offerIndex: "+offerIndex+". offerViewList size: "+this.offerViews.length);

                try {
                    // View work is posted to the main looper so it runs on the UI thread whichever
                    // thread delivered the callback.
                    new Handler(Looper.getMainLooper()).post(() -> this.setOfferClickListener(offerLayout, offerIndex));
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d(TAG, "querySubsSkuDetails debug #2.2");
                }

                Log.d(TAG, "querySubsSkuDetails debug #3 offerIndex: "+offerIndex);
                new Handler(Looper.getMainLooper()).post(() -> this.showOffer(offerLayout, details));
            }
            // Posted after every card bind, so it runs after them in queue order.
            new Handler(Looper.getMainLooper()).post(() -> {
                this.selectDefaultOffer();
            });
        } else {
            Log.d(TAG, "Empty SKU list");
        }

        // Reached after a failed or empty query as well; onPaymentClick then returns early because
        // the list is null or empty.
        new Handler(Looper.getMainLooper()).post(() -> {
            this.setPaymentClickListener(skuDetailsList);
        });
    }

    private void setOfferClickListener(final View offerLayout, final int offerIndex) {
        offerLayout.setOnClickListener(v -> this.selectOffer(offerIndex, v));
    }

    /**
     * The old card is un-highlighted before selectedOffer changes, because deselectOffer reads the
     * old value; any failure is only logged.
     */
    private void selectOffer(int offerIndex, View v) {
        try {
            this.deselectOffer(offerIndex);
            this.selectedOffer = offerIndex;
            this.offerViews[offerIndex]
                    .setBackground(
                            ContextCompat.getDrawable(
                                    activity.getApplicationContext(),
                                    R.drawable.bordered_magenta_alpha_rectangle_padding
                            )
                    );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A single offer is always shown as the yearly limited offer; otherwise the layout depends on
     * which subscription period the SKU matches.
     */
    private void showOffer(View vOffer, SkuDetails details) {
        if (this.singleOffer) {
            this.bindLimitedOffer(vOffer, details);
        } else {
            this.bindSubscriptionOffer(vOffer, details);
        }
    }

    /**
     * Forces slot 0; when slot 0 is already selected, deselectOffer returns early and only the
     * highlight is reapplied.
     */
    private void selectDefaultOffer() {
        try {
            this.deselectOffer(0);
            this.selectedOffer = 0;
            this.offerViews[0]
                    .setBackground(
                            ContextCompat.getDrawable(
                                    activity.getApplicationContext(),
                                    R.drawable.bordered_magenta_alpha_rectangle_padding
                            )
                    );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The listener captures this result's list, and a later result replaces both the listener and
     * the list.
     */
    private void setPaymentClickListener(List<SkuDetails> skuDetailsList) {
        if (this.paymentButton == null) {
            this.paymentButton = rootView.findViewById(R.id.txtPayment);
        }
        this.paymentButton.setOnClickListener((v) -> onPaymentClick(skuDetailsList, v));
    }

    /**
     * Single-offer mode always buys the yearly SKU; otherwise the selected slot is mapped to a
     * SKU, and an empty SKU means the slot has no known period.
     */
    private void onPaymentClick(List<SkuDetails> skuDetailsList, View v) {
        if (skuDetailsList == null || skuDetailsList.size() == 0) {
            return;
        }

        if (this.singleOffer) {
            String sku = activity.getYearlySku();
            SkuDetails skuDetails = this.findSkuDetails(sku, skuDetailsList);
            activity.getBillingManager().launchPurchase(skuDetails);
        } else {
            String sku = this.getSkuForIndex(this.selectedOffer);
            if (sku.isEmpty()) {
                return;
            }
            SkuDetails skuDetails = this.findSkuDetails(sku, skuDetailsList);
            activity.getBillingManager().launchPurchase(skuDetails);
        }
    }

    /**
     * Linear search that returns the first entry whose SKU equals the given string, or null when
     * none does.
     */
    public SkuDetails findSkuDetails(String sku, List<SkuDetails> skuDetailsList) {
        for (SkuDetails details : skuDetailsList) {
            if (details.getSku().equals(sku)) {
                return details;
            }
        }
        return null;
    }

    /**
     * Fills a card according to which of the five period SKUs it holds: a per-month price, the
     * period count and unit, and a savings header measured against lowestPrice.
     */
    public void bindSubscriptionOffer(View vOffer, SkuDetails details) {
        TextView txtOfferPeriod = vOffer.findViewById(R.id.txtOfferPeriod);
        TextView txtOfferPeriodType = vOffer.findViewById(R.id.txtOfferPeriodExplanation);
        TextView txtOfferPrice = vOffer.findViewById(R.id.txtOfferPrice);
        TextView txtPeriodicPrice = vOffer.findViewById(R.id.txtPeriodicPrice);
        TextView txtOfferHeader = vOffer.findViewById(R.id.txtOfferHeader);
        // These defaults remain for a SKU that matches no period, apart from the price and count
        // that the final else clears.
        String periodUnit = "months";
        String periodCount = "1";
        String monthlyPrice = "";
        if (details.getSku().equals(activity.getYearlySku())) {
            // Mode "Y" shows "1 year"; any other mode shows "12 months" with the default unit.
            if (activity.getYearLabelMode().equals("Y")) {
                periodUnit = "year";
            } else {
                periodCount = "12";
            }
            double priceMicros = details.getPriceAmountMicros();
            // 1000000 * 12 is int arithmetic, 12,000,000, well inside int range. The division is
            // in double because priceMicros is a double.
            double divided = priceMicros / (1000000 * 12);
            // The monthly price is cut to two decimals by string splitting, which truncates rather
            // than rounds: 59,990,000 micros / 12,000,000 is 4.99916..., which becomes "4.99".
            String monthlyPriceInt = String.valueOf(divided);
            String[] monthlyPriceIntSplit = monthlyPriceInt.split("\\.");

            String monthlyPriceIntFormatted = monthlyPriceIntSplit[0];
            try {
                monthlyPriceIntFormatted += ".";
                monthlyPriceIntFormatted += monthlyPriceIntSplit[1].charAt(0);
                monthlyPriceIntFormatted += monthlyPriceIntSplit[1].charAt(1);
            } catch (Exception e) {
                // A single-digit fraction such as "5.0" makes charAt(1) throw, so only the integer
                // part "5" is shown.
                monthlyPriceIntFormatted = monthlyPriceIntSplit[0];
            }
            monthlyPrice = details.getPriceCurrencyCode() + " " + monthlyPriceIntFormatted + "/mo";

            // The baseline is lowestPrice times 12, or times 48 for premium users.
            int monthCount = 12;
            if (this.premium) {
                monthCount = 48;
            }
            double yearlyPriceIfMonthly = lowestPrice * monthCount;
            // The int cast truncates: with lowestPrice 4,990,000 and a yearly price of 39,990,000,
            // (59,880,000 - 39,990,000) * 100 / 59,880,000 is 33.2, shown as "33% SAVE".
            int discountPercentage = (int) ((yearlyPriceIfMonthly - details.getPriceAmountMicros()) * 100 / yearlyPriceIfMonthly);
            txtOfferHeader.setText(discountPercentage + "% SAVE");
            txtOfferHeader.setVisibility(View.VISIBLE);
        } else if (details.getSku().equals(activity.getHalfYearlySku())) {
            double priceMicros = details.getPriceAmountMicros();
            // The same truncating per-month split as the yearly case, over six months.
            double divided = priceMicros / (1000000 * 6);
            String monthlyPriceInt = String.valueOf(divided);
            String[] monthlyPriceIntSplit = monthlyPriceInt.split("\\.");

            String monthlyPriceIntFormatted = monthlyPriceIntSplit[0];
            try {
                monthlyPriceIntFormatted += ".";
                monthlyPriceIntFormatted += monthlyPriceIntSplit[1].charAt(0);
                monthlyPriceIntFormatted += monthlyPriceIntSplit[1].charAt(1);
            } catch (Exception e) {
                monthlyPriceIntFormatted = monthlyPriceIntSplit[0];
            }
            monthlyPrice = details.getPriceCurrencyCode() + " " + monthlyPriceIntFormatted + "/mo";

            periodUnit = "months";
            periodCount = "6";
            // The baseline is 6 times lowestPrice, or 24 for premium users.
            int monthCount = 6;
            if (this.premium) {
                monthCount = 24;
            }
            double yearlyPriceIfMonthly = lowestPrice * monthCount;
            int discountPercentage = (int)(((yearlyPriceIfMonthly - details.getPriceAmountMicros()) * 100) / yearlyPriceIfMonthly);
            txtOfferHeader.setText(discountPercentage + "% SAVE");
            txtOfferHeader.setVisibility(View.VISIBLE);
        } else if (details.getSku().equals(activity.getQuarterlySku())) {
            double priceMicros = details.getPriceAmountMicros();
            double divided = priceMicros / (1000000 * 3);
            String monthlyPriceInt = String.valueOf(divided);
            String[] monthlyPriceIntSplit = monthlyPriceInt.split("\\.");

            String monthlyPriceIntFormatted = monthlyPriceIntSplit[0];
            try {
                monthlyPriceIntFormatted += ".";
                monthlyPriceIntFormatted += monthlyPriceIntSplit[1].charAt(0);
                monthlyPriceIntFormatted += monthlyPriceIntSplit[1].charAt(1);
            } catch (Exception e) {
                monthlyPriceIntFormatted = monthlyPriceIntSplit[0];
            }
            monthlyPrice = details.getPriceCurrencyCode() + " " + monthlyPriceIntFormatted + "/mo";

            periodUnit = "months";
            periodCount = "3";

            // The baseline is 3 times lowestPrice, or 12 for premium users.
            int monthCount = 3;
            if (this.premium) {
                monthCount = 12;
            }
            double yearlyPriceIfMonthly = lowestPrice * monthCount;
            int discountPercentage = (int)(((yearlyPriceIfMonthly - details.getPriceAmountMicros()) * 100) / yearlyPriceIfMonthly);
            txtOfferHeader.setText(discountPercentage + "% SAVE");
            txtOfferHeader.setVisibility(View.VISIBLE);
        } else if (details.getSku().equals(activity.getMonthlySku())) {
            periodUnit = "month";
            periodCount = "1";
            txtOfferHeader.setVisibility(View.GONE);
            if (this.premium) {
                // For example, lowestPrice 1,990,000 and a monthly price of 4,990,000 give
                // (7,960,000 - 4,990,000) * 100 / 7,960,000 = 37.3, shown as "37% SAVE".
                double yearlyPriceIfMonthly = lowestPrice * 4;
                int discountPercentage = (int) ((yearlyPriceIfMonthly - details.getPriceAmountMicros()) * 100 / yearlyPriceIfMonthly);
                txtOfferHeader.setText(discountPercentage + "% SAVE");
                txtOfferHeader.setVisibility(View.VISIBLE);
            }
        } else if (details.getSku().equals(activity.getWeeklySku())) {
            // The weekly card gets no per-month price, so monthlyPrice stays empty.
            periodUnit = "week";
            periodCount = "1";
            txtOfferHeader.setVisibility(View.GONE);
        } else {
            // An unmatched SKU gets an empty price and count, and its header visibility is left
            // unchanged.
            monthlyPrice = "";
            periodCount = "";
        }

        // In monthly price mode the main label shows the per-month string and the periodic label
        // is hidden, so a weekly card shows an empty price here.
        if (!MainActivity.isFullPriceForced() && activity.isMonthlyPriceMode()) {
            if (details.getSku().equals(activity.getMonthlySku()) ) {
                // The monthly SKU's full price becomes the per-month value: 4,990,000 micros gives
                // "4.99".
                monthlyPrice = details.getPriceCurrencyCode() + " " + String.valueOf(details.getPriceAmountMicros() / 1_000_000.0) + "/mo";
            }
            txtOfferPrice.setText(monthlyPrice);
            txtPeriodicPrice.setVisibility(View.GONE);
        } else {
            // Otherwise the store-formatted price is the main label and the per-month string goes
            // underneath.
            txtOfferPrice.setText(details.getPrice());
            txtPeriodicPrice.setText(monthlyPrice);
        }
        txtOfferPeriodType.setText(periodUnit);
        txtOfferPeriod.setText(periodCount);
    }

    /**
     * Treats the SKU as a yearly plan: its price is divided over 12 months with the same
     * truncating split, and the header and periodic price are both forced visible.
     */
    public void bindLimitedOffer(View vOffer, SkuDetails details) {
        TextView txtOfferHeader = vOffer.findViewById(R.id.txtOfferHeader);
        TextView txtOfferPeriod = vOffer.findViewById(R.id.txtOfferPeriod);
        TextView txtOfferPeriodType = vOffer.findViewById(R.id.txtOfferPeriodExplanation);
        TextView txtOfferPrice = vOffer.findViewById(R.id.txtOfferPrice);
        TextView txtPeriodicPrice = vOffer.findViewById(R.id.txtPeriodicPrice);

        String periodCount = "12";
        String periodUnit = "months";
        // Mode "Y" shows "1 year" instead of "12 months".
        if (activity.getYearLabelMode().equals("Y")) {
            periodCount = "1";
            periodUnit = "year";
        }
        double priceMicros = details.getPriceAmountMicros();
        double divided = priceMicros / (1000000 * 12);
        String monthlyPriceInt = String.valueOf(divided);
        String[] monthlyPriceIntSplit = monthlyPriceInt.split("\\.");
        String monthlyPrice;
        String monthlyPriceIntFormatted = monthlyPriceIntSplit[0];
        try {
            monthlyPriceIntFormatted += ".";
            monthlyPriceIntFormatted += monthlyPriceIntSplit[1].charAt(0);
            monthlyPriceIntFormatted += monthlyPriceIntSplit[1].charAt(1);
        } catch (Exception e) {
            monthlyPriceIntFormatted = monthlyPriceIntSplit[0];
        }
        monthlyPrice = details.getPriceCurrencyCode() + " " + monthlyPriceIntFormatted + "/mo";
        txtOfferHeader.setText("LIMITED OFFER");

        txtOfferPrice.setText(details.getPrice());
        txtOfferPeriodType.setText(periodUnit);
        txtOfferPeriod.setText(periodCount);
        txtPeriodicPrice.setText(monthlyPrice);
        txtOfferHeader.setVisibility(View.VISIBLE);
        txtPeriodicPrice.setVisibility(View.VISIBLE);

        Log.d(TAG, "Yearly price: " + details.getPrice());
    }

    /**
     * Maps a SKU to its card slot through the "_"-separated offer layout: with "1M_3M_12M",
     * monthly gives 0, quarterly 1 and yearly 2, while weekly gives -1 because "1W" is absent. For
     * a repeated token, the later position wins.
     */
    public int getOfferIndex(String sku) {
        final String[] subscriptionSkuArr = activity.getOfferLayout().split("_");
        Map<String, Integer> skuMap = new HashMap<>();
        for (int i = 0; i < subscriptionSkuArr.length; i++) {
            skuMap.put(subscriptionSkuArr[i], Integer.valueOf(i));
        }

        if (sku.equals(activity.getWeeklySku()) && skuMap.get("1W") != null) {
            return skuMap.get("1W");
        } else if (sku.equals(activity.getMonthlySku())  && skuMap.get("1M") != null) {
            return skuMap.get("1M");
        } else if (sku.equals(activity.getQuarterlySku())  && skuMap.get("3M") != null) {
            return skuMap.get("3M");
        } else if (sku.equals(activity.getHalfYearlySku())  && skuMap.get("6M") != null) {
            return skuMap.get("6M");
        } else if (sku.equals(activity.getYearlySku())  && skuMap.get("12M") != null) {
            return skuMap.get("12M");
        } else {
            return -1;
        }
    }

    /**
     * Inverse of getOfferIndex: with "1M_3M_12M", index 2 gives "12M" and so the yearly SKU; an
     * index past the end or an unknown token gives "".
     */
    public String getSkuForIndex(Integer index) {
        final String[] subscriptionSkuArr = activity.getOfferLayout().split("_");
        Map<Integer, String> skuMap = new HashMap<>();
        for (int i = 0; i < subscriptionSkuArr.length; i++) {
            skuMap.put(i, subscriptionSkuArr[i]);
        }
        String period = skuMap.get(index);
        if (period == null) {
            return "";
        }

        if (period.equals("1W")) {
            return activity.getWeeklySku();
        } else if (period.equals("1M")) {
            return activity.getMonthlySku();
        } else if (period.equals("3M")) {
            return activity.getQuarterlySku();
        } else if (period.equals("6M")) {
            return activity.getHalfYearlySku();
        } else if (period.equals("12M")) {
            return activity.getYearlySku();
        } else {
            return "";
        }
    }

    /**
     * Restores the plain background on the currently selected card unless that card is the one
     * being selected, so callers must call this before updating selectedOffer.
     */
    public void deselectOffer(int offerIndex) {
        if (offerIndex == this.selectedOffer) {
            return;
        }
        this.offerViews[this.selectedOffer]
                .setBackground(
                        ContextCompat.getDrawable(
                                activity.getApplicationContext(),
                                R.drawable.rounded_white_rectangle_padding
                        )
                );
    }

    /**
     * The close ad is offered only while the activity has not shown it yet and has it enabled.
     */
    public boolean shouldShowCloseAd() {
        return !this.activity.closeAdShown && this.activity.isCloseAdEnabled();
    }

    /**
     * Starts loading the close ad when none exists, but shows the dialog right away without
     * waiting for the load; Ok plays the ad, and Cancel closes without it.
     */
    public void showConfirmDialog() {
        if (this.activity.closeAd == null) {
            this.activity.loadCloseAd(false);
        }
        new AlertDialog.Builder(this.activity)
                .setTitle(this.activity.getCloseDialogTitle())
                .setMessage(this.activity.getCloseDialogMessage())
                .setCancelable(true)
                .setPositiveButton(
                        "Ok",
                        (dialog, id) -> onConfirmClose(dialog, id))
                .setNegativeButton(
                        "Cancel",
                        (dialog, id) -> onCancelDialog(dialog, id))
                .create()
                .show();
    }

    /**
     * The ad receives the dismiss task as its callback, so the dialog and this fragment close only
     * after the ad has run that callback.
     */
    private void onConfirmClose(DialogInterface dialog, int id) {
        this.activity.closeAd.showWithCallback(this.createDismissTask(dialog));
    }

    /**
     * Each step has its own guard so that a failure while cancelling the dialog still lets the
     * fragment be dismissed.
     */
    private void onCancelDialog(DialogInterface dialog, int id) {
        try {
            dialog.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            this.fragment.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * After the ad, the task notifies the activity first and then closes the confirm dialog and
     * this fragment, guarding each step separately.
     */
    public Runnable createDismissTask(DialogInterface dialog) {
        return new Runnable() {
            public void run() {
                activity.onCloseAdFinished();
                try {
                    dialog.cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    fragment.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }
}

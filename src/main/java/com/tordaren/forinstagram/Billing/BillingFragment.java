/*
 * Shows a full-screen dialog that offers three subscription options and a status line about free
 * story views for MainActivity. onCreateView inflates the layout and, depending on whether the
 * activity uses a view quota, starts a countdown or writes a quota message. If a billing manager
 * has already arrived through onManagerReady, onCreateView also queries subscription SKU details;
 * otherwise onManagerReady starts that query later. The query callback maps each returned SKU to
 * one of three offer slots, fills their texts, writes savings percentages, preselects slot 0 and
 * wires the payment button. selectedSubsIndex and offerViewList hold the selection state shared by
 * the slot click listeners, clearSelection and the payment listener, and isWeeklySubsActive picks
 * which of two SKU sets is used.
 */
package com.tordaren.forinstagram.Billing;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.tordaren.forinstagram.Helper.RequestHelper;
import com.tordaren.forinstagram.Helper.RequestParams;
import com.tordaren.forinstagram.MainActivity;
import com.tordaren.forinstagram.R;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import unnamed.BillingManager;

public class BillingFragment extends DialogFragment
{
    private static final String TAG = BillingFragment.class.getName();
    MainActivity myActivity;

    private BillingManager mBillingManager;
    private boolean mWasRetryServiceConnection;

    BillingFragment billingFragment;
    View view;
    View[] offerViewList;
    /**
     * Chooses between the two SKU sets, the V2 set with a weekly plan or the older set with a
     * six-month plan. It is reloaded from the activity in onCreateView and in onManagerReady, so
     * the value seen by the query callback is the latest of those two reads.
     */
    private boolean isWeeklySubsActive = true;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Gives the dialog a full-window light theme with no action bar instead of the default
        // floating dialog style.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_AppCompat_Light_NoActionBar);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.fragment_billing, container, false);
        myActivity = (MainActivity) getActivity();
        billingFragment = this;
        // The plan set is read before any offer text is built, because the setup and discount
        // methods branch on it.
        isWeeklySubsActive = myActivity.getWeeklySubsState();

        // The array may outlive an earlier view of this fragment, so it is cleared rather than
        // kept. Otherwise stale views from a previous layout could be highlighted or read.
        if (offerViewList == null)
            offerViewList = new View[3];
        else
            Arrays.fill(offerViewList, null);


        TextView txtSubtitle1 = view.findViewById(R.id.txtSubtitle1);
        TextView txtCounter = view.findViewById(R.id.txtCounter);


        TextView txtCancel = view.findViewById(R.id.txtCancel);
        txtCancel.setOnClickListener(v -> billingFragment.dismiss());






        // onManagerReady also starts the query, but a manager delivered before the view existed is
        // picked up here. The query itself goes through myActivity.getBillingManager(), and
        // mBillingManager is only checked for null at this point.
        if(mBillingManager != null){
            handleManagerAndUiReady(myActivity);
        }



        // Two modes drive the status line. Without a view quota, a single free view returns after
        // RequestParams.freeViewPeriod. With a quota, a batch of getFreeViewCount() views returns
        // after getFreeViewPeriod().
        if(!myActivity.usesViewQuota())
        {
            // A countdown starts when the interval since lastFreeViewTime has not elapsed, or when
            // no free view is left. Otherwise the counter keeps its layout text.
            if(!RequestHelper.isIntervalElapsed(myActivity,myActivity.lastFreeViewTime) || !RequestHelper.hasFreeView(myActivity))
            {
                // Remaining wait is RequestParams.freeViewPeriod minus the milliseconds since
                // periodStartTime. If that is zero or negative, CountDownTimer calls onFinish at once.
                long diffTime = RequestParams.freeViewPeriod-(System.currentTimeMillis()-myActivity.periodStartTime);
                new CountDownTimer(diffTime, 1000) {
                    public void onTick(long millisUntilFinished) {
                        // Formats the remaining time as hours, minutes and seconds. Example:
                        // 3,725,000 ms gives 1 hour, 62 % 60 = 2 minutes and 3725 % 60 = 5
                        // seconds, shown as 01:02:05. Hours are not wrapped, so waits over a day
                        // show more than 24.
                        String hms = String.format("%02d:%02d:%02d",
                                TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                                TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % TimeUnit.HOURS.toMinutes(1),
                                TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % TimeUnit.MINUTES.toSeconds(1));
                        txtCounter.setText(hms);//set text
                    }
                    public void onFinish() {
                        txtCounter.setText("A Free Story View Available!");//set text
                    }
                }.start();
            }
        }
        else
        {
            // A batch counts as available when quota is left or when the quota has just reset, and
            // in both cases the remaining count is shown instead of a timer.
            if (RequestHelper.isQuotaAvailable(myActivity) || RequestHelper.isQuotaReset(myActivity))
            {
                // Views left in the current batch, from 1 to getFreeViewCount(). Example: amount
                // 3 and count 7 give 3 - 7 % 3 = 2.
                txtCounter.setText((myActivity.getFreeViewCount()-myActivity.usedViewCount%myActivity.getFreeViewCount())+" Free Story View Available!");
            }
            else
            {
                // The subtitle text is replaced while counting down and restored to a generic line
                // in onFinish.
                txtSubtitle1.setText(myActivity.getFreeViewCount()+ " Free Story Views Unlocks in");

                // Same countdown as above, but the cooldown length comes from
                // getFreeViewPeriod().
                long diffTime = myActivity.getFreeViewPeriod()-(System.currentTimeMillis()-myActivity.periodStartTime);
                new CountDownTimer(diffTime, 1000) {
                    public void onTick(long millisUntilFinished) {
                        String hms = String.format("%02d:%02d:%02d",
                                TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                                TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % TimeUnit.HOURS.toMinutes(1),
                                TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % TimeUnit.MINUTES.toSeconds(1));

                        txtCounter.setText(hms);//set text
                    }
                    public void onFinish() {

                        // When the wait ends, the remaining count is worked out again with the
                        // same modulo formula used above.
                        txtCounter.setText((myActivity.getFreeViewCount()-myActivity.usedViewCount%myActivity.getFreeViewCount())+" Free Story View Available!");
                        txtSubtitle1.setText("Watch more stories");

                    }
                }.start();
            }
        }

        Log.d(TAG,"onCreateView isStartingBillingFragment false");

        // Clears the activity's flag once the view is built, so the activity no longer treats the
        // fragment as still starting.
        myActivity.isStartingBillingFragment = false;

        return view;
    }



    /**
     * Called by the owner once billing is ready. It stores the manager, re-reads the plan set and
     * starts the SKU query at once.
     */
    public void onManagerReady(BillingManager manager,MainActivity activity){
        isWeeklySubsActive = activity.getWeeklySubsState();
        mBillingManager = manager;
        handleManagerAndUiReady(activity);
    }


    private void handleManagerAndUiReady(MainActivity activity){

        Log.d(TAG,"handleManagerAndUiReady querySubsSkuDetails");

        // Only subscription SKUs are queried, and BillingConstants chooses the list from the
        // activity.
        querySubsSkuDetails(BillingConstants.getSkuList(BillingClient.SkuType.SUBS,activity),  BillingClient.SkuType.SUBS);
    }





    /**
     * Asks the billing manager for details of the given SKUs. All layout work happens in the
     * asynchronous callback, which uses the view and offerViewList fields. Slot 0 is the yearly
     * plan in both SKU sets. Slot 1 is the six-month or V2 monthly plan, and slot 2 is the monthly
     * or V2 weekly plan.
     */
    private void querySubsSkuDetails(final List<String> skuIds, final String skuType) {

        // Skips the query when the fragment is detached or its activity is finishing, since the
        // callback would touch views and the activity.
        if(getActivity() != null && !getActivity().isFinishing())
        {
            myActivity.getBillingManager().querySkuDetails(skuType, skuIds,
                    (billingResult, skuDetailsList) -> {
                        int responseCode = billingResult.getResponseCode();
                        if (responseCode != BillingClient.BillingResponseCode.OK) {
                            Log.d(TAG, "Unsuccessful query for type: " + skuType
                                    + ". Error code: " + responseCode);
                        } else if (skuDetailsList != null
                                && skuDetailsList.size() > 0) {

                            // Prices are stored in micros by slot index, so 9.99 is stored as
                            // 9,990,000. A slot with no matching SKU keeps 0.0.
                            double []prices = new double[3];
                            // Clears any slots filled by an earlier callback, so only the SKUs in
                            // this response are selectable.
                            Arrays.fill(offerViewList,null);

                            for (SkuDetails details : skuDetailsList)
                            {
                                Log.d(TAG,"Adding sku: " + details);
                                View offerView;
                                // Both SKU sets are matched here whatever isWeeklySubsActive is,
                                // so the slot depends only on which SKU came back.
                                if(details.getSku().equals(BillingConstants.SKU_PREMIUM_12_MONTH) || details.getSku().equals(BillingConstants.SKU_V2_PREMIUM_12_MONTH))
                                {
                                    offerView = view.findViewById(R.id.layOffer1);
                                    prices[0] = details.getPriceAmountMicros();
                                    offerViewList[0] = offerView;

                                    offerView.setOnClickListener(v -> {
                                        clearSelection(0);
                                        selectedSubsIndex = 0;
                                        View selectedView = offerViewList[0];

                                        // For slot 0, both the savings header and the per-month
                                        // text become visible in either plan set.
                                        if(isWeeklySubsActive)
                                        {
                                            selectedView.findViewById(R.id.txtOfferHeader).setVisibility(View.VISIBLE);
                                            selectedView.findViewById(R.id.txtOfferDiscount).setVisibility(View.VISIBLE);
                                        }
                                        else
                                        {
                                            selectedView.findViewById(R.id.txtOfferHeader).setVisibility(View.VISIBLE);
                                            selectedView.findViewById(R.id.txtOfferDiscount).setVisibility(View.VISIBLE);
                                        }
                                        selectedView.setBackground(ContextCompat.getDrawable(myActivity.getApplicationContext(), R.drawable.bordered_magenta_alpha_rectangle_padding));
                                    });
                                }
                                else if(details.getSku().equals(BillingConstants.SKU_PREMIUM_6_MONTH) || details.getSku().equals(BillingConstants.SKU_V2_PREMIUM_1_MONTH))
                                {
                                    offerView = view.findViewById(R.id.layOffer2);
                                    prices[1] = details.getPriceAmountMicros();
                                    offerViewList[1] = offerView;

                                    offerView.setOnClickListener(v -> {
                                        clearSelection(1);
                                        selectedSubsIndex = 1;
                                        View selectedView = offerViewList[1];

                                        // In the weekly set, selecting slot 1 only changes its
                                        // background and shows no header or discount text. In the
                                        // older set, both lines are shown.
                                        if(isWeeklySubsActive)
                                        {

                                        }
                                        else
                                        {
                                            selectedView.findViewById(R.id.txtOfferHeader).setVisibility(View.VISIBLE);
                                            selectedView.findViewById(R.id.txtOfferDiscount).setVisibility(View.VISIBLE);
                                        }
                                        selectedView.setBackground(ContextCompat.getDrawable(myActivity.getApplicationContext(), R.drawable.bordered_magenta_alpha_rectangle_padding));
                                    });
                                }
                                else if(details.getSku().equals(BillingConstants.SKU_PREMIUM_1_MONTH) || details.getSku().equals(BillingConstants.SKU_V2_PREMIUM_1_WEEK))
                                {
                                    offerView = view.findViewById(R.id.layOffer3);
                                    prices[2] = details.getPriceAmountMicros();
                                    offerViewList[2] = offerView;
                                    offerView.setOnClickListener(v -> {
                                        clearSelection(2);
                                        selectedSubsIndex = 2;
                                        View selectedView = offerViewList[2];

                                        // Slot 2 shows only its header, and only in the weekly
                                        // set, because neither setup method writes discount text
                                        // for this slot.
                                        if(isWeeklySubsActive)
                                        {
                                            selectedView.findViewById(R.id.txtOfferHeader).setVisibility(View.VISIBLE);
                                        }

                                        selectedView.setBackground(ContextCompat.getDrawable(myActivity.getApplicationContext(), R.drawable.bordered_magenta_alpha_rectangle_padding));
                                    });
                                }
                                else
                                    return;

                                if(isWeeklySubsActive)
                                    setupWeeklyOfferView(offerView,details);
                                else
                                    setupOfferView(offerView,details);
                            }


                            // Savings percentages are computed after the loop, because each one
                            // needs the slot 2 price alongside the longer plan's price.
                            if(isWeeklySubsActive)
                                applyDiscountsWeekly(prices);
                            else
                                applyDiscounts(prices);


                            // Simulates a tap on slot 0 so the yearly plan starts out highlighted.
                            // clearSelection(0) returns at once here, since selectedSubsIndex
                            // already starts at 0.
                            offerViewList[0].performClick();
                        } else
                        {
                            Log.d(TAG, "Empty SKU list");
                        }



                        // The payment listener is attached after every callback, including failed
                        // or empty queries. The SKU it buys depends on both selectedSubsIndex and
                        // the plan set at the time of the click.
                        TextView txtPayment = view.findViewById(R.id.txtPayment);
                        txtPayment.setOnClickListener(v -> {
                            if(isWeeklySubsActive)
                            {
                                switch (selectedSubsIndex)
                                {
                                    case 0:
                                        // findSkuDetails looks the SKU up in this response's list,
                                        // so it returns null if that SKU was not returned.
                                        myActivity.getBillingManager().launchPurchase(findSkuDetails(BillingConstants.SKU_V2_PREMIUM_12_MONTH, skuDetailsList));
                                        break;
                                    case 1:
                                        myActivity.getBillingManager().launchPurchase(findSkuDetails(BillingConstants.SKU_V2_PREMIUM_1_MONTH, skuDetailsList));
                                        break;
                                    case 2:
                                        myActivity.getBillingManager().launchPurchase(findSkuDetails(BillingConstants.SKU_V2_PREMIUM_1_WEEK, skuDetailsList));
                                        break;
                                }
                            }
                            else
                            {
                                switch (selectedSubsIndex)
                                {
                                    case 0:
                                        myActivity.getBillingManager().launchPurchase(findSkuDetails(BillingConstants.SKU_PREMIUM_12_MONTH, skuDetailsList));
                                        break;
                                    case 1:
                                        myActivity.getBillingManager().launchPurchase(findSkuDetails(BillingConstants.SKU_PREMIUM_6_MONTH, skuDetailsList));
                                        break;
                                    case 2:
                                        myActivity.getBillingManager().launchPurchase(findSkuDetails(BillingConstants.SKU_PREMIUM_1_MONTH, skuDetailsList));
                                        break;
                                }
                            }
                        });

                    });
        }
    }


    /**
     * Writes a savings percentage on slots 0 and 1, comparing each against the slot 2 monthly
     * price scaled to the same length. Example: monthly 9,990,000 and yearly 59,990,000 micros
     * give (119,880,000 − 59,990,000) × 100 / 119,880,000 ≈ 49.96, shown as SAVE 49%, because the
     * int cast truncates.
     */
    public void applyDiscounts(double[] prices)
    {
        TextView txtOfferHeader;
        double saveMoney;

        // The loop stops before the last index, so slot 2 keeps whatever header text the layout
        // gives it.
        for (int i = 0; i < prices.length-1; i++)
        {
            txtOfferHeader = offerViewList[i].findViewById(R.id.txtOfferHeader);

            int multiplier = 1;

            if(i == 0)
                multiplier = 12;
            else if(i == 1)
                multiplier = 6;

            saveMoney = (prices[2]*multiplier-prices[i])*100;
            saveMoney = saveMoney/(prices[2]*multiplier);

            txtOfferHeader.setText("SAVE "+(int)saveMoney+"%");
        }
    }

    /**
     * Weekly plan set: only the yearly slot gets a percentage, measured against 48 weekly
     * payments. Example: weekly 2,990,000 and yearly 59,990,000 micros give (143,520,000 −
     * 59,990,000) × 100 / 143,520,000 ≈ 58.2, shown as SAVE 58%.
     */
    public void applyDiscountsWeekly(double[] prices)
    {
        TextView txtOfferHeader;
        double saveMoney;

        if(prices.length == 0)
            return;

        txtOfferHeader = offerViewList[0].findViewById(R.id.txtOfferHeader);

        saveMoney = (prices[2]*48-prices[0])*100;
        saveMoney = saveMoney/(prices[2]*48);

        txtOfferHeader.setText("SAVE "+(int)saveMoney+"%");
    }

    /**
     * Fills one offer card for the older SKU set with the store's formatted total price, the
     * period number, its unit word and, for multi-month plans, a per-month price line.
     */
    public void setupOfferView(View offerView,SkuDetails skuDetails)
    {
        TextView txtOfferPeriod = offerView.findViewById(R.id.txtOfferPeriod);
        TextView txtOfferPeriodExplanation = offerView.findViewById(R.id.txtOfferPeriodExplanation);
        TextView txtOfferPrice = offerView.findViewById(R.id.txtOfferPrice);
        TextView txtOfferDiscount = offerView.findViewById(R.id.txtOfferDiscount);

        String exp = "months";
        String period = "";
        String discount = "";

        if(skuDetails.getSku().equals(BillingConstants.SKU_PREMIUM_12_MONTH))
        {
            exp = "months";
            String priceItem = "";

            // The per-month price is cut to two decimals by string splitting, which truncates
            // rather than rounds. Example: 59,990,000 / 12,000,000 = 4.99916…, so the text
            // "4.99916…" becomes 4.99. A whole value such as 5.0 has only one decimal digit, so
            // charAt(1) throws and the catch keeps just 5.
            priceItem = String.valueOf((skuDetails.getPriceAmountMicros()/12000000.0));
            String[] temp = priceItem.split("\\.");
            String s = "";
            try {
                s +=temp[0]+"."+temp[1].charAt(0)+temp[1].charAt(1);
            }catch (Exception e){
                s += temp[0];
            }


            priceItem = s;

            period = "12";
            discount = skuDetails.getPriceCurrencyCode()+" "+priceItem+"/mo";
        }
        else if(skuDetails.getSku().equals(BillingConstants.SKU_PREMIUM_6_MONTH))
        {
            exp = "months";
            String priceItem = "";

            priceItem = String.valueOf((skuDetails.getPriceAmountMicros()/6000000.0));
            String[] temp = priceItem.split("\\.");
            String s = "";
            try {
                s +=temp[0]+"."+temp[1].charAt(0)+temp[1].charAt(1);
            }catch (Exception e){
                s += temp[0];
            }


            priceItem = s;

            period = "6";
            discount = skuDetails.getPriceCurrencyCode()+" "+priceItem+"/mo";
        }
        else if(skuDetails.getSku().equals(BillingConstants.SKU_PREMIUM_1_MONTH))
        {
            // The monthly plan gets no per-month line, and the empty string clears any earlier
            // text in that view.
            exp = "month";
            period = "1";
        }

        txtOfferPrice.setText(skuDetails.getPrice());
        txtOfferPeriodExplanation.setText(exp);
        txtOfferPeriod.setText(period);
        txtOfferDiscount.setText(discount);
    }

    /**
     * Like setupOfferView but for the V2 SKUs. Here the monthly plan also gets a per-month line,
     * which is its full price cut to two decimals, and the weekly plan gets none.
     */
    public void setupWeeklyOfferView(View offerView,SkuDetails skuDetails)
    {
        TextView txtOfferHeader = offerView.findViewById(R.id.txtOfferHeader);
        TextView txtOfferPeriod = offerView.findViewById(R.id.txtOfferPeriod);
        TextView txtOfferPeriodExplanation = offerView.findViewById(R.id.txtOfferPeriodExplanation);
        TextView txtOfferPrice = offerView.findViewById(R.id.txtOfferPrice);
        TextView txtOfferDiscount = offerView.findViewById(R.id.txtOfferDiscount);

        String exp = "months";
        String period = "";
        String discount = "";

        if(skuDetails.getSku().equals(BillingConstants.SKU_V2_PREMIUM_12_MONTH))
        {
            exp = "months";
            String priceItem = "";

            priceItem = String.valueOf((skuDetails.getPriceAmountMicros()/12000000.0));
            String[] temp = priceItem.split("\\.");
            String s = "";
            try {
                s +=temp[0]+"."+temp[1].charAt(0)+temp[1].charAt(1);
            }catch (Exception e){
                s += temp[0];
            }


            priceItem = s;

            period = "12";
            discount = skuDetails.getPriceCurrencyCode()+" "+priceItem+"/mo";
        }
        else if(skuDetails.getSku().equals(BillingConstants.SKU_V2_PREMIUM_1_MONTH))
        {
            exp = "month";
            String priceItem = "";

            // Dividing by one million turns micros into whole currency units before the same
            // truncating split. Example: 4,990,000 micros becomes 4.99.
            priceItem = String.valueOf((skuDetails.getPriceAmountMicros()/1000000.0));
            String[] temp = priceItem.split("\\.");
            String s = "";
            try {
                s +=temp[0]+"."+temp[1].charAt(0)+temp[1].charAt(1);
            }catch (Exception e){
                s += temp[0];
            }


            priceItem = s;

            period = "1";
            discount = skuDetails.getPriceCurrencyCode()+" "+priceItem+"/mo";
        }
        else if(skuDetails.getSku().equals(BillingConstants.SKU_V2_PREMIUM_1_WEEK))
        {
            exp = "week";
            period = "1";
        }

        txtOfferPrice.setText(skuDetails.getPrice());
        txtOfferPeriodExplanation.setText(exp);
        txtOfferPeriod.setText(period);
        txtOfferDiscount.setText(discount);
    }

    /**
     * Linear search that returns the first entry with this SKU id, or null when none matches.
     */
    private static SkuDetails findSkuDetails(String sku, List<SkuDetails> skuDetailsList) {
        for (SkuDetails details : skuDetailsList) {
            if (details.getSku().equals(sku)) return details;
        }
        return null;
    }

    /**
     * Index of the highlighted slot, from 0 to 2. It starts at 0, is set by the slot click
     * listeners and is read by the payment listener.
     */
    private int selectedSubsIndex = 0;
    /**
     * Removes the highlight from the previously selected slot, hiding its header and discount text
     * and restoring the plain background. The click listener then highlights the new slot. Tapping
     * the slot that is already selected changes nothing here, so its texts stay visible.
     */
    public void clearSelection(int index)
    {
        if(index == selectedSubsIndex)
            return;

        View offerView = offerViewList[selectedSubsIndex];
        offerView.findViewById(R.id.txtOfferHeader).setVisibility(View.GONE);
        offerView.findViewById(R.id.txtOfferDiscount).setVisibility(View.GONE);
        offerView.setBackground(ContextCompat.getDrawable(myActivity.getApplicationContext(), R.drawable.rounded_white_rectangle_padding));
    }

}

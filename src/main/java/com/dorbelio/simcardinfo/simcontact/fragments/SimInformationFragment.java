/*
 * Shows a list of airplane mode, data roaming, network type, operator name and code, and country
 * for one active SIM subscription at a time. Creating the view hides the SIM selector. Once
 * READ_PHONE_STATE is held, or granted through the permission callback, a background task fills
 * the shared rows list for the first subscription. When that task finishes, it makes the selector
 * and its first two or three buttons visible if two or three subscriptions were counted, and binds
 * an adapter that reads rows directly. Checking a radio button rebuilds rows for that subscription
 * on the UI thread and binds a fresh adapter.
 */
package com.dorbelio.simcardinfo.simcontact.fragments;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dorbelio.simcardinfo.simcontact.R;
import com.dorbelio.simcardinfo.simcontact.model.BatteryItem;
import com.dorbelio.simcardinfo.simcontact.utils.AdChecker;
import com.dorbelio.simcardinfo.simcontact.utils.FullLengthListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SimInformationFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {

    /**
     * Rows for the selected subscription, in display order. loadSimInfo swaps in a new list rather
     * than clearing this one, and the adapter reads this field on every getCount and getView call,
     * so an adapter bound afterwards shows the new list.
     */
    private ArrayList<BatteryItem> rows = new ArrayList<>();

    /**
     * Serves as the loop counter inside loadSimInfo and, after a load, as the number of active
     * subscriptions counted, which onPostExecute uses to decide how many SIM buttons to show. It
     * stays 0 when the subscription service or its list is missing or empty.
     */
    private int subscriptionIndex = 0;
    private RadioButton sim1Button;
    private RadioButton sim2Button;
    private RadioButton sim3Button;
    private RadioGroup simRadioGroup;
    private FullLengthListView listView;
    private ProgressBar progressBar;
    private AdView adView;
    // The host activity, taken on the UI thread, so that a background load that ends after the
    // fragment is detached still has it.
    private Context context;


    /**
     * Visibility changes only in onAdLoaded, so the banner is made visible just after an ad has
     * been received.
     */
    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }
        });
        adView.loadAd(adRequest);
    }

    /**
     * Sorts the device's current data network type into 3G, LTE or 2G labels. Any other type, and
     * a missing TelephonyManager, give the localized unknown string. The value comes from the
     * default TelephonyManager, so every subscription gets the same label.
     */
    private String networkType(){
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm!=null) {
            switch (tm.getNetworkType()) {

                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    return "3G";
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return "LTE";

                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return "2G";

                default:
                    return context.getString(R.string.unknown);
            }
        } else {
            return context.getString(R.string.unknown);
        }
    }

    /**
     * Reads the global airplane-mode setting, taking 0 (off) when it is absent; any nonzero value
     * counts as on.
     */
    private boolean isAirplaneModeOn(){
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Request code 1 must match the case in onRequestPermissionsResult, which starts the same load
     * once access is granted. Requesting through the fragment delivers the result back to this
     * fragment's callback.
     */
    private void checkPermissionAndLoad(){
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            SimLoadTask loadTask = new SimLoadTask();
            // The first load always shows subscription 0, and the telephony queries run off the UI
            // thread.
            loadTask.execute(0);
        } else {
            String[] permissions = {Manifest.permission.READ_PHONE_STATE};
            requestPermissions(permissions, 1);
        }
    }

    /**
     * Walks the active subscriptions in list order, counting them in subscriptionIndex, and adds
     * five rows only for the one whose position equals subscription; a position past the last
     * leaves rows empty. Airplane mode, roaming, network type and country are computed on every
     * iteration, even for skipped subscriptions. Called from the background task and, after
     * radio-button changes, on the UI thread.
     */
    private void loadSimInfo(int subscription){
        // Reset before counting, so a repeated load neither appends to the old rows nor keeps
        // counting from a previous total.
        rows = new ArrayList<>();
        subscriptionIndex = 0;
        String operatorName;
        int roamingNumber;
        String country;
        int mcc;
        int mnc;
        String operatorCode;
        String airplaneModeString;
        String roamingString;
        String networkTypeString;
        String countryString;

        SubscriptionManager subscriptionManager = (SubscriptionManager)context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        if(subscriptionManager!=null){
            List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
            if(subscriptionInfoList!=null && subscriptionInfoList.size()>0){
                for(SubscriptionInfo subscriptionInfo : subscriptionInfoList){
                    operatorName = subscriptionInfo.getDisplayName().toString();

                    country = subscriptionInfo.getCountryIso();
                    roamingNumber = subscriptionInfo.getDataRoaming();
                    mcc = subscriptionInfo.getMcc();
                    mnc = subscriptionInfo.getMnc();
                    // Decimal MCC and MNC are joined as text, the MNC with at least two digits, so
                    // MCC 310 and MNC 260 give "310260", MCC 262 and MNC 1 give "26201".
                    operatorCode = String.valueOf(mcc)+String.format(Locale.ENGLISH, "%02d", mnc);
                    airplaneModeString = (isAirplaneModeOn())?context.getString(R.string.on):context.getString(R.string.off);
                    // getDataRoaming gives the subscription's data-roaming value; 0 shows as No
                    // and any other value as Yes.
                    roamingString = (roamingNumber==0)?context.getString(R.string.no):context.getString(R.string.yes);
                    networkTypeString = networkType();
                    countryString = "";
                    // When the subscription carries no country code, the country of the registered
                    // network is used instead; if the telephony service is missing, the
                    // subscription's value is kept.
                    if (country.equals("")) {
                        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        if (manager != null) {
                            country = manager.getNetworkCountryIso();
                        }
                    }
                    // A locale built from only a country, e.g. "us", yields that country's name in
                    // the device's default language, such as "United States" in English.
                    Locale locale = new Locale("",country);
                    countryString = locale.getDisplayCountry();

                    // Only the requested position adds rows. The operator row is the only one with
                    // a secondary title and value, so the adapter shows a second line only for it.
                    if(subscriptionIndex==subscription) {
                        rows.add(new BatteryItem(R.drawable.ic_airplane, context.getString(R.string.airplane_mode), airplaneModeString, "", ""));
                        rows.add(new BatteryItem(R.drawable.ic_roaming_antenna, context.getString(R.string.roaming), roamingString, "", ""));
                        rows.add(new BatteryItem(R.drawable.ic_network_type, context.getString(R.string.network_type), networkTypeString, "", ""));
                        rows.add(new BatteryItem(R.drawable.ic_network, context.getString(R.string.operator_name), operatorName, context.getString(R.string.operator_code), operatorCode));
                        rows.add(new BatteryItem(R.drawable.ic_earth, context.getString(R.string.country), countryString, "", ""));
                    }
                    subscriptionIndex += 1;
                }
            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With no container the fragment has no place in a layout, so no view is built and nothing
        // loads.
        if (container == null) {
            return null;
        }
        // The context and all views must be set before checkPermissionAndLoad, because the task's
        // onPreExecute touches progressBar at once and loadSimInfo reads context.
        context = getActivity();
        final View view = inflater.inflate(R.layout.fragment_sim_information, container, false);
        listView = (FullLengthListView)view.findViewById(R.id.listView1);
        progressBar = (ProgressBar)view.findViewById(R.id.progressBar1);
        sim1Button = (RadioButton)view.findViewById(R.id.rbSIM1);
        sim2Button = (RadioButton)view.findViewById(R.id.rbSIM2);
        sim3Button = (RadioButton)view.findViewById(R.id.rbSIM3);
        sim1Button.setOnCheckedChangeListener(this);
        sim2Button.setOnCheckedChangeListener(this);
        sim3Button.setOnCheckedChangeListener(this);
        simRadioGroup = (RadioGroup)view.findViewById(R.id.radioGroup1);
        // Stays hidden unless a load counts two or three subscriptions, so with one SIM the
        // selector never appears.
        simRadioGroup.setVisibility(View.GONE);
        checkPermissionAndLoad();

        // ads
        adView = (AdView) view.findViewById(R.id.adView);
        if (AdChecker.shouldShowAds(getActivity())) {
            loadAd();
        }

        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array, as when the request is interrupted, is handled like a
                // denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    SimLoadTask loadTask = new SimLoadTask();
                    loadTask.execute(0);
                }else{
                    Toast.makeText(getActivity(), getString(R.string.app_name) + " needs READ_PHONE_STATE permission to read SIM data", Toast.LENGTH_LONG).show();
                }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Switching buttons in the group fires this listener for the button being unchecked and
        // for the one being checked. Only the checked call reloads; for the other, adapter stays
        // null and the list is left alone.
        SimInfoAdapter adapter = null;
        switch (compoundButton.getId()){
            case R.id.rbSIM1:
                if(isChecked){
                    // Unlike the first load, this runs synchronously on the UI thread, and it also
                    // recounts subscriptionIndex.
                    loadSimInfo(0);
                    adapter = new SimInfoAdapter(getActivity());
                }
                break;
            case R.id.rbSIM2:
                if(isChecked){
                    loadSimInfo(1);
                    adapter = new SimInfoAdapter(getActivity());
                }
                break;
            case R.id.rbSIM3:
                if(isChecked){
                    loadSimInfo(2);
                    adapter = new SimInfoAdapter(getActivity());
                }
                break;
        }
        if(adapter!=null) {
            listView.setAdapter(adapter);
        }
    }

    private class SimLoadTask extends AsyncTask<Integer,Void,Void>{

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the spinner appears before the query
            // starts.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Integer... params) {
            // params[0] is the subscription position; every caller here passes 0.
            loadSimInfo(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // subscriptionIndex now holds the number of active subscriptions. With 0 or 1 the
            // selector stays hidden, and with more than 3 neither branch runs.
            if(subscriptionIndex==2){
                sim1Button.setVisibility(View.VISIBLE);
                sim2Button.setVisibility(View.VISIBLE);
                simRadioGroup.setVisibility(View.VISIBLE);
            }else if(subscriptionIndex==3){
                sim1Button.setVisibility(View.VISIBLE);
                sim2Button.setVisibility(View.VISIBLE);
                simRadioGroup.setVisibility(View.VISIBLE);
                sim3Button.setVisibility(View.VISIBLE);
            }
            // Uses the context stored in onCreateView, not getActivity, so binding still has a
            // context if the fragment detached while loading.
            SimInfoAdapter adapter = new SimInfoAdapter(context);
            listView.setAdapter(adapter);
            progressBar.setVisibility(View.GONE);
        }
    }

    private class SimInfoAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;

        SimInfoAdapter(Context c) {
            this.context = c;
            this.inflater = LayoutInflater.from(this.context);
        }

        /**
         * Indexes the outer rows list, so position must be below the size that getCount reported.
         */
        public String getTitle(int position){
            return rows.get(position).getTitle();
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return getTitle(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no identity of their own, so every position reports 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled view carries its ViewHolder in its tag; a newly inflated one gets an
            // empty holder attached before binding.
            if (convertView == null){
                convertView = inflater.inflate(R.layout.fragment_sim_information_list_items, parent, false);
                holder = new ViewHolder();
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder)convertView.getTag();
            }

            // The holder's fields are looked up again on every bind, whether the view is new or
            // recycled.
            holder.layout = (LinearLayout)convertView.findViewById(R.id.layMain);
            holder.title = (TextView)convertView.findViewById(R.id.textViewTitle);
            holder.subText = (TextView)convertView.findViewById(R.id.textViewSubText);
            holder.title2 = (TextView)convertView.findViewById(R.id.textViewTitle2);
            holder.subText2 = (TextView)convertView.findViewById(R.id.textViewSubText2);
            holder.icon = (ImageView)convertView.findViewById(R.id.imageViewIcon);

            holder.icon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.textColorGreyLight));
            holder.icon.setImageResource(rows.get(position).getIcon());
            holder.title.setText(rows.get(position).getTitle());
            holder.subText.setText(rows.get(position).getSubtitle());
            // Visibility is set in both branches because a recycled view may come from the
            // operator row with its second line shown, or from another row with it hidden.
            if(rows.get(position).getSecondarySubtitle().equals("")){
                holder.title2.setVisibility(View.GONE);
                holder.subText2.setVisibility(View.GONE);
            }else{
                holder.title2.setVisibility(View.VISIBLE);
                holder.subText2.setVisibility(View.VISIBLE);
                holder.title2.setText(rows.get(position).getSecondaryTitle());
                holder.subText2.setText(rows.get(position).getSecondarySubtitle());
            }

            return convertView;
        }

        /**
         * Child views of one list row, kept as the row view's tag.
         */
        private class ViewHolder {
            LinearLayout layout;
            ImageView icon;
            TextView title;
            TextView subText;
            TextView title2;
            TextView subText2;
        }

    }
}

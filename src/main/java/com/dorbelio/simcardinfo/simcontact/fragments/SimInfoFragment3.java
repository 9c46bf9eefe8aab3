/*
 * Reads details of each active SIM subscription through SubscriptionManager and TelephonyManager
 * and shows those of one chosen subscription as rows in a list, with an optional banner ad below.
 * When the view is created, the READ_PHONE_STATE permission is checked or requested, and once it
 * is held LoadSimInfoTask runs loadSimData for list position 0 in the background and then binds a
 * SimInfoAdapter on the UI thread. loadSimData rewrites two shared fields, the items rows and the
 * subscriptionIndex counter, and the adapter reads items directly at draw time. After the first
 * load the radio buttons are revealed according to how many subscriptions were found, and checking
 * one reloads the rows on the UI thread for that position.
 */
package com.dorbelio.simcardinfo.simcontact.fragments;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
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

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SimInfoFragment3 extends Fragment implements CompoundButton.OnCheckedChangeListener {
    /**
     * Rows for the chosen subscription; loadSimData assigns a new list rather than clearing this
     * one, and the adapter reads the field on every call, so a new adapter must be set after each
     * load.
     */
    private ArrayList<BatteryItem> items = new ArrayList<>();
    private FullLengthListView listView;
    private ProgressBar progressBar;
    private AdView adView;
    private RadioGroup radioGroup;
    private RadioButton sim1Button;
    private RadioButton sim2Button;
    private RadioButton sim3Button;
    /**
     * While loadSimData loops it holds the list position of the current subscription; after the
     * loop it holds the number of active subscriptions, or 0 when none are reported, and
     * onPostExecute reads it as that count.
     */
    private int subscriptionIndex = 0;
    // The host activity, taken on the UI thread, so that a background load that ends after the
    // fragment is detached still has it.
    private Context context;

    /**
     * The listener makes the banner visible only when an ad has actually loaded.
     */
    private void loadAd() {
        final AdRequest adRequest = new AdRequest.Builder().build();

        // Register AdListener
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }
        });

        adView.loadAd(adRequest);

    }

    /**
     * Request code 1 is the value onRequestPermissionsResult matches; because
     * Fragment.requestPermissions is used, the answer is delivered to this fragment.
     */
    private void checkPermissionAndLoad() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) ==
                PackageManager.PERMISSION_GRANTED) {
            // Permission is granted. You may now read your phone's SIM card data.
            new LoadSimInfoTask().execute(0);
        } else {
            // Permission is not granted. Request for it.
            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},
                    1);
        }
    }


    /**
     * The argument is a position in the active subscription list, not a SIM slot index; if it is
     * at or beyond the number of subscriptions, items ends up empty.
     */
    private void loadSimData(int setToSubscriptionIndex) {
        items = new ArrayList<>();
        subscriptionIndex = 0;
        SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);

        if(subscriptionManager != null) {

            List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();

            if(subscriptionInfoList != null && subscriptionInfoList.size() > 0){
                // Every subscription is fully read, including the reflective subscriber id lookup,
                // so that subscriptionIndex counts them all, but rows are added only for the one
                // at the requested position.
                for(SubscriptionInfo subscriptionInfo : subscriptionInfoList){
                    String operatorName = subscriptionInfo.getDisplayName().toString();
                    String countryIso = subscriptionInfo.getCountryIso();

                    // The slot index drives both the subscriber id and the SIM state lookups
                    // below.
                    int simSlotIndex = subscriptionInfo.getSimSlotIndex();
                    String iccIdString = subscriptionInfo.getIccId();
                    String subscriberIdString = getSubscriberIdForSlot(simSlotIndex);

                    int mcc = subscriptionInfo.getMcc();
                    int mnc = subscriptionInfo.getMnc();
                    // The two ints joined as text, the MNC with at least two digits, e.g. mcc 310
                    // and mnc 260 give "310260", mcc 262 and mnc 1 give "26201".
                    String operatorCode = String.valueOf(mcc) + String.format(Locale.ENGLISH, "%02d", mnc);

                    String softwareVersion = "";
                    String lineNumber = "";
                    String voiceMailNumber = "";

                    // Software version, line number and voicemail come from the default
                    // TelephonyManager, not one bound to this subscription, so on a device with
                    // two SIMs both positions may show the same values.
                    TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                            == PackageManager.PERMISSION_GRANTED && telephonyManager != null) {
                        softwareVersion = telephonyManager.getDeviceSoftwareVersion();
                        lineNumber = telephonyManager.getLine1Number();
                        voiceMailNumber = telephonyManager.getVoiceMailNumber();

                    }

                    // Fall back to the network country when the SIM reports none
                    if (countryIso.equals("") && telephonyManager != null)
                        countryIso = telephonyManager.getNetworkCountryIso();

                    // A locale with only a country part turns the ISO code into a country name in
                    // the device's language; an empty code gives an empty name.
                    Locale loc = new Locale("", countryIso);
                    String countryName = loc.getDisplayCountry();


                    // Missing values are replaced with readable strings, and an empty line number
                    // is treated the same as a null one.
                    if (voiceMailNumber == null)
                        voiceMailNumber = context.getString(R.string.not_available);
                    if (lineNumber == null)
                        lineNumber = context.getString(R.string.not_stored_on_sim);
                    if (lineNumber.equals(""))
                        lineNumber = context.getString(R.string.not_stored_on_sim);

                    String simStateText = getSimStateText(simSlotIndex);

                    // Row order is state, line number, the optional help row, voicemail, serial
                    // with subscriber id, operator name with code, country, then software version;
                    // rows given "" as secondary subtitle show a single title and value.
                    if (subscriptionIndex == setToSubscriptionIndex) {
                        items.add(new BatteryItem(R.drawable.ic_sim, context.getString(R.string.sim_state), simStateText, "", ""));

                        items.add(new BatteryItem(R.drawable.ic_call, context.getString(R.string.line_number), lineNumber, "", ""));
                        // Comparing with the fallback text is how the loader knows the number was
                        // unavailable, so the explanation row appears only in that case.
                        if(lineNumber.equals(context.getString(R.string.not_stored_on_sim))) {
                            items.add(new BatteryItem(R.drawable.ic_info, context.getString(R.string.where_is_my_line_number), context.getString(R.string.my_number_description), "", ""));
                        }

                        items.add(new BatteryItem(R.drawable.ic_voice_mail, context.getString(R.string.voicemail_number), voiceMailNumber,"",""));
                        items.add(new BatteryItem(R.drawable.ic_serial,context.getString(R.string.serial_number), iccIdString,context.getString(R.string.subscriber_id), subscriberIdString));
                        items.add(new BatteryItem(R.drawable.ic_network, context.getString(R.string.operator_name), operatorName, context.getString(R.string.operator_code), operatorCode));
                        items.add(new BatteryItem(R.drawable.ic_earth,context.getString(R.string.country), countryName,"",""));
                        items.add(new BatteryItem(R.drawable.ic_tool,context.getString(R.string.software_version), softwareVersion,"","" ));
                    }
                    subscriptionIndex++;
                }
            }
        }

    }


    /**
     * Returns the unknown text when the reflective lookup or call throws or gives no id. The
     * subscription id is resolved from the slot index before the call.
     */
    private String getSubscriberIdForSlot(int simSlotIndex) {
        String subscriberID = context.getString(R.string.unknown);
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // getSubscriberId(int) is looked up by reflection
            Method method = TelephonyManager.class.getMethod("getSubscriberId", int.class);
            SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            if(subscriptionManager != null) {
                SubscriptionInfo subscriptionInfo = subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(simSlotIndex);
                // The result is cast to String; any exception thrown by getSubscriberId itself,
                // such as a missing permission, reaches the catch below wrapped in
                // InvocationTargetException.
                String subscriberIdValue = (String) method.invoke(telephonyManager, subscriptionInfo.getSubscriptionId());
                if (subscriberIdValue != null) subscriberID = subscriberIdValue;

            }
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            // On any of these failures subscriberID keeps the unknown text set at the top.
            e.printStackTrace();
        }

        return subscriberID;
    }


    private String getSimStateText(int slotIndex){
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Starts at SIM_STATE_UNKNOWN, so a missing TelephonyManager and any state
        // not listed below all yield the unknown text.
        int simState = TelephonyManager.SIM_STATE_UNKNOWN;
        String simStateText = context.getString(R.string.unknown);

        if (telephonyManager != null)
        {
            // From API 26 the state is read per slot; before that getSimState() takes no slot, so
            // every subscription shows the same state.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                simState = telephonyManager.getSimState(slotIndex);
            }else{
                simState = telephonyManager.getSimState();
            }

        }

        // States with no case here, for example not-ready, keep the unknown text set above.
        switch (simState) {
            case TelephonyManager.SIM_STATE_ABSENT:
                simStateText = context.getString(R.string.absent);
                break;
            case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
                simStateText = context.getString(R.string.network_locked);
                break;
            case TelephonyManager.SIM_STATE_PIN_REQUIRED:
                simStateText = context.getString(R.string.pin_required);
                break;
            case TelephonyManager.SIM_STATE_PUK_REQUIRED:
                simStateText = context.getString(R.string.puk_required);
                break;
            case TelephonyManager.SIM_STATE_READY:
                simStateText = context.getString(R.string.ready);
                break;
            case TelephonyManager.SIM_STATE_UNKNOWN:
                simStateText = context.getString(R.string.unknown);
        }
        return simStateText;
    }



    @Override
    public android.view.View onCreateView(LayoutInflater inflater,
                                          ViewGroup container,
                                          Bundle savedInstanceState) {

        // Without a container there is nothing to attach to, so no view is built and no loading
        // starts.
        if (container == null) {
            return null;
        }
        // Stored before checkPermissionAndLoad because the background load and the adapters use
        // this field.
        context = getActivity();
        android.view.View layout = inflater.inflate(R.layout.fragment_sim_information,
                container, false);
        listView = layout.findViewById(R.id.listView1);
        progressBar = layout.findViewById(R.id.progressBar1);
        sim1Button = layout.findViewById(R.id.rbSIM1);
        sim2Button = layout.findViewById(R.id.rbSIM2);
        sim3Button = layout.findViewById(R.id.rbSIM3);
        sim1Button.setOnCheckedChangeListener(this);
        sim2Button.setOnCheckedChangeListener(this);
        sim3Button.setOnCheckedChangeListener(this);


        // Hidden until onPostExecute knows how many subscriptions exist; with fewer than two it
        // stays hidden.
        radioGroup = layout.findViewById(R.id.radioGroup1);
        radioGroup.setVisibility(android.view.View.GONE);

        // The load may start before adView is looked up, which is harmless because the task
        // finishes later on the UI thread and never touches adView.
        checkPermissionAndLoad();

        adView = layout.findViewById(R.id.adView);
        // Ads are requested only when AdChecker.shouldShowAds returns true for this activity.
        if(AdChecker.shouldShowAds(getActivity())){
            loadAd();
        }

        return layout;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 1, the one sent by checkPermissionAndLoad, is handled; other request codes are
        // ignored.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, load the SIM data.
                    new LoadSimInfoTask().execute(0);
                }
                else {
                    // On denial nothing is loaded, the radio group stays hidden and the list stays
                    // empty.
                    Toast.makeText(getActivity(), getString(R.string.app_name) + " needs READ_PHONE_STATE permission to read SIM data", Toast.LENGTH_LONG).show();
                }

                return;
            }
        }

    }






    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

        SimInfoAdapter simInfoAdapter;
        // Switching buttons fires twice, once for the button being unchecked and once for the one
        // being checked; the unchecked call returns early, so data loads once per switch.
        switch (compoundButton.getId()) {
            case R.id.rbSIM1:
                // Unlike the first load this runs on the UI thread and replaces items directly.
                if(isChecked){
                    loadSimData(0);
                    simInfoAdapter = new SimInfoAdapter(getActivity());
                }else{
                    return;
                }
                break;
            case R.id.rbSIM2:
                if(isChecked) {
                    loadSimData(1);
                    simInfoAdapter = new SimInfoAdapter(getActivity());
                }else{
                    return;
                }
                break;
            case R.id.rbSIM3:
                if(isChecked) {
                    loadSimData(2);
                    simInfoAdapter = new SimInfoAdapter(getActivity());
                }else{
                    return;
                }
                break;
            default:
                return;

        }

        // A fresh adapter is set rather than notifying the old one, which makes the list redraw
        // from the new items list.
        listView.setAdapter(simInfoAdapter);
    }

    /**
     * The progress bar is shown before the work and hidden after it, and both UI steps run on the
     * UI thread while loadSimData runs off it.
     */
    private class LoadSimInfoTask extends AsyncTask<Integer, Void, Void>
    {
        @Override
        protected void onPreExecute()
        {
            progressBar.setVisibility(android.view.View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Integer... integers)
        {
            // Uses the first parameter as the list position; both callers in this class pass 0.
            loadSimData(integers[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // subscriptionIndex now holds the count, e.g. 2 subscriptions reveal two buttons and
            // the group, 3 also reveal the third; any other count leaves the group hidden.
            if(subscriptionIndex == 2){
                sim1Button.setVisibility(android.view.View.VISIBLE);
                sim2Button.setVisibility(android.view.View.VISIBLE);
                radioGroup.setVisibility(android.view.View.VISIBLE);
            }else if(subscriptionIndex == 3){
                sim1Button.setVisibility(android.view.View.VISIBLE);
                sim2Button.setVisibility(android.view.View.VISIBLE);
                radioGroup.setVisibility(android.view.View.VISIBLE);
                sim3Button.setVisibility(android.view.View.VISIBLE);
            }
            SimInfoAdapter simInfoAdapter = new SimInfoAdapter(context);
            listView.setAdapter(simInfoAdapter);
            progressBar.setVisibility(android.view.View.GONE);
        }
    }

    /**
     * Draws each BatteryItem as an icon, a title and value, and an optional second title and
     * value, reading the outer items field on every call.
     */
    private class SimInfoAdapter extends BaseAdapter
    {

        private LayoutInflater inflater;
        private Context context;

        SimInfoAdapter(Context context)
        {
            this.context = context;
            inflater = LayoutInflater.from(this.context);
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int position)
        {
            // Returns the row's title string rather than the BatteryItem itself.
            return getItemTitle(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Every row reports id 0, so ids cannot tell rows apart.
            return 0;
        }

        public String getItemTitle(int position)
        {
            return items.get(position).getTitle();
        }

        private class ViewHolder
        {
            LinearLayout layout;
            ImageView icon;
            TextView title;
            TextView subtitle;
            TextView secondaryTitle;
            TextView secondarySubtitle;

        }

        @Override
        public android.view.View getView(int position, android.view.View convertView, ViewGroup parent)
        {

            ViewHolder viewHolder;
            // A new row view gets a ViewHolder stored as its tag; a recycled view brings its
            // holder back through getTag.
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.fragment_sim_information_list_items, parent, false);
                viewHolder = new ViewHolder();
                convertView.setTag(viewHolder);
            } else
            {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // The views are looked up again on every call, so the holder's fields are always
            // refreshed for this row.
            viewHolder.layout = convertView.findViewById(R.id.layMain);
            viewHolder.title = convertView.findViewById(R.id.textViewTitle);
            viewHolder.subtitle = convertView.findViewById(R.id.textViewSubText);
            viewHolder.secondaryTitle = convertView.findViewById(R.id.textViewTitle2);
            viewHolder.secondarySubtitle = convertView.findViewById(R.id.textViewSubText2);
            viewHolder.icon = convertView.findViewById(R.id.imageViewIcon);
            // Each icon is tinted with the light grey text color before its image is set.
            viewHolder.icon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.textColorGreyLight));
            viewHolder.icon.setImageResource(items.get(position).getIcon());
            viewHolder.title.setText(items.get(position).getTitle());
            viewHolder.subtitle.setText(items.get(position).getSubtitle());
            // An empty secondary subtitle hides both secondary views; the else branch must make
            // them visible again because a recycled row may have been hidden by an earlier row.
            if(items.get(position).getSecondarySubtitle().equals("")) {
                viewHolder.secondaryTitle.setVisibility(android.view.View.GONE);
                viewHolder.secondarySubtitle.setVisibility(android.view.View.GONE);
            }else{
                viewHolder.secondaryTitle.setVisibility(android.view.View.VISIBLE);
                viewHolder.secondarySubtitle.setVisibility(android.view.View.VISIBLE);
                viewHolder.secondaryTitle.setText(items.get(position).getSecondaryTitle());
                viewHolder.secondarySubtitle.setText(items.get(position).getSecondarySubtitle());
            }

            return convertView;
        }
    }

}

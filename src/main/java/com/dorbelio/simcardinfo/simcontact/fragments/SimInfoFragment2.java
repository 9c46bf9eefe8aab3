/*
 * Builds and shows a list of device and SIM facts: brand and model, manufacturer and product,
 * IMEIs, hardware serial, Android and SDK version, kernel and build id, phone type and CPU ABI.
 * onCreateView hides the SIM radio buttons and calls startLoading. If READ_PHONE_STATE is already
 * granted, startLoading runs LoadSimInfoTask at once; otherwise it asks for the permission, and
 * onRequestPermissionsResult runs the task once it is granted. The task fills the shared items
 * list off the UI thread through loadDeviceInfo, then showList binds SimInfoAdapter, which reads
 * that same field. When AdChecker allows, a banner ad is also requested and made visible once it
 * loads.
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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

public class SimInfoFragment2 extends Fragment {

    private FullLengthListView listView;
    private ProgressBar progressBar;
    /**
     * Rows for the list. loadDeviceInfo replaces this list on the background thread. The adapter
     * reads the field on every call, so it always sees whatever list the field currently points
     * to.
     */
    private ArrayList<BatteryItem> items = new ArrayList<>();
    private AdView adView;
    // The host activity, taken on the UI thread, so that a background load that ends after the
    // fragment is detached still has it.
    private Context context;


    /**
     * Adapter over the outer items field. It keeps no copy of its own, so its counts and rows
     * follow that field directly.
     */
    private class SimInfoAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater inflater;

        SimInfoAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(this.context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the row's title string, not the BatteryItem itself.
            return getItemTitle(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * Recycles row views through a ViewHolder stored as the view tag. The holder's fields are
         * still looked up with findViewById on every bind, recycled or not.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            ViewHolder holder;

            if (view == null) {

                view = inflater.inflate(R.layout.fragment_sim_information_list_items, viewGroup, false);
                holder = new ViewHolder();
                view.setTag(holder);

            } else {
                holder = (ViewHolder) view.getTag();
            }

            holder.mainLayout = (LinearLayout) view.findViewById(R.id.layMain);
            holder.title = (TextView) view.findViewById(R.id.textViewTitle);
            holder.subtitle = (TextView) view.findViewById(R.id.textViewSubText);
            holder.secondaryTitle = (TextView) view.findViewById(R.id.textViewTitle2);
            holder.secondarySubtitle = (TextView) view.findViewById(R.id.textViewSubText2);
            holder.icon = (ImageView) view.findViewById(R.id.imageViewIcon);

            // Tints every icon light grey before the row's own drawable is set.
            holder.icon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.textColorGreyLight));
            holder.icon.setImageResource(items.get(i).getIcon());

            holder.title.setText(items.get(i).getTitle());
            holder.subtitle.setText(items.get(i).getSubtitle());

            // Only the secondary subtitle decides whether the second pair shows. For example, the
            // serial row passes "" here, so its second title and value are both GONE even if a
            // title were given.
            if (!items.get(i).getSecondarySubtitle().equals("")) {

                holder.secondaryTitle.setVisibility(View.VISIBLE);
                holder.secondarySubtitle.setVisibility(View.VISIBLE);

                holder.secondaryTitle.setText(items.get(i).getSecondaryTitle());
                holder.secondarySubtitle.setText(items.get(i).getSecondarySubtitle());

            } else {

                holder.secondaryTitle.setVisibility(View.GONE);
                holder.secondarySubtitle.setVisibility(View.GONE);
            }

            return view;
        }

        private class ViewHolder {
            LinearLayout mainLayout;
            TextView title, subtitle, secondaryTitle, secondarySubtitle;
            ImageView icon;
        }

        public String getItemTitle(int position) {
            return items.get(position).getTitle();
        }
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground runs off it. The
     * Integer parameter and progress types are never used.
     */
    private class LoadSimInfoTask extends AsyncTask<Integer, Integer, Void> {

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Integer... integers) {
            loadDeviceInfo();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // aVoid is always null here, because doInBackground returns null.
            showList(aVoid);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With no container, no view is built and no loading or ad request starts.
        if (container == null) {
            return null;
        }
        // Stored before startLoading, because the background task reads context rather than
        // calling getActivity.
        context = getActivity();

        View view = inflater.inflate(R.layout.fragment_sim_information, container,
                false);
        listView = (FullLengthListView) view.findViewById(R.id.listView1);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);

        RadioButton rBtn1 = (RadioButton) view.findViewById(R.id.rbSIM1);
        RadioButton rBtn2 = (RadioButton) view.findViewById(R.id.rbSIM2);
        RadioButton rBtn3 = (RadioButton) view.findViewById(R.id.rbSIM3);

        // The SIM selector and its group are hidden, so the screen shows one combined list.
        rBtn1.setVisibility(View.GONE);
        rBtn2.setVisibility(View.GONE);
        rBtn3.setVisibility(View.GONE);

        RadioGroup radioG = (RadioGroup) view.findViewById(R.id.radioGroup1);
        radioG.setVisibility(View.GONE);

        startLoading();

        adView = (AdView) view.findViewById(R.id.adView);
        if (AdChecker.shouldShowAds(getActivity())) loadAd();

        return view;
    }

    private void loadAd() {

        final AdRequest adRequest = new AdRequest.Builder().build();
        // Only a successful load changes the banner's visibility. If the ad fails, the banner
        // keeps the visibility set in the layout.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }
        });
        adView.loadAd(adRequest);

    }

    /**
     * Request code that onRequestPermissionsResult matches to restart loading.
     */
    private static final int REQUEST_READ_PHONE_STATE = 1;

    private void startLoading() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            new LoadSimInfoTask().execute();
        } else {
            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},
                    REQUEST_READ_PHONE_STATE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_READ_PHONE_STATE:
                // An empty grantResults array, as when the request is cancelled, counts as a
                // denial. The task then never runs, so the progress bar is never shown and the
                // list stays empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    new LoadSimInfoTask().execute();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.app_name) + " needs READ_PHONE_STATE permission to read SIM data",
                            Toast.LENGTH_LONG).show();
                }
        }
    }

    /**
     * Filled by loadSimImeis on the background thread. Both start as "", so an IMEI that was never
     * read shows as empty text.
     */
    String imei = "";
    String imei2 = "";

    private void loadDeviceInfo() {

        // A fresh list is built rather than the old one cleared. The adapter is not attached until
        // showList runs after this method returns.
        items = new ArrayList<>();

        items.add(new BatteryItem(R.drawable.ic_call, context.getString(R.string.brand), Build.BRAND, context.getString(R.string.model), Build.MODEL));
        items.add(new BatteryItem(R.drawable.ic_phone, context.getString(R.string.manufacturer), Build.MANUFACTURER, context.getString(R.string.code_name), Build.PRODUCT));

        // Must run before the IMEI row below is built, since that row reads imei and imei2.
        loadSimImeis();

        // With no second IMEI, or none that could be read, the secondary subtitle is "", which
        // makes getView hide the IMEI 2 label and value for this row.
        if (imei2 != null && !imei2.equals("")) {

            items.add(new BatteryItem(R.drawable.ic_serial, context.getString(R.string.imei), imei,
                    context.getString(R.string.imei2), imei2
            ));

        } else {

            items.add(new BatteryItem(R.drawable.ic_serial, context.getString(R.string.imei), imei,
                    context.getString(R.string.imei2), ""
            ));
        }

        // Empty secondary title and value leave this row with a single value.
        items.add(new BatteryItem(R.drawable.ic_fingerprint, context.getString(R.string.hw_serial), Build.SERIAL, "", ""));

        items.add(new BatteryItem(R.drawable.ic_android, context.getString(R.string.android_version), Build.VERSION.RELEASE,
                context.getString(R.string.sdk_version), String.valueOf(Build.VERSION.SDK_INT)));
        items.add(new BatteryItem(R.drawable.ic_tool, context.getString(R.string.kernel), getKernelVersion(), context.getString(R.string.build_id), Build.ID));

        items.add(new BatteryItem(R.drawable.ic_cpu, context.getString(R.string.phone_type), getPhoneTypeLabel(), context.getString(R.string.cpu_type), getCpuAbi()));

    }

    /**
     * Only CDMA and GSM get their own labels. Any other phone type, or a missing TelephonyManager,
     * gives the unknown label.
     */
    private String getPhoneTypeLabel() {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            switch (manager.getPhoneType()) {
                case  TelephonyManager.PHONE_TYPE_CDMA:
                    return context.getString(R.string.cdma);
                case TelephonyManager.PHONE_TYPE_GSM:
                    return context.getString(R.string.gsm);
            }
        }
        return context.getString(R.string.unknown);
    }

    private String getCpuAbi() {
        return Build.CPU_ABI;
    }

    /**
     * Reads only the first line of /proc/version. If that line is "Linux version 4.9.0 #1 SMP",
     * the result is "4.9.0 #1 SMP".
     */
    private String getKernelVersion() {
        String versionText = null;
        File procVersionFile = new File("/proc/version");
        if (procVersionFile.exists()) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader(procVersionFile));
                String versionLine = reader.readLine();
                if (versionLine != null && versionLine.startsWith("Linux version")) {
                    String match = "Linux version";
                    // The +1 also drops the space that follows the prefix.
                    versionText = versionLine.substring(match.length() + 1);
                }
                reader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Falls back to the os.version property when the file is missing or unreadable, when its
        // first line lacks the prefix, or when nothing is left after the prefix.
        return versionText != null && !versionText.isEmpty() ? versionText : System.getProperty("os.version");
    }

    private void loadSimImeis() {

        // Without READ_PHONE_STATE nothing is read, and imei and imei2 keep their current values.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {

            // From API 23 on, one device id is read per active subscription through the
            // slot-indexed getDeviceId. Below that, a single getDeviceId fills imei alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);

                if (subscriptionManager != null) {

                List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();

                if (subscriptionInfoList != null) {

                    if (subscriptionInfoList.size() > 0) {

                        int k = 0;

                        // The first active subscription fills imei, every later one imei2
                        for (SubscriptionInfo subscriptionInfo : subscriptionInfoList) {

                            // The id is looked up by the subscription's SIM slot, not by its
                            // position in the list. With one SIM in slot 1, for example, imei gets
                            // slot 1's id and imei2 stays "". With more than two subscriptions,
                            // each later one overwrites imei2, so it ends with the last one.
                            int simSlot = subscriptionInfo.getSimSlotIndex();

                            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                            if (k == 0) {
                                imei = tm.getDeviceId(simSlot);
                            } else {
                                imei2 = tm.getDeviceId(simSlot);
                            }

                            k = k + 1;
                        }
                    }
                }

                }

            } else {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                imei = tm.getDeviceId();
            }
        }
    }

    private void showList(Void aVoid) {

        // The adapter is built with the host activity saved in onCreateView. The progress bar is
        // hidden only after the adapter is set.
        SimInfoAdapter simInfoAdapter = new SimInfoAdapter(context);

        listView.setAdapter(simInfoAdapter);
        progressBar.setVisibility(View.GONE);
    }

}

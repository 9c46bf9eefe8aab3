/*
 * Shows the device battery's level, health, status, power source, technology, temperature, voltage
 * and rated capacity as four two-column rows in a list, with an optional banner ad. onCreateView
 * stores the host activity in context and starts LoadDataTask. That task builds the rows off the
 * UI thread, then attaches SimInfoAdapter and hides the progress bar. Every reading comes from the
 * sticky battery-changed broadcast, which each getter queries again. Between onStart and onStop, a
 * BatteryReceiver rebuilds the rows when power is connected or disconnected and refreshes the
 * adapter once it exists.
 */
package com.dorbelio.simcardinfo.simcontact.fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dorbelio.simcardinfo.simcontact.R;
import com.dorbelio.simcardinfo.simcontact.model.BatteryItem;
import com.dorbelio.simcardinfo.simcontact.utils.AdChecker;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;

public class SimInfoFragment extends Fragment {
    private ListView listView;
    private ProgressBar progressBar;
    /**
     * loadBatteryItems replaces this list whole and never edits it in place. The adapter reads
     * this field on every call, so a new list shows once notifyDataSetChanged runs.
     */
    private ArrayList<BatteryItem> batteryItems = new ArrayList<>();
    /**
     * Null until LoadDataTask finishes; the receiver checks for this before notifying.
     */
    private SimInfoAdapter adapter;
    private AdView adView;
    /**
     * A new one is made in each onStart and unregistered in the matching onStop.
     */
    private BatteryReceiver batteryReceiver;
    // The host activity, taken on the UI thread, so that a background load that ends after the
    // fragment is detached still has it.
    private Context context;

    public SimInfoFragment() {
    }

    /**
     * Example: 30 ℃ gives 30 × 9 / 5 + 32 = 86 ℉.
     */
    private float celsiusToFahrenheit(float celsius) {
        return celsius * 9.0F / 5.0F + 32.0F;
    }

    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        // The listener only shows the banner, and only after an ad has actually loaded.
        this.adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                SimInfoFragment.this.adView.setVisibility(View.VISIBLE);
            }
        });
        this.adView.loadAd(adRequest);
    }

    // The load task and the power receiver both run this, on different threads, while the adapter
    // reads batteryItems: the rows are built apart and put in place whole.
    private void loadBatteryItems() {
        ArrayList<BatteryItem> items = new ArrayList<>();
        // Each row holds two label/value pairs, and the order of these adds fixes the order of
        // rows in the list.
        items.add(new BatteryItem(R.drawable.ic_battery, context.getString(R.string.level), this.getLevelText(), context.getString(R.string.health), this.getHealthText()));
        // The status text is passed on because the power source is looked up only while charging
        // or full, so getStatusText is queried twice here.
        items.add(new BatteryItem(R.drawable.ic_plug, context.getString(R.string.status), this.getStatusText(), context.getString(R.string.power_source), this.getPowerSourceText(this.getStatusText())));
        items.add(new BatteryItem(R.drawable.ic_thermometer, context.getString(R.string.technology), this.getTechnologyText(), context.getString(R.string.temperature), this.getTemperatureText()));
        items.add(new BatteryItem(R.drawable.ic_voltage, context.getString(R.string.voltage), this.getVoltageText(), context.getString(R.string.power_profile), this.getPowerProfileText()));
        this.batteryItems = items;
    }

    private String getTemperatureText() {
        // Registering a null receiver for the battery-changed action only returns the last sticky
        // broadcast, so nothing needs unregistering. The same query opens each getter below.
        IntentFilter iFilter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
        Intent batteryStatus = this.context.registerReceiver(null, iFilter);
        String temperatureStr = this.context.getString(R.string.unknown);
        if (batteryStatus != null) {
            int temp = batteryStatus.getIntExtra("temperature", 0);
            // The extra is in tenths of a degree. Zero, a missing extra or a negative value leaves
            // the unknown text. Example: 312 gives "31.2 ℃ / 88.2 ℉", since 31.2 × 9 / 5 + 32 =
            // 88.16, which rounds to one decimal.
            if (temp > 0) {
                float temp_Celesius = (float) temp / 10.0F;
                String celesius = temp_Celesius + " ℃";
                float Fahrenheit = this.celsiusToFahrenheit(temp_Celesius);
                // Locale.ENGLISH keeps the decimal separator a dot whatever the device language.
                // The Celsius part uses float-to-string, which always prints a dot.
                String fahrenheit = String.format(Locale.ENGLISH, "%.1f", Fahrenheit) + " ℉";
                temperatureStr = celesius + " / " + fahrenheit;
            }
        }

        return temperatureStr;
    }

    private String getLevelText() {
        String levelStr = this.context.getString(R.string.unknown);
        IntentFilter iFilter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
        Intent batteryStatus = this.context.registerReceiver(null, iFilter);
        if (batteryStatus != null) {
            int level = batteryStatus.getIntExtra("level", -1);
            int scale = batteryStatus.getIntExtra("scale", -1);
            // The level is divided by the scale, scaled to a percentage and truncated by the int
            // cast. Level 2 with scale 3 gives 66.66…, which becomes "66 %".
            float batteryPct = (float) level / (float) scale * 100.0F;
            int percentage = (int) batteryPct;
            levelStr = percentage + " %";
        }

        return levelStr;
    }

    private String getStatusText() {
        IntentFilter iFilter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
        Intent batteryStatus = this.context.registerReceiver(null, iFilter);
        String Status;
        if (batteryStatus != null) {
            // A status outside the cases below leaves the empty string.
            Status = "";
            int statusInt = batteryStatus.getIntExtra("status", -1);
            switch (statusInt) {
                case BatteryManager.BATTERY_STATUS_UNKNOWN:
                    Status = this.context.getString(R.string.unknown);
                    break;
                case BatteryManager.BATTERY_STATUS_CHARGING:
                    Status = this.context.getString(R.string.charging);
                    break;
                case BatteryManager.BATTERY_STATUS_DISCHARGING:
                // Not charging is reported the same way as discharging.
                case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                    Status = this.context.getString(R.string.discharging);
                    break;
                case BatteryManager.BATTERY_STATUS_FULL:
                    Status = this.context.getString(R.string.battery_full);
            }

            return Status;
        } else {
            Status = this.context.getString(R.string.unknown);
            return Status;
        }
    }

    private String getVoltageText() {
        IntentFilter iFilter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
        Intent batteryStatus = this.context.registerReceiver(null, iFilter);
        String VoltageStr;
        if (batteryStatus != null) {
            int Voltage = batteryStatus.getIntExtra("voltage", 0);
            // The extra is in millivolts; zero or a missing extra falls through to the unknown
            // text.
            if (Voltage > 0) {
                VoltageStr = Voltage + " mV";
                return VoltageStr;
            }
        }

        VoltageStr = this.context.getString(R.string.unknown);
        return VoltageStr;
    }

    private String getHealthText() {
        IntentFilter iFilter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
        Intent batteryStatus = this.context.registerReceiver(null, iFilter);
        String Healthstring;
        if (batteryStatus != null) {
            int BatteryHealth = batteryStatus.getIntExtra("health", 0);
            // These labels are fixed English text, unlike the localized strings used elsewhere.
            // Any other code, including unknown, gives "Unknown".
            switch (BatteryHealth) {
                case BatteryManager.BATTERY_HEALTH_GOOD:
                    Healthstring = "Good";
                    break;
                case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                    Healthstring = "Over Heat";
                    break;
                case BatteryManager.BATTERY_HEALTH_DEAD:
                    Healthstring = "Dead";
                    break;
                case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                    Healthstring = "Over Voltage";
                    break;
                case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                    Healthstring = "Unspecified Failure";
                    break;
                case BatteryManager.BATTERY_HEALTH_COLD:
                    Healthstring = "Cold";
                    break;
                default:
                    Healthstring = "Unknown";
            }
        } else {
            Healthstring = this.context.getString(R.string.unknown);
        }

        return Healthstring;
    }

    private String getTechnologyText() {
        IntentFilter iFilter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
        Intent batteryStatus = this.context.registerReceiver(null, iFilter);
        String technologytext;
        // An absent, null or empty technology extra all give the unknown text.
        if (batteryStatus != null && batteryStatus.getExtras() != null) {
            technologytext = batteryStatus.getExtras().getString("technology");
            if (technologytext != null && !technologytext.equals("")) {
                return technologytext;
            } else {
                technologytext = this.context.getString(R.string.unknown);
                return technologytext;
            }
        } else {
            technologytext = this.context.getString(R.string.unknown);
            return technologytext;
        }
    }

    // Reads the battery capacity from the hidden PowerProfile class via reflection.
    @SuppressLint({"PrivateApi"})
    private String getPowerProfileText() {
        Object powerProfile;
        try {
            // If the class or constructor cannot be reached, powerProfile stays null. The invoke
            // below then throws, and the second catch returns the unknown text.
            powerProfile = Class.forName("com.android.internal.os.PowerProfile").getConstructor(Context.class).newInstance(this.context);
        } catch (Exception e) {
            e.printStackTrace();
            powerProfile = null;
        }

        try {
            String elementName = "battery.capacity";
            Method method = Class.forName("com.android.internal.os.PowerProfile").getMethod("getAveragePower", String.class);
            Double power_profile = (Double) method.invoke(powerProfile, elementName);
            // The capacity is rounded to the nearest mAh, so 3000.6 becomes "3001 mAh". A null or
            // non-Double result throws and falls to the catch.
            long roundedPower = Math.round(power_profile.doubleValue());
            return String.valueOf(roundedPower) + " mAh";
        } catch (Exception e) {
            e.printStackTrace();
            return this.context.getString(R.string.unknown);
        }
    }

    private String getPowerSourceText(String statusText) {
        String powerSource = "";
        // The comparison is against the localized strings that getStatusText returns, so the
        // argument must be that method's output. Any other status returns the plain battery label.
        if (statusText.equals(this.context.getString(R.string.charging)) || statusText.equals(this.context.getString(R.string.battery_full))) {
            IntentFilter iFilter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
            Intent batteryStatus = this.context.registerReceiver(null, iFilter);
            if (batteryStatus != null) {
                // A plugged value other than USB, AC or wireless leaves the empty string, and the
                // adapter then hides the second column of that row.
                int chargePlug = batteryStatus.getIntExtra("plugged", -1);
                boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
                boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
                boolean wirelessCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS;
                if (usbCharge) {
                    powerSource = this.context.getString(R.string.usb_port);
                } else if (acCharge) {
                    powerSource = this.context.getString(R.string.ac_charger);
                } else if (wirelessCharge) {
                    powerSource = this.context.getString(R.string.wireless_charger);
                }
                return powerSource;
            }
        }

        return this.context.getString(R.string.battery);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container there is nothing to show, so no view, task or ad is set up.
        if (container == null) {
            return null;
        } else {
            View view = inflater.inflate(R.layout.fragment_sim_information, container, false);
            this.listView = (ListView)view.findViewById(R.id.listView1);
            this.progressBar = (ProgressBar)view.findViewById(R.id.progressBar1);
            RadioButton rbSIM1 = (RadioButton)view.findViewById(R.id.rbSIM1);
            RadioButton rbSIM2 = (RadioButton)view.findViewById(R.id.rbSIM2);
            RadioButton rbSIM3 = (RadioButton)view.findViewById(R.id.rbSIM3);
            // The SIM selector in this layout is hidden because the list holds only battery rows.
            rbSIM1.setVisibility(View.GONE);
            rbSIM2.setVisibility(View.GONE);
            rbSIM3.setVisibility(View.GONE);
            RadioGroup radioGroup = (RadioGroup)view.findViewById(R.id.radioGroup1);
            radioGroup.setVisibility(View.GONE);
            // Set before the task starts, since the background load reads context straight away.
            this.context = this.getActivity();
            // The thread-pool executor keeps this load from being queued behind other AsyncTasks
            // on the serial default executor.
            new LoadDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            this.adView = (AdView)view.findViewById(R.id.adView);
            // The banner is requested only when AdChecker allows ads.
            if (AdChecker.shouldShowAds(this.getActivity())) {
                this.loadAd();
            }

            return view;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only power connect and disconnect trigger a reload. Other battery changes, such as level
        // or temperature, are not followed while the screen is shown.
        this.batteryReceiver = new BatteryReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.ACTION_POWER_CONNECTED");
        intentFilter.addAction("android.intent.action.ACTION_POWER_DISCONNECTED");
        this.getActivity().registerReceiver(this.batteryReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregisters the receiver made in the matching onStart.
        this.getActivity().unregisterReceiver(this.batteryReceiver);
    }

    private class SimInfoAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private Context context;

        SimInfoAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(this.context);
        }

        /**
         * Reads the fragment's current batteryItems on each call, so it follows the replacements
         * made by loadBatteryItems.
         */
        public String getTitle(int position) {
            return batteryItems.get(position).getTitle();
        }

        @Override
        public int getCount() {
            return SimInfoFragment.this.batteryItems.size();
        }

        @Override
        public Object getItem(int position) {
            return this.getTitle(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so ids do not tell rows apart.
            return 0L;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;
            // A row view is inflated only when none is recycled, and its holder is stored in the
            // view's tag.
            if (convertView == null) {
                view = this.inflater.inflate(R.layout.fragment_sim_information_list_items, parent, false);
                holder = new ViewHolder();
                view.setTag(holder);
            } else {
                holder = (ViewHolder)view.getTag();
            }

            // The holder's views are looked up again here on every call, whether or not the row
            // was recycled.
            holder.layout = (LinearLayout)view.findViewById(R.id.layMain);
            holder.title = (TextView)view.findViewById(R.id.textViewTitle);
            holder.subText = (TextView)view.findViewById(R.id.textViewSubText);
            holder.title2 = (TextView)view.findViewById(R.id.textViewTitle2);
            holder.subText2 = (TextView)view.findViewById(R.id.textViewSubText2);
            holder.icon = (ImageView)view.findViewById(R.id.imageViewIcon);
            // Every icon gets the same light grey tint.
            holder.icon.setColorFilter(ContextCompat.getColor(SimInfoFragment.this.getActivity(), R.color.textColorGreyLight));
            holder.icon.setImageResource(batteryItems.get(position).getIcon());
            holder.title.setText(batteryItems.get(position).getTitle());
            holder.subText.setText(batteryItems.get(position).getSubtitle());
            // An empty secondary value hides both second-column views. A recycled row may arrive
            // with them hidden, so the else branch makes them visible again.
            if (batteryItems.get(position).getSecondarySubtitle().equals("")) {
                holder.title2.setVisibility(View.GONE);
                holder.subText2.setVisibility(View.GONE);
            } else {
                holder.title2.setVisibility(View.VISIBLE);
                holder.subText2.setVisibility(View.VISIBLE);
                holder.title2.setText(batteryItems.get(position).getSecondaryTitle());
                holder.subText2.setText(batteryItems.get(position).getSecondarySubtitle());
            }

            return view;
        }

        private class ViewHolder {
            LinearLayout layout;
            ImageView icon;
            TextView title;
            TextView subText;
            TextView title2;
            TextView subText2;
        }
    }

    private class LoadDataTask extends AsyncTask<String, Void, String> {
        /**
         * Runs on the background thread through doInBackground. The "Done" result carries no data,
         * and showResult does not read it.
         */
        protected String loadData(String... strings) {
            SimInfoFragment.this.loadBatteryItems();
            return "Done";
        }

        protected void showResult(String s) {
            // Runs on the UI thread after the load, so the adapter is created only once
            // batteryItems holds the four rows.
            SimInfoFragment.this.adapter = new SimInfoAdapter(SimInfoFragment.this.context);
            SimInfoFragment.this.listView.setAdapter(SimInfoFragment.this.adapter);
            SimInfoFragment.this.progressBar.setVisibility(View.GONE);
        }

        /**
         * Does no work, since the task never publishes progress.
         */
        protected void publishProgressUpdate(Void... values) {
        }

        @Override
        protected String doInBackground(String... strings) {
            return this.loadData(strings);
        }

        @Override
        protected void onPostExecute(String s) {
            this.showResult(s);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground and shows the spinner until showResult
            // hides it.
            SimInfoFragment.this.progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            this.publishProgressUpdate(values);
        }
    }

    public class BatteryReceiver extends BroadcastReceiver {
        public BatteryReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast with an action rebuilds all rows on the main thread. The list is then
            // redrawn if LoadDataTask has already attached the adapter.
            if (intent.getAction() != null) {
                SimInfoFragment.this.loadBatteryItems();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

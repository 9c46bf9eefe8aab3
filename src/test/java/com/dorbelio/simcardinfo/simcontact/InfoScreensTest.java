/*
 * Checks what the SIM, network, device and battery screens show, the phone-permission toast, the
 * about screen's link and when the banner appears. Each test starts from two active subscriptions
 * and a granted phone-state permission. The phone's TelephonyManager answers are set on the
 * activity's own service before the activity starts. Rows are compared as their visible texts
 * joined by bars, so a test fails when a label, a value or the shown or hidden second pair
 * changes.
 */
package com.dorbelio.simcardinfo.simcontact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest extends AppTestSupport {

    private static SubscriptionInfo sim(int id, int slot, String operator, String country, String iccId, String mcc, String mnc) {
        // Roaming is set from the slot index, so the SIM in slot 0 is not roaming and the one in
        // slot 1 is; the network test depends on that.
        return SubscriptionInfoBuilder.newBuilder().setId(id).setSimSlotIndex(slot).setDisplayName(operator)
                .setCountryIso(country).setIccId(iccId).setMcc(mcc).setMnc(mnc).setDataRoaming(slot)
                .buildSubscriptionInfo();
    }

    @Before
    public void twoSims() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Two subscriptions in slots 0 and 1, each with its own name, country, serial and codes,
        // so switching SIMs changes every SIM-bound row.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                sim(1, 0, "Alpha", "us", "8901", "310", "260"),
                sim(2, 1, "Beta", "de", "8902", "262", "01"));
    }

    /** Starts the app with the activity's TelephonyManager set up as a phone with two SIMs. */
    private ShadowTelephonyManager startWithPhone(String lineNumber) {
        // build leaves the activity uncreated, so these values are in place before onCreate and
        // before the first screens read them.
        ActivityController<MainActivity> controller = build();
        ShadowTelephonyManager phone = shadowOf(activity.getSystemService(TelephonyManager.class));
        // Slot 0 is ready and slot 1 asks for a PIN, which gives each SIM a different state row.
        phone.setSimState(0, TelephonyManager.SIM_STATE_READY);
        phone.setSimState(1, TelephonyManager.SIM_STATE_PIN_REQUIRED);
        phone.setLine1Number(lineNumber);
        phone.setVoiceMailNumber("+1555000");
        phone.setDeviceSoftwareVersion("SV-7");
        phone.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        phone.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        phone.setDeviceId(0, "350000000000001");
        phone.setDeviceId(1, "350000000000002");
        start(controller);
        return phone;
    }

    /**
     * Every info screen keeps its rows in a list with this id.
     */
    private static ListView list(Fragment fragment) {
        return fragment.getView().findViewById(R.id.listView1);
    }

    @Test
    public void simTabShowsEachSimsCard() {
        startWithPhone("+15551234");
        Fragment sim = showTab(0);
        List<String> rows = rows(list(sim));
        assertEquals("SIM state | Ready", rows.get(0));
        assertEquals("Line number | +15551234", rows.get(1));
        assertEquals("Voicemail number | +1555000", rows.get(2));
        // Only the start of the row is fixed, since the subscriber ID is not set and its text is
        // left open.
        assertTrue(rows.get(3).startsWith("Serial number (ICCID) | 8901 | Subscriber ID | "));
        // The operator code is the MCC followed by the MNC: 310 and 260 give 310260.
        assertEquals("Operator name | Alpha | Operator code | 310260", rows.get(4));
        assertEquals("Country | United States", rows.get(5));
        assertEquals("Software version | SV-7", rows.get(6));

        // With two SIMs the SIM chooser and its second button show, while the third button stays
        // gone.
        RadioButton sim2 = sim.getView().findViewById(R.id.rbSIM2);
        assertEquals(View.VISIBLE, sim.getView().findViewById(R.id.radioGroup1).getVisibility());
        assertEquals(View.VISIBLE, sim2.getVisibility());
        assertEquals(View.GONE, sim.getView().findViewById(R.id.rbSIM3).getVisibility());
        // The rows are read right after the click, with no settle, so choosing SIM 2 must update
        // the list on the main thread at once.
        sim2.performClick();
        rows = rows(list(sim));
        assertEquals("SIM state | PIN required", rows.get(0));
        assertTrue(rows.get(3).startsWith("Serial number (ICCID) | 8902"));
        assertEquals("Operator name | Beta | Operator code | 26201", rows.get(4));
        assertEquals("Country | Germany", rows.get(5));
    }

    @Test
    public void simTabExplainsAMissingLineNumber() {
        // A null line number turns row 1 into a notice and row 2 into a help row, which pushes the
        // voicemail number out of those positions.
        startWithPhone(null);
        List<String> rows = rows(list(showTab(0)));
        assertEquals("Line number | Not stored on SIM", rows.get(1));
        assertTrue(rows.get(2).startsWith("Where is my line number? | "));
    }

    @Test
    public void networkTabShowsEachSimsNetwork() {
        // Written before start, so the network screen finds it when it loads.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        startWithPhone("");
        Fragment network = showTab(1);
        List<String> rows = rows(list(network));
        assertEquals("Airplane mode | On", rows.get(0));
        // Slot 0 has roaming 0 from sim().
        assertEquals("Roaming | No", rows.get(1));
        assertEquals("Network type | LTE", rows.get(2));
        assertEquals("Operator name | Alpha | Operator code | 310260", rows.get(3));
        assertEquals("Country | United States", rows.get(4));

        ((RadioButton) network.getView().findViewById(R.id.rbSIM2)).performClick();
        rows = rows(list(network));
        // Slot 1 has roaming 1, so the same row turns to Yes.
        assertEquals("Roaming | Yes", rows.get(1));
        assertEquals("Operator name | Beta | Operator code | 26201", rows.get(3));
    }

    @Test
    public void networkTypesAreGroupedByGeneration() {
        ShadowTelephonyManager phone = startWithPhone("");
        // The network type is changed on the shadow after the tab is shown, so each value is read
        // only when a SIM is chosen again.
        int[] types = {TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_HSPAP,
                TelephonyManager.NETWORK_TYPE_NR};
        // NR is expected to fall outside the generation groups and show Unknown.
        String[] shown = {"2G", "3G", "Unknown"};
        Fragment network = showTab(1);
        for (int i = 0; i < types.length; i++) {
            // A click on a radio button that is already checked changes nothing. SIM 2 is
            // therefore unchecked first, so that the click is a new selection that rereads the
            // network type set here.
            phone.setNetworkType(types[i]);
            ((RadioButton) network.getView().findViewById(R.id.rbSIM2)).setChecked(false);
            ((RadioButton) network.getView().findViewById(R.id.rbSIM2)).performClick();
            assertEquals("Network type | " + shown[i], rows(list(network)).get(2));
        }
    }

    @Test
    public void deviceTabShowsThePhone() {
        startWithPhone("");
        List<String> rows = rows(list(showTab(2)));
        assertTrue(rows.get(0).startsWith("Brand | "));
        assertTrue(rows.get(1).startsWith("Manufacturer | "));
        assertEquals("IMEI | 350000000000001 | IMEI 2 | 350000000000002", rows.get(2));
        assertTrue(rows.get(3).startsWith("Hardware serial | "));
        // Checked with contains, so the SDK row may carry other text around this value.
        assertTrue(rows.get(4).contains("SDK version | 35"));
        assertTrue(rows.get(5).startsWith("Kernel version | "));
        // Phone type GSM comes from setPhoneType; the CPU type is left open.
        assertTrue(rows.get(6).startsWith("Phone type | GSM | CPU type | "));
    }

    @Test
    public void deviceTabHidesASecondImeiThatCannotBeRead() {
        // The second IMEI is cleared after start and before the device tab is first shown.
        startWithPhone("").setDeviceId(1, null);
        assertEquals("IMEI | 350000000000001", rows(list(showTab(2))).get(2));
    }

    @Test
    public void deviceTabHidesTheSecondImeiWithOneSim() {
        // Replaces the two subscriptions from twoSims with one.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                sim(1, 0, "Alpha", "us", "8901", "310", "260"));
        startWithPhone("");
        Fragment sim = showTab(0);
        assertEquals(View.GONE, sim.getView().findViewById(R.id.radioGroup1).getVisibility());
        // Slot 1 still has an IMEI here, so the second IMEI is hidden because of the SIM count
        // alone.
        assertEquals("IMEI | 350000000000001", rows(list(showTab(2))).get(2));
    }

    @Test
    public void phoneStateDeniedShowsAToastOnEachPhoneTab() {
        // Overrides the grant made in twoSims.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        start();
        String[] permission = {Manifest.permission.READ_PHONE_STATE};
        // Tabs 0 to 2 are the screens that read phone state.
        for (int tab = 0; tab < 3; tab++) {
            Fragment fragment = showTab(tab);
            // Cleared for each tab, so the toast checked is the one this tab's result produced.
            ShadowToast.reset();
            // The denied result is handed straight to the fragment with request code 1, without
            // going through the activity.
            fragment.onRequestPermissionsResult(1, permission, new int[]{PackageManager.PERMISSION_DENIED});
            assertEquals("SIM Card Info needs READ_PHONE_STATE permission to read SIM data", ShadowToast.getTextOfLatestToast());
            // After the denial the list holds no rows.
            assertEquals(0, list(fragment).getCount());
        }
    }

    private static Intent battery(int level, int status, int plugged) {
        // Scale 100 makes the level equal to the percentage. Temperature is given in tenths of a
        // degree and voltage in millivolts.
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion")
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 300).putExtra(BatteryManager.EXTRA_VOLTAGE, 4100);
    }

    @Test
    public void batteryTabShowsTheBatteryAndRefreshesOnPower() {
        // Sent sticky before start, so the battery screen can read it when it first loads.
        app.sendStickyBroadcast(battery(42, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        start();
        ListView list = list(showTab(3));
        List<String> rows = rows(list);
        assertEquals("Level | 42 % | Health | Good", rows.get(0));
        assertEquals("Status | Discharging | Power source | Battery", rows.get(1));
        // 300 tenths gives 30.0 degrees Celsius, and 30 × 9 / 5 + 32 gives 86.0 Fahrenheit.
        assertEquals("Technology | Li-ion | Temperature | 30.0 ℃ / 86.0 ℉", rows.get(2));
        // Capacity depends on the device and is left open.
        assertTrue(rows.get(3).startsWith("Voltage | 4100 mV | Capacity | "));

        // The sticky battery intent is replaced first and the power broadcast follows; the rows
        // are checked only after both and a settle.
        app.sendStickyBroadcast(battery(43, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB));
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        settle();
        rows = rows(list);
        assertEquals("Level | 43 % | Health | Good", rows.get(0));
        assertEquals("Status | Charging | Power source | USB port", rows.get(1));

        app.sendStickyBroadcast(battery(100, BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_AC));
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        settle();
        // A full battery on AC after a disconnect broadcast shows that disconnects refresh the
        // rows as well.
        assertEquals("Status | Full | Power source | AC charger", rows(list).get(1));
    }

    @Test
    public void aboutTabOpensThePrivacyPolicy() {
        start();
        TextView policy = showTab(5).getView().findViewById(R.id.textViewPrivacyPolicy);
        // Without LinkMovementMethod, the link in the text would not react to taps.
        assertTrue(policy.getMovementMethod() instanceof LinkMovementMethod);
        URLSpan[] links = ((android.text.Spanned) policy.getText()).getSpans(0, policy.length(), URLSpan.class);
        // Exactly one link is in the text, and its click must start a view intent for the policy
        // address.
        assertEquals(1, links.length);
        links[0].onClick(policy);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://example.com/privacy-policy"), opened.getData());
    }

    @Test
    public void bannerShowsOnlyWhenOnline() {
        start();
        // Tabs 0 to 4 only; the about tab is not checked for a banner.
        for (int tab = 0; tab < 5; tab++) {
            // Robolectric's default connectivity reports a connected network, so the banner is
            // visible.
            assertEquals(View.VISIBLE, showTab(tab).getView().findViewById(R.id.adView).getVisibility());
        }
    }

    @Test
    public void bannerStaysHiddenOffline() {
        // No active network makes shouldShowAds return false.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        start();
        for (int tab = 0; tab < 5; tab++) {
            // isShown is also false when a parent is hidden, so this check holds however the
            // banner ends up hidden.
            assertFalse(showTab(tab).getView().findViewById(R.id.adView).isShown());
        }
    }
}

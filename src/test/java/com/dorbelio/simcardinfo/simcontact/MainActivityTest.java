/*
 * Checks that each tab opens the right screen under the right title, and that leaving while the
 * screens are still loading ends without failure. Both tests run against a SIM phonebook provider
 * registered under the icc authority.
 */
package com.dorbelio.simcardinfo.simcontact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.dorbelio.simcardinfo.simcontact.fragments.AboutFragment;
import com.dorbelio.simcardinfo.simcontact.fragments.SimContactsFragment;
import com.dorbelio.simcardinfo.simcontact.fragments.SimInfoFragment;
import com.dorbelio.simcardinfo.simcontact.fragments.SimInfoFragment2;
import com.dorbelio.simcardinfo.simcontact.fragments.SimInfoFragment3;
import com.dorbelio.simcardinfo.simcontact.fragments.SimInformationFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import simcard.SimPhonebookProvider;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestSupport {

    /** The app starts with the SIM phonebook stand-in at content://icc/adn, as on a phone with a SIM. */
    @Before
    public void simPhonebook() {
        // Registered before start, so the contacts screen's query of the SIM phonebook reaches
        // this provider.
        Robolectric.setupContentProvider(SimPhonebookProvider.class, "icc");
    }

    @Test
    public void eachTabShowsItsScreen() {
        start();
        Class<?>[] screens = {SimInfoFragment3.class, SimInformationFragment.class, SimInfoFragment2.class,
                SimInfoFragment.class, SimContactsFragment.class, AboutFragment.class};
        String[] titles = {"SIM", "Network", "Device", "Battery", "Contacts", "About"};
        for (int i = 0; i < screens.length; i++) {
            Fragment fragment = showTab(i);
            assertEquals(i, ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
            assertEquals(screens[i], fragment.getClass());
            // The pager marks only the selected page as visible to the user.
            assertTrue(fragment.getUserVisibleHint());
            assertNotNull(fragment.getView());
            assertEquals(titles[i], ((android.support.design.widget.TabLayout) activity.findViewById(R.id.tabLayout))
                    .getTabAt(i).getText().toString());
        }
    }

    /** The user leaves while the info and contacts screens are still loading: the loads end quietly. */
    @Test
    public void leavingWhileTheScreensLoad() {
        // With every permission already granted, the screens start loading rather than asking for
        // permissions.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS);
        // Held from before the start, so every load the activity begins stays pending and
        // uncounted, and the settles inside start and showTab return without waiting for them.
        holdBackgroundWork();
        ActivityController<MainActivity> controller = build();
        start(controller);
        // Showing tab 3 also creates its neighbours, which brings the contacts screen into being.
        showTab(3);
        controller.pause().stop().destroy();
        // The held loads now run against a destroyed activity; settle fails if any of them throws
        // or never ends.
        releaseBackgroundWork();
        settle();
    }
}

/*
 * Hosts the app's six screens in a swipeable pager joined to a tab strip. The pager adapter builds
 * each screen's fragment from its position, and the same position indexes TITLES for the tab
 * label, so the switch in getItem and the order of TITLES must stay in step. setupWithViewPager
 * then takes each tab's text from getPageTitle.
 */
package com.dorbelio.simcardinfo.simcontact;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.dorbelio.simcardinfo.simcontact.fragments.AboutFragment;
import com.dorbelio.simcardinfo.simcontact.fragments.SimContactsFragment;
import com.dorbelio.simcardinfo.simcontact.fragments.SimInfoFragment;
import com.dorbelio.simcardinfo.simcontact.fragments.SimInfoFragment2;
import com.dorbelio.simcardinfo.simcontact.fragments.SimInfoFragment3;
import com.dorbelio.simcardinfo.simcontact.fragments.SimInformationFragment;

/**
 * The app's start: one tab for each screen.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Tab labels in pager order. The array's length is the page count, so a title added here also
     * adds a page, and that page falls to the default case of getItem unless a case is added for
     * it too.
     */
    private static final int[] TITLES = {R.string.tab_sim, R.string.tab_network, R.string.tab_device,
            R.string.tab_battery, R.string.tab_contacts, R.string.tab_about};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        // FragmentPagerAdapter keeps each fragment it creates under a tag built from the pager id
        // and the position. It calls getItem only when no fragment is stored for that position, so
        // each position gets a new instance once while the fragment manager holds it.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return new SimInfoFragment3();
                    case 1:
                        return new SimInformationFragment();
                    case 2:
                        return new SimInfoFragment2();
                    case 3:
                        return new SimInfoFragment();
                    case 4:
                        return new SimContactsFragment();
                    // Position 5, the last title, lands here, as would any position past it.
                    default:
                        return new AboutFragment();
                }
            }

            @Override
            public int getCount() {
                return TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(TITLES[position]);
            }
        });
        ((TabLayout) findViewById(R.id.tabLayout)).setupWithViewPager(viewPager);
    }
}

/*
 * Shows the about screen from its layout and makes the links in the privacy-policy text respond to
 * taps.
 */
package com.dorbelio.simcardinfo.simcontact.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorbelio.simcardinfo.simcontact.R;

public class AboutFragment extends Fragment {
    public AboutFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no parent container the fragment shows nothing, so null is returned and no layout
        // is inflated.
        if (container == null) {
            return null;
        }
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        ((TextView) view.findViewById(R.id.textViewPrivacyPolicy)).setMovementMethod(LinkMovementMethod.getInstance());
        return view;
    }
}

package com.dratavia.home.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dratavia.isurveillance.R;

/**
 * Top bar of the profile list and the settings screen (btnSlide, toptextView, edit); the host
 * activity looks the views up itself.
 */
public class ServerListFragmentTop extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached here; the fragment manager places the returned view in the
        // container.
        return inflater.inflate(R.layout.serverlist_fragment_top, container, false);
    }
}

package com.dratavia.home.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dratavia.isurveillance.R;

/**
 * Top bar of the camera screens (toptextView, playback, remind, setting); the host activity looks
 * the views up itself.
 */
public class GroupsFragmentTop extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.groups_fragment_top, container, false);
    }
}

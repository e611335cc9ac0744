/*
 * A slide-out menu that marks one of four buttons as selected for the current tab. Unlike the
 * other fragments, it inflates a new view on every onCreateView.
 */
package com.elvaren.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvaren.R;

public class LeftSlideMenu extends ShareFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.left_slide_fragment, container, false);

        initControls();

        return view;
    }

    private void initControls() {
    }

    /**
     * Reads the view field, so it must not be called before onCreateView has run.
     */
    public void setTab(int currentTab) {

        View laterButton = view.findViewById(R.id.laterButton),
                tutorialButton = view.findViewById(R.id.tutorialButton),
                userButton = view.findViewById(R.id.userButton),
                popularButton = view.findViewById(R.id.popularButton);

        // Clearing all four first ensures that at most one button stays selected.
        laterButton.setSelected(false);
        tutorialButton.setSelected(false);
        userButton.setSelected(false);
        popularButton.setSelected(false);

        // Tabs 0 to 3 map to tutorial, user, later and popular, so 2 selects the later button; any
        // other value leaves no button selected.
        switch (currentTab) {
            case 0:
                tutorialButton.setSelected(true);
                break;
            case 1:
                userButton.setSelected(true);
                break;
            case 2:
                laterButton.setSelected(true);
                break;
            case 3:
                popularButton.setSelected(true);
                break;
        }

    }
}

/*
 * Feeds a view pager with user guide step fragments, one per page. The page count comes from the
 * constructor, and positions 0, 1 and 2 each get a new UserGuideStepFragment whose "selected_step"
 * argument equals the position.
 */
package com.selrenor.appocrcustomer.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.selrenor.appocrcustomer.UserGuideStepFragment;

public class UserGuideFragmentPageAdapter extends FragmentStatePagerAdapter {

    /**
     * Each field keeps the last fragment built for its step and is overwritten on every getItem
     * call for that position.
     */
    private UserGuideStepFragment userGuideStep1Fragment;
    private UserGuideStepFragment userGuideStep2Fragment;
    private UserGuideStepFragment userGuideStep3Fragment;
    private int items;

    public UserGuideFragmentPageAdapter(FragmentManager fm, int items) {
        super(fm);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items;
    }

    @Override
    public Fragment getItem(int position) {

        // A state pager adapter can call getItem again for a page it dropped, so each call builds
        // a fresh fragment carrying its step number in its arguments.
        switch (position) {
            case 0:

                userGuideStep1Fragment = new UserGuideStepFragment();
                Bundle bundle1 = new Bundle();
                bundle1.putInt("selected_step", position);
                userGuideStep1Fragment.setArguments(bundle1);
                return userGuideStep1Fragment;

            case 1:

                userGuideStep2Fragment = new UserGuideStepFragment();
                Bundle bundle2 = new Bundle();
                bundle2.putInt("selected_step", position);
                userGuideStep2Fragment.setArguments(bundle2);
                return userGuideStep2Fragment;

            case 2:

                userGuideStep3Fragment = new UserGuideStepFragment();
                Bundle bundle3 = new Bundle();
                bundle3.putInt("selected_step", position);
                userGuideStep3Fragment.setArguments(bundle3);
                return userGuideStep3Fragment;
        }
        // The constructor's items value must stay at 3 or below, because positions past 2 get no
        // fragment.
        return null;
    }
}

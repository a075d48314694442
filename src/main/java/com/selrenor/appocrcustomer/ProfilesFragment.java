/*
 * Lists every profile from DataModel with a "new profile" footer row, and keeps both the list and
 * the app badge in step with background state changes. The fragment stays registered with
 * RefreshStatesInBackground from onCreate until onDestroy, and each change event posts a runnable
 * to the UI thread. The runnable sets the badge to the number of profiles waiting for a picture,
 * or clears it at zero, and then, once the adapter exists, reloads DataModel and passes the new
 * profile list to the adapter. A null profile list finishes the hosting activity.
 */
package com.selrenor.appocrcustomer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.selrenor.appocrcustomer.adapters.ProfilesAdapter;
import com.selrenor.appocrcustomer.asynctasks.RefreshStatesInBackground;
import com.selrenor.appocrcustomer.model.DataModel;
import com.selrenor.appocrcustomer.model.Profile;
import com.selrenor.appocrcustomer.utils.BadgeManager;
import com.selrenor.appocrcustomer.utils.ImageLoaderHelper;
import com.selrenor.appocrcustomer.utils.Utils;

import java.util.ArrayList;

public class ProfilesFragment extends Fragment implements RefreshStatesInBackground.OnImageDataChangeListener {

    /**
     * Starts empty but is replaced by DataModel's list in eventsDefinition before any adapter uses
     * it.
     */
    private ArrayList<Profile> profiles = new ArrayList<>();
    private ListView profilesListView;
    private ProfilesAdapter profilesAdapter;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Listen for image state changes
        RefreshStatesInBackground.getInstance().addListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stop listening for image state changes
        RefreshStatesInBackground.getInstance().removeListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.profiles_fragment, container, false);
        eventsDefinition(inflater, view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void eventsDefinition(LayoutInflater inflater, View view) {

        profiles = DataModel.getInstance().getProfiles();

        if (profiles != null) {
            profilesListView = (ListView) view.findViewById(R.id.ProfilesListView);

            // Inflated with no parent because the ListView adopts it as a footer; it is added
            // before setAdapter, which older Android releases require for ListView footers.
            View footer = View.inflate(getContext(), R.layout.new_profile_footer, null);
            ImageView footerImageView = (ImageView) footer.findViewById(R.id.ProfileFooterImage);
            ImageLoaderHelper.getInstance().getImageLoader().displayImage("drawable://" + R.drawable.ic_profile_no_photo_back, footerImageView, ImageLoaderHelper.getInstance().getRoundImageOptions(Utils.dpToPx(getActivity(), 6.0)), ImageLoaderHelper.getInstance().getImageLoadingListener());
            profilesListView.addFooterView(footer);

            // Set adapter to list view
            profilesAdapter = new ProfilesAdapter(getActivity(), R.layout.profile_item, profiles);
            // The footer row comes after the last profile row, so its position equals
            // profiles.size().
            profilesListView.setAdapter(profilesAdapter);
        } else
            getActivity().finish();
    }

    @Override
    public void onImageDataChangeEvent() {
        StatesUpdaterRunnable statesUpdaterRunnable = new StatesUpdaterRunnable();
        getActivity().runOnUiThread(statesUpdaterRunnable);
    }

    private class StatesUpdaterRunnable implements Runnable {
        @Override
        public void run() {
            // The badge is updated on every event, even before the adapter exists; for example, 3
            // waiting profiles give a badge of 3, and 0 removes it.
            int profilesToTakePictureNum = DataModel.getInstance().getNumProfilesToTakeImage();
            if (profilesToTakePictureNum > 0)
                BadgeManager.setBadge(getActivity(), profilesToTakePictureNum);
            else
                BadgeManager.clearBadge(getActivity());

            if (profilesAdapter != null) {
                // Unlike the badge, the reload and list update only happen once eventsDefinition
                // has created the adapter.
                DataModel.getInstance().reloadData();
                profilesAdapter.updateList(DataModel.getInstance().getProfiles());
            }
        }
    }
}

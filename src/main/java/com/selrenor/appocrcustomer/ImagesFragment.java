/*
 * Shows the current profile's images in a list, with the profile's name and cups value in the
 * header, and passes a tapped image to the hosting activity, which is cast to ImagesActivity. The
 * fragment is registered with the shared RefreshStatesInBackground instance from onCreate until
 * onDestroy. Each change event posts a runnable to the UI thread that reloads DataModel and gives
 * the adapter the current profile's fresh image list. The list is wired up in eventsDefinition
 * during onCreateView, so until then the adapter is null and the runnable skips the adapter
 * update. With no current profile, the hosting activity is finished instead.
 */
package com.selrenor.appocrcustomer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selrenor.appocrcustomer.adapters.ImagesAdapter;
import com.selrenor.appocrcustomer.asynctasks.RefreshStatesInBackground;
import com.selrenor.appocrcustomer.model.DataModel;
import com.selrenor.appocrcustomer.model.Image;
import com.selrenor.appocrcustomer.model.Profile;

import java.util.ArrayList;

public class ImagesFragment extends Fragment implements RefreshStatesInBackground.OnImageDataChangeListener {

    /**
     * Profile image list handed to the adapter in eventsDefinition; the click listener resolves
     * tapped positions against this field.
     */
    private ArrayList<Image> images;
    private ListView imagesListView;
    private ImagesAdapter imagesAdapter;
    /**
     * Set in eventsDefinition and replaced by each refresh runnable; refreshName reads whichever
     * profile it holds last.
     */
    private Profile currentProfile;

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

        View view = inflater.inflate(R.layout.images_fragment, container, false);
        // Must run before the view is returned so the adapter, click listener and header texts are
        // in place when the fragment is first shown.
        eventsDefinition(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void eventsDefinition(View view) {
        // A null profile means there is nothing to show: the else branch finishes the activity,
        // and no adapter is ever created.
        currentProfile = DataModel.getInstance().getCurrentProfile();
        if (currentProfile != null) {
            images = currentProfile.getImages();
            imagesListView = (ListView) view.findViewById(R.id.ImagesListView);
            // Define adapter
            imagesAdapter = new ImagesAdapter(getActivity(), R.layout.image_item, images);
            // Set adapter to list view
            imagesListView.setAdapter(imagesAdapter);
            // Set onItemClick listener for images list
            imagesListView.setOnItemClickListener(imageSelectedListener);
            // Show message to take first image if media gallery is empty
            imagesListView.setEmptyView(view.findViewById(R.id.ImagesEmptyData));
            // Hide take photo button if profile is discarded
            if (currentProfile.getState() == Profile.State.DISCARDED)
                ((ImageView) view.findViewById(R.id.ImagesTakePhoto)).setVisibility(View.INVISIBLE);
            ((TextView) view.findViewById(R.id.ImagesName)).setText(currentProfile.getName());
            ((TextView) view.findViewById(R.id.ImagesCups)).setText(currentProfile.getCups());
        } else
            getActivity().finish();
    }

    /**
     * Call only after onCreateView has built the view with a non-null profile, since it uses
     * getView() and currentProfile directly.
     */
    public void refreshName() {
        ((TextView) getView().findViewById(R.id.ImagesName)).setText(currentProfile.getName());
    }

    private AdapterView.OnItemClickListener imageSelectedListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parentAdapter, View view, int position, long id) {
            // The list has no header views, so the clicked position indexes straight into images.
            Image image = images.get(position);
            ((ImagesActivity) getActivity()).showImageActivity(image);
        }
    };

    @Override
    public void onImageDataChangeEvent() {
        StatesUpdaterRunnable statesUpdaterRunnable = new StatesUpdaterRunnable();
        // runOnUiThread runs the update at once when already on the UI thread and otherwise queues
        // it there, so adapter changes always happen on the UI thread.
        getActivity().runOnUiThread(statesUpdaterRunnable);
    }

    private class StatesUpdaterRunnable implements Runnable {
        @Override
        public void run() {
            // DataModel is reloaded even when the adapter does not exist yet; the profile is only
            // re-read when there is an adapter to update.
            DataModel.getInstance().reloadData();
            if (imagesAdapter != null) {
                currentProfile = DataModel.getInstance().getCurrentProfile();
                imagesAdapter.updateImages(currentProfile.getImages());
            }
        }
    }
}

/*
 * Shows the Hermes images from DataModel in a list and keeps that list current. In onCreate it
 * registers with the background sender and with the state refresher, and a change event from
 * either one redraws the list through the adapter on the UI thread. Tapping a row hands that image
 * to the hosting HermesActivity, which opens the detail screen when the image has a path. Both
 * listeners are removed in onDestroy.
 */
package com.selrenor.appocrcustomer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selrenor.appocrcustomer.adapters.HermesImagesAdapter;
import com.selrenor.appocrcustomer.asynctasks.HermesRefreshStatesInBackground;
import com.selrenor.appocrcustomer.model.DataModel;
import com.selrenor.appocrcustomer.model.HermesImage;
import com.selrenor.appocrcustomer.sender.HermesBackgroundSender;

import java.util.ArrayList;

public class HermesImagesFragment extends Fragment implements HermesBackgroundSender.OnHermesDataChangeListener, HermesRefreshStatesInBackground.OnHermesImageDataChangeListener {
	private ListView hermesImagesListView;
	private ArrayList<HermesImage> hermesImages;
	private HermesImagesAdapter hermesImagesAdapter;
	/**
	 * The row position indexes the same list that was given to the adapter, so a click maps to the
	 * row that was displayed; the cast requires the host to be HermesActivity.
	 */
	private AdapterView.OnItemClickListener hermesImageSelectedListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			HermesImage hermesImage = hermesImages.get(position);

			((HermesActivity) getActivity()).showImageActivity(hermesImage);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Registered here and removed in onDestroy, so the two singletons stop notifying this
		// fragment once it is destroyed.
		HermesBackgroundSender.getInstance().addListener(this);
		HermesRefreshStatesInBackground.getInstance().addListener(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		HermesBackgroundSender.getInstance().removeListener(this);
		HermesRefreshStatesInBackground.getInstance().removeListener(this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.hermes_images_fragment, container, false);
		
		eventsDefinition(view);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);		
	}
	
	private void eventsDefinition(View view) {
		// The adapter is built over the list DataModel returns; notifyDataSetChanged later redraws
		// rows from that list rather than fetching a new one.
		hermesImages = DataModel.getInstance().getHermesImages();
		
		hermesImagesListView = (ListView) view.findViewById(R.id.HermesImagesListView);		
		hermesImagesAdapter = new HermesImagesAdapter(getActivity(), R.layout.hermes_image_item, hermesImages);		
		hermesImagesListView.setAdapter(hermesImagesAdapter);
		hermesImagesListView.setOnItemClickListener(hermesImageSelectedListener);
	}

	@Override
	public void onHermesDataChangeEvent() {
		StatesUpdaterRunnable statesUpdaterRunnable = new StatesUpdaterRunnable();
		// Posted so the adapter is notified on the UI thread whichever thread raised the event;
		// HermesActivity also calls this directly after a successful counter read.
		getActivity().runOnUiThread(statesUpdaterRunnable);
	}

	@Override
	public void onHermesImageDataChangeEvent() {
		StatesUpdaterRunnable statesUpdaterRunnable = new StatesUpdaterRunnable();
		getActivity().runOnUiThread(statesUpdaterRunnable);		
	}
	
	private class StatesUpdaterRunnable implements Runnable {
		StatesUpdaterRunnable() {
			
		}

		@Override
		public void run() {
			hermesImagesAdapter.notifyDataSetChanged();
		}
	}
}

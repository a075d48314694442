/*
 * Shows the DataModel's current image full screen, loading it from its file path through the
 * shared ImageLoaderHelper, and finishes at once when there is no current image. When Hermes mode
 * is active, the HockeyApp update manager is registered on resume and unregistered on destroy.
 * Messaging listeners are enabled on resume and disabled on pause, and a resume that follows a
 * pause refreshes the states.
 */
package com.selrenor.appocrcustomer;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.selrenor.appocrcustomer.asynctasks.RefreshStatesInBackground;
import com.selrenor.appocrcustomer.fcm.MyFirebaseMessagingService;
import com.selrenor.appocrcustomer.model.DataModel;
import com.selrenor.appocrcustomer.model.Image;
import com.selrenor.appocrcustomer.utils.ImageLoaderHelper;

import net.hockeyapp.android.UpdateManager;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageDetailActivity extends Activity {

	ImageView imageView;
	PhotoViewAttacher attacher;
	/**
	 * Set on pause and cleared on resume, so the refresh runs only on a resume that follows a
	 * pause.
	 */
	private boolean needToRefresh = false;

	@Override
	protected void onResume() {
		super.onResume();

		// onDestroy checks the same mode flag before unregistering the update manager.
		if (DataModel.getInstance().getHermesModeActive() == true){
			checkForUpdates();
		}

		MyFirebaseMessagingService.enableListeners();
		this.refreshIfNeeded();

		// Analytics screen
		App.googleAnalyticsScreen("Image Detail");
	}

	@Override
	protected void onPause() {
		super.onPause();

		MyFirebaseMessagingService.disableListeners();
		this.markToRefresh();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (DataModel.getInstance().getHermesModeActive() == true){
			unregisterManagers();
		}
	}

	private void markToRefresh() {
		this.needToRefresh = true;
	}

	private void refreshIfNeeded() {
		if (this.needToRefresh == true) {
			try {
				RefreshStatesInBackground.refreshStates();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Cleared even when the refresh throws, so it is retried only after another pause.
		this.needToRefresh = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {

			setContentView(R.layout.image_detail);

			// Without a current image the activity finishes before any view is bound.
			Image currentImage = DataModel.getInstance().getCurrentImage();
			if (currentImage != null) {
				eventsDefinition(currentImage);
			} else {
				this.finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.finish();
		}
	}

	private void checkForUpdates() {
		UpdateManager.register(this);
	}

	private void unregisterManagers() {
		UpdateManager.unregister();
	}

	private void eventsDefinition(Image image) {

		imageView = (ImageView) findViewById(R.id.ImageDetailPhoto);

		String imageUri = "file://" + image.getPath();
		ImageLoaderHelper.getInstance().getImageLoader()
				.displayImage(imageUri, imageView, ImageLoaderHelper
				.getInstance().getOptions(), ImageLoaderHelper.getInstance()
				.getImageLoadingListener());
	}

}

/*
 * Binds Image records to list rows: each row is inflated once and reused through its tag, and
 * every bind sets the separators, the alternating background, a thumbnail loaded from the local
 * file path, the date and a status label. Discarded images also show their rejection text.
 * updateImages refills the held list in place and calls notifyDataSetChanged so the list view
 * redraws, and getCount reads that same list.
 */
package com.selrenor.appocrcustomer.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrenor.appocrcustomer.R;
import com.selrenor.appocrcustomer.model.Image;
import com.selrenor.appocrcustomer.utils.ImageLoaderHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The suppression covers the SimpleDateFormat built in getView without an explicit locale, which
 * therefore formats with the default locale.
 */
@SuppressLint("SimpleDateFormat")
public class ImagesAdapter extends ArrayAdapter<Image> {

	private int layoutResourceId;
	private Context context;
	private ArrayList<Image> images;
	private ImageLoader imageLoader;

	private LayoutInflater mInflater;

	public ImagesAdapter(Context context, int layoutResourceId, ArrayList<Image> images) {
		super(context, layoutResourceId, images);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.images = images;

		this.imageLoader = ImageLoaderHelper.getInstance().getImageLoader();
	}

	/**
	 * Clears and refills the list object the adapter already holds rather than replacing it, so
	 * ArrayAdapter and getCount keep seeing the same list; passing that same list in empties it
	 * before the copy, leaving it empty.
	 */
	public void updateImages(List<Image> newImages) {

		this.images.clear();
		this.images.addAll(newImages);

		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (mInflater == null) {
			mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		View row = convertView;
		ViewHolder holder = null;

		if (row == null) {
			row = mInflater.inflate(layoutResourceId, parent, false);
			holder = new ViewHolder();

			holder.layout = (LinearLayout) row.findViewById(R.id.ImageLayout);
			holder.topLine = row.findViewById(R.id.ImageTopLine);
			holder.bottomLine = row.findViewById(R.id.ImageBottomLine);
			holder.roundMask = (ImageView) row.findViewById(R.id.ImageRoundMask);
			holder.picture = (ImageView) row.findViewById(R.id.ImagePicture);
			holder.date = (TextView) row.findViewById(R.id.ImageDate);
			holder.state = (TextView) row.findViewById(R.id.ImageState);
			holder.stateImage = (ImageView) row.findViewById(R.id.ImageStateImage);
			holder.rejectionReason = (TextView) row.findViewById(R.id.RejectionReason);

			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}

		Image image = images.get(position);
		if (image != null) {
			
			// Hidden on every bind so that a recycled row which showed a rejection does not keep
			// it; only the discarded case turns it back on.
			holder.rejectionReason.setVisibility(View.GONE);

			// Line Layout
			if (position == 0)
				holder.topLine.setVisibility(View.GONE);
			else {
				holder.topLine.setVisibility(View.VISIBLE);
			}

			// Position 0 and the last position hide their outer separators, so with one item both
			// lines are hidden.
			if (position == images.size() - 1)
				holder.bottomLine.setVisibility(View.GONE);
			else {
				holder.bottomLine.setVisibility(View.VISIBLE);
			}

			// Colors
			if (position % 2 == 0) {
				holder.layout.setBackgroundColor(context.getResources().getColor(R.color.white));
				holder.roundMask.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_image_round_mask));
			} else {
				holder.layout.setBackgroundColor(context.getResources().getColor(R.color.image_alternative_back_color));
				holder.roundMask.setImageDrawable(context.getResources()
						.getDrawable(R.drawable.ic_image_round_mask_grey));
			}

			// Image
			String path = image.getPath();

			if (path != null) {
				imageLoader.displayImage("file://" + path, holder.picture, ImageLoaderHelper.getInstance().getOptions(),
						ImageLoaderHelper.getInstance().getImageLoadingListener());
			}

			// Date
			Calendar calendar = image.getDate();
			if (calendar != null) {
				Date date = calendar.getTime();
				// The pattern gives day, short month, year and 24-hour time; INVISIBLE keeps the
				// row's space when no date exists.
				String dateString = new SimpleDateFormat("dd MMM yyyy HH:mm").format(date);
				holder.date.setText(dateString);

				holder.date.setVisibility(View.VISIBLE);
			} else
				holder.date.setVisibility(View.INVISIBLE);

			// State
			Image.State state = image.getState();
			// The three states before processing show the pending text but use the processed color
			// and icon.
			switch (state) {
			case PENDING_TO_SEND:
			case SENDING:
			case PENDING_TO_VALIDATE:
				holder.state.setText(context.getString(R.string.images_state_pending_to_validate));
				holder.state.setTextColor(context.getResources().getColor(R.color.image_processed_state_color));
				holder.stateImage
						.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_image_state_processed));
				
				break;
			case PROCESSED:
				holder.state.setText(context.getString(R.string.images_state_processed));
				holder.state.setTextColor(context.getResources().getColor(R.color.image_processed_state_color));
				holder.stateImage
						.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_image_state_processed));
				
				break;
			case DISCARDED:
				holder.state.setText(context.getString(R.string.images_state_discarted));
				holder.state.setTextColor(context.getResources().getColor(R.color.image_discarded_state_color));
				holder.stateImage.setImageDrawable(context.getResources()
						.getDrawable(R.drawable.ic_image_state_discarded));
				
				// The rejection text is shown only when one exists; otherwise the view stays
				// hidden by the reset at the top of the bind.
				if (image.getRejection() != null) {
					holder.rejectionReason.setSelected(true);
					holder.rejectionReason.setVisibility(View.VISIBLE);
					holder.rejectionReason.setText(image.getRejection());
				}				
				
				break;
			}
		}

		return row;
	}

	static class ViewHolder {

		LinearLayout layout;
		View topLine;
		View bottomLine;
		ImageView roundMask;
		ImageView picture;
		TextView date;
		TextView state;
		ImageView stateImage;
		TextView rejectionReason;
	}
	
	/**
	 * Returns 0 for a null list instead of throwing; otherwise it returns the size of the list
	 * that updateImages refills.
	 */
	@Override
	public int getCount() {
		return images == null ? 0 : images.size();
	}
}

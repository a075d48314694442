/*
 * Binds a list of HermesImage records to list rows and reuses inflated rows through a ViewHolder
 * stored in each row's tag. For each bind, the position and list size decide the separators and
 * the alternating background, and the item supplies a thumbnail loaded from its local file path
 * through the shared image loader, a formatted date and a status label. The list given to the
 * constructor is the same one handed to ArrayAdapter, so its size drives both the row count and
 * the last-row check.
 */
package com.selrenor.appocrcustomer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrenor.appocrcustomer.R;
import com.selrenor.appocrcustomer.model.HermesImage;
import com.selrenor.appocrcustomer.model.Image;
import com.selrenor.appocrcustomer.utils.ImageLoaderHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class HermesImagesAdapter extends ArrayAdapter<HermesImage> {

	private int layoutResourceId;
	private Context context;
	private ArrayList<HermesImage> hermesImages;
	private ImageLoader imageLoader;

	/**
	 * Fetched from the context on the first getView call and reused for later rows.
	 */
	private LayoutInflater mInflater;

	public HermesImagesAdapter(Context context, int layoutResourceId, ArrayList<HermesImage> hermesImages) {
		super(context, layoutResourceId, hermesImages);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.hermesImages = hermesImages;

		this.imageLoader = ImageLoaderHelper.getInstance().getImageLoader();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (mInflater == null) {
			mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		View row = convertView;
		ViewHolder holder = null;

		// A null convertView means no recycled row is available, so a new row is inflated and its
		// child views are looked up once; a recycled row gets its holder back from the tag
		// instead.
		if (row == null) {
			row = mInflater.inflate(layoutResourceId, parent, false);
			holder = new ViewHolder();

			holder.layout = (LinearLayout) row.findViewById(R.id.HermesImageLayout);
			holder.topLine = row.findViewById(R.id.HermesImageTopLine);
			holder.bottomLine = row.findViewById(R.id.HermesImageBottomLine);
			holder.roundMask = (ImageView) row.findViewById(R.id.HermesImageRoundMask);
			holder.picture = (ImageView) row.findViewById(R.id.HermesImagePicture);
			holder.date = (TextView) row.findViewById(R.id.HermesImageDate);
			holder.state = (TextView) row.findViewById(R.id.HermesImageState);
			holder.stateImage = (ImageView) row.findViewById(R.id.HermesImageStateImage);

			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}

		// Visibility, colors and drawables are set in both branches below because a recycled row
		// still carries whatever the previous item left on it.
		HermesImage hermesImage = hermesImages.get(position);
		if (hermesImage != null) {

			// Line Layout
			if (position == 0)
				holder.topLine.setVisibility(View.GONE);
			else {
				holder.topLine.setVisibility(View.VISIBLE);
			}

			// The first row hides its top line and the last row hides its bottom line, so a
			// one-item list shows neither; with three items, position 2 hides only the bottom
			// line.
			if (position == hermesImages.size() - 1)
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
			String path = hermesImage.getPath();

			if (path != null) {
				imageLoader.displayImage("file://" + path, holder.picture, ImageLoaderHelper.getInstance().getOptions(),
						ImageLoaderHelper.getInstance().getImageLoadingListener());
			}

			// Date
			Calendar calendar = hermesImage.getDate();
			if (calendar != null) {
				Date date = calendar.getTime();
				// The pattern gives a two-digit day, an abbreviated month in the default locale, a
				// four-digit year and 24-hour time; INVISIBLE rather than GONE keeps the row's
				// layout unchanged when there is no date.
				String dateString = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.getDefault()).format(date);
				holder.date.setText(dateString);

				holder.date.setVisibility(View.VISIBLE);
			} else
				holder.date.setVisibility(View.INVISIBLE);

			// State
			Image.State state = hermesImage.getState();

			// The three states before processing share one pending label, color and icon; a state
			// not listed here leaves the label and icon untouched.
			switch (state) {
			case PENDING_TO_SEND:
			case SENDING:
			case PENDING_TO_VALIDATE:
				holder.state.setText(context.getString(R.string.images_state_pending_to_validate));
				holder.state.setTextColor(context.getResources().getColor(R.color.image_pending_state_color));
				holder.stateImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_image_state_pending));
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
	}
}

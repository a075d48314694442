/*
 * Binds each Profile in a list to a row view, reusing inflated rows through a ViewHolder kept in
 * the view's tag. getView first hides every optional widget. It then hands off to one of two
 * painters chosen by the profile's state. Profiles in NO_PHOTO show their creation date, a
 * placeholder and a status label. All others show their first image's thumbnail, date, state label
 * and action buttons. The adapter keeps its own reference to the profile list, which getView and
 * getCount read and updateList swaps, and all image drawing goes through the shared loader from
 * ImageLoaderHelper.
 */
package com.selrenor.appocrcustomer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrenor.appocrcustomer.R;
import com.selrenor.appocrcustomer.model.Image;
import com.selrenor.appocrcustomer.model.Profile;
import com.selrenor.appocrcustomer.utils.ImageLoaderHelper;
import com.selrenor.appocrcustomer.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ProfilesAdapter extends ArrayAdapter<Profile> {

    /**
     * Read by getView and getCount, and replaced as a whole by updateList.
     */
    private ArrayList<Profile> profiles;
    /**
     * Created lazily from getContext() on the first getView call and reused for every later row.
     */
    private LayoutInflater mInflater;
    /**
     * Shared loader taken once from the ImageLoaderHelper singleton when the adapter is built.
     */
    private ImageLoader imageLoader;
    /**
     * Row layout inflated for each new row; the constructor fills it from textViewResourceId, so
     * that id must name a whole row layout that holds every view id looked up in getView.
     */
    int layoutResourceId;
    Context context;

    public ProfilesAdapter(Context context, int textViewResourceId, ArrayList<Profile> profiles) {
        super(context, textViewResourceId, profiles);
        this.layoutResourceId = textViewResourceId;
        this.context = context;
        this.profiles = profiles;
        this.imageLoader = ImageLoaderHelper.getInstance().getImageLoader();
    }

    /**
     * Returns a bound row for position. When view is null a row is inflated, its children are
     * found once and cached in a ViewHolder set as the view's tag. A non-null view is taken to be
     * a row built here earlier, so its tag is cast back to a ViewHolder.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {

        if (mInflater == null){
            mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        ViewHolder holder;

        if (view == null) {
            view = mInflater.inflate(layoutResourceId, parent, false);

            holder = new ViewHolder();

            holder.baseLayout = (LinearLayout) view.findViewById(R.id.ProfileBaseLayout);
            holder.name = (TextView) view.findViewById(R.id.ProfileName);
            holder.lastDate = (TextView) view.findViewById(R.id.ProfileLastDate);
            holder.lastState = (TextView) view.findViewById(R.id.ProfileLastState);
            holder.rejectionReason = (TextView) view.findViewById(R.id.RejectionReason);
            holder.lastStateImage = (ImageView) view.findViewById(R.id.ProfileLastStateImage);
            holder.picture = (ImageView) view.findViewById(R.id.ProfileImage);
            holder.clock = (ImageView) view.findViewById(R.id.ProfileClockImage);
            holder.clockBack = (ImageView) view.findViewById(R.id.ProfileClockBackImage);
            holder.imageNeeded = (ImageView) view.findViewById(R.id.ProfileImageNeededImage);
            holder.noPhoto = (ImageView) view.findViewById(R.id.ProfileNoPhotoImage);
            holder.noPhotoBack = (ImageView) view.findViewById(R.id.ProfileNoPhotoBackImage);
            holder.separator = view.findViewById(R.id.ProfileSeparatorLine);
            holder.buttons = (LinearLayout) view.findViewById(R.id.ProfileButtonsLayout);
            holder.takePhoto = (RelativeLayout) view.findViewById(R.id.ProfileTakePhoto);
            holder.takePhotoLine = view.findViewById(R.id.ProfileTakePhotoLine);
            holder.showImages = (RelativeLayout) view.findViewById(R.id.ProfileShowImages);

            // Keeping the holder in the tag lets recycled rows skip all the findViewById lookups.
            view.setTag(holder);
        } else {
            // recycle holder and its properties
            holder = (ViewHolder) view.getTag();
        }

        // set the data to be displayed
        Profile profile = profiles.get(position);

        // A null entry skips all binding and returns the row as it stands.
        if(profile != null) {

            String name = profile.getName();
            // A null or empty name makes the label INVISIBLE rather than GONE, so it still takes
            // its space in the layout.
            if(name != null && !name.equals("")) {
                holder.name.setText(name);
                holder.name.setVisibility(View.VISIBLE);
            } else {
                holder.name.setVisibility(View.INVISIBLE);
            }
            // Every optional widget is reset before binding because a recycled row may still show
            // what an earlier profile turned on, and the painters below only switch widgets on;
            // date, state and state icon go INVISIBLE so they hold their space, the rest go GONE.
            holder.lastDate.setVisibility(View.INVISIBLE);
            holder.lastState.setVisibility(View.INVISIBLE);
            holder.lastStateImage.setVisibility(View.INVISIBLE);
            holder.rejectionReason.setVisibility(View.GONE);
            holder.picture.setVisibility(View.GONE);
            holder.clock.setVisibility(View.GONE);
            holder.clockBack.setVisibility(View.GONE);
            holder.imageNeeded.setVisibility(View.GONE);
            holder.noPhoto.setVisibility(View.GONE);
            holder.noPhotoBack.setVisibility(View.GONE);
            holder.separator.setVisibility(View.GONE);
            holder.buttons.setVisibility(View.GONE);
            holder.takePhoto.setVisibility(View.GONE);
            holder.takePhotoLine.setVisibility(View.GONE);
            holder.showImages.setVisibility(View.GONE);

            // The row position is stored on the view so code that receives only this view can find
            // the matching entry in profiles.
            holder.baseLayout.setTag(position);

            // Example: a profile in NO_PHOTO goes to showProfileCreatedInfo; one in PROCESSED goes
            // to showProfileSentInfo, where its row gains the takePhoto button.
            if(profile.getState() == Profile.State.NO_PHOTO) {
                showProfileCreatedInfo(profile, holder, position);
            } else {
                showProfileSentInfo(profile, holder, position);
            }
        }
        return view;
    }
    
    /**
     * Counts the adapter's own list field, so after updateList the row count follows the new list.
     */
    @Override
    public int getCount() {
        return profiles.size();
    }

    /**
     * Swaps in the caller's list reference without copying it and asks the attached view to
     * redraw, so getView reads the new entries from then on.
     */
    public void updateList(ArrayList<Profile> profiles){
        this.profiles = profiles;
        notifyDataSetChanged();
    }

    /**
     * Paints a profile with no photo of its own: the date comes from the profile, the buttons row
     * always offers showImages, and the status label depends on whether the profile already has an
     * id and images, reading discarded if so and pending to send if not.
     */
    private void showProfileCreatedInfo(Profile profile, ViewHolder holder, int position) {

        Calendar profileCalendar = profile.getDate();
        if(profileCalendar != null) {
            Date date = profileCalendar.getTime();
            // Pattern gives a two-digit day, a short month name in the device locale, a four-digit
            // year and 24-hour time.
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.getDefault());
            String strDate = sdf.format(date);

            holder.lastDate.setText(strDate);
            holder.lastDate.setVisibility(View.VISIBLE);
        }

        holder.separator.setVisibility(View.VISIBLE);
        holder.buttons.setVisibility(View.VISIBLE);
        holder.showImages.setVisibility(View.VISIBLE);
        holder.showImages.setTag(position);

        // Example: an id with one image in the list takes the discarded branch; a null id, or a
        // null or empty image list, takes the pending-to-send branch.
        if(profile.getId() != null && profile.getImages() != null && profile.getImages().size() > 0) {
            holder.lastState.setText(context.getString(R.string.images_state_discarted));
            holder.lastState.setTextColor(context.getResources().getColor(R.color.image_discarded_state_color));
            holder.lastStateImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_image_state_discarded));
            holder.lastState.setVisibility(View.VISIBLE);
            holder.lastStateImage.setVisibility(View.VISIBLE);
            // Only the first image's rejection text is shown; without one the reason stays GONE
            // from the reset.
            Image image = profile.getImages().get(0);
            if (image.getRejection() != null) {
                holder.rejectionReason.setSelected(true);
                holder.rejectionReason.setVisibility(View.VISIBLE);
                holder.rejectionReason.setText(image.getRejection());
            }
        } else {
            holder.lastState.setText(context.getString(R.string.images_state_pending_to_send));
            holder.lastState.setTextColor(context.getResources().getColor(R.color.remarked_text_color));
            holder.lastStateImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_image_state_needed));
            holder.lastState.setVisibility(View.VISIBLE);
            holder.lastStateImage.setVisibility(View.VISIBLE);
        }

        holder.noPhotoBack.setVisibility(View.VISIBLE);
        holder.noPhoto.setVisibility(View.VISIBLE);
        imageLoader.displayImage("drawable://" + R.drawable.ic_profile_no_photo_back, holder.noPhotoBack, ImageLoaderHelper.getInstance().getRoundImageOptions(Utils.dpToPx(context, 6.0)), ImageLoaderHelper.getInstance().getImageLoadingListener());


    }


    /**
     * Paints a profile whose first image drives the row: its file becomes the thumbnail, its date
     * the last-date label and its state the status label. A null or empty image list, or a null
     * first image, leaves the row as getView reset it apart from the name.
     */
    private void showProfileSentInfo(Profile profile, ViewHolder holder, int position) {

        ArrayList<Image> images = profile.getImages();
        if(images != null && images.size() > 0) {

            Image image = images.get(0);

            if (image != null) {

                String path = image.getPath();
                if (path != null) {
                    holder.picture.setVisibility(View.VISIBLE);
                    imageLoader.displayImage("file://" + path, holder.picture, ImageLoaderHelper.getInstance().getRoundImageOptions(Utils.dpToPx(context, 6.0)), ImageLoaderHelper.getInstance().getImageLoadingListener());
                }

                Calendar imageCalendar = image.getDate();
                if (imageCalendar != null) {
                    Date date = imageCalendar.getTime();
                    SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.getDefault());
                    String strDate = sdf.format(date);

                    holder.lastDate.setText(strDate);
                    holder.lastDate.setVisibility(View.VISIBLE);
                }

                // The image state is shown unless the profile is waiting for a new image
                boolean showImageState = true;
                Profile.State profileStatus = profile.getState();

                // Pending-to-validate and processed profiles get takePhoto, while discarded and
                // pending-to-take-image ones get showImages; a state outside these branches leaves
                // the buttons row GONE but still shows the image state.
                if (profileStatus == Profile.State.PENDING_TO_VALIDATE || profileStatus == Profile.State.PROCESSED) {
                    holder.separator.setVisibility(View.VISIBLE);
                    holder.buttons.setVisibility(View.VISIBLE);
                    holder.takePhoto.setVisibility(View.VISIBLE);
                    holder.takePhoto.setTag(position);
                    showImageState = true;

                } else if(profileStatus == Profile.State.DISCARDED) {
                    holder.separator.setVisibility(View.VISIBLE);
                    holder.buttons.setVisibility(View.VISIBLE);
                    holder.showImages.setVisibility(View.VISIBLE);
                    holder.showImages.setTag(position);
                    showImageState = true;

                } else if(profileStatus == Profile.State.PENDING_TO_TAKE_IMAGE) {
                    holder.separator.setVisibility(View.VISIBLE);
                    holder.buttons.setVisibility(View.VISIBLE);
                    holder.showImages.setVisibility(View.VISIBLE);
                    holder.showImages.setTag(position);
                    holder.imageNeeded.setVisibility(View.VISIBLE);
                    imageLoader.displayImage("drawable://" + R.drawable.ic_profile_image_needed_back, holder.imageNeeded, ImageLoaderHelper.getInstance().getRoundImageOptions(Utils.dpToPx(context, 6.0)), ImageLoaderHelper.getInstance().getImageLoadingListener());
                    holder.noPhoto.setVisibility(View.VISIBLE);

                    holder.lastState.setText(context.getString(R.string.images_state_pending_to_send));
                    holder.lastState.setTextColor(context.getResources().getColor(R.color.remarked_text_color));
                    holder.lastStateImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_image_state_needed));
                    holder.lastState.setVisibility(View.VISIBLE);
                    holder.lastStateImage.setVisibility(View.VISIBLE);
                    // Clearing the flag keeps the image's own state from overwriting the
                    // pending-to-send label set just above.
                    showImageState = false;

                }

                if (showImageState) {

                    // Example: an image in SENDING gets the pending-to-validate label with the
                    // processed icon, as PENDING_TO_SEND and PENDING_TO_VALIDATE do; an image
                    // state not listed here leaves the label INVISIBLE from the reset.
                    Image.State imageState = image.getState();
                    switch (imageState) {
                        case PENDING_TO_SEND:
                        case SENDING:
                        case PENDING_TO_VALIDATE:

                            holder.lastState.setText(context.getString(R.string.images_state_pending_to_validate));
                            holder.lastState.setTextColor(context.getResources().getColor(R.color.image_pending_state_color));
                            holder.lastStateImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_image_state_processed));
                            holder.lastState.setVisibility(View.VISIBLE);
                            holder.lastStateImage.setVisibility(View.VISIBLE);

                            break;
                        case PROCESSED:

                            holder.lastState.setText(context.getString(R.string.images_state_processed));
                            holder.lastState.setTextColor(context.getResources().getColor(R.color.image_processed_state_color));
                            holder.lastStateImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_image_state_processed));
                            holder.lastState.setVisibility(View.VISIBLE);
                            holder.lastStateImage.setVisibility(View.VISIBLE);

                            break;
                        case DISCARDED:

                            holder.lastState.setText(context.getString(R.string.images_state_discarted));
                            holder.lastState.setTextColor(context.getResources().getColor(R.color.image_discarded_state_color));
                            holder.lastStateImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_image_state_discarded));
                            holder.lastState.setVisibility(View.VISIBLE);
                            holder.lastStateImage.setVisibility(View.VISIBLE);
                            // Rejection text appears only for discarded images that carry one;
                            // otherwise it stays GONE.
                            if (image.getRejection() != null) {
                                holder.rejectionReason.setSelected(true);
                                holder.rejectionReason.setVisibility(View.VISIBLE);
                                holder.rejectionReason.setText(image.getRejection());
                            }

                            break;
                    }
                }
            }
        }
    }

    /**
     * Child views of one inflated row, looked up once in getView and kept in that row's tag for
     * reuse.
     */
    static class ViewHolder {
        LinearLayout baseLayout;
        TextView name;
        TextView lastDate;
        TextView lastState;
        TextView rejectionReason;
        ImageView lastStateImage;
        ImageView picture;
        ImageView clock;
        ImageView clockBack;
        ImageView imageNeeded;
        ImageView noPhoto;
        ImageView noPhotoBack;
        View separator;
        LinearLayout buttons;
        RelativeLayout takePhoto;
        View takePhotoLine;
        RelativeLayout showImages;
    }
}

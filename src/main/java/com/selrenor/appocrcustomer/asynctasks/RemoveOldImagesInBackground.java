/*
 * Deletes a profile's PROCESSED and DISCARDED images for which Utils.getDiffYears against the
 * current time is above zero. It keeps the first PROCESSED image in list order and removes the
 * rest from the data model, from disk and from the profile's image list. Result codes match the
 * discarded-image task: "-1" failure, "0" something removed, "1" nothing removed. The code is
 * delivered to parent.onOldDeleted on the UI thread.
 */
package com.selrenor.appocrcustomer.asynctasks;

import android.os.AsyncTask;

import com.selrenor.appocrcustomer.ImagesActivity;
import com.selrenor.appocrcustomer.model.DataModel;
import com.selrenor.appocrcustomer.model.Image;
import com.selrenor.appocrcustomer.model.Profile;
import com.selrenor.appocrcustomer.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Remove Old images
 *
 */
public class RemoveOldImagesInBackground extends AsyncTask<Profile, Void, String> {

    private final ImagesActivity parent;
    private boolean found = false;

    public RemoveOldImagesInBackground(ImagesActivity parent){
        this.parent = parent;
    }

    @Override
    protected void onProgressUpdate(Void... params) {
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(Profile... params) {
        try {
            if(!removeFromLocal(params[0]))
                return "-1";
            if(found)
                return "0";
            return "1";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "-1";
    }

    @Override
    protected void onPostExecute(String result) {
        parent.onOldDeleted(result);
    }

    private boolean removeFromLocal(Profile profile) {
        try{
            // Images
            ArrayList<Image> images = profile.getImages();
            ArrayList<Image> toRemove = new ArrayList<Image>();
            Image firstProcessedImage = null;
            for(Image image : images){
                if(image.getState() == Image.State.PROCESSED || image.getState() == Image.State.DISCARDED){
                    // The current time is taken afresh for each image.
                    if (Utils.getDiffYears(image.getDate(), Calendar.getInstance()) > 0) {
                        toRemove.add(image);
                    }

                    // The first PROCESSED image in list order is chosen regardless of age. For
                    // example, with two old processed images A then B, only B is deleted.
                    if(image.getState() == Image.State.PROCESSED && firstProcessedImage == null){
                        firstProcessedImage = image;
                    }
                }
            }
            // keep the first processed image
            toRemove.remove(firstProcessedImage);

            // Deletion happens after the loop, so the list being iterated is never modified during
            // iteration.
            for(Image image : toRemove){
                DataModel.getInstance().removeImage(image);
                Utils.deleteFile(image.getPath());
            }
            // Without this the profile's list would still reference images whose files are gone.
            images.removeAll(toRemove);

            found = (toRemove.size() != 0);

            return true;
        }catch(Exception ex){
            ex.printStackTrace();
            return false;
        }
    }

    public interface AsyncListener {
        void onTaskCompleted(String result);
    }
}

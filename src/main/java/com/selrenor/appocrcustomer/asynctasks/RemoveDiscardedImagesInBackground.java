/*
 * Deletes every DISCARDED image of one profile on a background thread: from the data model, from
 * disk, and from the profile's image list. It then reports a code to the owning ImagesActivity
 * through onDiscardedDeleted on the UI thread. The code is "-1" on failure, "0" when at least one
 * image was removed and "1" when none was.
 */
package com.selrenor.appocrcustomer.asynctasks;

import android.os.AsyncTask;

import com.selrenor.appocrcustomer.ImagesActivity;
import com.selrenor.appocrcustomer.model.DataModel;
import com.selrenor.appocrcustomer.model.Image;
import com.selrenor.appocrcustomer.model.Profile;
import com.selrenor.appocrcustomer.utils.Utils;

import java.util.ArrayList;

public class RemoveDiscardedImagesInBackground extends AsyncTask<Profile, Void, String> {

    private final ImagesActivity parent;
    /**
     * Written by removeFromLocal and read right after it in doInBackground, both on the background
     * thread.
     */
    private boolean found = false;

    public RemoveDiscardedImagesInBackground(ImagesActivity parent){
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
            // remove from local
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
        parent.onDiscardedDeleted(result);
    }

    private boolean removeFromLocal(Profile profile) {
        try{
            // Images
            ArrayList<Image> images = profile.getImages();
            // Removals are collected and applied after the loop, because removing from images
            // while iterating over it would throw ConcurrentModificationException.
            ArrayList<Image> discardeds = new ArrayList<Image>();
            for(Image image : images){
                if(image.getState() == Image.State.DISCARDED){
                    DataModel.getInstance().removeImage(image);
                    Utils.deleteFile(image.getPath());
                    discardeds.add(image);
                }
            }
            images.removeAll(discardeds);

            // An empty list leaves found false, so doInBackground returns "1".
            found = (discardeds.size() != 0);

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

/*
 * Saves and loads the confidence array in the app's private SharedPreferences, one float per
 * index. Each key is the key_confidence_list string with the index appended. One lazily created
 * instance keeps the Context from the first getInstance call, and later calls ignore their
 * argument.
 */
package com.selrenor.appocrcustomer.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.selrenor.appocrcustomer.R;

public class RepositoryParams implements DataSourceParams {

    private static RepositoryParams INSTANCE = null;
    private Context context;

    private RepositoryParams(Context context) {
        this.context=context;
    }

    public static RepositoryParams getInstance(Context context) {
        if(INSTANCE == null) {
            INSTANCE = new RepositoryParams(context);
        }
        return(INSTANCE);
    }

    @Override
    public float[] getConfidenceArray(){
        String PREFERENCE_FILE_KEY = context.getString(R.string.preference_file_key);
        String KEY_CONFIDENCE = context.getString(R.string.key_confidence_list);
        // Exactly eight slots are read, keys K0 to K7 if the key string is K, whatever length was
        // saved. Missing keys read as 0.
        float[] confidences = new float[8];
        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCE_FILE_KEY,  Context.MODE_PRIVATE);
        int i=0;
        for(float c:confidences){
            confidences[i] = sharedPref.getFloat(KEY_CONFIDENCE+i, 0);
            i++;
        }

        return confidences;
    }

    @Override
    public void setConfidenceArray(float[] confidenceArray) {
        String PREFERENCE_FILE_KEY = context.getString(R.string.preference_file_key);
        String KEY_CONFIDENCE = context.getString(R.string.key_confidence_list);
        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCE_FILE_KEY,  Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Every element is written, so indexes above 7 are stored but never returned by
        // getConfidenceArray. A shorter array leaves older higher-index values in place.
        for(int i=0;i<confidenceArray.length;i++){
            float value = confidenceArray[i];
            editor.putFloat(KEY_CONFIDENCE+i, value);
        }
        // apply updates the in-memory preferences at once and writes to disk asynchronously, so a
        // following getConfidenceArray sees the new values.
        editor.apply();
    }

}

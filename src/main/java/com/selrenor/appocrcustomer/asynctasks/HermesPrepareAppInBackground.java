/*
 * Prepares local storage on a background thread by creating the app directory, opening the
 * database, loading the stored Hermes images and removing expired ones, in that order. A failed
 * step or any exception yields "-1"; HermesActivity.prepareAppFinish then receives false, and true
 * otherwise.
 */
package com.selrenor.appocrcustomer.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.selrenor.appocrcustomer.HermesActivity;
import com.selrenor.appocrcustomer.model.DataModel;
import com.selrenor.appocrcustomer.utils.Utils;

public class HermesPrepareAppInBackground extends AsyncTask<Void, Void, String> {

    private HermesActivity parent;
    private Context context;

    public HermesPrepareAppInBackground(HermesActivity parent) {
        this.parent = parent;
        // The directory step is given the application context rather than the activity itself.
        this.context = parent.getApplicationContext();
    }

    protected void onPreExecute() {
    }

    protected String doInBackground(Void... progress) {
        String result = "";
        try {
            // Each failed step returns at once, so later steps never run without a directory or an
            // open database.
            if(!Utils.prepareAppDirectory(context)) {
                result = "-1";
                return result;
            }
            if(!DataModel.getInstance().openDB()) {
                result = "-1";
                return result;
            }

            // Cargar la informacion basica.
            DataModel.getInstance().getHermesImages();

            // Hacer la limpieza de las tablas basicas;
            DataModel.getInstance().removeExpiredHermesImages();
            result = "0";
        } catch (Exception e) {
            e.printStackTrace();
            result = "-1";
        }
        return result;
    }

    protected void onProgressUpdate(Void... progress) {
    }

    protected void onPostExecute(String result) {
        // Only "-1" counts as failure; every path through doInBackground sets either "-1" or "0".
        if (result.compareTo("-1") == 0) {
            parent.prepareAppFinish(false);
        } else {
            parent.prepareAppFinish(true);
        }
    }
}

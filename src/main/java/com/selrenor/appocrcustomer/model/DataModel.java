/*
 * Holds the app's shared state and settings as static fields behind a lazily created singleton.
 * That state covers the cached profile, image and HermesImage lists read through DatabaseHandler,
 * the current selections, the camera info, and fixed tuning constants exposed through getters.
 * initialize must run first, because it stores the Context that every SharedPreferences accessor
 * reads. openDB must succeed before the list, add, update and remove methods, which call
 * databaseHandler directly. Profile additions and removals update both the database and the
 * in-memory list, while image writes go only to the database; reloadData and getImages rebuild the
 * flat image list from each profile's own images.
 */
package com.selrenor.appocrcustomer.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.hardware.Camera;

import com.selrenor.appocrcustomer.database.DatabaseHandler;
import com.selrenor.appocrcustomer.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class DataModel {

    private static final String SEND_PATH = "/send/";
    private static final String CLASSIFY_PATH = "/classify/";
    private static final int MIN_WIDTH_RESOLUTION = 1600;
    private static final int MIN_HEIGHT_RESOLUTION = 1200;
    /**
     * The repetition and distance bounds are only handed out by getters here; the auto pairs
     * differ from the plain ones only in a minimum of one repetition instead of zero.
     */
    private static final int MAX_REPETITIONS = 2;
    private static final int MIN_REPETITIONS = 0;
    private static final int MAX_VALUE_DISTANCE = 4;
    private static final int MIN_VALUE_DISTANCE = 1;
    private static final int MAX_ID_DISTANCE = 50;
    private static final int DEFAULT_NOTIFICATION_HOUR = 21;
    private static final int DEFAULT_NOTIFICATION_MIN = 0;
    private static final int MAX_AUTO_REPETITIONS = 2;
    private static final int MIN_AUTO_REPETITIONS = 1;
    private static final int MAX_AUTO_VALUE_DISTANCE = 4;
    private static final int MIN_AUTO_VALUE_DISTANCE = 1;

    private static final String ID_MODELS_PATH = "idmodels/";
    private static final String METER_MODELS_PATH = "metermodels/";

    private static final String BASE_PATH = "/Android/data/";
    private static final String METER_CLASSIFIER_FILENAME = "meter_classifier.model";

    private static final String CLASSIFIER1_FILENAME = "classifierNM1.xml.gz";
    private static final String CLASSIFIER2_FILENAME = "classifierNM2.xml.gz";
    private static final String CLASSIFIER1_BIN_FILENAME = "classifier1.bin";
    private static final String CLASSIFIER2_BIN_FILENAME = "classifier2.bin";
    private static final String CLASSIFIER3_BIN_FILENAME = "classifier3.bin";
    private static final String CLASSIFIER4_BIN_FILENAME = "classifier4.bin";
    private static final String CLASSIFIER_QUALITY_FILENAME = "classifierQuality.yml.gz";
    private static final String DATABASE_FILENAME = "database.yml.gz";

    private static final String CLASSIFIER_LOCATION_FILENAME = "classifierLocation.yml";
    private static final String CLASSIFIER_LOCATION_MODEL_FILENAME = "classifierLocation.model";

    private static final int HTTP_TIMEOUT_SOCKET = 120000;
    private static final int HTTP_TIMEOUT_CONNECTION = 10000;
    private static final String HTTP_URL_ENDPOINT = "https://ocr-api.example:61254/api/";

    private static final double SCANCOUNTER_LOCATION_CONFIDENCE = 0.75;
    private static final double SCANCOUNTER_QUALITY_CONFIDENCE = 0.8;
    private static final double SCANCOUNTER_STABILITZATION_CONFIDENCE = 0.6;

    private static final String INFO_METER_FILENAME = "info_meter.txt";

    /**
     * These three are compile-time false, so their is...ForTestPurpousesEnabled getters always
     * return false.
     */
    private static final boolean deleteDataBaseForTestPurpousesEnabled = false;
    private static final boolean denySendDataForTestPurpousesEnabled = false;
    private static final boolean disableCupsValidationForTestPurpousesEnabled = false;

    /**
     * Every other field is static, so any DataModel object, including one replaced by initialize,
     * sees the same lists, selections and handler. This field only decides when getInstance builds
     * a new object.
     */
    private static DataModel instance = null;
    /**
     * Set only by initialize. Every SharedPreferences accessor dereferences it, so they throw a
     * NullPointerException if initialize has not run.
     */
    private static Context context;
    /**
     * Loaded lazily by getProfiles and replaced by reloadData. Several filter methods and
     * addProfile iterate or change it directly, so it must have been loaded before they are
     * called.
     */
    private static ArrayList<Profile> profiles;
    private static Profile currentProfile;
    /**
     * Flat list of every profile's images. It is rebuilt in place rather than replaced, so a
     * reference handed out earlier always shows the latest rebuild.
     */
    private static ArrayList<Image> images;
    private static Image currentImage;
    private static ImageSelector imageSelector;
    private static int currentImageRepetitions;
    private static ArrayList<HermesImage> hermesImages;
    private static HermesImage currentHermesImage;
    private static Camera.CameraInfo cameraInfo;
    /**
     * Created empty on the first getQuestions call and never filled in this class; callers add to
     * the returned list directly.
     */
    private static ArrayList<Question> questions;

    private static DatabaseHandler databaseHandler;

    /**
     * Appended to the package name to form the private preferences file shared by all flag
     * accessors; for example, a package a.b stores its flags in a.b.settings.
     */
    private static String KEY = ".settings";
    private static String HERMES_MODE_ACTIVE = "hermesModeActive";
    private static String SHOW_USER_GUIDE_DIALOG = "showUserGuideDialog";
    private static String SHOW_READ_COUNTER_HOW_TO_DIALOG = "showReadCounterHowToDialog";
    private static String SHOW_PUSH_PERMISSION_DIALOG = "showPushPermissionDialog";
    private static String REGISTER_PUSH_ALLOWED = "registerPushAllowed";
    private static String AUTOSHOOT_BY_DEFAULT = "autoShootByDefault";
    private static String REMOTE_HELP_ID = "remoteHelpId";

    /**
     * Drops the current object so getInstance builds a fresh one, and stores the Context. The
     * static lists, selections and handler survive, because they do not belong to the object.
     */
    public static void initialize(Context cxt)
    {
        instance = null;
        context = cxt;
        getInstance();
    }

    /**
     * Creates the object on first use. Because all state is static, which object is returned never
     * changes what its methods read or write.
     */
    public static DataModel getInstance() {

        if (instance == null)
           instance = new DataModel();

        return instance;
    }

    /**
     * Assigns the handler, creates the database through it, then opens it if needed. It returns
     * false on an IOException during creation or an SQLException during opening. databaseHandler
     * stays assigned even after such a failure.
     */
    public boolean openDB()
    {
        try {

            databaseHandler = DatabaseHandler.getInstance();
            databaseHandler.createDataBase();

        } catch (IOException ioe) {
            return false;
        }

        try {

            // The open check lets openDB be called again without reopening an already open
            // database.
            if(!databaseHandler.isOpen())
                databaseHandler.openDataBase();

        } catch (SQLException sqle) {
            return false;
        }

        return true;
    }

    /**
     * The null check covers a call made before openDB. Any exception from closing is printed and
     * swallowed, so callers get no failure signal.
     */
    public void closeDB()
    {
        try {

            if(databaseHandler != null)
                databaseHandler.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    protected DataModel() {
    }

    /**
     * Rereads all profiles from the database, then rebuilds the flat image list from them. It uses
     * databaseHandler without a null check, so openDB must have run.
     */
    public void reloadData(){
        profiles = databaseHandler.getProfiles();

        // The current profile is pointed at its reloaded object (profiles are stored by path), so
        // it sees the rebuilt contents too.
        for (Profile profile : profiles)
            if (currentProfile != null && profile.getPath().equals(currentProfile.getPath()))
                currentProfile = profile;

        // Clearing the existing list instead of replacing it keeps lists returned earlier by
        // getImages valid, and they now show the reloaded images.
        if(images != null)
            images.clear();
        else
            images = new ArrayList<Image>();

        for (Profile profile : getProfiles()) {
            images.addAll(profile.getImages());
        }
    }

    public void setHermesModeActive(boolean active) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the getter sees the new value immediately.
        SharedPreferences.Editor settings = context.getSharedPreferences(context.getPackageName() + KEY, Context.MODE_PRIVATE).edit();
        settings.putBoolean(HERMES_MODE_ACTIVE, active);
        settings.apply();
    }

    /**
     * Defaults to false, unlike the dialog and push flags below, which default to true until a
     * setter stores false.
     */
    public boolean getHermesModeActive() {

        SharedPreferences settings = context.getSharedPreferences(context.getPackageName() + KEY, Context.MODE_PRIVATE);

        return settings.getBoolean(HERMES_MODE_ACTIVE, false);
    }

    public void setShowUserGuideDialog(boolean show) {
        SharedPreferences.Editor settings = context.getSharedPreferences(context.getPackageName() + KEY, Context.MODE_PRIVATE).edit();
        settings.putBoolean(SHOW_USER_GUIDE_DIALOG, show);
        settings.apply();
    }

    /**
     * Returns true until setShowUserGuideDialog(false) has been stored, so the dialog shows on a
     * fresh install.
     */
    public boolean getShowUserGuideDialog() {

        SharedPreferences settings = context.getSharedPreferences(context.getPackageName() + KEY, Context.MODE_PRIVATE);

        return settings.getBoolean(SHOW_USER_GUIDE_DIALOG, true);
    }

    public void setShowReadCounterHowToDialog(boolean show) {
        SharedPreferences.Editor settings = context.getSharedPreferences(context.getPackageName() + KEY, Context.MODE_PRIVATE).edit();
        settings.putBoolean(SHOW_READ_COUNTER_HOW_TO_DIALOG, show);
        settings.apply();
    }

    public boolean getShowReadCounterHowToDialog() {

        SharedPreferences settings = context.getSharedPreferences(context.getPackageName() + KEY, Context.MODE_PRIVATE);

        return settings.getBoolean(SHOW_READ_COUNTER_HOW_TO_DIALOG, true);
    }

    public boolean getShowPushPermissionDialog()
    {
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName() + KEY, Context.MODE_PRIVATE);

        return settings.getBoolean(SHOW_PUSH_PERMISSION_DIALOG, true);
    }

    public void setShowPushPermissionDialog(boolean show)
    {
        SharedPreferences.Editor settings = context.getSharedPreferences(context.getPackageName() + KEY, Context.MODE_PRIVATE).edit();
        settings.putBoolean(SHOW_PUSH_PERMISSION_DIALOG, show);
        settings.apply();
    }

    public boolean getRegisterPushAllowed()
    {
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName() + KEY, Context.MODE_PRIVATE);

        return settings.getBoolean(REGISTER_PUSH_ALLOWED, true);
    }

    public void setRegisterPushAllowed(boolean allow) {
        SharedPreferences.Editor settings = context.getSharedPreferences(context.getPackageName() + KEY, Context.MODE_PRIVATE).edit();
        settings.putBoolean(REGISTER_PUSH_ALLOWED, allow);
        settings.apply();
    }

    /**
     * Defaults to true, so auto-shoot is on until the user turns it off.
     */
    public boolean getAutoShootByDefault(){
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName() + KEY, Context.MODE_PRIVATE);

        return settings.getBoolean(AUTOSHOOT_BY_DEFAULT, true);
    }

    public void setAutoShootByDefault(boolean autoShootByDefault) {
        SharedPreferences.Editor settings = context.getSharedPreferences(context.getPackageName() + KEY, Context.MODE_PRIVATE).edit();
        settings.putBoolean(AUTOSHOOT_BY_DEFAULT, autoShootByDefault);
        settings.apply();
    }

    /**
     * Returns null until setRemoteHelpId stores a value.
     */
    public String getRemoteHelpId(){
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName() + KEY, Context.MODE_PRIVATE);

        return settings.getString(REMOTE_HELP_ID, null);
    }

    /**
     * Passing null to putString removes the key, so a later getRemoteHelpId returns null again.
     */
    public void setRemoteHelpId(String remoteHelpId){
        SharedPreferences.Editor settings = context.getSharedPreferences(context.getPackageName() + KEY, Context.MODE_PRIVATE).edit();
        settings.putString(REMOTE_HELP_ID, remoteHelpId);
        settings.apply();
    }

    public int getCurrentImageRepetitions() {
        return currentImageRepetitions;
    }

    public void setCurrentImageRepetitions(int currentImageRepetitions) {
        this.currentImageRepetitions = currentImageRepetitions;
    }

    /**
     * Rebuilds the flat list from the current profiles on every call instead of returning a cache.
     * Since the same list object is reused, each call also resets what earlier callers hold. With
     * no profiles or no database the result is empty.
     */
    public ArrayList<Image> getImages() {

        if(images == null)
            images = new ArrayList<Image>();
        else
            images.clear();

        for (Profile profile : getProfiles()) {
            images.addAll(profile.getImages());
        }

        return images;
    }

    /**
     * Reads the database once and caches the result. Later database changes show up only after
     * reloadData, or through addProfile and removeProfile. Without a handler it returns a
     * throwaway empty list and leaves profiles null, so anything added to that list is not kept.
     */
    public ArrayList<Profile> getProfiles() {

        if(profiles == null)
            if(databaseHandler != null)
                profiles = databaseHandler.getProfiles();
            else
                return new ArrayList<Profile>();

        return profiles;
    }

    /**
     * Adds to both the in-memory list and the database. profiles must already be loaded, for
     * example by getProfiles, because it is used without a check.
     */
    public void addProfile(Profile profile) {
        profiles.add(profile);
        databaseHandler.addProfile(profile);
    }

    public Profile getCurrentProfile() {
        return currentProfile;
    }

    public void setCurrentProfile(Profile currentProfile) {
        this.currentProfile = currentProfile;
    }

    public Image getCurrentImage() {
        return currentImage;
    }

    public void setCurrentImage(Image currentImage) {
        this.currentImage = currentImage;
    }

    public ImageSelector getImageSelector() {
        return imageSelector;
    }

    public void setImageSelector(ImageSelector imageSelector) {
        this.imageSelector = imageSelector;
    }

    public HermesImage getCurrentHermesImage() {
        return currentHermesImage;
    }

    /**
     * This method changes no in-memory list. The new image shows up in getImages only once it is
     * in its profile's image list, for example after reloadData rebuilds the profiles.
     */
    public void addImage(Image image) {
        databaseHandler.addImage(image);
    }

    /**
     * Deletes from the database first, then empties the profile's own image list and drops the
     * profile from the cached list. The list removal matches by equals, so the caller must pass
     * the same object or an equal one.
     */
    public void removeProfile(Profile profile) {
        databaseHandler.removeProfile(profile);
        profile.getImages().clear();
        profiles.remove(profile);
    }

    /**
     * Removes the image from the database only; it stays in its profile's list until reloadData.
     */
    public void removeImage(Image image) {
        databaseHandler.removeImage(image);
    }

    /**
     * Keeps images in PENDING_TO_SEND state, in profile order and then image order. It reads the
     * profiles field directly, so getProfiles or reloadData must have run first.
     */
    public ArrayList<Image> getImagesToSend() {
        ArrayList<Image> toSend = new ArrayList<Image>();

        for (Profile profile : profiles) {
            for (Image image : profile.getImages()) {
                if (image.getState() == Image.State.PENDING_TO_SEND) {
                    toSend.add(image);
                }
            }
        }

        return toSend;
    }

    public ArrayList<Profile> getProcessedProfiles(){
        ArrayList<Profile> processedProfiles = new ArrayList<Profile>();

        for (Profile profile : profiles) {
            if(profile.getState() == Profile.State.PROCESSED) {
                processedProfiles.add(profile);
            }
        }

        return processedProfiles;
    }

    /**
     * Picks PROCESSED or PENDING_TO_TAKE_IMAGE profiles whose first image exists and is neither
     * PENDING_TO_SEND nor SENDING. Only that first image is checked. For example, a PROCESSED
     * profile whose first image is PENDING_TO_VALIDATE is included, but one whose first image is
     * SENDING is not. Results are keyed by profile id, so profiles sharing an id keep only the
     * last one.
     */
    public HashMap<String, Profile> getProfilesToRefresh(){
        HashMap<String, Profile> toRefresh = new HashMap<String, Profile>();

        for (Profile profile : profiles) {
            if(profile.getState() == Profile.State.PROCESSED || profile.getState() == Profile.State.PENDING_TO_TAKE_IMAGE) {
                ArrayList<Image> profileImages = profile.getImages();
                if(profileImages != null && profileImages.size() > 0) {
                    Image image = profileImages.get(0);

                    if(image != null && image.getState() != Image.State.PENDING_TO_SEND && image.getState() != Image.State.SENDING) {
                        toRefresh.put(profile.getId(), profile);
                    }
                }
            }
        }

        return toRefresh;
    }

    /**
     * Results are keyed by profile id; a later profile with the same id replaces an earlier one.
     */
    public HashMap<String, Profile> getProfilesToValidate() {
        HashMap<String, Profile> toValidate = new HashMap<String, Profile>();

        for (Profile profile : profiles) {
            if(profile.getState() == Profile.State.PENDING_TO_VALIDATE) {
                toValidate.put(profile.getId(), profile);
            }
        }

        return toValidate;
    }

    /**
     * Counts rather than collects, walking the profiles field directly like the other filters.
     */
    public int getNumProfilesToTakeImage() {
        int pending = 0;

        for (Profile profile : profiles) {
            if(profile.getState() == Profile.State.PENDING_TO_TAKE_IMAGE) {
                pending++;
            }
        }

        return pending;
    }

    public void updateProfile(Profile profile) {
        databaseHandler.updateProfile(profile);
    }

    /**
     * Collects PENDING_TO_VALIDATE images from every profile, keyed by image id; a later image
     * with the same id replaces an earlier one.
     */
    public HashMap<String, Image> getImagesToRefresh() {
        HashMap<String, Image> toValidate = new HashMap<String, Image>();

        for (Profile profile : profiles) {
            for (Image image : profile.getImages()) {
                if (image.getState() == Image.State.PENDING_TO_VALIDATE) {
                    toValidate.put(image.getId(), image);
                }
            }
        }

        return toValidate;
    }

    public void updateImage(Image image) {
        databaseHandler.updateImage(image);
    }

    /**
     * Uses the same load-once caching as getProfiles. Without a handler it returns a throwaway
     * empty list and leaves the cache null.
     */
    public ArrayList<HermesImage> getHermesImages() {

        if(hermesImages == null)
            if(databaseHandler != null)
                hermesImages = databaseHandler.getHermesImages();
            else
                return new ArrayList<HermesImage>();

        return hermesImages;
    }

    public void setCurrentHermesImage(HermesImage currentHermesImage) {
        this.currentHermesImage = currentHermesImage;
    }

    /**
     * Writes the new image to the database, then prunes the cached list. The new image itself is
     * not appended to hermesImages here.
     */
    public void addHermesImage(HermesImage hermesImage) {
        databaseHandler.addHermesImage(hermesImage);
        removeExpiredHermesImages();
    }

    /**
     * Prunes an image when it is PROCESSED on any day, or when it is DISCARDED and not dated
     * today. For example, a DISCARDED image from today is kept until the next day. Its file,
     * database row and list entry are removed in that order. Nothing happens if the list was never
     * loaded.
     */
    public void removeExpiredHermesImages(){
        if(hermesImages != null)
        {
            // The loop runs over a copy because entries are removed from hermesImages inside it;
            // removing from the list being iterated would throw ConcurrentModificationException.
            ArrayList<HermesImage> hermesImagesClone = new ArrayList<HermesImage>(hermesImages);
            for (HermesImage hermesImage: hermesImagesClone)
            {
                if ( (!Utils.isToday(hermesImage.getDate()) && hermesImage.getState() == Image.State.DISCARDED) || hermesImage.getState() == Image.State.PROCESSED)
                {
                    Utils.deleteFile(hermesImage.getPath());
                    databaseHandler.removeHermesImage(hermesImage);
                    hermesImages.remove(hermesImage);
                }
            }
        }
    }

    public ArrayList<HermesImage> getHermesImagesToSend(){
        ArrayList<HermesImage> toSend = new ArrayList<HermesImage>();

        // Goes through getHermesImages, so unlike the profile filters it loads the list on demand
        // and works before any explicit load.
        for (HermesImage image : getHermesImages()) {
            if(image.getState() == Image.State.PENDING_TO_SEND) {
                toSend.add(image);
            }
        }

        return toSend;
    }

    public void updateHermesImage(HermesImage hermesImage){
        databaseHandler.updateHermesImage(hermesImage);
    }

    public HashMap<String, HermesImage> getHermesImagesToRefresh(){
        HashMap<String, HermesImage> toValidate = new HashMap<String, HermesImage>();

        for (HermesImage hermesImage : getHermesImages()) {
            if (hermesImage.getState() == Image.State.PENDING_TO_VALIDATE) {
                toValidate.put(hermesImage.getId(), hermesImage);
            }
        }

        return toValidate;
    }

    public ArrayList<Question> getQuestions(){

        if(questions == null){
            questions = new ArrayList<Question>();
        }

        return questions;
    }

    /**
     * Stores the reference as-is for retrieveCameraInfo to read later.
     */
    public void storeCameraInfo(Camera.CameraInfo cameraInfo)
    {
        DataModel.cameraInfo = cameraInfo;
    }

    /**
     * Returns an empty string when no info is stored. Otherwise it returns JSON such as
     * {"facing":"BACK","orientation":90}. A facing value other than back or front leaves out the
     * facing key. A JSONException is printed, and whatever was added before it is still returned.
     */
    public String retrieveCameraInfo()
    {
        JSONObject cameraInfoJson = new JSONObject();

        if(cameraInfo == null)
            return "";

        try {

            switch (cameraInfo.facing) {

                case Camera.CameraInfo.CAMERA_FACING_BACK:
                    cameraInfoJson.put("facing", "BACK");
                    break;
                case Camera.CameraInfo.CAMERA_FACING_FRONT:
                    cameraInfoJson.put("facing", "FRONT");
                    break;
            }

            cameraInfoJson.put("orientation", cameraInfo.orientation);


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return cameraInfoJson.toString();
    }

    /**
     * The getters from here on return the fixed constants above unchanged; none of them can be
     * altered at runtime.
     */
    public int getMaxRepetitions() {
        return MAX_REPETITIONS;
    }

    public int getMinRepetitions() {
        return MIN_REPETITIONS;
    }

    public int getMaxValueDistance()
    {
        return MAX_VALUE_DISTANCE;
    }

    public int getMinValueDistance()
    {
        return MIN_VALUE_DISTANCE;
    }

    public int getMaxAutoRepetitions() {
        return MAX_AUTO_REPETITIONS;
    }

    public int getMinAutoRepetitions() {
        return MIN_AUTO_REPETITIONS;
    }

    public int getMaxAutoValueDistance()
    {
        return MAX_AUTO_VALUE_DISTANCE;
    }

    public int getMinAutoValueDistance()
    {
        return MIN_AUTO_VALUE_DISTANCE;
    }

    public int getMinWidthResolution() {
        return MIN_WIDTH_RESOLUTION;
    }

    public int getMinHeightResolution() {
        return MIN_HEIGHT_RESOLUTION;
    }

    public String getIdModelsPath() {
        return ID_MODELS_PATH;
    }

    public String getMeterModelsPath() {
        return METER_MODELS_PATH;
    }

    public String getMeterClassifierFilename() {
        return METER_CLASSIFIER_FILENAME;
    }

    public int getDefaultNotificationHour() {
        return DEFAULT_NOTIFICATION_HOUR;
    }

    public int getDefaultNotificationMin() {
        return DEFAULT_NOTIFICATION_MIN;
    }

    public String getDatabaseFilename(){
        return DATABASE_FILENAME;
    }

    public int getMaxIdDistance() {
        return MAX_ID_DISTANCE;
    }

    public String getClassifierQualityFileName(){
        return CLASSIFIER_QUALITY_FILENAME;
    }

    public String getClassifierLocationFilename(){
        return CLASSIFIER_LOCATION_FILENAME;
    }

    public String getClassifierLocationModelFilename(){
        return CLASSIFIER_LOCATION_MODEL_FILENAME;
    }

    public String getClassifier1FileName(){
        return CLASSIFIER1_FILENAME;
    }

    public String getClassifier2FileName(){
        return CLASSIFIER2_FILENAME;
    }

    public String getClassifier1BinFilename(){
        return CLASSIFIER1_BIN_FILENAME;
    }

    public String getClassifier2BinFilename(){
        return CLASSIFIER2_BIN_FILENAME;
    }

    public String getClassifier3BinFilename(){
        return CLASSIFIER3_BIN_FILENAME;
    }

    public String getClassifier4BinFilename(){
        return CLASSIFIER4_BIN_FILENAME;
    }

    public String getSendPath() {
        return SEND_PATH;
    }

    public String getClassifyPath() {
        return CLASSIFY_PATH;
    }

    public double getScancounterLocationConfidence(){
        return SCANCOUNTER_LOCATION_CONFIDENCE;
    }

    public double getScancounterQualityConfidence(){
        return SCANCOUNTER_QUALITY_CONFIDENCE;
    }

    public double getScancounterStabilitzationConfidence(){
        return SCANCOUNTER_STABILITZATION_CONFIDENCE;
    }

    public String getInfoMeterFilename() {
        return INFO_METER_FILENAME;
    }

    public String getBasePath() {
        return BASE_PATH;
    }

    public boolean isDeleteDataBaseForTestPurpousesEnabled(){
        return deleteDataBaseForTestPurpousesEnabled;
    }

    public boolean isDenySendDataForTestPurpousesEnabled(){
        return denySendDataForTestPurpousesEnabled;
    }

    public boolean isDisableCupsValidationForTestPurpousesEnabled(){
        return disableCupsValidationForTestPurpousesEnabled;
    }

    public int getTimeoutConnection() {
        return HTTP_TIMEOUT_CONNECTION;
    }

    public int getTimeoutSocket() {
        return HTTP_TIMEOUT_SOCKET;
    }

    public String getUrlEndpoint() {
        return HTTP_URL_ENDPOINT;
    }
}

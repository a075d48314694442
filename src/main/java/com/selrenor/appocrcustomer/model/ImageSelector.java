/*
 * Collects successive Image reads of one meter and judges the newest one against failed-digit and
 * repetition limits set at construction. addImage appends and counts the images; isReadyToSend and
 * requiredManualValue compare those counts with the limits.
 */
package com.selrenor.appocrcustomer.model;

import java.util.ArrayList;
import java.util.List;

public class ImageSelector {

    private int minFailedDigits;
    private int maxFailedDigits;
    private int minRepetitions;
    private int maxRepetitions;
    private boolean autoShooting = false;
    /**
     * Grows together with candidateImages, so it always equals that list's size.
     */
    private int repetitions = 0;
    private Image lastImage;

    private List<Image> candidateImages = new ArrayList<Image>();

    public ImageSelector(int minFailedDigits, int maxFailedDigits, int minRepetitions, int maxRepetitions, boolean autoShooting) {
        this.minFailedDigits = minFailedDigits;
        this.maxFailedDigits = maxFailedDigits;
        this.minRepetitions = minRepetitions;
        this.maxRepetitions = maxRepetitions;
        this.autoShooting = autoShooting;
    }

    public void addImage(Image image){
        candidateImages.add(image);
        analizeCandidateImages();
        repetitions++;
    }

    private void analizeCandidateImages(){
        lastImage = candidateImages.get(candidateImages.size() - 1);
    }

    /**
     * Turns true once addImage has run maxRepetitions times; for example, with maxRepetitions 2 it
     * becomes true on the second image.
     */
    public boolean requiredManualValue() {
        return repetitions >= maxRepetitions;
    }

    public Image getLastImage(){
        return lastImage;
    }

    /**
     * Only the newest image is judged, and an OCR error rules it out. In manual mode a distance up
     * to minFailedDigits is enough. In auto mode the list must also hold at least minRepetitions
     * images. Otherwise, exactly maxRepetitions images accept a distance up to maxFailedDigits.
     * For example, with limits 1 and 4, maxRepetitions 2 and manual mode, a distance of 3 is not
     * ready on the first image but is ready on the second.
     */
    public boolean isReadyToSend() {
        boolean readyToSend = false;

        if(candidateImages.size() > 0)
        {
            Image currentImage = candidateImages.get(candidateImages.size() - 1);

            if(!currentImage.isOCRError()) {
                if (!autoShooting && currentImage.getOCRDistance() <= minFailedDigits)
                    readyToSend = true;
                else if (autoShooting && currentImage.getOCRDistance() <= minFailedDigits && candidateImages.size() >= minRepetitions)
                    readyToSend = true;
                else if (repetitions >= maxRepetitions && repetitions == maxRepetitions && getLastImage() != null && getLastImage().getOCRDistance() <= maxFailedDigits)
                    readyToSend = true;
            }
        }

        return readyToSend;
    }



}

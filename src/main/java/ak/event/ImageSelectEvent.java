package ak.event;

import java.util.ArrayList;

import app.im.module.PhotoModel;

/**
 * The photos selected in a preview.
 */
public class ImageSelectEvent {

    public ArrayList<PhotoModel> photoModels;

    public ImageSelectEvent(ArrayList<PhotoModel> photoModels) {
        this.photoModels = photoModels;
    }
}

package ak.event;

import java.util.List;

/**
 * The current list of image uris of a preview.
 */
public class ImageListEvent {

    private List<String> mListDatas;

    public ImageListEvent(List<String> listDatas) {
        this.mListDatas = listDatas;
    }

    public List<String> getmListDatas() {
        return mListDatas;
    }
}

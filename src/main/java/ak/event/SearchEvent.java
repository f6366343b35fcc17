package ak.event;

/**
 * Asks to search for searchKey; searchId tags the search.
 */
public class SearchEvent {

    public long searchId;
    public String searchKey;

    public SearchEvent(long searchId, String searchKey) {
        this.searchId = searchId;
        this.searchKey = searchKey;
    }
}

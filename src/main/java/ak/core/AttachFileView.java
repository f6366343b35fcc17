/*
 * Declares attachment browsing by user or by sending account, each with next-page loading. It also
 * covers selection, download on click, forwarding, deletion and moving selected messages into a
 * classify id.
 */
package ak.core;

import app.im.module.ChatMessage;

import java.util.HashMap;

public interface AttachFileView {
    void queryAttachFile(String user, int display);

    void loadNextPage();

    void destroy();

    void handleSelectAttachFile(int position);

    void loadAllSendAttach(String account);

    void loadAllNextPageSendAttach();

    void cancelQuery();

    void transmitAttachFile();

    void deleteAttachFile();

    void deleteAttach4CapacityManagement();

    void handleClickAttachFileToDownload(int position);

    void deleteLocal();

    /**
     * The selection comes as a HashMap of ChatMessage values keyed by String.
     */
    void moveItemsToClassify(long classifyId, HashMap<String, ChatMessage> currentlySelectedItems);
}

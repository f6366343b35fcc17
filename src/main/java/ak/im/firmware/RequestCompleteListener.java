/*
 * Callback that receives the results list from FirmwareInfoThread, posted through its Handler.
 */
package ak.im.firmware;

import java.util.List;

/**
 * Description：RequestCompleteListener<br>
 */

public interface RequestCompleteListener {

    public void onRequestComplete(List<RequestResults> results);

}

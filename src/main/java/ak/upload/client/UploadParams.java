package ak.upload.client;

import java.util.Map;

/**
 * Extra values of one upload: sent as form fields with the upload request.
 */
public class UploadParams {
    public Map<String, String> params;
}

/*
 * Decodes a reply buffer whose first byte is a status code: 0 means success, and any bytes after
 * it become the payload.
 */
package app.im.module;

import java.util.Arrays;

public class ResponseFrame {

    private boolean results = false;
    private byte[] responseData;

    public boolean isResults() {
        return this.results;
    }

    public void setResults(boolean results) {
        this.results = results;
    }

    public byte[] getResponseData() {
        return this.responseData;
    }

    public void setResponseData(byte[] responseData) {
        this.responseData = responseData;
    }

    public String toString() {
        return "ResponseFrame [results=" + this.results + ", responseData=" + Arrays.toString(this.responseData) + "]";
    }

    public static ResponseFrame parseResponseFrame(byte[] buffer) {
        ResponseFrame responseFrame = new ResponseFrame();

        // An empty buffer throws ArrayIndexOutOfBoundsException here; any nonzero first byte gives
        // results false and null data.
        if (buffer[0] == 0) {
            responseFrame.results = true;

            if (buffer.length > 1) {
                // E.g. {0, 5, 7} yields results true and data {5, 7}, while a lone {0} yields true
                // with data left null.
                byte[] responseData = new byte[buffer.length - 1];
                System.arraycopy(buffer, 1, responseData, 0, responseData.length);

                responseFrame.responseData = responseData;
            }

        } else {
            responseFrame.results = false;
        }

        return responseFrame;
    }

}

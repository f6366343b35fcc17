/*
 * Retrofit service that POSTs the given map as query parameters to fetch a QR code; the reply's
 * qr_code JSON field lands in QrCodeResponse.qrCode.
 */
package app.net;

import com.google.gson.annotations.SerializedName;

import io.reactivex.Observable;

import java.util.Map;

import retrofit2.http.POST;
import retrofit2.http.QueryMap;

public interface QrCodeApi {
    @POST("app/get_qr_code")
    Observable<QrCodeResponse> getQRCode(
            @QueryMap Map<String, String> paramMap
    );

    class QrCodeResponse {
        @SerializedName("qr_code")
        public String qrCode;
    }
}

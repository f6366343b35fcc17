/*
 * Builds and sends a GET request for firmware upgrade information to the configured app server and
 * parses the reply. The object is itself an HttpGet, so exec sets its own URI from the stored
 * parameters and executes itself. The parameter map starts with device_type Bluetooth and
 * serial_number all; module and current_version are sent only once they are set.
 */
package ak.im.firmware;

import app.im.sdk.manager.AppConfigManager;
import app.utils.Logger;

import java.net.URI;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Description：UpdateRequest<br>
 */

public class FirmwareRequest extends HttpGet{

    /**
     * HashMap iteration order sets the order of the query string, so that order is not fixed.
     */
    private Map<String,String> params = new HashMap<String,String>();

    public FirmwareRequest(){
        params.put("device_type", "Bluetooth");
        params.put("serial_number","all");
    }

    public String getDevice_type() {
        return params.get("device_type");
    }

    public void setDevice_type(String device_type) {
        params.put("device_type",device_type);
    }

    public String getModule() {
        return params.get("module");
    }

    public void setModule(String module) {
        params.put("module",module);
    }

    public String getCurrent_version() {
        return params.get("current_version");
    }

    public void setCurrent_version(String current_version) {
        params.put("current_version",current_version);
    }

    /**
     * @return 返回设备序列号
     */
    public String getSerial_number() {
        return params.get("serial_number");
    }


    public void setSerial_number(String serial_number) {
        params.put("serial_number",serial_number);
    }

    public RequestResults exec(){
            RequestResults results = null;
        HttpClient client = new DefaultHttpClient();
        StringBuffer urlParams = getRequestParameter(params,"UTF-8");
        try {
            String appSrvHost = AppConfigManager.getInstance().getServer().getAppSrvHost();
            // Without a configured host nothing is sent and null is returned; the finally block
            // still shuts the client down.
            if (appSrvHost == null || appSrvHost.isEmpty())
                return results;
            String url = String.format("http://%s/app/firmware/upgrade",appSrvHost);
            // With host %s and the default map this becomes
            // /app/firmware/upgrade?device_type=Bluetooth&serial_number=all on that host, with the
            // pairs in either order.
            setURI(new URI(url + urlParams.toString()));
            HttpResponse response = client.execute(this);
            // A non-200 status or any exception leaves results null, so callers must handle null.
            if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                String body = EntityUtils.toString(response.getEntity(),"UTF-8");
                Logger.i("UpdateRequest","req is " + body);
                results = RequestResults.parseJson(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            client.getConnectionManager().shutdown();
        }

        return results;
    }

    public static StringBuffer getRequestParameter(Map<String,String> params,String encode){
        // Appends each pair as key=encodedValue& and then removes the last character, so {a: "x
        // y"} yields "?a=x+y". An empty map removes the "?" itself and yields an empty buffer. A
        // null value makes URLEncoder throw; the exception is caught, and the buffer keeps its
        // trailing &.
        StringBuffer buffer = new StringBuffer("?");
        try {
            for(Map.Entry<String,String> entry : params.entrySet()){
                buffer.append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue(),encode)).append("&");
            }
            buffer.deleteCharAt(buffer.length() - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buffer;
    }

}

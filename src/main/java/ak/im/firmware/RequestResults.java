/*
 * Holds the parsed reply of a firmware upgrade query: a result code, a description, and update
 * details that are present only when the code is 0.
 */
package ak.im.firmware;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Description：RequestResults<br>
 */
public class RequestResults {

    private int resultCode;
    private String description;
    private UpdateInfo info;

    public int getResult_code() {
        return resultCode;
    }

    public void setResult_code(int result_code) {
        this.resultCode = result_code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public UpdateInfo getInfo() {
        return info;
    }

    public void setInfo(UpdateInfo info) {
        this.info = info;
    }

    @Override
    public String toString() {
        return "RequestResults [result_code=" + resultCode + ", description="
                + description + ", info=" + info + "]";
    }

    public static RequestResults parseJson(String json) throws JSONException {

        RequestResults results = new RequestResults();

        JSONTokener jsonParser = new JSONTokener(json);
        // The cast throws ClassCastException when the body's top value is not an object, for
        // instance an array.
        JSONObject obj = (JSONObject) jsonParser.nextValue();
        results.setResult_code(obj.getInt("result_code"));
        // info is read only for result code 0 and stays null otherwise, so callers must check the
        // code before using getInfo. result_code and description must exist, or a JSONException is
        // thrown.
        if(results.getResult_code() == 0)
            results.setInfo(UpdateInfo.parseJson(obj.getString("info")));
        results.setDescription(obj.getString("description"));
        return results;
    }
}

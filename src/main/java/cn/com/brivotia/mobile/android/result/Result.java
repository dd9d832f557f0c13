package cn.com.brivotia.mobile.android.result;

/**
 * The outcome of an SDK call: an id ("000000" for success, IExxxx for errors), a description and
 * optional data.
 */
public class Result {

    public interface ResultListener {
        void handleResult(Result result);
    }

    /**
     * Turns a server reply (a JSONObject) into a Result.
     */
    public interface ResultParser {
        Result parseResult(Object data);
    }

    private final String resultID;
    private final String resultDesc;
    private final String resultData;

    public Result(String id) {
        this(id, "");
    }

    public Result(String id, String desc) {
        this(id, desc, null);
    }

    public Result(String id, String desc, String data) {
        this.resultID = id;
        this.resultDesc = desc;
        this.resultData = data;
    }

    public String getResultID() {
        return resultID;
    }

    public String getResultDesc() {
        return resultDesc;
    }

    public String getResultData() {
        return resultData;
    }

    @Override
    public String toString() {
        return resultID + " " + resultDesc + (resultData == null ? "" : " " + resultData);
    }
}

/*
 * Sends HTTP requests with OkHttp and reads their JSON replies into maps. POSTs go through a queue
 * that keeps only one request in flight: addHttpRequestBean appends, processNextRequest sends the
 * head, and deleteCurrentRequestBean drops it once it finishes and starts the next. Each reply or
 * failure reaches a ResponseInterface with the caller's tag, or with NETWORK_TIMEOUT_TAG on
 * failure. Static helpers read fields from maps that jsonToMap builds, whose values stay Gson
 * JsonElements.
 */
package com.milenor.www.mysafe.commonUtils;

import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpUtils {

    public static final String GetAppSecretPass = "YOUR_APP_SECRET_PASS";

    //服务器地址，可用系统属性 mysafe.server 指向替身服务器
    public static final String HTTP_URL = System.getProperty("mysafe.server", "http://www.vendor.example/mithrilsafe/");
    //微信接口地址，可用系统属性 mysafe.weixin 指向替身服务器
    public static final String WEIXIN_URL = System.getProperty("mysafe.weixin", "https://api.weixin.qq.com/");

    /**
     * Built once in the private constructor with a 20 s connect timeout and a 60 s read timeout,
     * and shared by all requests.
     */
    private OkHttpClient httpClient = null;

    private static HttpUtils instance;


    public static final String NETWORK_TIMEOUT_TAG = "netTimeout";
    public static final String NETWORK_TIMEOUT_STRING = "网络连接错误";
    public static final MediaType HEADER_JSON = MediaType.parse("application/json; charset=utf-8");
    public static final String MESSAGE_KEY = "message";
    public static final String ERRORCODE_KEY = "errorcode";
    public static final String TOKEN_NAME = "token";

    /**
     * Sent as the "token" header on every queued POST. It is empty until setMyToken is called.
     */
    private String myToken = "";


    /**
     * These four fields hold the request now being sent. postHttp overwrites them each time, so
     * they stay correct only because one POST is in flight at a time.
     */
    private String postRequestTag;
    private String bodyStr;
    private String commandStr;

    /**
     * Counts re-sends of the current POST. postAsynHttp resets it to zero.
     */
    private int serversLoadTimes;
    private ResponseInterface responseCallback;

    private List<HttpRequestBean> httpRequestBeanList = new ArrayList<>();
    private HttpRequestBean currentRequestBean = null;

    private HttpUtils() {
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
    }

    public String getMyToken() {
        return myToken;
    }

    public void setMyToken(String myToken) {
        this.myToken = myToken;
    }

    /**
     * Creates the single instance on first use, so all callers share one client, one token and one
     * queue.
     */
    public static HttpUtils getInstance() {
        if (instance == null) {
            instance = new HttpUtils();
        }
        return instance;

    }

    /**
     * Sends a GET outside the queue and without the token header. The callback runs on an OkHttp
     * thread, and an empty body is reported as a network error.
     */
    public void getHttpResponse(final ResponseInterface iResponseBody, final String requestTag, String url) {
        Request request = new Request.Builder()
                .get()
                .url(url)
                .build();

        //异步请求
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                iResponseBody.getBody("", NETWORK_TIMEOUT_TAG);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                Log.d(requestTag, body);

                if (!body.isEmpty()) {
                    iResponseBody.getBody(body, requestTag);
                } else {
                    iResponseBody.getBody("", NETWORK_TIMEOUT_TAG);
                }
            }

        });
    }

    /**
     * A null map counts as invalid. Otherwise the token is invalid if message is "invalid token"
     * or errorcode is "2"; for example {"errorcode":2} gives "2" and a toast is shown.
     */
    public static boolean checkTokenInvalid(HashMap<String,Object> map) {
        if (map == null) {
            return true;
        }

        boolean result = false;

        if (getStrFromMap(map, MESSAGE_KEY).equals("invalid token") || getStrFromMap(map, ERRORCODE_KEY).equals("2")){
            result = true;
        }

        if (result) {
            Toast.makeText(MyApplication.getContext(), "您的帐号在别处登录了，请退出重新登录", Toast.LENGTH_SHORT).show();
        }

        return result;
    }

    /**
     * The request waits in the list until it is the head. If nothing is in flight, the call below
     * sends it at once.
     */
    public synchronized void addHttpRequestBean(ResponseInterface iResponseInterface, String postRequestTag, String bodyStr, String commandStr) {
        HttpRequestBean httpRequestBean = new HttpRequestBean();
        httpRequestBean.setHttpCallback(iResponseInterface);
        httpRequestBean.setPostRequestTag(postRequestTag);
        httpRequestBean.setBodyStr(bodyStr);
        httpRequestBean.setCommandStr(commandStr);

        httpRequestBeanList.add(httpRequestBean);
        processNextRequest();
    }

    /**
     * Returns while a request is current, so callers may call it at any time without starting a
     * second POST.
     */
    private synchronized void processNextRequest() {
        if (currentRequestBean != null) {
            return;
        }

        if (httpRequestBeanList.size() == 0) {
            return;
        }

        // The head stays in the list while it is sent and is removed only in
        // deleteCurrentRequestBean.
        currentRequestBean = httpRequestBeanList.get(0);
        postHttp(currentRequestBean.getHttpCallback(), currentRequestBean.getPostRequestTag(), currentRequestBean.getBodyStr(), currentRequestBean.getCommandStr());
    }

    /**
     * Ends the current request and chains on to the next one, so the queue drains one request per
     * finished call.
     */
    private synchronized void deleteCurrentRequestBean() {
        if (httpRequestBeanList.size() == 0) {
            return;
        }

        if (httpRequestBeanList.contains(currentRequestBean)) {
            httpRequestBeanList.remove(currentRequestBean);
        }

        currentRequestBean = null;
        processNextRequest();
    }

    private void postHttp(ResponseInterface iResponseInterface, String postRequestTag, String bodyStr, String commandStr) {
        this.postRequestTag = postRequestTag;
        this.bodyStr = bodyStr;
        this.commandStr = commandStr;
        this.responseCallback = iResponseInterface;
        postAsynHttp();
    }

    private void postAsynHttp() {
        serversLoadTimes = 0;

        // The body is sent as UTF-8 JSON to HTTP_URL followed by the command path, with the shared
        // token header.
        final RequestBody body = RequestBody.create(HEADER_JSON, bodyStr);
        final String urlCommand = HTTP_URL + commandStr;
        Request request = new Request.Builder()
                .url(urlCommand)
                .header(TOKEN_NAME, myToken)
                .post(body)
                .build();

        //异步请求
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                //最多重试3次
                if (serversLoadTimes < 3) {
                    serversLoadTimes++;
                    httpClient.newCall(call.request()).enqueue(this);
                } else {
                    try {
                        if (responseCallback != null) {
                            responseCallback.getBody("", NETWORK_TIMEOUT_TAG);
                        }
                    } finally {
                        // Inside finally so the queue still moves on if the caller's callback
                        // throws.
                        deleteCurrentRequestBean();
                    }
                }
                // Returns at once while a request is still current, as during a re-send.
                processNextRequest();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String responseStr = response.body().string();
                    Log.d(postRequestTag, responseStr);

                    boolean isJsonFormat = true;

                    // Used only as a format check. Text that is not a JSON object, such as an
                    // array or HTML, throws here.
                    try {
                        jsonToMap(responseStr);
                    } catch (Exception e) {
                        isJsonFormat = false;
                    }

                    // The empty check is needed because Gson returns null for empty input instead
                    // of throwing.
                    if (isJsonFormat && !responseStr.isEmpty()) {
                        if (responseCallback != null) {
                            responseCallback.getBody(responseStr, postRequestTag);
                        }
                    } else if (responseCallback != null) {
                        responseCallback.getBody("", NETWORK_TIMEOUT_TAG);
                    }
                } finally {
                    // Always removes the request and starts the next one, even if reading the body
                    // or the callback throws.
                    deleteCurrentRequestBean();
                }
            }
        });
    }

    /**
     * Values are JsonElements, so a JSON string's toString keeps its quotes. "\"abc\"" becomes
     * abc, and JSON null, whose text is "null", becomes "".
     */
    public static String getStrFromMap(HashMap<String, Object> map, String key) {
        String result = (map.get(key) == null ? "" : map.get(key).toString().replace("\"", ""));
        result = (result.equals("null") ? "" : result);
        return result;
    }

    /**
     * Missing, empty or null values give 0, and text such as 3.5 gives 3.5.
     */
    public static double getDoubleFromMapToDouble(HashMap<String, Object> map, String key) {
        String valueStr = (map.get(key) == null ? "0" : map.get(key).toString());
        valueStr = (valueStr.isEmpty() ? "0" : valueStr);
        valueStr = (valueStr.equals("null") ? "0" : valueStr);
        return Double.parseDouble(valueStr);
    }

    /**
     * The value must be epoch milliseconds. It is formatted in the device's time zone, so 86400000
     * gives 1970-01-02 00:00 under UTC. A missing key gives "", and JSON null also gives "".
     */
    public static String getDateFromMap(HashMap<String, Object> map, String key) {
        String dateStr = "";
        if (map.containsKey(key)) {
            dateStr = map.get(key).toString().replace("\"", "");
            if (dateStr.equals("null")) {
                return "";
            }
            long timeMillis = Long.parseLong(dateStr);
            Date date = new Date(timeMillis);
            dateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
        }
        return dateStr;
    }


    //使用Gson的JsonDeserializer来实现嵌套Map的反序列化
    public static HashMap<String, Object> jsonToMap(String json) {
        Gson gson = new GsonBuilder().registerTypeAdapter(
                new TypeToken<HashMap<String, Object>>() {
                }.getType(),

                new JsonDeserializer<HashMap<String, Object>>() {
                    @Override
                    public HashMap<String, Object> deserialize(JsonElement json, Type typeOfT,
                                                               JsonDeserializationContext context) throws JsonParseException {

                        HashMap<String, Object> treeMap = new HashMap<>();
                        JsonObject jsonObject = json.getAsJsonObject();

                        Set<Map.Entry<String, JsonElement>> entrySet = jsonObject.entrySet();
                        for (Map.Entry<String, JsonElement> entry : entrySet) {
                            treeMap.put(entry.getKey(), entry.getValue());
                        }
                        return treeMap;
                    }
                }).create();

        return gson.fromJson(json,
                new TypeToken<HashMap<String, Object>>() {
                }.getType());
    }

    /**
     * An empty data array gives null rather than an empty JsonArray.
     */
    public static JsonArray getMapArrayData(HashMap<String, Object> map){
        if (map.get("data").toString().equals("[]")){
            return null;
        }
        return (JsonArray) map.get("data");
    }

    /**
     * 获取指定key值中map内容
     *
     * @param map
     * @param key
     * @return
     */
    public static HashMap<String, Object> getMapInMap(HashMap<String, Object> map, String key) {

        // A JsonObject's toString is its JSON text, so it can be parsed again into a map.
        String jsonStr = map.get(key).toString();
        if (jsonStr.isEmpty()) {
            return null;
        }
        return HttpUtils.jsonToMap(jsonStr);
    }

    /**
     * 获取data中的map
     * @param map
     * @return
     */
    public static HashMap<String, Object> getMapData(HashMap<String, Object> map){
        return getMapInMap(map, "data");
    }

    /**
     * 获取指定key值的数组
     *
     * @param map
     * @param key
     * @return
     */
    public static JsonArray getArrayInMap(HashMap<String, Object> map, String key) {

        // The cast holds only when the value is a JSON array, because jsonToMap keeps values as
        // JsonElements.
        return (JsonArray) map.get(key);
    }


    /**
     * 计算MD5摘要
     */
    public static String md5(String value) {
        // Null or empty input gives "" rather than the digest of an empty string.
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // The string is encoded with the platform default charset before hashing.
            byte[] digest = md5.digest(value.getBytes());
            StringBuilder str = new StringBuilder();
            for (byte b : digest) {
                // Masking maps the signed byte to 0 to 255, and single digits are padded, so 0x0A
                // becomes "0a" and the result is always 32 hex characters.
                String hexString = Integer.toHexString(b & 0xFF);
                if (hexString.length() == 1) {
                    hexString = "0" + hexString;
                }
                str.append(hexString);
            }
            return str.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Called on an OkHttp background thread with either the raw reply text and its tag, or "" and
     * NETWORK_TIMEOUT_TAG.
     */
    public interface ResponseInterface {
        void getBody(String receiveStr, String tag);
    }

}

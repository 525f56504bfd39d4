/*
 * Wraps a JSON web service over HTTP. Each call builds a request from a WebServiceDB path,
 * sometimes with values appended as path segments, and sends it with a fresh Apache HttpClient. A
 * status-200 reply is turned into a boolean, string, map or domain object. Request bodies are
 * JSONObjects, most of them wrapped under one named key. The instance methods read the reply
 * through FileUtil.retrieveInputStream and usually hand it to a JSONUtil parser; they print
 * transport and JSON errors and return a default instead of throwing. The static connect path
 * instead lets execution errors reach the caller and leaves parsing to a JSONHandler.
 */
package com.ralrero.practice.util;

import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

import com.ralrero.practice.db.CommonDBO;
import com.ralrero.practice.db.WebServiceDB;
import com.ralrero.practice.domain.AddWeekPara;
import com.ralrero.practice.domain.CommentInfo;
import com.ralrero.practice.domain.HttpResult;
import com.ralrero.practice.domain.JSONHandler;
import com.ralrero.practice.domain.StuNoteInfo;
import com.ralrero.practice.domain.UserInfo;
import com.ralrero.practice.ui.NetViewCache;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declares no fields, so an instance carries no state between calls and any instance can serve any
 * method. Every call blocks its thread until the server answers or a 20-second timeout fires, so
 * calls run on a worker thread rather than the Android UI thread.
 */
public class Accent {

    /**
     * Only chooses the branch inside connect. POST sends a JSON body; any other value issues a
     * plain GET with no body.
     */
    public enum HttpMethod {

        GET, POST
    }

    /**
     * 拼接请求URL
     *
     * @return 返回请求的URL地址
     */
    public static String compHttpURL(String ip, String port, String serv, String... params) {
        StringBuffer buf = new StringBuffer("");
        buf.append(ip).append(port).append("/").append(serv).append("/");
        for (String param : params) {
            buf.append(param);
            buf.append("/");
        }
        return buf.substring(0, buf.length() - 1);
    }

    /**
     * Issues a GET with no body. Passing null for the parameter name and the map is harmless,
     * because the GET branch of connect never reads them.
     */
    public static HttpResult get(String url, JSONHandler jsonHandler)
            throws IOException, JSONException {
        return connect(url, null, null, HttpMethod.GET, jsonHandler);
    }

    /**
     * When paramName is not null it becomes the outer key wrapping the map, as in
     * {"paramName":{...}}. When it is null, the map's JSON object is sent bare. Execution errors
     * reach the caller, as in connect.
     */
    public static HttpResult post(String url, String paramName, Map<String, String> postParams,
                                  JSONHandler jsonHandler) throws IOException, JSONException {
        return connect(url, paramName, postParams, HttpMethod.POST, jsonHandler);
    }

    /**
     * There are two error regimes. Errors while building the JSON or executing the request are
     * thrown to the caller. Anything that fails after a response arrives is printed and turned
     * into null: reading the stream, parsing the body, or an exception inside the handler. A
     * non-200 status also yields null, so null alone does not tell a server refusal from a
     * malformed body.
     */
    public static HttpResult connect(String url, String param, Map<String, String> params,
                                     HttpMethod method, JSONHandler jsonHandler) throws IOException, JSONException {

        // A new client is created for every call, so no pooled connections or cookies carry over
        // from one request to the next, and each request pays its own connection setup.
        HttpClient httpClient = new DefaultHttpClient(setTimeOut());
        HttpResponse response;
        // Compares enum constants. Any method other than POST, including a future constant added
        // to HttpMethod, takes the GET branch.
        if (method.equals(HttpMethod.POST)) {
            JSONObject paramsJson = new JSONObject();
            if (params != null) {
                // Every value in the map is a String, so the JSON carries only string members. A
                // null map leaves an empty object {}, which is then sent as is or wrapped.
                for (String key : params.keySet()) {
                    paramsJson.put(key, params.get(key));
                }
            }
            if (param != null) {
                // With param "loginData" and the map {UserID: "u"}, the body becomes
                // {"loginData":{"UserID":"u"}}. The wrapper holds a single key whose value is the
                // whole map object.
                JSONObject wrapper = new JSONObject();
                wrapper.put(param, paramsJson);
                HttpPost httpPost = Method.post(url);
                // The entity is encoded as UTF-8, so non-ASCII text such as Chinese names goes out
                // as multi-byte sequences rather than being replaced.
                HttpEntity entity = new StringEntity(wrapper.toString(), "UTF-8");
                System.out.println(wrapper.toString());
                httpPost.setEntity(entity);
                response = httpClient.execute(httpPost);
            } else {
                HttpPost httpPost = Method.post(url);
                // This is the same send as the wrapped branch, but the map object itself is the
                // top-level body, for example {"UserID":"u"}.
                HttpEntity entity = new StringEntity(paramsJson.toString(), "UTF-8");
                System.out.println(paramsJson.toString());
                httpPost.setEntity(entity);
                response = httpClient.execute(httpPost);
            }
        } else {
            // No entity is attached. Data for a GET has to be carried in the URL, for instance by
            // building it with compHttpURL.
            HttpGet httpGet = Method.get(url);
            response = httpClient.execute(httpGet);
        }

        try {
            // Only status 200 is read. Any other status, 201 and 204 included, skips the body and
            // falls through to the final null.
            if (null != response && response.getStatusLine().getStatusCode() == 200) {
                HttpEntity httpEntity = response.getEntity();

                // getContentLength returns -1 when the server sends no Content-Length header, for
                // example with chunked transfer; the buffer then falls back to 10000 characters.
                // The length only sizes the buffer, because the loop below reads until end of
                // stream either way.
                int length = (int) httpEntity.getContentLength();
                if (length < 0) {
                    length = 10000;
                }

                StringBuffer stringBuffer = new StringBuffer(length);

                // The bytes are decoded as UTF-8 whatever charset the response headers declare, so
                // the server is expected to reply in UTF-8.
                InputStreamReader inputStreamReader = new InputStreamReader(
                        httpEntity.getContent(), HTTP.UTF_8);
                char[] buffer = new char[length];
                int count;
                // Each read asks for at most length-1 characters, and the loop ends at end of
                // stream, where read returns -1. With a declared length of 5000, each pass fills
                // up to 4999 characters, so a 5000-character body takes at least two passes.
                while ((count = inputStreamReader.read(buffer, 0, length - 1)) > 0) {
                    stringBuffer.append(buffer, 0, count);
                }

                // The whole body must be a single JSON object. A top-level array or plain text
                // raises JSONException here, and the catch below turns that into null. How the
                // fields map into the HttpResult is left entirely to the handler.
                return jsonHandler.jsonToResult(new JSONObject(stringBuffer.toString()));
            }
        } catch (Exception e) {
            // Catches every exception type, runtime ones included, so the handler's own failures
            // also end as a printed trace and a null result rather than a crash.
            e.printStackTrace();
            return null;
        }
        return null;
    }

    /**
     * Every request in this class uses these settings. Establishing the TCP connection may take at
     * most 20000 ms. A timeout surfaces as a subclass of IOException, which most methods here
     * catch and the static ones throw.
     */
    private static HttpParams setTimeOut() {
        HttpParams httpPara = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpPara, 20000);
        // A server that stalls after connecting ends the read, as it ends the connect.
        HttpConnectionParams.setSoTimeout(httpPara, 20000);
        return httpPara;
    }

    /**
     * 用户登陆
     */
    public UserInfo Login(String userName, String passWord) throws IOException, LoginStatusException {
        // Sends {"loginData":{"UserID":userName,"PassWord":passWord}}. Unlike the other instance
        // methods, it lets an IOException from execute, timeouts included, reach the caller. Only
        // a JSONException while building the body is caught; response then stays null and the
        // method returns null.
        HttpResponse response = null;
        DefaultHttpClient httpClient = new DefaultHttpClient(setTimeOut());
        String path = WebServiceDB.WebSerLogin;
        HttpPost httpPost = Method.post(path);
        try {
            JSONObject json = new JSONObject();
            // The key names UserID and PassWord must match what the server reads exactly, since
            // JSON keys are case-sensitive.
            json.put("UserID", userName);
            json.put("PassWord", passWord);

            JSONObject wrapper = new JSONObject();
            wrapper.put("loginData", json);
            HttpEntity entity = new StringEntity(wrapper.toString(), HTTP.UTF_8);
            httpPost.setEntity(entity);
            response = httpClient.execute(httpPost);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // On 200 the body goes to JSONUtil.getCheckInData, and whatever UserInfo it builds is
        // returned unchanged, possibly null.
        if (null != response && response.getStatusLine().getStatusCode() == 200) {
            try {
                HttpEntity responseEntity = response.getEntity();
                String body = FileUtil.retrieveInputStream(responseEntity);
                UserInfo info = JSONUtil.getCheckInData(body);

                return info;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else if (null != response) {
            // Every non-200 status throws, so a caller sees one of three outcomes: a UserInfo
            // (possibly null); null when the request was never sent; or a LoginStatusException
            // whose text names the status. Codes 400, 404, 500 and 504 get their own messages. Any
            // other code, 401 or 503 for instance, gets the generic one.
            Log.e("Accent-Login", "Status:"
                    + response.getStatusLine().getStatusCode());
            switch (response.getStatusLine().getStatusCode()) {
                case 400:
                    throw new LoginStatusException("提交的请求不合法(400)");

                case 404:
                    throw new LoginStatusException("请求失败，资源查找不到(404)");

                case 500:
                    throw new LoginStatusException("服务器运行错误(500)");

                case 504:
                    throw new LoginStatusException("网关连接超时(504)");

                default:
                    throw new LoginStatusException("服务器无响应");
            }
        }

        // Reached when building the JSON failed, or when reading the 200 body raised
        // ParseException.
        return null;
    }

    /**
     * 登出
     */
    public boolean userLogOut(String userName) {
        // Starts as false and flips only on an explicit yes from the server. Every failure,
        // whether transport, status or JSON, therefore reports that the logout did not happen.
        boolean isLogout = false;

        DefaultHttpClient httpClient = new DefaultHttpClient(setTimeOut());
        // userName is appended raw to the path without escaping. It must already be URL-safe,
        // since a space or '/' in it would change the request.
        String path = WebServiceDB.WebSerLogOut + userName;
        HttpGet get = Method.get(path);
        try {
            HttpResponse response = httpClient.execute(get);
            if (null != response
                    && response.getStatusLine().getStatusCode() == 200) {
                HttpEntity responseEntity = response.getEntity();
                String body = FileUtil.retrieveInputStream(responseEntity);
                System.out.println("Accent-logOut:" + body);
                JSONObject object = new JSONObject(body);
                // Boolean.parseBoolean accepts "true" in any letter case and treats every other
                // string as false, "1" and "yes" included. The trim keeps surrounding whitespace
                // from turning a true into false.
                String str = object.getString("LoginOutResult").trim();
                boolean c = Boolean.parseBoolean(str);
                if (c) {
                    isLogout = true;
                }
            } else if (null != response) {
                Log.e("Accent UserLogOut:", "Status: "
                        + response.getStatusLine().getStatusCode());
            }
        } catch (ConnectTimeoutException e) {
            // The narrower ConnectTimeoutException and ClientProtocolException clauses must stay
            // above the IOException clause. Both are IOExceptions, so below it they would be
            // unreachable and fail to compile.
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return isLogout;
    }

    /**
     * 重置密码
     */
    public boolean resetPassWord(String phone, String password) {
        // Stays false unless the server's nested flag reads true. That covers a failed send, a
        // non-200 status and a malformed reply.
        boolean isEnable = false;
        HttpResponse response = null;
        DefaultHttpClient httpClient = new DefaultHttpClient(setTimeOut());
        // The password is escaped as one path segment, so that a space or '#' in it reaches the server.
        String path = WebServiceDB.WebSerForgetPassWord + phone + "/" + Uri.encode(password);
        // The PUT carries no entity, so phone and password travel only in the path. Unlike the
        // password, the phone number goes in unescaped.
        HttpPut httpPut = Method.put(path);
        try {
            response = httpClient.execute(httpPut);
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (null != response
                && response.getStatusLine().getStatusCode() == 200) {
            HttpEntity httpEntity = response.getEntity();
            String data = FileUtil.retrieveInputStream(httpEntity);
            System.out.println("Accent-forgetPassWord:" + data);
            try {
                JSONObject json = new JSONObject(data);
                // The answer is nested: success needs {"ForgetPassWordResult":{"IsLogin":"true"}}.
                // A missing object or key raises JSONException, which leaves the result false.
                String value = json.getJSONObject("ForgetPassWordResult")
                        .getString("IsLogin").trim();
                if (Boolean.parseBoolean(value)) {
                    isEnable = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (null != response) {
            System.out.println("Accent-forgetPassWord-status:"
                    + response.getStatusLine().getStatusCode());
        }
        return isEnable;
    }

    /**
     * 发送短信
     */
    public HashMap<String, String> sendPhoneNumber(String number, String flag) {
        // Returned even when the call fails, so callers get an empty map rather than null. On
        // success it holds exactly the keys message, result and isCheck.
        HashMap<String, String> messageBack = new HashMap<String, String>(2);

        DefaultHttpClient httpClient = new DefaultHttpClient(setTimeOut());
        // number and flag become two path segments after the base path, and neither is escaped.
        String path = WebServiceDB.WebSerSendPhoneNumber + number + "/" + flag;
        HttpGet httpGet = Method.get(path);
        try {
            HttpResponse response = httpClient.execute(httpGet);
            if (null != response
                    && response.getStatusLine().getStatusCode() == 200) {
                HttpEntity responseEntity = response.getEntity();
                String body = FileUtil.retrieveInputStream(responseEntity);
                System.out.println("Accent-SendPhoneNumber:" + body);
                JSONObject jo = new JSONObject(body);
                JSONObject joo = jo.getJSONObject("SendPhoneNumberResult");
                String message = joo.getString("Message").trim();

                // Only isCheck is lowercased, so "True" from the server is stored as "true".
                // message and result keep the server's case apart from trimming.
                String isCheck = joo.getString("isCheckUp").trim().toLowerCase();

                String result = joo.getString("Result").trim();

                // The puts run only after all three getString calls succeed. A missing key
                // therefore leaves the map empty rather than partly filled.
                messageBack.put("message", message);
                messageBack.put("result", result);
                messageBack.put("isCheck", isCheck);
            } else if (null != response) {
                Log.e("Accent sendPhone:", "Status: "
                        + response.getStatusLine().getStatusCode());
            }
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return messageBack;
    }

    /**
     * 验证码效验
     */
    public HashMap<String, String> checkUpActivated(String phone, String Unumber) {
        // Stays null on every failure. That includes a null body from JSONUtil.regCheckToJSON, in
        // which case no request is sent at all.
        HashMap<String, String> backData = null;
        HttpResponse response = null;
        DefaultHttpClient httpClient = new DefaultHttpClient(setTimeOut());
        String path = WebServiceDB.WebSerCheckUpActivated;
        HttpPost httpPost = Method.post(path);
        // JSONUtil.regCheckToJSON decides the body layout. A null return is treated as a JSON
        // build failure and only logged at info level.
        String strEntity = JSONUtil.regCheckToJSON(phone, Unumber);
        if (strEntity == null) {
            Log.i("Accent-checkUp:", "JSONException");
        } else {
            try {
                HttpEntity entity = new StringEntity(strEntity, HTTP.UTF_8);
                httpPost.setEntity(entity);
                response = httpClient.execute(httpPost);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ConnectTimeoutException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // This check sits inside the else branch, so it runs only when a body was actually
            // built. The response can still be null if execute threw.
            if (null != response
                    && response.getStatusLine().getStatusCode() == 200) {
                try {
                    HttpEntity responseEntity = response.getEntity();
                    String body = FileUtil.retrieveInputStream(responseEntity);
                    // The map comes straight from JSONUtil.getCheckRegData. Its keys are chosen by
                    // that parser, and it may itself be null.
                    backData = JSONUtil.getCheckRegData(body);

                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else if (null != response) {
                Log.e("Accent-checkUp", "Status:"
                        + response.getStatusLine().getStatusCode());
            }
        }
        return backData;
    }

    /**
     * 激活手机并设置密码
     */
    public UserInfo Activated(String phone, String password) {
        // Posts {"activated":{"PassWord":password,"Phone":phone}}. Returns the UserInfo that
        // JSONUtil.getRegistData builds from a 200 body, or null when the send fails or the status
        // differs.
        UserInfo activated = null;
        HttpResponse response = null;
        DefaultHttpClient httpClient = new DefaultHttpClient(setTimeOut());
        String path = WebServiceDB.WebSerActivated;
        HttpPost httpPost = Method.post(path);
        try {
            JSONObject json = new JSONObject();
            json.put("PassWord", password);
            json.put("Phone", phone);
            JSONObject wrapper = new JSONObject();
            wrapper.put("activated", json);
            // Only the phone is printed, not the full body.
            System.out.println("Accent-Activated Phone:" + phone);
            HttpEntity entity = new StringEntity(wrapper.toString(), HTTP.UTF_8);
            httpPost.setEntity(entity);
            response = httpClient.execute(httpPost);
        } catch (JSONException e1) {
            e1.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (null != response
                && response.getStatusLine().getStatusCode() == 200) {
            HttpEntity responseEntity = response.getEntity();
            String body = FileUtil.retrieveInputStream(responseEntity);
            activated = JSONUtil.getRegistData(body);
        } else if (null != response) {
            Log.e("Accent-regist:", "Status:"
                    + response.getStatusLine().getStatusCode());
        }

        return activated;
    }

    /**
     * 注册手机号码-设置手机号码
     */
    public boolean setPhone(String userName, String phone) {
        boolean isSetPhone = false;
        HttpResponse response = null;
        // userName and phone are sent twice: as two unescaped path segments, and again in a flat
        // JSON body {"userName":...,"phone":...} with no wrapper key.
        String path = WebServiceDB.WebSerSetPhone + userName + "/" + phone;
        DefaultHttpClient httpClient = new DefaultHttpClient(setTimeOut());
        HttpPut httpPut = Method.put(path);
        try {
            JSONObject json = new JSONObject();
            json.put("userName", userName);
            json.put("phone", phone);
            System.out.println("Accent-setPhone Json:" + json);
            HttpEntity entity = new StringEntity(json.toString(), HTTP.UTF_8);
            httpPut.setEntity(entity);
            response = httpClient.execute(httpPut);
        } catch (ClientProtocolException e1) {
            e1.printStackTrace();
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        if (null != response
                && response.getStatusLine().getStatusCode() == 200) {
            try {
                HttpEntity responseEntity = response.getEntity();
                String body = FileUtil.retrieveInputStream(responseEntity);
                System.out.println("Accent-setPhone" + body);
                JSONObject jo = new JSONObject(body);
                // Success needs a top-level SetPhoneResult that reads "true" in any case.
                // Android's org.json getString coerces a JSON boolean true into "true", so either
                // form passes.
                String str = jo.getString("SetPhoneResult").trim();
                boolean c = Boolean.parseBoolean(str);
                if (c) {
                    isSetPhone = true;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (null != response) {
            Log.e("Accent-sendPhone:", "Status: "
                    + response.getStatusLine().getStatusCode());
        }
        return isSetPhone;
    }

    /**
     * 获得学校列表
     */
    public boolean getSchoolList() {
        // Takes no input and only reports whether JSONUtil.getSchools accepted the reply. The
        // school list itself is not returned from here.
        boolean success = false;
        DefaultHttpClient httpClient = new DefaultHttpClient(setTimeOut());
        // The request is a bare GET of a fixed path with no parameters, so every caller gets the
        // same reply.
        String path = WebServiceDB.WebSerUniversity;
        HttpGet get = Method.get(path);

        HttpResponse response = null;
        try {
            response = httpClient.execute(get);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (null != response
                && response.getStatusLine().getStatusCode() == 200) {
            HttpEntity responseEntity = response.getEntity();
            String body = FileUtil.retrieveInputStream(responseEntity);
            success = JSONUtil.getSchools(body);
        } else if (null != response) {
            Log.e("Accent GetSchool:", "Status: "
                    + response.getStatusLine().getStatusCode());
        }
        return success;
    }

    /**
     * 发送当前位置信息
     */
    public boolean sendMyLocation(String userId, String location,
                                  String address) {
        // Sends {"userPosition":{"UserID","Position","Address"}} by PUT. location and address are
        // forwarded as given, without any check of their format.
        boolean isSendLocation = false;
        HttpResponse response = null;
        try {
            DefaultHttpClient httpClient = new DefaultHttpClient(setTimeOut());
            String path = WebServiceDB.WebSerSendLocation;
            HttpPut httpPut = Method.put(path);
            JSONObject jo = new JSONObject();
            jo.put("UserID", userId);
            jo.put("Position", location);
            jo.put("Address", address);
            JSONObject wrapper = new JSONObject();
            wrapper.put("userPosition", jo);
            HttpEntity entity = new StringEntity(wrapper.toString(), HTTP.UTF_8);
            httpPut.setEntity(entity);
            response = httpClient.execute(httpPut);
        } catch (JSONException e1) {
            e1.printStackTrace();
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (null != response && response.getStatusLine().getStatusCode() == 200) {
            try {
                HttpEntity responseEntity = response.getEntity();
                String body = FileUtil.retrieveInputStream(responseEntity);
                System.out.println(body);
                JSONObject json = new JSONObject(body);
                // The reply key is SetPositionResult. Success requires its value to read "true"
                // after trimming, in any letter case.
                String str = json.getString("SetPositionResult").trim();
                boolean c = Boolean.parseBoolean(str);
                if (c) {
                    isSendLocation = true;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (null != response) {
            Log.e("Accent-sendMyLocation:", "Status: "
                    + response.getStatusLine().getStatusCode());
        }
        return isSendLocation;
    }

    /**
     * set sex(性别)
     */
    public boolean setSex(String userName, String sex) {
        boolean isSetSex = false;
        HttpResponse response = null;
        try {
            DefaultHttpClient httpClient = new DefaultHttpClient(setTimeOut());
            // As in setPhone, the values go both in the path and in a flat, unwrapped JSON body.
            // sex is appended unescaped, so a value with '/' or spaces alters the path.
            String path = WebServiceDB.WebSerSetSex + userName + "/" + sex;
            HttpPut httpPut = Method.put(path);
            JSONObject jo = new JSONObject();
            jo.put("userName", userName);
            jo.put("sex", sex);
            HttpEntity entity = new StringEntity(jo.toString(), HTTP.UTF_8);
            httpPut.setEntity(entity);
            response = httpClient.execute(httpPut);
        } catch (JSONException e1) {
            e1.printStackTrace();
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (null != response && response.getStatusLine().getStatusCode() == 200) {
            try {
                HttpEntity responseEntity = response.getEntity();
                String body = FileUtil.retrieveInputStream(responseEntity);
                System.out.println("Accent-setSex" + body);
                JSONObject json = new JSONObject(body);
                String str = json.getString("SetSexResult").trim();
                boolean c = Boolean.parseBoolean(str);
                if (c) {
                    isSetSex = true;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (null != response) {
            Log.e("Accent-setSex:", "Status: "
                    + response.getStatusLine().getStatusCode());
        }
        return isSetSex;
    }

    /**
     * set autograph(签名)
     */
    public boolean setAutograph(String userName, String autograph) {
        boolean isSetAuto = false;
        HttpResponse response = null;
        try {
            DefaultHttpClient httpClient = new DefaultHttpClient(setTimeOut());
            // Unlike setSex, nothing is appended to the path. The signature text travels only in
            // the UTF-8 body under userAutograph, so any characters, line breaks and non-ASCII
            // included, reach the server intact.
            String path = WebServiceDB.WebSerSetAutograph;
            HttpPut httpPut = Method.put(path);
            JSONObject jo = new JSONObject();
            jo.put("UserID", userName);
            jo.put("Autograph", autograph);
            JSONObject wrapper = new JSONObject();
            wrapper.put("userAutograph", jo);
            System.out.println("Accent-setAutoG: " + wrapper);
            HttpEntity entity = new StringEntity(wrapper.toString(), HTTP.UTF_8);
            httpPut.setEntity(entity);
            response = httpClient.execute(httpPut);
        } catch (JSONException e1) {
            e1.printStackTrace();
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (null != response && response.getStatusLine().getStatusCode() == 200) {
            try {
                HttpEntity responseEntity = response.getEntity();
                String body = FileUtil.retrieveInputStream(responseEntity);
                System.out.println(body);
                JSONObject json = new JSONObject(body);
                // Success needs SetAutographResult to read "true" after trimming, in any letter
                // case.
                String str = json.getString("SetAutographResult").trim();
                boolean c = Boolean.parseBoolean(str);
                if (c) {
                    isSetAuto = true;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (null != response) {
            Log.e("Accent-setAutoG:", "Status: "
                    + response.getStatusLine().getStatusCode());
        }
        return isSetAuto;
    }

    /**
     * add weekly(周记日志)
     */
    public HashMap<String, String> AddWeekly(AddWeekPara para) {
        // Null on any failure: a JSON build error in JSONUtil.addWeeklyJson (no request is sent
        // then), a transport error, a non-200 status, or a reply that JSONUtil.getAddWeeklyData
        // cannot turn into a map.
        HashMap<String, String> addWeeklyData = null;
        HttpResponse response = null;
        try {
            DefaultHttpClient httpClient = new DefaultHttpClient(setTimeOut());
            String path = WebServiceDB.WebSerAddWeekly;
            HttpPost httpPost = Method.post(path);
            // The body is built inside the try block, so a null from addWeeklyJson skips execute
            // and leaves response null. The status branch below is then skipped as well.
            String weeklyJson = JSONUtil.addWeeklyJson(para);
            if (weeklyJson == null) {
                Log.i("Accent-addWeekly", "JSONException");
            } else {
                HttpEntity entity = new StringEntity(weeklyJson, HTTP.UTF_8);
                httpPost.setEntity(entity);
                response = httpClient.execute(httpPost);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (null != response
                && response.getStatusLine().getStatusCode() == 200) {
            try {
                HttpEntity responseEntity = response.getEntity();
                String body = FileUtil.retrieveInputStream(responseEntity);
                addWeeklyData = JSONUtil.getAddWeeklyData(body);
                // A null from the parser is only logged. The method still returns that null, so
                // callers must check for it.
                if (addWeeklyData == null) {
                    Log.i("Accent-addWeekly", "JSONException");
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else if (null != response) {
            Log.e("Accent-addWeekly:", "Status:"
                    + response.getStatusLine().getStatusCode());
        }

        return addWeeklyData;
    }

    /**
     * get list of weekly
     */
    public HashMap<String, ArrayList<StuNoteInfo>> getWeekly(
            ArrayList<StuNoteInfo> list, String CID, String userId, String status) {
        // Posts a body that JSONUtil.getWeeklyJson builds from the given list and the CID, userId
        // and status filters. Returns the map JSONUtil.getGetWeeklyData builds from the reply. The
        // map's keys are that parser's choice, so callers must use the same strings.
        HashMap<String, ArrayList<StuNoteInfo>> getWeeklyData = null;
        HttpResponse response = null;
        DefaultHttpClient client = new DefaultHttpClient(setTimeOut());
        String path = WebServiceDB.WebSerGetWeekly;
        try {
            HttpPost httpPost = Method.post(path);
            String weeklyJson = JSONUtil.getWeeklyJson(list, CID, userId, status);
            if (weeklyJson == null) {
                Log.i("Accent-getWeekly", "JSONException");
            } else {
                HttpEntity entity = new StringEntity(weeklyJson, HTTP.UTF_8);
                httpPost.setEntity(entity);
                response = client.execute(httpPost);
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (null != response
                && response.getStatusLine().getStatusCode() == 200) {
            HttpEntity back = response.getEntity();
            String detail = FileUtil.retrieveInputStream(back);
            getWeeklyData = JSONUtil.getGetWeeklyData(detail);

        } else if (null != response) {
            Log.e("Accent-DeleteNotice", "Status:"
                    + response.getStatusLine().getStatusCode());
        }

        return getWeeklyData;

    }

    /**
     * get list of weekly by CID
     */
    public StuNoteInfo getWeekly(String userId, String noteId) {
        // Only noteId is sent, appended raw to the path. userId never reaches the server; it is
        // only copied into the returned StuNoteInfo.
        StuNoteInfo info = null;
        HttpResponse response = null;
        DefaultHttpClient client = new DefaultHttpClient(setTimeOut());
        String path = WebServiceDB.WebSerGetWeeklyByID + noteId;
        HttpGet httpGet = Method.get(path);
        try {
            response = client.execute(httpGet);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (null != response
                && response.getStatusLine().getStatusCode() == 200) {
            HttpEntity back = response.getEntity();
            String detail = FileUtil.retrieveInputStream(back);
            try {
                JSONObject json = new JSONObject(detail);
                // isNull is true both for a missing key and for a JSON null. Either answer gives a
                // null result instead of an exception.
                if (!json.isNull("GetWeeklyExResult")){
                    JSONObject note = json.getJSONObject("GetWeeklyExResult");
                    info = new StuNoteInfo();
                    info.setUserId(userId);
                    // The key names must match the server's exactly as written. Android's
                    // getString coerces numbers, such as a numeric WeeklyGrade, into their string
                    // form.
                    info.setNoteId(note.getString("CID"));
                    info.setTitle(note.getString("WeeklyTitle"));
                    info.setContent(note.getString("WeeklyConntent"));
                    info.setScore(note.getString("WeeklyGrade"));
                    info.setLastTime(note.getString("LastActivityDate"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (null != response) {
            Log.e("Accent-DeleteNotice", "Status:"
                    + response.getStatusLine().getStatusCode());
        }

        return info;

    }

    /**
     * update weekly
     */
    public String updateWeekly(String userId, String teacherId, String cid,
                               String content, String userName, String title) {
        // Returns a string, not a boolean. It is "false" when nothing usable came back, otherwise
        // the trimmed UpdateWeeklyResult passed through unchanged, so callers compare text.
        String isUpdate = "false";
        HttpResponse response = null;
        try {
            DefaultHttpClient httpClient = new DefaultHttpClient(setTimeOut());
            String path = WebServiceDB.WebSerUpdateWeekly;
            HttpPost httpPost = Method.post(path);
            JSONObject jo = new JSONObject();
            // Six fields go under the wrapper key weekly. The same key also wraps the comment
            // fields in AddWeeklyComment, at a different path.
            jo.put("CID", cid);
            jo.put("WeeklyConntent", content);
            jo.put("UserName", userName);
            jo.put("UserID", userId);
            jo.put("WeeklyTitle", title);
            jo.put("TeacherNumber", teacherId);
            JSONObject wrapper = new JSONObject();
            wrapper.put("weekly", jo);
            System.out.println("Accent-updateWeekly: " + wrapper);
            HttpEntity entity = new StringEntity(wrapper.toString(), HTTP.UTF_8);
            httpPost.setEntity(entity);
            response = httpClient.execute(httpPost);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (null != response && response.getStatusLine().getStatusCode() == 200) {
            try {
                HttpEntity responseEntity = response.getEntity();
                String body = FileUtil.retrieveInputStream(responseEntity);
                System.out.println("Accent-updateWeekly:" + body);
                JSONObject jo = new JSONObject(body);
                isUpdate = jo.getString("UpdateWeeklyResult").trim();
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (null != response) {
            Log.e("Accent-updateWeekly:", "Status:"
                    + response.getStatusLine().getStatusCode());
        }
        return isUpdate;
    }

    /**
     * 初始化用户应用数据
     */
    public boolean loadingData(String userId, String isTeacher) {
        // Posts {"loadingInfo":{"UserID","isTeacher"}}. isTeacher is sent as whatever text the
        // caller passes. The outcome is decided by JSONUtil.getLoadingData, which also receives
        // userId.
        boolean isSucess = false;
        HttpResponse response = null;
        try {
            DefaultHttpClient httpClient = new DefaultHttpClient(setTimeOut());
            String path = WebServiceDB.WebSerLoadingData;
            HttpPost httpPost = Method.post(path);
            JSONObject jo = new JSONObject();
            jo.put("UserID", userId);
            jo.put("isTeacher", isTeacher);
            JSONObject wrapper = new JSONObject();
            wrapper.put("loadingInfo", jo);
            System.out.println("Accent-loading: " + wrapper);
            HttpEntity entity = new StringEntity(wrapper.toString(), HTTP.UTF_8);
            httpPost.setEntity(entity);
            response = httpClient.execute(httpPost);
        } catch (JSONException e1) {
            e1.printStackTrace();
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (null != response && response.getStatusLine().getStatusCode() == 200) {
            try {
                HttpEntity responseEntity = response.getEntity();
                String body = FileUtil.retrieveInputStream(responseEntity);
                isSucess = JSONUtil.getLoadingData(body, userId);
            } catch (ParseException e) {
                e.printStackTrace();
            }

        } else if (null != response) {
            Log.e("Accent-loading:", "Status: "
                    + response.getStatusLine().getStatusCode());
        }
        return isSucess;
    }

    /**
     * 组群同步
     */
    public boolean loadingGroupData(String groupID) {
        // Unlike loadingData, the object is posted bare with no wrapper key. The result depends on
        // JSONUtil.getLoadingGroupData alone.
        boolean isSucess = false;
        HttpResponse response = null;
        try {
            DefaultHttpClient httpClient = new DefaultHttpClient(setTimeOut());
            String path = WebServiceDB.WebSerLoadingGroupData;
            HttpPost httpPost = Method.post(path);
            JSONObject jo = new JSONObject();
            jo.put("groupID", groupID);
            HttpEntity entity = new StringEntity(jo.toString(), HTTP.UTF_8);
            httpPost.setEntity(entity);
            response = httpClient.execute(httpPost);
        } catch (JSONException e1) {
            e1.printStackTrace();
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (null != response && response.getStatusLine().getStatusCode() == 200) {
            try {
                HttpEntity responseEntity = response.getEntity();
                String body = FileUtil.retrieveInputStream(responseEntity);
                isSucess = JSONUtil.getLoadingGroupData(body);
            } catch (ParseException e) {
                e.printStackTrace();
            }

        } else if (null != response) {
            Log.e("Accent-loading:", "Status: "
                    + response.getStatusLine().getStatusCode());
        }
        return isSucess;
    }

    // 获取头像
    public static void setImage(ImageView imageView, String imgName, int defalt) {
        // Does nothing unless StringHelper.isText accepts imgName, so the view then keeps whatever
        // image it already shows.
        if (StringHelper.isText(imgName)) {
            // The view is tagged with the full file name, the same string passed as the cache key
            // to loadBitmap below.
            imageView.setTag(imgName);
            // The default image id is set on the shared NetViewCache instance before the load,
            // rather than being passed along with this particular request.
            NetViewCache.getInstance().setDefaultImg(defalt);
            String cachePath = FileUtil.createCacheFolder(FileUtil.USER_HEADER);
            // imgName must contain a '.', since indexOf otherwise returns -1 and substring(0, -1)
            // throws. The split happens at the first dot: "face.jpg" gives "face" and "jpg", so
            // the URL ends in "face/jpg"; "a.b.png" gives "a" and "b.png".
            int dotIndex = imgName.indexOf('.');
            String newName = imgName.substring(0, dotIndex);
            String suffix = imgName.substring(dotIndex + 1, imgName.length());
            String url
                    = WebServiceDB.WebSerGetHead + newName + "/" + suffix;
            NetViewCache.getInstance().loadBitmap(imgName, imageView,
                    cachePath, url);
        }
    }

    /**
     * 添加评论
     */
    public CommentInfo AddWeeklyComment(CommentInfo info) {
        // Posts the comment under the key weekly, mapping getNoteId to CID and getUserId to
        // StudentNumber. A new CommentInfo is returned only when isAdd reads true. It holds just
        // the CommentID and CommentTime the server assigned, not the submitted text or score.
        CommentInfo comment = null;
        HttpResponse response = null;
        try {
            DefaultHttpClient httpClient = new DefaultHttpClient(setTimeOut());
            String path = WebServiceDB.WebSerAddComment;
            HttpPost httpPost = Method.post(path);
            JSONObject jo = new JSONObject();
            jo.put("CID", info.getNoteId());
            jo.put("CommentContent", info.getContent());
            jo.put("Grade", info.getScore());
            jo.put("StudentNumber", info.getUserId());
            jo.put("CommentTitle", info.getTitle());
            JSONObject wrapper = new JSONObject();
            wrapper.put("weekly", jo);
            System.out.println("Accent-AddComent:" + wrapper);
            HttpEntity entity = new StringEntity(wrapper.toString(), HTTP.UTF_8);
            httpPost.setEntity(entity);
            response = httpClient.execute(httpPost);
        } catch (JSONException e1) {
            e1.printStackTrace();
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (null != response && response.getStatusLine().getStatusCode() == 200) {
            try {
                HttpEntity responseEntity = response.getEntity();
                String body = FileUtil.retrieveInputStream(responseEntity);
                System.out.println("Accent: addComment" + body);
                JSONObject jo = new JSONObject(body);
                // The flags are nested:
                // {"AddWeeklyCommentResult":{"isAdd","CommentID","CommentTime"}}. If isAdd is true
                // but either later key is missing, the JSONException leaves comment null even
                // though the server reported success.
                JSONObject unit = jo.getJSONObject("AddWeeklyCommentResult");
                String isAdd = unit.getString("isAdd").trim();
                if (Boolean.parseBoolean(isAdd)) {
                    comment = new CommentInfo();
                    comment.setCommentId(unit.getString("CommentID").trim());
                    comment.setTime(unit.getString("CommentTime").trim());
                }
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (null != response) {
            Log.e("Accent-addComment:", "Status: "
                    + response.getStatusLine().getStatusCode());
        }
        return comment;
    }

    /**
     * search friend
     */
    public UserInfo searchFriend(String number) {
        UserInfo userInfo = null;
        DefaultHttpClient httpClient = new DefaultHttpClient(setTimeOut());
        // number is appended raw to the path. The result is null when the send fails, the status
        // differs, or the parser returns nothing.
        String path = WebServiceDB.WebSerSearchFriend + number;
        HttpGet get = Method.get(path);
        try {
            HttpResponse response = httpClient.execute(get);
            // No JSONException clause appears here, so JSONUtil.getNewFriendData reports parse
            // failures by returning null, which the else below logs.
            if (null != response && response.getStatusLine().getStatusCode() == 200) {
                HttpEntity responseEntity = response.getEntity();
                String body = FileUtil.retrieveInputStream(responseEntity);
                userInfo = JSONUtil.getNewFriendData(body);
                // 更新本地用户数据
                if (userInfo != null) {
                    CommonDBO.updateUser(userInfo);
                } else {
                    Log.i("Accent-searchFriend", "JSONException");
                }
            } else if (null != response) {
                Log.i("Accent-SearchFriend", "Status:"
                        + response.getStatusLine().getStatusCode());
            }
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return userInfo;
    }

    /**
     * 添加好友
     */
    public String addFriend(String userId, String friendId, String description) {
        // Returns the server's AddFriendResult string as sent, or "0" when the request or parse
        // fails. Interpreting any other value is up to the caller.
        String isValidate = "0";
        HttpResponse response = null;
        try {
            DefaultHttpClient httpClient = new DefaultHttpClient(setTimeOut());
            String path = WebServiceDB.WebSerAddFriend;
            HttpPost httpPost = Method.post(path);
            JSONObject jo = new JSONObject();
            jo.put("UserID", userId);
            jo.put("UserFriendID", friendId);
            // UserName is looked up in CommonDBO by userId before sending, so the request carries
            // whatever name is stored on the device for that id.
            jo.put("UserName", CommonDBO.getUserName(userId));
            jo.put("Description", description);
            // This request always sends IsValidate as the string "true". updateIsValidate is the
            // call that sends a caller-chosen value for the same key.
            jo.put("IsValidate", "true");
            JSONObject wrapper = new JSONObject();
            wrapper.put("userFriendData", jo);
            HttpEntity entity = new StringEntity(wrapper.toString(), HTTP.UTF_8);
            httpPost.setEntity(entity);
            response = httpClient.execute(httpPost);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (null != response
                && response.getStatusLine().getStatusCode() == 200) {
            try {
                HttpEntity responseEntity = response.getEntity();
                String body = FileUtil.retrieveInputStream(responseEntity);
                System.out.println("Accent-addFriend:" + body);
                JSONObject jo = new JSONObject(body);
                isValidate = jo.getString("AddFriendResult").trim();
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (null != response) {
            Log.e("Accent-addFriend:", "Status:"
                    + response.getStatusLine().getStatusCode());
        }
        return isValidate;
    }

    /**
     * 设置好友是否重要
     */
    public boolean updateIsImportant(String userId, String friendId,
                                     boolean isImportant) {
        boolean isImport = false;
        HttpResponse response = null;
        try {
            DefaultHttpClient httpClient = new DefaultHttpClient(setTimeOut());
            String path = WebServiceDB.WebSerUpdateIsImortant;
            HttpPost httpPost = Method.post(path);
            JSONObject jo = new JSONObject();
            jo.put("UserID", userId);
            jo.put("UserFriendID", friendId);
            // Put as a JSON boolean, so the body carries true or false without quotes.
            // updateIsValidate, by contrast, sends its flag as a string.
            jo.put("IsImportant", isImportant);
            JSONObject wrapper = new JSONObject();
            wrapper.put("userFriendData", jo);
            HttpEntity entity = new StringEntity(wrapper.toString(), HTTP.UTF_8);
            httpPost.setEntity(entity);
            response = httpClient.execute(httpPost);
        } catch (UnsupportedEncodingException e) {
            // The IOException clause also takes timeouts and protocol errors; all of them leave
            // response null and the result false.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (null != response
                && response.getStatusLine().getStatusCode() == 200) {
            try {
                HttpEntity responseEntity = response.getEntity();
                String body = FileUtil.retrieveInputStream(responseEntity);
                System.out.println("Accent-isImportant:" + body);
                JSONObject jo = new JSONObject(body);
                String isBack = jo.getString("UpdateIsImportantResult").trim();
                if (Boolean.parseBoolean(isBack)) {
                    isImport = true;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (null != response) {
            Log.e("Accent-isImportant:", "Status:"
                    + response.getStatusLine().getStatusCode());
        }
        return isImport;
    }

    /**
     * 同意添加好友
     */
    public String updateIsValidate(String userId, String friendId,
                                   boolean isvalidate) {
        String isValidate = "0";
        HttpResponse response = null;
        try {
            DefaultHttpClient httpClient = new DefaultHttpClient(setTimeOut());
            String path = WebServiceDB.WebSerUpdateIsValidate;
            HttpPost httpPost = Method.post(path);
            JSONObject jo = new JSONObject();
            jo.put("UserID", userId);
            jo.put("UserFriendID", friendId);
            jo.put("UserName", CommonDBO.getUserName(userId));
            // Concatenating with "" turns the flag into the text "true" or "false". The server
            // therefore receives a string, not a JSON boolean.
            jo.put("IsValidate", isvalidate + "");
            JSONObject wrapper = new JSONObject();
            wrapper.put("userFriendData", jo);
            System.out.println("Accent-updateIsValidate: " + wrapper.toString());
            HttpEntity entity = new StringEntity(wrapper.toString(), HTTP.UTF_8);
            httpPost.setEntity(entity);
            response = httpClient.execute(httpPost);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (null != response
                && response.getStatusLine().getStatusCode() == 200) {
            try {
                HttpEntity responseEntity = response.getEntity();
                String body = FileUtil.retrieveInputStream(responseEntity);
                System.out.println("Accent-isValid:" + body);
                JSONObject jo = new JSONObject(body);
                // Returns the trimmed UpdateIsValidateResult as text, or "0" when anything fails,
                // the same default that addFriend uses.
                isValidate = jo.getString("UpdateIsValidateResult").trim();
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (null != response) {
            Log.e("Accent-isValid:", "Status:"
                    + response.getStatusLine().getStatusCode());
        }
        return isValidate;
    }

    /**
     * 添加组内成员
     */
    public ArrayList<HashMap<String, String>> AddUserToGroup(String userId,
                                                             String groupId) {
        // Returns the list that JSONUtil.getAddToGroupResult builds from the reply, or null on any
        // failure. That parser throws JSONException, caught below, so a malformed reply also gives
        // null.
        ArrayList<HashMap<String, String>> result = null;
        HttpResponse response = null;
        try {
            DefaultHttpClient httpClient = new DefaultHttpClient(setTimeOut());
            String path = WebServiceDB.WebSerAddUserToGroup;
            HttpPost httpPost = Method.post(path);
            JSONObject jo = new JSONObject();
            jo.put("UserID", userId);
            jo.put("GroupID", groupId);
            JSONObject wrapper = new JSONObject();
            wrapper.put("groupData", jo);
            System.out.println("Accent-AddUserToGroup:" + wrapper.toString());
            HttpEntity entity = new StringEntity(wrapper.toString(), HTTP.UTF_8);
            httpPost.setEntity(entity);
            response = httpClient.execute(httpPost);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (null != response && response.getStatusLine().getStatusCode() == 200) {
            try {
                HttpEntity responseEntity = response.getEntity();
                String body = FileUtil.retrieveInputStream(responseEntity);
                System.out.println("Accent-addUserToGroup:" + body);
                result = JSONUtil.getAddToGroupResult(body);
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (null != response) {
            Log.e("Accent-addUser:", "Status:"
                    + response.getStatusLine().getStatusCode());
        }

        return result;
    }

    /**
     * 组内删除用户
     */
    public boolean DelUserInGroup(String userId, String groupId) {
        boolean isDelete = false;
        HttpResponse response = null;
        try {
            DefaultHttpClient httpClient = new DefaultHttpClient(setTimeOut());
            String path = WebServiceDB.WebSerDelUserInGroup;
            HttpPost httpPost = Method.post(path);
            JSONObject jo = new JSONObject();
            jo.put("UserID", userId);
            jo.put("GroupID", groupId);
            JSONObject wrapper = new JSONObject();
            // Both group-membership calls wrap UserID and GroupID under groupData; only the path
            // tells the server to add or to remove.
            wrapper.put("groupData", jo);
            HttpEntity entity = new StringEntity(wrapper.toString(), HTTP.UTF_8);
            httpPost.setEntity(entity);
            response = httpClient.execute(httpPost);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (null != response && response.getStatusLine().getStatusCode() == 200) {
            try {
                HttpEntity responseEntity = response.getEntity();
                String body = FileUtil.retrieveInputStream(responseEntity);
                System.out.println("Accent-DelUserInGroup:" + body);
                JSONObject json = new JSONObject(body);
                // The value is parsed without a trim. Only "true", in any letter case and with no
                // surrounding spaces, counts as deleted.
                String isCheck = json.getString("DelUserInGroupResult");
                if (Boolean.parseBoolean(isCheck)) {
                    isDelete = true;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (null != response) {
            Log.e("Accent-DelUserInGroup:", "Status:"
                    + response.getStatusLine().getStatusCode());
        }
        return isDelete;
    }

    /**
     * 删除好友
     */
    public boolean DelFriend(String userId, String friendId) {
        boolean isDelete = false;
        HttpResponse response = null;
        try {
            DefaultHttpClient httpClient = new DefaultHttpClient(setTimeOut());
            String path = WebServiceDB.WebSerDelFriend;
            HttpPost httpPost = Method.post(path);
            JSONObject jo = new JSONObject();
            jo.put("UserID", userId);
            jo.put("UserFriendID", friendId);
            JSONObject wrapper = new JSONObject();
            wrapper.put("userFriendData", jo);
            HttpEntity entity = new StringEntity(wrapper.toString(), HTTP.UTF_8);
            httpPost.setEntity(entity);
            response = httpClient.execute(httpPost);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (null != response
                && response.getStatusLine().getStatusCode() == 200) {
            try {
                HttpEntity responseEntity = response.getEntity();
                String body = FileUtil.retrieveInputStream(responseEntity);
                System.out.println("Accent-DelFreind:" + body);
                JSONObject json = new JSONObject(body);
                String isBack = json.getString("DelFriendResult");
                // Here success is a string code: "0" and "1" both count as deleted. Any other
                // value, or a missing key, counts as not deleted. The comparison is exact, with no
                // trimming.
                if (isBack.equals("0") || isBack.equals("1")) {
                    isDelete = true;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (null != response) {
            Log.e("Accent-DelFriend:", "Status:"
                    + response.getStatusLine().getStatusCode());
        }
        return isDelete;
    }

    /**
     * 获取学生选课信息
     */
    public boolean getClassList(String userId, String uNumber)
            throws ConnectTimeoutException {
        boolean isOk = false;
        DefaultHttpClient httpClient = new DefaultHttpClient(setTimeOut());
        // userId goes in the path. uNumber is never sent; it is only passed, together with the
        // body, to JSONUtil.getClassListJson.
        String path = WebServiceDB.WebSerGetClassList + userId;
        HttpGet get = Method.get(path);
        // A timeout during execute is caught by the IOException clause. It therefore ends as a
        // printed trace and false, and the declared ConnectTimeoutException does not reach the
        // caller from here.
        try {
            HttpResponse response = httpClient.execute(get);
            if (null != response
                    && response.getStatusLine().getStatusCode() == 200) {
                HttpEntity responseEntity = response.getEntity();
                String body = FileUtil.retrieveInputStream(responseEntity);
                isOk = JSONUtil.getClassListJson(body, uNumber);
            } else if (null != response) {
                Log.i("Accent-getClassList", "Status:"
                        + response.getStatusLine().getStatusCode());
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isOk;
    }

    /**
     * 设置basis
     */
    public boolean setBasis(String userId, String setValue, String target) {
        // Sends the same request as the four-argument setBasis, except that SetID is fixed to an
        // empty string and the outgoing body is printed.
        boolean isSetBasis = false;
        HttpResponse response = null;
        try {
            DefaultHttpClient httpClient = new DefaultHttpClient(setTimeOut());
            String path = WebServiceDB.WebSerSetBasis;
            HttpPut httpPut = Method.put(path);
            JSONObject jo = new JSONObject();
            jo.put("SetValue", setValue);
            jo.put("UserID", userId);
            jo.put("SetID", "");
            jo.put("Target", target);
            JSONObject wrapper = new JSONObject();
            wrapper.put("data", jo);
            System.out.println("Accent-setBasis: " + wrapper);
            HttpEntity entity = new StringEntity(wrapper.toString(), HTTP.UTF_8);
            httpPut.setEntity(entity);
            response = httpClient.execute(httpPut);
        } catch (JSONException e1) {
            e1.printStackTrace();
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (null != response
                && response.getStatusLine().getStatusCode() == 200) {
            try {
                HttpEntity responseEntity = response.getEntity();
                String body = FileUtil.retrieveInputStream(responseEntity);
                System.out.println(body);
                JSONObject json = new JSONObject(body);
                // Success needs SetBasisResult to read "true" after trimming, in any letter case.
                // Both overloads read it the same way.
                String str = json.getString("SetBasisResult").trim();
                boolean c = Boolean.parseBoolean(str);
                if (c) {
                    isSetBasis = true;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (null != response) {
            Log.e("Accent-setAutoG:", "Status: "
                    + response.getStatusLine().getStatusCode());
        }
        return isSetBasis;
    }

    /**
     * 设置basis
     */
    public boolean setBasis(String userId, String setValue, String setID,
                            String target) {
        boolean isSetBasis = false;
        HttpResponse response = null;
        try {
            DefaultHttpClient httpClient = new DefaultHttpClient(setTimeOut());
            String path = WebServiceDB.WebSerSetBasis;
            HttpPut httpPut = Method.put(path);
            JSONObject jo = new JSONObject();
            // Posts {"data":{"SetValue","UserID","SetID","Target"}} by PUT to the same path as the
            // three-argument overload. Both return true only on the same SetBasisResult check.
            jo.put("SetValue", setValue);
            jo.put("UserID", userId);
            jo.put("SetID", setID);
            jo.put("Target", target);
            JSONObject wrapper = new JSONObject();
            wrapper.put("data", jo);
            HttpEntity entity = new StringEntity(wrapper.toString(), HTTP.UTF_8);
            httpPut.setEntity(entity);
            response = httpClient.execute(httpPut);
        } catch (JSONException e1) {
            e1.printStackTrace();
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (null != response
                && response.getStatusLine().getStatusCode() == 200) {
            try {
                HttpEntity responseEntity = response.getEntity();
                String body = FileUtil.retrieveInputStream(responseEntity);
                System.out.println(body);
                JSONObject json = new JSONObject(body);
                String str = json.getString("SetBasisResult").trim();
                boolean c = Boolean.parseBoolean(str);
                if (c) {
                    isSetBasis = true;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (null != response) {
            Log.i("Accent-setBasis", "Status:"
                    + response.getStatusLine().getStatusCode());
        }
        return isSetBasis;
    }

    /**
     * 获得用户好友List
     */
    public boolean getFriendList(String userId) {
        // Posts {"UserID":userId} bare, with no wrapper. JSONUtil.getFriendFromJson decides
        // success and also receives userId.
        boolean isGetSuc = false;
        HttpResponse response = null;
        try {
            DefaultHttpClient httpClient = new DefaultHttpClient(setTimeOut());
            String path = WebServiceDB.WebSerContactGetFriend;
            HttpPost httpPost = Method.post(path);
            JSONObject jo = new JSONObject();
            jo.put("UserID", userId);
            HttpEntity entity = new StringEntity(jo.toString(), HTTP.UTF_8);
            httpPost.setEntity(entity);
            response = httpClient.execute(httpPost);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (null != response
                && response.getStatusLine().getStatusCode() == 200) {
            try {
                HttpEntity responseEntity = response.getEntity();
                String body = FileUtil.retrieveInputStream(responseEntity);
                System.out.println("Accent-getFriend:" + body);
                isGetSuc = JSONUtil.getFriendFromJson(body, userId);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else if (null != response) {
            Log.e("Accent-getFriend:", "Status: "
                    + response.getStatusLine().getStatusCode());
        }

        return isGetSuc;
    }

    /**
     * 获取用户所在组列表
     */
    public boolean getGroupList(String userId) {
        // Sends the same bare {"UserID"} body as getFriendList but to a different path. Here the
        // parser receives only the reply.
        boolean isGetSuc = false;
        HttpResponse response = null;
        try {
            DefaultHttpClient httpClient = new DefaultHttpClient(setTimeOut());
            String path = WebServiceDB.WebSerContactGetGroup;
            HttpPost httpPost = Method.post(path);
            JSONObject jo = new JSONObject();
            jo.put("UserID", userId);
            HttpEntity entity = new StringEntity(jo.toString(), HTTP.UTF_8);
            httpPost.setEntity(entity);
            response = httpClient.execute(httpPost);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (null != response
                && response.getStatusLine().getStatusCode() == 200) {
            try {
                HttpEntity responseEntity = response.getEntity();
                String detail = FileUtil.retrieveInputStream(responseEntity);
                System.out.println("Accent-getGroup:" + detail);
                isGetSuc = JSONUtil.getGroupFromJson(detail);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else if (null != response) {
            Log.e("Accent-getGroup:", "Status: "
                    + response.getStatusLine().getStatusCode());
        }

        return isGetSuc;
    }

    /**
     * teacherId is sent under the key UserID, the same key the friend and group lists use, and
     * passed again to JSONUtil.getWeeklyList. A true result means that parser accepted the reply;
     * any send, status or parse failure gives false.
     */
    public boolean getWeeklyByTeacherId(String teacherId) {
        boolean isGetSuc = false;
        HttpResponse response = null;
        try {
            DefaultHttpClient httpClient = new DefaultHttpClient(setTimeOut());
            String path = WebServiceDB.WebSerGetWeeklyList;
            HttpPost httpPost = Method.post(path);
            JSONObject jo = new JSONObject();
            jo.put("UserID", teacherId);
            HttpEntity entity = new StringEntity(jo.toString(), HTTP.UTF_8);
            httpPost.setEntity(entity);
            response = httpClient.execute(httpPost);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (null != response
                && response.getStatusLine().getStatusCode() == 200) {
            try {
                HttpEntity responseEntity = response.getEntity();
                String detail = FileUtil.retrieveInputStream(responseEntity);
                System.out.println("Accent-getWeeklyByTeacherId:" + detail);
                isGetSuc = JSONUtil.getWeeklyList(detail, teacherId);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else if (null != response) {
            Log.e("Accent-getWeeklyByTeacherId:", "Status: "
                    + response.getStatusLine().getStatusCode());
        }

        return isGetSuc;

    }

}

/*
 * Runs one HTTP call with OkHttp off the main thread and hands the JSON reply to a subclass on the
 * main thread. Before execute, callers pick the method and add headers, form fields, a file or a
 * JSON body. doInBackground builds the request from these, sends it and keeps the body text in
 * jsonResponse. onPostExecute parses that text as a JSON object and calls doWithJSON, or
 * raiseError when the reply reports failure or cannot be read, and sets status to match. A 401
 * flags an expired token, which skips both callbacks.
 */
package com.bravedex.lyrix;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JSONRequest extends AsyncTask<String, Void, Void> {
    protected String jsonResponse;
    String jsonData;
    Method method = Method.GET;
    Context mainContext;
    public String errCode;
    public static String connectionError = "Connection error. Please try again";
    public static String genericError = "An error has occurred, please try again.";
    public static String jsonError = "Cannot retrieve data. Please try again";
    /**
     * addToForm sets isFormData, executeFull sets isModURL and a 401 reply sets isTokenExpired;
     * ignoreAuthError keeps a 401 from setting isTokenExpired.
     */
    boolean isFormData, isModURL, isTokenExpired, ignoreAuthError;

    /**
     * Leaves mainContext null and adds no header, so after a 401 the flag is set but nothing is
     * restarted.
     */
    public JSONRequest() {
    }

    /**
     * Adds the bearer header only when a token is stored.
     */
    public JSONRequest(Context context) {
        mainContext = context;
        if (Utils.hasAccessToken(context)) {
            headers.add("Authorization", "Bearer " + Utils.getAccessToken(context));
        }
    }

    public JSONRequest(Context context, boolean ignoreAuthError) {
        mainContext = context;
        this.ignoreAuthError = ignoreAuthError;
        // Unlike the one-argument constructor, this adds the header without checking for a stored
        // token.
        headers.add("Authorization", "Bearer " + Utils.getAccessToken(context));
    }

    /**
     * The argument is used as the whole URL instead of being appended to the base URL.
     */
    public void executeFull(String url) {
        isModURL = true;
        this.execute(url);
    }


    public void setJSONPost(String jsonData) {
        this.jsonData = jsonData;
    }

    /**
     * Collects the parts from addToForm and setFile. It is built only when no JSON body is set:
     * for POST and PATCH always, and for DELETE only after addToForm.
     */
    MultipartBody.Builder multiB = new MultipartBody.Builder()
            .setType(MultipartBody.FORM);

    /**
     * Field initializers run before any constructor body, so this builder exists when the
     * constructors add the authorization header.
     */
    Headers.Builder headers = new Headers.Builder();

    public void addToForm(String name, String value) {
        isFormData = true;
        multiB.addFormDataPart(name, value);
    }

    public void addHeader(String name, String value) {
        headers.add(name, value);
    }

    enum Status {
        SUCCESS, FAILED, NONE
    }

    enum Method {
        GET, POST, DELETE, PATCH
    }

    /**
     * NONE until the reply is handled; doException sets FAILED at any stage.
     */
    public Status status = Status.NONE;

    public abstract void doWithJSON(JSONObject response) throws JSONException;

    public abstract void raiseError(String msg);

    public void doException(Exception e) {
        e.printStackTrace();
        status = Status.FAILED;
    }

    public void setFile(String name, File file) {
        MediaType MEDIA_TYPE = MediaType.parse("image/jpg");
        RequestBody requestBody = RequestBody.create(MEDIA_TYPE, file);
        // The file's absolute path is sent as the part's file name.
        multiB.addFormDataPart(name, file.getAbsolutePath(), requestBody);
    }

    @Override
    protected Void doInBackground(String... strings) {
        // When the flag is already set, no request is made and jsonResponse stays null.
        if (!isTokenExpired) {
            try {
                OkHttpClient.Builder client = new OkHttpClient.Builder();
                client.readTimeout(35, TimeUnit.SECONDS);
                OkHttpClient okClient = client.build();
                RequestBody body = null;
                if (jsonData != null && jsonData.length() > 0) {
                    // The JSON is sent as the whole body of a POST, PATCH or DELETE, in place of the form.
                    body = RequestBody.create(
                            MediaType.parse("application/json; charset=utf-8"), jsonData);
                }

                String url = BuildConfig.API_BASEURL + strings[0];
                if (isModURL) {
                    url = strings[0];
                }

                Request request;

                // For POST or PATCH with no JSON and no parts, OkHttp's multipart builder throws
                // on build; the catch below takes that exception and status becomes FAILED.
                switch (method) {
                    case GET:
                        request = new Request.Builder().url(url)
                                .get()
                                .headers(headers.build())
                                .build();
                        break;
                    case POST:
                        request = new Request.Builder().url(url)
                                .headers(headers.build())
                                .post((body != null) ? body : multiB.build())
                                .build();
                        break;
                    case PATCH:
                        request = new Request.Builder().url(url)
                                .headers(headers.build())
                                .patch((body != null) ? body : multiB.build())
                                .build();
                        break;
                    case DELETE:
                        request = new Request.Builder().url(url)
                                .headers(headers.build())
                                .delete((body != null) ? body : (isFormData) ? multiB.build() : Util.EMPTY_REQUEST)
                                .build();
                        break;
                    default:
                        request = new Request.Builder().url(url)
                                .headers(headers.build())
                                .get()
                                .build();
                        break;
                }
                Response response = okClient.newCall(request)
                        .execute();

                // The body is still read after a 401, but onPostExecute acts only on the flag.
                if (response.code() == 401 && !ignoreAuthError) {
                    isTokenExpired = true;
                }

                // string reads the whole body into memory and closes the response.
                jsonResponse = response.body().string();


            } catch (Exception e) {
                // Network errors, timeouts and request-building errors all end here and leave
                // jsonResponse unset.
                doException(e);
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // On expiry the main activity restarts with the task cleared and asks for a new sign-in;
        // the subclass callbacks are not called. A later 401 for a token already dropped restarts nothing.
        if (isTokenExpired) {
            Log.e("FDF", "Token expired");
            if (mainContext != null && Utils.hasAccessToken(mainContext)) {
                Lyrix.shouldQuit = false;
                Lyrix.shouldGetNotif = false;
                Intent intent = new Intent(mainContext, Lyrix.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                Lyrix.shouldPromptExpiration = true;
                mainContext.startActivity(intent);
            }
            return;
        }
        try {
            // getResponse returns null when the text is not a JSON object, so the has call then
            // throws and the catch below raises jsonError.
            JSONObject response = getResponse();
            if (response.has("result") && response.getString("result").equals("failed")) {
                String errorCode = null, message = null;
                if (response.has("error_code")) errorCode = response.getString("error_code");
                if (response.has("message")) message = response.getString("message");
                status = Status.FAILED;
                String msg;
                // With message Bad input and error_code 42 this gives Bad input (42); with no
                // message it gives genericError followed by (42).
                if (message != null)
                    msg = message + ((errorCode != null) ? " (" + errorCode + ")" : "");
                else
                    msg = genericError + ((errorCode != null) ? " (" + errorCode + ")" : "");
                raiseError(msg);
            } else {
                status = Status.SUCCESS;
                doWithJSON(response);
            }
        } catch (Exception e) {
            // Also catches a JSONException thrown by a subclass's doWithJSON, which is then
            // reported as jsonError.
            doException(e);
            raiseError(jsonError);
        }
    }

    /**
     * For replies whose top level is an array; returns null and sets FAILED when the text does not
     * parse.
     */
    public JSONArray getResponseArray() {
        JSONArray response = null;
        try {
            response = new JSONArray(jsonResponse);
        } catch (Exception e) {
            doException(e);
        }
        return response;
    }

    public JSONObject getResponse() {
        JSONObject response = null;
        try {
            response = new JSONObject(jsonResponse);
        } catch (Exception e) {
            doException(e);
        }
        return response;
    }
}

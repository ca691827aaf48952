/*
 * Runs small server calls off the main thread and ignores their replies. A caller starts the
 * service with an integer "type" extra, and onHandleIntent picks the matching endpoint, fills a
 * multipart form from further extras and sends it through the private DoHTTP request. DoHTTP
 * gathers form parts in its own builder and hands them to the inherited request only if at least
 * one part was added. Failures only mark the request as failed, so nothing about these calls
 * reaches the user.
 */
package com.bravedex.lyrix;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import okhttp3.MultipartBody;

import org.json.JSONException;
import org.json.JSONObject;

public class MiscBackground extends IntentService {
    /**
     * Values accepted in the "type" extra; any other value falls through to the default case and
     * sends nothing.
     */
    public static final int ADD_LYRIC_VIEW = 1;
    public static final int UPDATE_TOKEN = 2;
    public static final int UPDATE_READ = 3;
    public static final int SEND_VERIFICATION_EMAIL = 4;
    
    public MiscBackground() {
        super("");
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, or one without a "type" extra, stops the service without sending any
        // request.
        if(intent != null) {
            Bundle extras = intent.getExtras();
            
            if(extras.containsKey("type")) {
                int type = extras.getInt("type");
                
                switch (type) {
                    case ADD_LYRIC_VIEW:
                        if(extras.containsKey("idLyrics")) {
                            String idLyrics = extras.getString("idLyrics");
                            DoHTTP addLyricsHttp = new DoHTTP("/add/lyric_view");
                            addLyricsHttp.addData("idLyrics", idLyrics);
                            // hasUser is sent as "1" when Utils reports a stored access token and
                            // "0" otherwise.
                            String hasUser = "1";
                            
                            if(!Utils.hasAccessToken(getApplicationContext())) {
                                hasUser = "0";
                            }
                            
                            addLyricsHttp.addData("hasUser", hasUser);
                            addLyricsHttp.setMethod(JSONRequest.Method.POST);
                            addLyricsHttp.exec();
                        } else
                            stopSelf();
                        break;
                    case UPDATE_TOKEN:
                        // Any exception while reading the registration token or sending the
                        // request is printed and swallowed, so it does not escape onHandleIntent.
                        try {
                            DoHTTP regTokenHttp = new DoHTTP("/update/token");
                            regTokenHttp.addData("token", Utils.getRegistrationToken(getApplicationContext()));
                            regTokenHttp.setMethod(JSONRequest.Method.POST);
                            regTokenHttp.exec();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case UPDATE_READ:
                        // Both extras must be present, otherwise nothing is sent; the boolean goes
                        // out as text, true as "1" and false as "0".
                        if(extras.containsKey("idNotif") && extras.containsKey("read")) {
                            String idNotif = extras.getString("idNotif");
                            boolean read = extras.getBoolean("read");
                            String input = read ? "1" : "0";
                            DoHTTP updateReadHTTP = new DoHTTP("/update/read_notif");
                            updateReadHTTP.addData("notifId", idNotif);
                            updateReadHTTP.addData("read", input);
                            updateReadHTTP.setMethod(JSONRequest.Method.POST);
                            updateReadHTTP.exec();
                        }
                        break;
                    case SEND_VERIFICATION_EMAIL:
                        try {
                            // A GET with no form parts: hasFormData stays false, so exec leaves
                            // the inherited multipart field untouched.
                            DoHTTP verifyEmailHTTP = new DoHTTP("/get/verify_email");
                            verifyEmailHTTP.setMethod(JSONRequest.Method.GET);
                            verifyEmailHTTP.exec();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
            } else
                stopSelf();
        } else
            stopSelf();
    }
    
    /**
     * One-endpoint request helper: call addData as often as needed, then setMethod, then exec.
     */
    private class DoHTTP extends JSONRequest {
        MultipartBody.Builder formData = new MultipartBody.Builder().setType(MultipartBody.FORM);
        /**
         * Set by the first addData call; tells exec whether formData holds any part.
         */
        boolean hasFormData;
        String endPoint;
        
        private DoHTTP(String endPoint) {
            super(getApplicationContext(), true);
            this.endPoint = endPoint;
        }
        
        private void exec() {
            // Only a builder with parts is handed over, since OkHttp's MultipartBody.Builder
            // throws when asked to build a body with no parts.
            if(hasFormData)
                this.multiB = formData;
            
            execute(endPoint);
        }
        
        private void setMethod(Method method) {
            this.method = method;
        }
        
        private void addData(String param, String data) {
            this.hasFormData = true;
            formData.addFormDataPart(param, data);
        }
        
        @Override
        public void raiseError(String message) {
            status = Status.FAILED;
        }
        
        @Override
        public void doWithJSON(JSONObject response) throws JSONException {
        }
    }
}

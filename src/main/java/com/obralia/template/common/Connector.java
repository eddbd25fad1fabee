/*
 * Holds shared network state: server base URLs, bundle identifier, API version, device UUID,
 * access token and notification id. It builds Retrofit clients that send this state with every
 * request. initialContext must run after Config.initialContext, since it reads custom_endpoint
 * from the loaded config; it also restores the token and notification id from SecurePreferences.
 * Setters update both the field and the stored value. Each client's interceptor reads the fields
 * when a request is sent, so a changed token applies to later requests.
 */
package com.obralia.template.common;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.obralia.template.R;
import com.obralia.template.notification_handle.connect.TokenService;
import com.securepreferences.SecurePreferences;

import java.io.IOException;
import java.util.UUID;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class Connector {
    private static final String TAG = "Connector";
    private static Connector ourInstance = new Connector();
    public static final String PREFERENCE = "general";
    /**
     * Defaults only; initialContext replaces both URLs from the config or from string resources.
     */
    public static String API_END_POINT = "http://192.168.1.113:8000/";
    public static String API_MEDIA = "http://192.168.1.113:8000";
    public String mBundleIdentifier = "com.obralia.template";
    private String mApiVersion;

    public static Connector getInstance() {
        return ourInstance;
    }

    public static class NeedLogin {

    }

    public Context mContext;
    private SecurePreferences mPrefs;
    private String mAccessToken;
    private String mUuid;
    private String mNotificationId;

    private Connector() {
    }

    public void initialContext(Context aContext) {
        mContext = aContext;
        mPrefs = new SecurePreferences(mContext);
        // extract access token from secure preferences
        mAccessToken = mPrefs.getString("access_token", null);
        mNotificationId = mPrefs.getString("notification_id", null);

        Config config = Config.getInstance();

        String endpoint = config.getConfig().custom_endpoint;
        // An empty or missing custom endpoint falls back to resources. Otherwise the API base gets
        // a trailing slash, which Retrofit requires of a base URL, while the media base keeps the
        // bare endpoint: endpoint E gives "E/" and "E".
        if (endpoint == null || endpoint.equals("")) {
            API_END_POINT = aContext.getString(R.string.obralia_endpoint);
            API_MEDIA = aContext.getString(R.string.obralia_media_endpoint);
        } else {
            API_END_POINT = endpoint + "/";
            API_MEDIA = endpoint;
        }
        mUuid = mPrefs.getString("device_uuid", null);
        mBundleIdentifier = aContext.getString(R.string.obralia_webservice);
        mApiVersion = aContext.getString(R.string.obralia_api_version);

        // The UUID is generated only when none is stored, so every later launch reuses the same
        // value.
        if (mUuid == null) {
            mUuid = UUID.randomUUID().toString();
            SecurePreferences.Editor editor = mPrefs.edit();
            editor.putString("device_uuid", mUuid);
            editor.apply();
        }

    }

    public String getUUID() {
        return mUuid;
    }

    /**
     * Plain concatenation, so url must begin with "/": API_MEDIA "E" plus "/a.png" gives
     * "E/a.png".
     */
    public static String generateMediaUrl(String url) {
        return API_MEDIA + url;
    }

    /**
     * Null is passed on to deleteAccessToken, which clears the stored token; the field is set to
     * null here as well.
     */
    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
        if (accessToken != null) {
            SecurePreferences.Editor editor = mPrefs.edit();
            editor.putString("access_token", accessToken);
            editor.apply();
        } else {
            deleteAccessToken();
        }

    }

    public String getAccessToken() {
        return mAccessToken;
    }

    /**
     * Removes only the stored value; mAccessToken keeps its value, so isLogin still reads the
     * field until setAccessToken(null) is called.
     */
    public void deleteAccessToken() {
        SecurePreferences.Editor editor = mPrefs.edit();
        editor.remove("access_token");
        editor.apply();
    }

    /**
     * Null clears both the field and the stored id. Any other value is stored so the next
     * initialContext reads it back.
     */
    public void setNotificationId(String aNotificationId) {
        mNotificationId = aNotificationId;
        if (mNotificationId != null) {
            SecurePreferences.Editor editor = mPrefs.edit();
            editor.putString("notification_id", aNotificationId);
            editor.apply();
        } else {
            deleteNotificationId();
        }
    }

    public String getNotificationId() {
        return mNotificationId;
    }

    public void deleteNotificationId() {
        SecurePreferences.Editor editor = mPrefs.edit();
        editor.remove("notification_id");
        editor.apply();
    }

    /**
     * Login state means only that a token is held in memory; nothing here checks it with the
     * server.
     */
    public Boolean isLogin() {
        if (mAccessToken == null)
            return false;
        return true;
    }

    public String getTermsUrl() {
        // With base "E/" and identifier "b" this gives "E/b/terms"; the two sibling methods differ
        // only in the final segment.
        return String.format("%s%s/terms", API_END_POINT, mBundleIdentifier);
    }

    public String getPrivacyPolicyUrl() {
        return String.format("%s%s/privacy", API_END_POINT, mBundleIdentifier);
    }

    public String getForgetPasswordUrl() {
        return String.format("%s%s/forgot", API_END_POINT, mBundleIdentifier);
    }

    public String getBundleIdentifier() {
        return mBundleIdentifier;
    }

    /**
     * Builds a new OkHttp client and Retrofit instance on every call; nothing is cached.
     */
    public Retrofit getRetrofit() {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new ObraliaInterceptor())
                .build();

        Gson gson = new GsonBuilder()
                .create();

        return new Retrofit.Builder()
                .baseUrl(API_END_POINT)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(client)
                .build();
    }

    /**
     * Wraps a string as a text/plain request body.
     */
    public static RequestBody toRequestBody(String value) {
        return RequestBody.create(MediaType.parse("text/plain"), value);
    }

    /**
     * Sends only when both a notification id and an access token are held. The call runs
     * asynchronously and its result is only logged; exceptions thrown while building the call are
     * printed.
     */
    public void updateRemoteToken() {
        try {
            if (getNotificationId() != null && isLogin()) {
                Retrofit retrofit = getRetrofit();
                TokenService.API api = retrofit.create(TokenService.API.class);
                Call<TokenService.Result> call = api.updateToken(getNotificationId(), getInstance().getUUID(), "android");
                call.enqueue(new Callback<TokenService.Result>() {
                    @Override
                    public void onResponse(Call<TokenService.Result> call, Response<TokenService.Result> response) {
                        if (response.body() != null) {
                            Log.d(TAG, response.body().getResults());
                        } else {
                            Log.d(TAG, "Done");
                        }
                    }

                    @Override
                    public void onFailure(Call<TokenService.Result> call, Throwable t) {
                        t.printStackTrace();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the app headers to each outgoing request, with Access-Token only while a token is held,
     * and appends a "t" query parameter carrying the current time.
     */
    public class ObraliaInterceptor implements Interceptor {

        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {
            Request.Builder request = chain.request().newBuilder();
            request.addHeader("Content-Type", "application/json");
            request.addHeader("Bundle-Identifier", mBundleIdentifier);
            request.addHeader("Api-Version", mApiVersion);
            request.addHeader("Cache-Control", "no-cache");
            if (mAccessToken != null)
                request.addHeader("Access-Token", mAccessToken);

            // Unix time in whole seconds, so 1500 ms gives "1".
            Long tsLong = System.currentTimeMillis() / 1000;
            String ts = tsLong.toString();
            HttpUrl newUrl = request.build().url().newBuilder().addQueryParameter("t", ts).build();
            // Updates the builder's URL; the Request built here is discarded, and the next line
            // builds again from the same builder.
            request.url(newUrl).build();
            Log.d(TAG, newUrl.toString());
            return chain.proceed(request.build());
        }
    }
}

/*
 * Builds and caches the one OneMinApis client. Requests go to the endpoint named by a system
 * property, or to a default URL. JSON is converted with Gson using snake_case field names. Each
 * request gets an auth header from the credentials stored in SharedPreferences.
 */
package elritec.apps.oneminute.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

import elritec.apps.oneminute.util.Preferences;

public class OneMinApisUtil {
    private static final String AUTH_HEADER_PREFIX = " oneminauth ";

    /**
     * Set by the first getApisHandler call and returned by every later call. The Context from that
     * first call is the one the interceptor keeps using.
     */
    private static OneMinApis apis;

    private OneMinApisUtil() {
    }

    public static OneMinApis getApisHandler(final Context context) {
        // Later calls return the cached client and ignore the context passed in.
        if (apis != null) {
            return apis;
        }

        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint(System.getProperty("oneminute.api.endpoint", "https://api.service.example/api"))
                .setConverter(new GsonConverter(defaultGsonBuilder().create()))
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {
                        // Runs on every request and reads the stored credentials each time.
                        // Credentials saved after registration are therefore sent without
                        // rebuilding the client.
                        SharedPreferences prefs = Preferences.getSharedPreferences(context);
                        String userId = prefs.getString("userId", "");
                        String requestUserToken = prefs.getString("requestUserToken", "");
                        // The header is added only when both values are non-empty, so the register
                        // call goes out without it. Example: userId "42" and token "abc" give the
                        // header value " oneminauth 42:abc".
                        if (userId.length() > 0 && requestUserToken.length() > 0) {
                            request.addHeader("Authorization", AUTH_HEADER_PREFIX + userId + ":" + requestUserToken);
                        }
                    }
                })
                .build();
        apis = adapter.create(OneMinApis.class);
        return apis;
    }

    private static GsonBuilder defaultGsonBuilder() {
        return new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    }

}

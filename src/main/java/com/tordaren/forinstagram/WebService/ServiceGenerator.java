/*
 * Builds Retrofit clients for the service. Each client gets its own OkHttp client, whose
 * interceptor stamps a Cookie header taken from the given session onto every request, and a Gson
 * converter for replies.
 */
package com.tordaren.forinstagram.WebService;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ServiceGenerator {

    /** The service's address; the system property points runs and tests at the stand-in. */
    public static String getBaseUrl() {
        return System.getProperty("service.url", "https://i.instagram.com/");
    }

    /** The session's cookies are read at each call, so clearing them takes effect at once. */
    public static <S> S createServiceI(Class<S> serviceClass, CookieSession session) {
        // header() replaces any Cookie header already on the request. With a null session, an
        // empty Cookie header is sent.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .header("Cookie", session == null ? "" : session.header()).build()))
                .build();
        // Retrofit requires the base URL to end with "/". The default value does, and an override
        // without it makes build() throw.
        return new Retrofit.Builder().baseUrl(getBaseUrl()).client(client)
                .addConverterFactory(GsonConverterFactory.create()).build().create(serviceClass);
    }
}

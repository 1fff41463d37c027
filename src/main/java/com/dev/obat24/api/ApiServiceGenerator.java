/*
 * Builds Retrofit service proxies with Gson conversion over OkHttp clients. Every createService
 * call shares two lazily created static client builders. One uses the regular timeouts, the other
 * longer upload timeouts plus connection retry, and each carries a BaseInterceptor. createService
 * picks a builder and tries to load a TLS context that trusts a certificate bundled as a raw
 * resource. It then chooses the base URL and socket factory by whether that load worked.
 */
package com.dev.obat24.api;

import android.content.Context;

import com.dev.obat24.R;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.LinkUtil;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiServiceGenerator {

    /**
     * Timeouts are in seconds, applied through TimeUnit.SECONDS in the builders below.
     */
    public static final int CONNECTION_TIMEOUT = 15;
    public static final int READ_TIMEOUT = 60;
    public static final int WRITE_TIMEOUT = 60;
    private static OkHttpClient.Builder httpClient;

    public static final int WRITE_TIMEOUT_UPLOAD = 90;
    public static final int READ_TIMEOUT_UPLOAD = 90;
    public static final int CONNECTION_TIMEOUT_UPLOAD = 90;
    private static OkHttpClient.Builder httpClientUpload;

    public static OkHttpClient.Builder getHttpClient(Context context) {
        // Created once and cached, so the interceptor keeps the context from the first call and
        // later calls reuse this builder.
        if (httpClient == null)
            httpClient = new OkHttpClient.Builder()
                    .connectTimeout(CONNECTION_TIMEOUT, TimeUnit.SECONDS)
                    .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                    .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
                    .addInterceptor(new BaseInterceptor(context));

        return httpClient;
    }

    public static OkHttpClient.Builder getHttpClientUpload(Context context) {
        if (httpClientUpload == null)
            httpClientUpload = new OkHttpClient.Builder()
                    .connectTimeout(CONNECTION_TIMEOUT_UPLOAD, TimeUnit.SECONDS)
                    .readTimeout(READ_TIMEOUT_UPLOAD, TimeUnit.SECONDS)
                    .writeTimeout(WRITE_TIMEOUT_UPLOAD, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .addInterceptor(new BaseInterceptor(context));

        return httpClientUpload;
    }

    public static SSLContext getSSLContext(Context context) {
        try {
            // Load CAs from an InputStream
            // (could be from a resource or ByteArrayInputStream or ...)
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream caInput = context.getResources().openRawResource(R.raw.my_cert);
            Certificate ca;
            try {
                ca = cf.generateCertificate(caInput);
            } finally {
                // Closing in finally releases the resource stream even when parsing the
                // certificate throws.
                caInput.close();
            }

            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with nulls initialises an empty keystore, which must happen before an entry
            // can be added.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            // Create an SSLContext that uses our TrustManager
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is presented; null randomness uses the
            // default source.
            sslContext.init(null, tmf.getTrustManagers(), null);

            return sslContext;
        } catch (Exception ex) {
            ex.printStackTrace();
            DebugUtils.getInstance().e(ex.getMessage());
        }

        return null;
    }


    public static <S> S createService(Context context, Class< S > serviceClass) {
        return createService(context, serviceClass, false);
    }

    public static <S> S createService(Context context, Class< S > serviceClass, boolean isUpload) {
        OkHttpClient.Builder builder = null;

        if (isUpload)
            builder = getHttpClientUpload(context);
        else
            builder = getHttpClient(context);

        // The certificate is re-read and a new context built on every createService call.
        SSLContext sslContext = getSSLContext(context);

        Retrofit retrofit = null;
        if (sslContext != null) {
            String[] urls = LinkUtil.getInstance().getApiBaseUrl();

            String url1 = urls[0];
            // With two or more URLs the second is used, otherwise the first: [a, b] gives b, [a]
            // gives a. An empty array fails at urls[0].
            String url2 = urls.length >= 2 ? urls[1] : url1;

            retrofit = new Retrofit.Builder()
                    .baseUrl(url2)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(builder.sslSocketFactory(sslContext.getSocketFactory()).build())
                    .build();
        } else {
            retrofit = new Retrofit.Builder()
                    .baseUrl(LinkUtil.getInstance().getApiBaseUrl()[0])
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(builder.build())
                    .build();
        }

        return retrofit.create(serviceClass);
    }

}

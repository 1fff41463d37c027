package com.dev.obat24.api;

import android.content.Context;

import com.dev.obat24.sqlite.SQLiteDatabaseHelper;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

class BaseInterceptor implements Interceptor {
    Context context;

    public BaseInterceptor(Context context) {
        this.context = context;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // Reads the key from the database on every request. Without one yet (the first start,
        // whose requestToken call fetches it), the request goes out without the header.
        SQLiteDatabaseHelper sqLiteDatabaseHelper = new SQLiteDatabaseHelper(context);
        String apiKey = sqLiteDatabaseHelper.getApiKey();
        if (apiKey == null)
            return chain.proceed(chain.request());

        Request original = chain.request();

        // Request customization: add request headers
        Request.Builder requestBuilder = original.newBuilder()
                .header("Authorization", "kk_" + apiKey);

        // Keeps the original method and body.
        Request request = requestBuilder.method(original.method(), original.body())
                .build();

        return chain.proceed(request);
    }
}

package com.gallenia.modules.common.deputil;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class OkHttpFuturesUtil {

    /**
     * Transform OkHttp's callback APIs into a CompletableFuture.
     * <p>
     * Cancelling the returned future will cancel the underlying call.
     */
    public static CompletableFuture<Response> executeAsync(OkHttpClient client, Request request) {
        Objects.requireNonNull(client, "client");
        Objects.requireNonNull(request, "request");
        CompletableFuture<Response> cf = new CompletableFuture<>();
        Call call = client.newCall(request);

        // User 'cancels' future -> cancel the in-flight Call
        cf.whenComplete((r, t) -> {
            // This runs on every completion, but only cancellation cancels the call. Normal
            // results leave the call untouched.
            if (cf.isCancelled()) call.cancel();
        });

        // Callbacks run on OkHttp dispatcher threads, so dependents of the future may run there
        // too.
        call.enqueue(new Callback() {
            public void onFailure(Call call, IOException e) { cf.completeExceptionally(e); }
            // The caller owns the Response and must close it to release the connection; when the
            // future was already cancelled no one will, so it is closed here.
            public void onResponse(Call call, Response response) { if (!cf.complete(response)) response.close(); }
        });

        return cf;
    }

    private OkHttpFuturesUtil() {}

}

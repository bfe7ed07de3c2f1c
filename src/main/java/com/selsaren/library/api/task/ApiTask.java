package com.selsaren.library.api.task;

import com.selsaren.library.util.Timber;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A request to the api, run by the MainExecutor. Retrofit's reply comes back to onSuccess(T, Response)
 * when it had a body, to onSuccess(Response) when it had none, and to onFailure otherwise.
 */
public abstract class ApiTask<API, T> implements Runnable, Callback<T> {

    protected API api;

    public ApiTask(API api) {
        this.api = api;
    }

    public ApiTask(API api, Object tag) {
        this(api);
    }

    public abstract void onSuccess(T t, Response response);

    public abstract void onSuccess(Response response);

    public void onFailure(RetrofitError error) {
        Timber.e("Error in " + getClass().getSimpleName(), error);
    }

    @Override
    public void success(T t, Response response) {
        if (t == null) {
            onSuccess(response);
        } else {
            onSuccess(t, response);
        }
    }

    @Override
    public void failure(RetrofitError error) {
        onFailure(error);
    }
}

package com.selsaren.library.manager;

import android.content.Context;

/**
 * A part of the library that is set up with the host app's context and can be cleared.
 */
public interface Manager {

    void init(Context context);

    void init(Context context, String appId, String appSecret);

    void clear();
}

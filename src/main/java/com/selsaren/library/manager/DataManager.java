package com.selsaren.library.manager;

import android.content.Context;

/**
 * Holds the host app's context for the library's data.
 */
public class DataManager implements Manager {

  private Context context;

  @Override
  public void init(Context context) {
    this.context = context;
  }

  @Override
  public void init(Context context, String appId, String appSecret) {
    init(context);
  }

  @Override
  public void clear() {
    context = null;
  }
}

package com.selsaren.library.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.selsaren.library.Const;
import com.selsaren.library.api.dto.beacon.Campaign;
import com.selsaren.library.event.GCMEvent;
import com.selsaren.library.manager.PinchManager;
import com.selsaren.library.util.AESCrypt;
import com.selsaren.library.util.PinchUtil;
import com.selsaren.library.util.Timber;

public class GCMIntentService extends IntentService {

  private Gson gson;
  private String appSecret;

  public GCMIntentService(String name) {
    super(name);
  }

  public GCMIntentService() {
    super(Const.GCM_SENDER_ID);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Bundle extras = intent.getExtras();

    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

    // The getMessageType() intent parameter must be the intent you received
    // in your BroadcastReceiver.
    if(appSecret == null) {
      appSecret = PinchManager.getInstance().appSecret != null ? PinchManager.getInstance().appSecret : PinchUtil.setupSetting(this, Const.SETTING_APP_SECRET);
    }
    if(gson == null) {
      gson = new Gson();
    }

    String messageType = gcm.getMessageType(intent);

    if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
      /**
       * Filter messages based on message type. Since it is likely that GCM
       * will be extended in the future with new message types, just ignore
       * any message types you're not interested in, or that you don't
       * recognize.
       * */
      if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
        Timber.d("onHandleIntent: message error");
      } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
        Timber.d("onHandleIntent: message deleted");
      } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
        String gcmFromServer = intent.getStringExtra("pinchData");
        if(gcmFromServer != null) {
          String decrypted = AESCrypt.decode(appSecret, gcmFromServer, "s7Ssrxb5WbqIRz2K");
          Timber.d("decrypted ~ " + decrypted);
          final Campaign resp = gson.fromJson(decrypted, Campaign.class);
          PinchManager.eventBus.post(new GCMEvent(resp));
        }
      }
    }
  }
}

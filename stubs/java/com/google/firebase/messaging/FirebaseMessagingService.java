// Stands in for com.google.firebase.messaging.FirebaseMessagingService, the base class of the
// app's push service. Push is not rebuilt here: nothing ever calls onMessageReceived or onNewToken.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** Called for each push message; none arrive here. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** Called when the push token changes; no token is ever issued here. */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

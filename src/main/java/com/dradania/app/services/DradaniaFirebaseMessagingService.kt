package com.dradania.app.services

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.dradania.app.DradaniaApplication

/** Receives FCM token refreshes and forwards them to the push manager. */
class DradaniaFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * The token is forwarded only when the application is a DradaniaApplication with a push
     * manager; otherwise it is dropped.
     */
    override fun onNewToken(token: String) {
        (applicationContext as? DradaniaApplication)?.container?.pushManager?.updateDeviceToken(token)
    }

    /**
     * Messages get only the base class handling.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
    }
}

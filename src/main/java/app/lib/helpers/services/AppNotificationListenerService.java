package app.lib.helpers.services;

import android.service.notification.NotificationListenerService;

/**
 * The app's notification listener, which NotificationListenerSwitchPreference looks for in the
 * settings.
 */
public class AppNotificationListenerService extends NotificationListenerService {
}

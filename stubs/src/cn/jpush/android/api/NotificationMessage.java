// Stand-in for JPush (cn.jpush.android.api.NotificationMessage): a JPush notification (none is shown here).
package cn.jpush.android.api;

/**
 * Has no fields, unlike JPush's NotificationMessage.
 */
public class NotificationMessage {
}

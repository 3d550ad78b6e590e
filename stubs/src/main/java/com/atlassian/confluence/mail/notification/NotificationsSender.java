// Stand-in for the host's mail notification sender, written from the plugin's calls.
package com.atlassian.confluence.mail.notification;

import com.atlassian.confluence.mail.notification.listeners.NotificationData;
import com.atlassian.confluence.plugin.descriptor.mail.NotificationContext;

import java.util.Map;

public interface NotificationsSender {

    /** Renders the data's template with the context and mails it to the user; extra headers may be null. */
    void sendNotification(String recipientUsername, NotificationContext context, NotificationData data,
                          Map<String, String> extraHeaders);
}

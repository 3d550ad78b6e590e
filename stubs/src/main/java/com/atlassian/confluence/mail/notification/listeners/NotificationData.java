// Stand-in for the host's data of one mail notification: about what, subject, template and context.
package com.atlassian.confluence.mail.notification.listeners;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.plugin.descriptor.mail.NotificationContext;
import com.atlassian.confluence.user.ConfluenceUser;

public class NotificationData {
    private final ContentEntityObject content;
    private final String subject;
    private final String templateName;
    private final NotificationContext commonContext;

    /** The common context may be null, which means an empty one. */
    public NotificationData(ConfluenceUser modifier, boolean notifyOnOwnActions, ContentEntityObject content,
                            String subject, String templateName, NotificationContext commonContext) {
        this.content = content;
        this.subject = subject;
        this.templateName = templateName;
        this.commonContext = commonContext == null ? new NotificationContext() : commonContext;
    }

    public ContentEntityObject getContent() {
        return content;
    }

    public String getSubject() {
        return subject;
    }

    public String getTemplateName() {
        return templateName;
    }

    /** A copy of the common context, to be filled for one recipient. */
    public NotificationContext cloneContext() {
        return commonContext.cloneContext();
    }
}

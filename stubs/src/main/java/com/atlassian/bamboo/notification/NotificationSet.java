// Stand-in for the Bamboo host: the notification rules of an environment.
package com.atlassian.bamboo.notification;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class NotificationSet {
    private final Set<NotificationRule> notificationRules;

    public NotificationSet(Collection<NotificationRule> notificationRules) {
        this.notificationRules = new LinkedHashSet<>(notificationRules);
    }

    public Set<NotificationRule> getNotificationRules() {
        return notificationRules;
    }
}

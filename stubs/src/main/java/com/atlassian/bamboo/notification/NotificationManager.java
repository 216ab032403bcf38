// Stand-in for the Bamboo host: copies notification sets.
package com.atlassian.bamboo.notification;

import java.util.ArrayList;
import java.util.List;

public class NotificationManager {
    public NotificationSet cloneNotificationSet(NotificationSet notificationSet) {
        List<NotificationRule> copies = new ArrayList<>();
        for (NotificationRule rule : notificationSet.getNotificationRules()) {
            copies.add(new NotificationRule(rule));
        }
        return new NotificationSet(copies);
    }
}

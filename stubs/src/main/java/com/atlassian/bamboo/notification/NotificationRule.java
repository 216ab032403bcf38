// Stand-in for the Bamboo host: who is told of which event of an environment.
package com.atlassian.bamboo.notification;

import java.util.Objects;

public class NotificationRule {
    /** The event that triggers the notification, e.g. a deployment finished or failed. */
    public String conditionKey;
    /** The kind of recipient: user, group, email, ... */
    public String recipientType;
    public String recipient;

    public NotificationRule() {
    }

    public NotificationRule(NotificationRule other) {
        this(other.conditionKey, other.recipientType, other.recipient);
    }

    public NotificationRule(String conditionKey, String recipientType, String recipient) {
        this.conditionKey = conditionKey;
        this.recipientType = recipientType;
        this.recipient = recipient;
    }

    public String getRecipient() {
        return recipient;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NotificationRule r && Objects.equals(conditionKey, r.conditionKey)
                && Objects.equals(recipientType, r.recipientType) && Objects.equals(recipient, r.recipient);
    }

    @Override
    public int hashCode() {
        return Objects.hash(conditionKey, recipientType, recipient);
    }

    @Override
    public String toString() {
        return conditionKey + " " + recipientType + " " + recipient;
    }
}

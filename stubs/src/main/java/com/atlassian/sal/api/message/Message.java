// Stand-in for the Bamboo host: a message an upgrade task reports.
package com.atlassian.sal.api.message;

public interface Message {
}

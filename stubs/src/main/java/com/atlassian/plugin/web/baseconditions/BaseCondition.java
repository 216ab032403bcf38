// Stand-in for the Bamboo host: the base type of conditions.
package com.atlassian.plugin.web.baseconditions;

public interface BaseCondition {
}

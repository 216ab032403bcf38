// Stand-in for the Bamboo host: how a requirement matches a capability.
package com.atlassian.bamboo.v2.build.agent.capability;

public enum TypeOfMatch {
    EXISTS, EQUALS, MATCHES
}

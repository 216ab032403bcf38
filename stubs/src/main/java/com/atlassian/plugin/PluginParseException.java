// Stand-in for the Bamboo host: thrown when a plug-in module's configuration cannot be read.
package com.atlassian.plugin;

public class PluginParseException extends RuntimeException {
}

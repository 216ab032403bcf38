// Stand-in for the Bamboo host: the build definition converter (not called).
package com.atlassian.bamboo.fieldvalue;

public class BuildDefinitionConverter {
}

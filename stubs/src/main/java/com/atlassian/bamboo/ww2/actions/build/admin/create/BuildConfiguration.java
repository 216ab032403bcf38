// Stand-in for the Bamboo host: the plan configuration being edited.
package com.atlassian.bamboo.ww2.actions.build.admin.create;

public class BuildConfiguration {
}

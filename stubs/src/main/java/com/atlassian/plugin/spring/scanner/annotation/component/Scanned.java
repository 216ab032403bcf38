// Stand-in for the Bamboo host: marks a class the plug-in scanner wires.
package com.atlassian.plugin.spring.scanner.annotation.component;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
public @interface Scanned {
}

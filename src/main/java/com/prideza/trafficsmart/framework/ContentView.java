/*
 * Annotation for types, kept at run time for reflection, with one required int value.
 */
package com.prideza.trafficsmart.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface ContentView {
	int value();
}

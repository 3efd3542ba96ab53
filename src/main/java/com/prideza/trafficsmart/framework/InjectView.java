/*
 * Annotation for fields, kept at run time for reflection, with a required int value and an
 * optional string defaulting to empty.
 */
package com.prideza.trafficsmart.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface InjectView {
	int value();
	String onFocusChange() default "";
}

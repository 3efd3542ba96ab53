/*
 * Annotation for methods, kept at run time for reflection, with a boolean auto flag and three
 * string attributes that default to empty.
 */
package com.prideza.trafficsmart.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
public @interface Async { 
	boolean auto() default false;
	String pre() default "";
	String post() default "";
	String cancelled() default "";
}

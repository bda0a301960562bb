/*
 * Attaches a date pattern to a field, kept at run time so reflection can read it.
 */
package crystal.webservice.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DateFormat {
	/**
	 * Defaults to two-digit day, two-digit month and four-digit year, slash-separated.
	 */
	String format() default "dd/MM/yyyy";
}

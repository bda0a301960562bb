/*
 * Class annotation, kept at run time, carrying a data set's name and a version that defaults to 1.
 */
package crystal.util.sqlite.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DataSet {
	String name();
	int version() default 1;
}

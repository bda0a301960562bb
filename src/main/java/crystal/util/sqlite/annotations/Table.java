/*
 * Class annotation, kept at run time, naming a table, its version (default 1), whether its ID
 * auto-increments, and the data-set class used by DatabaseHelperFactory.
 */
package crystal.util.sqlite.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {
	String name();
	int version() default 1;

	boolean autoIncrementID() default false;

	Class<?> dataSet();
}

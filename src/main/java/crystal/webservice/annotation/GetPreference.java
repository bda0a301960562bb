/*
 * Tags a class with a preference key and its value type, kept at run time for reflection.
 */
package crystal.webservice.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface GetPreference {
    public String key();
    /**
     * The type is String unless a user of the annotation gives another.
     */
    public Class<?> type() default String.class;
}

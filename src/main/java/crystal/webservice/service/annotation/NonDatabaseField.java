/*
 * Field marker without elements, retained at runtime so reflective code can find fields tagged
 * with it.
 */
package crystal.webservice.service.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface NonDatabaseField {}

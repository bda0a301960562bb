/*
 * Marker with no elements for fields; runtime retention lets reflection test its presence on each
 * field.
 */
package crystal.webservice.service.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface IsID {}

/*
 * Attaches a required int to a field at runtime; having no default, every use must state it.
 */
package crystal.webservice.service.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface FieldVersion {
    
    public int version();
}

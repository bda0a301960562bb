/*
 * Type-level runtime annotation holding one string element, which defaults to toSync when a use
 * omits it.
 */
package crystal.webservice.service.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TwoWaySync {
    
    public String toSyncColumn() default "toSync";
}

/*
 * Type-level runtime annotation holding a required string and two settings that have defaults.
 */
package crystal.webservice.service.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Sync {
    
    public String syncID();
    
    public boolean isSecure() default false;
    
    /**
     * Evaluated in int arithmetic as 300000, which fits easily, then widened to long.
     */
    public long syncEvery() default 5 * 60 * 1000;

}

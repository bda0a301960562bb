/*
 * Element-free marker for types, kept at runtime, and itself carrying GetPreference with key
 * SessionID, readable from the annotation type.
 */
package crystal.webservice.service.annotation;

import crystal.webservice.annotation.GetPreference;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@GetPreference(key = "SessionID")
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SessionID {

}

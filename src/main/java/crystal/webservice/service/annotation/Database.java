package crystal.webservice.service.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation get all the needed information about an existing database.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Database {
    
    public String name();
    
    /**
     * The version of the database.
     * @return The database's version. The default version is <b>1</b>.
     */
    public int version() default 1;
    
    /**
     * Whether the ID is auto-incremented.
     * @return <b>false</b> by default.
     */
    public boolean autoIncrementID() default false;
}

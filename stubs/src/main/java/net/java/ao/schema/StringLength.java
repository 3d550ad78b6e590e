// Stand-in for the ActiveObjects @StringLength column annotation, written from the plugin's entity interfaces.
package net.java.ao.schema;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface StringLength {

    int UNLIMITED = -1;

    int value();
}

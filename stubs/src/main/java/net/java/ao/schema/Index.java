// Stand-in for the ActiveObjects @Index annotation, written from the plugin's entity interfaces.
package net.java.ao.schema;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Index {

    String name();

    String[] methodNames();
}

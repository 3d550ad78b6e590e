package co.uk.dralavan.compliance.utils;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.AnnotationIntrospector;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationIntrospector;

import java.io.IOException;

/**
 * JSON Utility class.
 */
public class JsonUtils {

    /**
     * Private constructor.
     */
    private JsonUtils() { }


    /**
     * Marshal an object as JSON.
     *
     * @param object the object to convert to JSON
     * @return the JSON
     * @throws IOException via Jackson
     */
    public static String marshal(final Object object) throws IOException {
        // A null argument is rejected instead of being written as the JSON literal null.
        if (object == null) {
            throw new NullPointerException();
        }
        AnnotationIntrospector jacksonIntrospector = new JacksonAnnotationIntrospector();
        AnnotationIntrospector jaxbIntrospector = new JaxbAnnotationIntrospector(TypeFactory.defaultInstance());
        // Jackson annotations are the primary introspector, so they win over JAXB annotations on
        // the same member. Properties whose value is null are left out.
        ObjectMapper mapper = new ObjectMapper()
                .setSerializationInclusion(JsonInclude.Include.NON_NULL)
                .setAnnotationIntrospector(AnnotationIntrospector.pair(jacksonIntrospector, jaxbIntrospector));
        return mapper.writeValueAsString(object);
    }

}

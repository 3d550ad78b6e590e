package co.uk.dralavan.compliance.utils;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.AnnotationIntrospector;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.module.jakarta.xmlbind.JakartaXmlBindAnnotationIntrospector;

import java.io.IOException;

public class JsonUtils {

    private JsonUtils(){}
    /**
     * Abstract object marshalling through Jackson just outputting the fields we want.
     * @param object the object to be marshalled
     * @return String representation of the JSON object
     * @throws IOException any exceptions thrown From Jackson i.e. JsonMappingException, JsonProcessingException
     */
    public static String marshal(Object object) throws IOException {

        // Rejects null before a mapper is built.
        if(object == null){
            throw new NullPointerException();
        }

        AnnotationIntrospector jacksonIntrospector = new JacksonAnnotationIntrospector();
        AnnotationIntrospector jaxbIntrospector = new JakartaXmlBindAnnotationIntrospector(TypeFactory.defaultInstance());

        // Null fields are left out. Jackson annotations take precedence, and Jakarta XML Bind
        // annotations fill in where Jackson has none.
        ObjectMapper mapper = new ObjectMapper()
                .setSerializationInclusion(JsonInclude.Include.NON_NULL)
                .setAnnotationIntrospector(
                        AnnotationIntrospector.pair(
                                jacksonIntrospector,
                                jaxbIntrospector
                        )
                );
        return mapper.writeValueAsString(object);
    }

}

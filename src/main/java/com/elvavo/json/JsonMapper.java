/*
 * Lazily builds one shared Jackson ObjectMapper that tolerates unknown JSON fields and leaves out
 * null values when writing.
 */
package com.elvavo.json;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonMapper {

    private static volatile ObjectMapper mapper = null;
    
    /**
     * Being synchronized makes the check-and-create atomic, so concurrent first callers share one
     * instance. Changing the returned mapper's settings affects every caller.
     */
    public static synchronized ObjectMapper getMapper() {
        if(mapper == null) {
            mapper = new ObjectMapper();
            mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        }
        
        return mapper;
    }
}

package org.melnolin.sn.io.record;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

public class BlankToNullDeserializer extends JsonDeserializer<String> {

    @Override
    public String deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        final JsonNode node = p.readValueAsTree();
        // An empty string maps to null.
        if (node.asText().isEmpty()) {
            return null;
        } else {
            // asText gives the plain value, so a string value abc stays abc without
            // the JSON quote characters.
            return node.asText();
        }
    }
}

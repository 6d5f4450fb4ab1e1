package com.ibm.eventstreams.connect.connectivitypacksource.formatters;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;

/**
 * Utility class to convert flexible JSON schema to Kafka Connect Schema and
 * then to Struct
 *
 */
public class Json2StructRecordConverter {

    /**
     * Util function to convert flexible JSON schema to Kafka Connect Schema
     *
     * @param jsonSchema Dynamic Json input schema
     * @return Schema supported by Kafka Connect
     */
    public static Schema toConnectSchema(JsonNode jsonSchema) {
        // Every field is added as optional, so a record may omit any property.
        SchemaBuilder schemaBuilder = SchemaBuilder.struct();

        // A schema without "properties" gives an empty struct schema rather than an error.
        JsonNode propertiesNode = jsonSchema.get("properties");
        if (propertiesNode != null) {
            // Each property needs a "type"; if it is missing, get returns null and asText throws a
            // NullPointerException.
            propertiesNode.fieldNames().forEachRemaining(fieldName -> {
                // Get the field node
                JsonNode fieldSchemaNode = propertiesNode.get(fieldName);

                // Get the field type
                String fieldType = fieldSchemaNode.get("type").asText();

                // Match types supported by connect
                switch (fieldType) {
                case "string":
                    schemaBuilder.field(fieldName, Schema.OPTIONAL_STRING_SCHEMA);
                    break;
                case "boolean":
                    schemaBuilder.field(fieldName, Schema.OPTIONAL_BOOLEAN_SCHEMA);
                    break;
                // JSON integers also map to FLOAT64. Longs above 2^53 lose precision, e.g.
                // 9007199254740993 becomes 9007199254740992.
                case "number":
                    schemaBuilder.field(fieldName, Schema.OPTIONAL_FLOAT64_SCHEMA);
                    break;
                // Arrays and nested objects are optional too, so a record that omits one leaves
                // the field null.
                case "array":
                    schemaBuilder.field(fieldName, SchemaBuilder.array(generateArraySchema(fieldSchemaNode).valueSchema()).optional().build());
                    break;
                case "object":
                    // Nested objects recurse.
                    SchemaBuilder nestedBuilder = SchemaBuilder.struct().optional();
                    toConnectSchema(fieldSchemaNode).fields().forEach(field -> nestedBuilder.field(field.name(), field.schema()));
                    schemaBuilder.field(fieldName, nestedBuilder.build());
                    break;
                default:
                    // Any other type, such as "integer" or "null", aborts the whole conversion.
                    throw new RuntimeException("Unsupported field type: " + fieldType);
                }
            });
        }

        return schemaBuilder.build();
    }

    /**
     * Generate schema associated to an array
     * Supports primitive, object and nested array items.
     *
     * @param arraySchemaNode Array schema
     * @return converted array schema
     */
    private static Schema generateArraySchema(JsonNode arraySchemaNode) {
        JsonNode itemsNode = arraySchemaNode.get("items");

        // An array without "items" is rejected rather than guessed.
        if (itemsNode != null) {
            String itemType = itemsNode.get("type").asText();
            switch (itemType) {
            case "string":
                return SchemaBuilder.array(Schema.OPTIONAL_STRING_SCHEMA).build();
            case "boolean":
                return SchemaBuilder.array(Schema.OPTIONAL_BOOLEAN_SCHEMA).build();
            case "number":
                return SchemaBuilder.array(Schema.OPTIONAL_FLOAT64_SCHEMA).build();
            case "object":
                return SchemaBuilder.array(toConnectSchema(itemsNode)).build();
            case "array":
                // Nested arrays recurse, so [["a"]] maps to an array of arrays of optional
                // strings.
                return SchemaBuilder.array(generateArraySchema(itemsNode)).build();
            default:
                throw new RuntimeException("Unsupported array item type: " + itemType);
            }
        } else {
            throw new RuntimeException("Invalid array schema");
        }
    }

    /**
     * Maps JSON data to a Kafka Connect Struct
     *
     * @param jsonData JSON data
     * @param schema   Kafka Connect Schema
     * @return Mapped Struct from JSON
     */
    public static Struct toStruct(JsonNode jsonData, Schema schema) {
        // Only fields named in the schema are copied; extra JSON properties are ignored.
        Struct struct = new Struct(schema);

        // For each field on expected schema
        schema.fields().forEach(field -> {
            // Get node value
            String fieldName = field.name();
            JsonNode fieldValue = jsonData.get(fieldName);

            // Absent properties stay unset. A JSON null node is still converted: asText gives
            // "null", asBoolean false and asDouble 0.0.
            if (fieldValue != null) {
                // Check primitive type of field and verify value from JSON
                switch (field.schema().type()) {
                case STRING:
                    struct.put(fieldName,
                            fieldValue.asText()); // Get string value
                    break;
                case BOOLEAN:
                    struct.put(fieldName,
                            fieldValue.asBoolean()); // Get boolean value
                    break;
                case FLOAT64:
                    // Numeric text is coerced, e.g. "12.5" becomes 12.5; non-numeric text becomes
                    // 0.0.
                    struct.put(fieldName, fieldValue.asDouble()); // Get double value
                    break;
                case STRUCT:
                    // Add struct object on nested level
                    struct.put(fieldName, toStruct(fieldValue, field.schema()));
                    break;
                case ARRAY:
                    struct.put(fieldName, mapJsonToArray(fieldValue, field.schema()));
                    break;
                default:
                    throw new RuntimeException("Unsupported field type: " + field.schema().type());
                }
            }
        });

        return struct;
    }

    /**
     * Maps JSON array node to a List based on the array schema.
     *
     * @param jsonArray JSON array data
     * @param schema    Kafka Connect Schema (should be ArraySchema)
     * @return Mapped array or struct object corresponding to the schema
     */
    private static List<Object> mapJsonToArray(JsonNode jsonArray, Schema schema) {
        List<Object> array = new ArrayList<>();

        // A non-array node does not fail here: an object yields its values and a scalar yields an
        // empty list.
        jsonArray.forEach(element -> {
            // The array schema fixes one element type, so every element is coerced to it.
            switch (schema.valueSchema().type()) {
            case STRING:
                array.add(element.asText());
                break;
            case BOOLEAN:
                array.add(element.asBoolean());
                break;
            case FLOAT64:
                array.add(element.asDouble());
                break;
            case STRUCT:
                // Array of objects
                array.add(toStruct(element, schema.valueSchema()));
                break;
            case ARRAY:
                // Recursively handle nested arrays
                array.add(mapJsonToArray(element, schema.valueSchema()));
                break;
            default:
                throw new RuntimeException("Unsupported array item type: " + schema.valueSchema().type());
            }
        });

        return array;
    }
}

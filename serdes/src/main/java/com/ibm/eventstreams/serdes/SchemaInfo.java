package com.ibm.eventstreams.serdes;

import org.apache.avro.Schema;

/**
 * SchemaInfo contains the schema and its metadata, downloaded
 * from an instance of Event Streams Schema Registry with
 *
 * <ul>
 * <li>The ID of the schema</li>
 * <li>The names of the schema and schema version</li>
 * <li>The version ID of the schema</li>
 * <li>The state of the schema and schema version, and
 *     any deprecation comments</li>
 * <li>Whether the schema or schema version is enabled</li>
 * <li>The definition of the schema</li>
 * </ul>
 */
public class SchemaInfo {
    private String id;
    private int versionId;
    private String name;
    private String versionName;
    private State state;
    private String stateDeprecationComment;
    private State versionState;
    private String versionStateDeprecationComment;
    private boolean enabled;
    private boolean versionEnabled;
    private Schema schema;

    /**
     * Constructor for this class. Takes the Response object
     * returned from the GET request to the REST API client and
     * writes the schema data to local variables.
     *
     * @param schemaResponse Response from the GET request
     */
    SchemaInfo(SchemaRegistryRestAPIClient.SchemaResponse schemaResponse) {
        id = schemaResponse.id;
        // The registry sends the version ID as a string. A non-numeric value makes this
        // constructor throw NumberFormatException.
        versionId = Integer.parseInt(schemaResponse.version.id);
        name = schemaResponse.name;
        versionName = schemaResponse.version.name;
        // Only the exact lower-case "deprecated" maps to DEPRECATED, and any other state counts as
        // ACTIVE. A null state throws NullPointerException here.
        state = schemaResponse.state.state.equals("deprecated") ? State.DEPRECATED : State.ACTIVE;
        stateDeprecationComment = schemaResponse.state.comment;
        versionState = schemaResponse.version.state.state.equals("deprecated") ? State.DEPRECATED : State.ACTIVE;
        versionStateDeprecationComment = schemaResponse.version.state.comment;
        enabled = schemaResponse.enabled;
        versionEnabled = schemaResponse.version.enabled;

        String schemaDefinition = schemaResponse.definition;
        Schema.Parser schemaDefinitionParser = new Schema.Parser();
        // A new parser per instance keeps named types from other schemas from clashing as
        // redefinitions. An invalid definition throws SchemaParseException from the constructor.
        schema = schemaDefinitionParser.parse(schemaDefinition);
    }

    /**
     * State of the schema.
     */
    public static enum State {
        ACTIVE, DEPRECATED;
    }

    /**
     * @return the ID of the schema
     */
    public String getId() {
        return id;
    }
    /**
     * @return the ID of the schema as a byte array
     */
    public byte[] getIdAsBytes() {
        return id.getBytes();
    }

    /**
     * @return the version ID of the schema
     */
    public int getVersion() {
        return versionId;
    }
    /**
     * @return the version ID of the schema as a byte array
     */
    public byte[] getVersionAsBytes() {
        // The version is sent as decimal text, for example 3 becomes the bytes of "3". The
        // deserializer reads it back with Integer.parseInt.
        return Integer.toString(versionId).getBytes();
    }

    /**
     * @return the name of the schema version
     */
    public String getVersionName() {
        return versionName;
    }

    /**
     * @return the name of the schema
     */
    public String getName() {
        return name;
    }

    /**
     * @return the definition of the schema
     */
    public Schema getSchema() {
        return schema;
    }
    /**
     * @return the state of the schema (as given by the schema registry)
     */
    public State getState() {
        return state;
    }

    /**
     * @return the deprecation state comment for the schema
     */
    public String getStateDeprecationComment() {
        return stateDeprecationComment;
    }

    /**
     * @return the state of the schema version (as given by the schema registry)
     */
    public State getVersionState() {
        return versionState;
    }

    /**
     * @return the deprecation state comment for the schema version
     */
    public String getVersionStateDeprecationComment() {
        return versionStateDeprecationComment;
    }

    /**
     * @return whether the schema is enabled in the schema registry
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * @return whether the schema version is enabled in the schema registry
     */
    public boolean isVersionEnabled() {
        return versionEnabled;
    }
}

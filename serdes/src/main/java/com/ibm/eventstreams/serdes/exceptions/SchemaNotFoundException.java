/*
 * Unchecked exception for a failed schema lookup, identified by schema id alone or by id plus
 * version.
 */
package com.ibm.eventstreams.serdes.exceptions;

public class SchemaNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private String schemaId;
    private String schemaVersion;

    /**
     * Leaves schemaVersion null, so getSchemaVersion returns null for errors raised through this
     * constructor.
     */
    public SchemaNotFoundException(String schemaId){
        super("Schema " + schemaId + " not found");
        this.schemaId = schemaId;
    }

    public SchemaNotFoundException(String schemaId, String schemaVersion){
        // For id "abc" and version "3" the message is Schema abc version 3 not found.
        super("Schema " + schemaId + " version " + schemaVersion + " not found");
        this.schemaId = schemaId;
        this.schemaVersion = schemaVersion;
    }

    /**
     * The requested schema was not found.
     */

    public String getSchemaId(){
        return this.schemaId;
    }

    /**
     * Accesses the SchemaVersion that was not found
     */

     public String getSchemaVersion(){
         return this.schemaVersion;
     }

}

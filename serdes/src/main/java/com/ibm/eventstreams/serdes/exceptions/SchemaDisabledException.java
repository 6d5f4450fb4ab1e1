/*
 * Unchecked exception for a disabled schema, identified by name alone or by name and version.
 */
package com.ibm.eventstreams.serdes.exceptions;

public class SchemaDisabledException extends RuntimeException {

    private static final long serialVersionUID = 1L;


     private String name;
     private String version;

    /**
     * Leaves version null, so getSchemaVersion returns null after this constructor.
     */
    public SchemaDisabledException(String name){
        super("Schema \"" + name + "\" is disabled.");
        this.name = name;
    }

    public SchemaDisabledException(String name, String version){
        // For name "orders" and version "2" the message reads Schema "orders" of version "2" is
        // disabled.
        super("Schema \"" + name + "\" of version \"" + version + "\" is disabled.");
        this.name = name;
        this.version = version;
    }

    /**
     * Get the schema name
     */

    public String getSchemaName(){
        return this.name;
    }

    /**
     * Gets the schema version
     */

    public String getSchemaVersion(){
        return this.version;
    }
     
}

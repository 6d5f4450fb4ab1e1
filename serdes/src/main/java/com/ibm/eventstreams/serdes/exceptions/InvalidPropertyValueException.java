/*
 * Unchecked exception naming a property whose value was rejected; only the property name is stored
 * and exposed, not the value that failed.
 */
package com.ibm.eventstreams.serdes.exceptions;

public class InvalidPropertyValueException extends RuntimeException {

    private static final long serialVersionUID = 1L;
    private String property;

    public InvalidPropertyValueException(String property) {
        super("Invalid property value for " + property);
        this.property = property; 
    }

    /**
     * This property was not set to an expected value
     */
    
     public String getProperty() {
         return this.property;
     }
}

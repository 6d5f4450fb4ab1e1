/*
 * Unchecked exception naming a required property that was never set; the name is stored for
 * getProperty and also embedded in the message text.
 */
package com.ibm.eventstreams.serdes.exceptions;

public class PropertyNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;
    private String property;

    public PropertyNotFoundException(String property) {
        super("Missing required property " + property);
        this.property = property; 
    }

    /**
     * This property is required but has not been set
     */
    
     public String getProperty() {
         return this.property;
     }
}

/*
 * Unchecked exception reporting a required header that is absent, keeping the header name so a
 * handler can read it back after catching.
 */
package com.ibm.eventstreams.serdes.exceptions;

public class HeaderNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;
    private String header;

    public HeaderNotFoundException(String header){
        super("Missing required header " + header);
        this.header = header;
    }

    /**
     * A required header was missing.
     */
    
     public String getHeader(){
         return this.header;
     }
}

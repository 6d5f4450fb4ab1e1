/*
 * Unchecked exception with a fixed message and no stored detail.
 */
package com.ibm.eventstreams.serdes.exceptions;

public class HeadersNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public HeadersNotFoundException(){
        super("Missing headers");
    }

}

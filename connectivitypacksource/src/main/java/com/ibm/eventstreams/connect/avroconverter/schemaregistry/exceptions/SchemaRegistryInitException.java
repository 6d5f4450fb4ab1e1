package com.ibm.eventstreams.connect.avroconverter.schemaregistry.exceptions;

/**
 * Thrown during schema registry object instantiation
 * if error occurs during initialization
 *
 */
public class SchemaRegistryInitException extends Exception {

	/**
	 * Wraps the original exception as the cause, so its stack trace is kept.
	 */
	public SchemaRegistryInitException(Exception e) {
		super(e);
	}
	
}

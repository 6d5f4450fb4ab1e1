/*
 * Holds the shared strings for the connectivity pack source: config keys read from the connector's
 * property map, JSONata fragments that the auth validator joins into queries, REST path templates,
 * and TLS and keystore type names. The static getters read an environment variable on each call.
 * The protocol, port and certificate path getters fall back to built-in defaults when their
 * variable is unset. The service URL and PKCS12 password getters have no fallback.
 */
package com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.utils;

import java.util.Optional;

public class Constants {

  public static final String HTTP_POST = "POST";

  public static final String HTTP_GET = "GET";
  public static final String CONTENT_TYPE = "Content-Type";

  public static final String BASE_PATH = "/api/v2/applications";

  public static final String EVENT_TYPE = "eventType";
  public static final String APPLICATION_NAME = "applicationName";

  public static final String OBJECT_NAME = "objectName";
  /**
   * Holds the application name, which ObjectValidator puts first in the subscription path it
   * validates against.
   */
  public static final String CONNECTOR_CONFIG = "connectivitypack.connector";
  public static final String EVENT_CONFIG = "connectivitypack.connector.eventType";
  public static final String OBJECT_CONFIG = "connectivitypack.connector.object";
  /**
   * This key begins with CREDENTIALS_PREFIX, so when credentials are collected by prefix, the auth
   * type itself appears among them as "authType".
   */
  public static final String AUTH_TYPE_CONFIG = "connectivitypack.source.credentials.authType";
  public static final String CREDENTIALS_PREFIX = "connectivitypack.source.credentials.";
  public static final String ENDPOINT_PREFIX = "connectivitypack.connector.endpoint.";
  // JSONATA QUERIES
  public static final String JSONATA_BASE_QUERY = "$.credential_descriptors.items";
  public static final String JSONATA_AUTH_EXIST_QUERY = "$.credential_descriptors.items.properties.authType";
  /**
   * The fragments that start with a dot are appended to JSONATA_BASE_QUERY, sometimes after
   * repeated ".else" prefixes, to reach one branch of the descriptor's if/then/else chain; enum[0]
   * takes the first listed value as that branch's auth type name.
   */
  public static final String JSONATA_AUTH_QUERY = ".if.properties.authType.enum[0]";
  /**
   * The trailing [] makes JSONata return an array even when only one auth type is listed, so the
   * caller can cast the result to a list.
   */
  public static final String JSONATA_SUPPORTED_AUTH_QUERY = "$.credential_descriptors.items.properties.authType.enum[]";
  public static final String JSONATA_ELSE_QUERY = ".else";
  public static final String JSONATA_THEN_QUERY = ".then";
  public static final String JSONATA_CREDENTIALS_FIELD_QUERY = ".properties.credentials.properties.$keys()";
  public static final String JSONATA_CREDENTIALS_REQUIRED_QUERY = ".properties.credentials.required";
  public static final String JSONATA_ENDPOINT_FIELD_QUERY = ".properties.endpoint.properties.$keys()";
  public static final String JSONATA_ENDPOINT_REQUIRED_QUERY = ".properties.endpoint.required";

  public static final String X_IBM_APPLICATION_CREDENTIAL = "x-ibm-application-credential";
  public static final String TOPIC = "topic";

  /**
   * These brace placeholders are substituted by name, unlike VALIDATE_SUBSCRIPTION_PATH, which
   * String.format fills by position.
   */
  public static final String SUBSCRIPTION_PATH =
          "/{applicationName}/accounts/account-name/resources/{objectName}/operations/{eventType}/subscribe";
  public static final String APPLICATION_NAME_PATH = "/{applicationName}";
  public static final String OBJECT_DESCRIPTOR_PATH =
          "/{applicationName}/accounts/account-name/objects/{objectName}/descriptor";

  /**
   * Filled by String.format with connector, object and event type; "{accountName}" is not a format
   * specifier and stays literal. For example, "app", "obj" and "evt" give
   * "/app/accounts/{accountName}/resources/obj/operations/evt/subscribe".
   */
  public static final String VALIDATE_SUBSCRIPTION_PATH =
          "/%s" + "/accounts/{accountName}/resources/%s/operations/%s/subscribe";

  public static final String DEFAULT_WS_PORT = "3022";
  public static final String DEFAULT_CS_API_PORT = "3001";

  public static final String DEFAULT_CERTS_PATH = "/mnt/kafka/certificates/connectivitypack-certs";

  public static final String DEFAULT_CS_API_PROTOCOL = "https://";
  public static final String DEFAULT_WS_PROTOCOL = "wss://";

  /**
   * These are names of environment variables, not their values; the getters below look them up.
   */
  public static final String WS_PROTOCOL = "WS_PROTOCOL";
  public static final String WS_PORT = "WS_PORT";


  public static final String CONNECTIVITYPACK_API_PORT = "CONNECTIVITYPACK_API_PORT";
  public static final String CERTS_PATH = "CERTS_PATH";
  public static final String CONNECTIVITYPACK_SERVICE_URL = "CONNECTIVITYPACK_SERVICE_URL";
  public static final String CONNECTIVITYPACK_API_PROTOCOL = "CONNECTIVITYPACK_API_PROTOCOL";
  public static final String PKCS12_PASSWORD = "PKCS12_PASSWORD";

  /**
   * Optional.ofNullable treats only an unset variable as absent, so a variable set to an empty
   * string is returned as it is rather than replaced by the default.
   */
  public static String getWsProtocol() {
    return Optional.ofNullable(System.getenv(WS_PROTOCOL)).orElse(DEFAULT_WS_PROTOCOL);
  }

  public static String getWsPort() {
    return Optional.ofNullable(System.getenv(WS_PORT)).orElse(DEFAULT_WS_PORT);
  }

  public static String getConnectivitypackApiPort() {
    return Optional.ofNullable(System.getenv(CONNECTIVITYPACK_API_PORT)).orElse(DEFAULT_CS_API_PORT);
  }

  public static String getProtocol() {
    return Optional.ofNullable(System.getenv(CONNECTIVITYPACK_API_PROTOCOL)).orElse(DEFAULT_CS_API_PROTOCOL);
  }

  public static String getCertsPath() {
    return Optional.ofNullable(System.getenv(CERTS_PATH)).orElse(DEFAULT_CERTS_PATH);
  }

  /**
   * Returns null when the variable is unset.
   */
  public static String getConnectivityPackServiceURL() {
    return System.getenv(CONNECTIVITYPACK_SERVICE_URL);
  }

  public static String getPKCS12Password() {
    return System.getenv(PKCS12_PASSWORD);
  }

  public static final String SSL_CONTEXT_TLS = "TLS";
  public static final String CERTIFICATE_FACTORY_X509 = "X.509";
  public static final String KEYSTORE_JKS = "JKS";
  public static final String KEYSTORE_PKCS12 = "PKCS12";
  public static final String SERVER_CA_CERT = "server-ca-cert";
  public static final String SALESFORCE_CLASS =
    "com.ibm.eventstreams.connect.connectivitypacksource.datasources.salesforce.SalesforceSource";
}

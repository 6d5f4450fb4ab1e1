package com.ibm.eventstreams.serdes;

import com.ibm.eventstreams.serdes.exceptions.HeaderNotFoundException;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.header.internals.RecordHeaders;

/**
 * Reads and builds the record headers that carry the schema ID, version and encoding.
 */
public class HeaderFactory {

    /**
     * @param headers the record headers
     * @param key the header key
     * @return the last header with that key
     * @throws HeaderNotFoundException when no header has that key
     */
    public static Header getHeader(Headers headers, String key) throws HeaderNotFoundException {
        Header header = headers.lastHeader(key);
        if (header == null) {
            throw new HeaderNotFoundException(key);
        }
        return header;
    }

    /**
     * @param values header keys and their values
     * @return headers holding each value as UTF-8 bytes
     */
    public static Headers createHeaders(Map<String, String> values) {
        Headers headers = new RecordHeaders();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            headers.add(entry.getKey(), entry.getValue().getBytes(StandardCharsets.UTF_8));
        }
        return headers;
    }
}

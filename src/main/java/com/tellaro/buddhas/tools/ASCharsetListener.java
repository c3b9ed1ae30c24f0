package com.tellaro.buddhas.tools;

/**
 * Character set callback
 */

public interface ASCharsetListener {
    /**
     * Receives the name of the character set that was found.
     */
    void report(String charset);
}

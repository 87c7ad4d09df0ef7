/*
 * Stand-in for the Sunmi cloud printer library: thrown when a search or a Wi-Fi call can't start.
 */
package com.sunmi.externalprinterlibrary2.exceptions;

public class SearchException extends Exception {
    public SearchException(String message) {
        super(message);
    }
}

/*
 * Holds the message and error code that a response parser reads from a reply.
 */
package com.valnelor.catalogs.web;

public class DefaultAPIResponse {
    public String message;
    public String errorCode;
}

/*
 * Declares an empty interface with no callbacks to implement.
 */
package com.taldemex.usims.interf;

public interface OtpListener {
}

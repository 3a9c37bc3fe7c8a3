/*
 * Adds nothing to FileProvider and inherits all of its behavior unchanged.
 */
package com.taldemex.usims;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}

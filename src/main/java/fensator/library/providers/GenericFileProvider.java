/*
 * An empty FileProvider subclass; it inherits all of its behavior unchanged.
 */
package fensator.library.providers;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}

package fensator.library.providers;

import androidx.core.content.FileProvider;

/**
 * Adds no behaviour to FileProvider; it exists as its own class name.
 */
public class GenericFileProvider extends FileProvider {
}

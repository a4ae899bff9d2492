package com.gallavio.client.controller;

import java.io.File;

/**
 * Transforms an input {@link File} into another {@link File}.
 */
public interface FileTransformer {

    /**
     * Transforms a file in another one
     *
     * @param file the input file
     * @return the resulting file
     */
    public File transform(File file);
}

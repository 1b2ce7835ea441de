/*
 * Strategy for turning a path name into a file name.
 */
package com.obrotor.fe.common.utils.storage;

public interface FileNameGenerator {

    public String generate(String pathName);
}

/*
 * Names a file by the decimal string of its path's hash code.
 */
package com.obrotor.fe.common.utils.storage;

/**
 * hashCode生成文件名
 */
public class HashCodeFileNameGenerator implements FileNameGenerator {


    @Override
    public String generate(String pathName) {

        // Distinct paths can share a hash code and so a name, and the result can start with a
        // minus sign.
        return String.valueOf(pathName.hashCode());
    }
}

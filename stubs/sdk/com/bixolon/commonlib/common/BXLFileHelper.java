// Stand-in for a class of the Bixolon common library (com.bixolon.commonlib, part of the vendor
// SDK jar, served by no registry) that the commonlib sources of this project call. Only the called
// members, in their plainest working form.
package com.bixolon.commonlib.common;

import java.io.File;
import java.nio.file.Files;

public class BXLFileHelper {
    /** The whole file, or null when it cannot be read. */
    public static byte[] ReadAll(String path) {
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (Exception e) {
            return null;
        }
    }
}

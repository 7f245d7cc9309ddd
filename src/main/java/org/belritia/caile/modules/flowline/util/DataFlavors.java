package org.belritia.caile.modules.flowline.util;

import com.google.common.base.Preconditions;

import java.awt.datatransfer.DataFlavor;

/**
 * Utility methods for creating {@link DataFlavor}.
 */
public class DataFlavors {
    private DataFlavors() {
        // prevent instantiation
    }

    /**
     * The same object in the same JVM.
     */
    public static DataFlavor newJvmLocalObjectDataFlavor(Class<?> clazz) {
        Preconditions.checkNotNull(clazz);
        try {
            // The jvm-local-objectref MIME type passes the object reference itself within this
            // JVM, without serializing it; the class name is a quoted MIME parameter.
            String type = "application/x-java-jvm-local-objectref;class=\"" + clazz.getName() + "\"";
            return new DataFlavor(type);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
}

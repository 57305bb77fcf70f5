/*
 * Holds an asset path, given whole or built as folder/name.extension, and reports whether it has
 * any non-blank text.
 */
package br.com.lanlelio.smartcanvas.utils;

import org.apache.commons.lang3.StringUtils;

/**
 * File Utils class
 */
public class FileUtils {

    /**
     * An asset path, "folder/name.extension", as ResourceUtils.readAsset takes it.
     */
    public static class FileName {

        private final String path;

        public FileName(String folder, String name, String extension) {
            // For example, ("cards", "intro", "json") gives "cards/intro.json"; a null part
            // becomes the text "null".
            this(String.format("%s/%s.%s", folder, name, extension));
        }

        public FileName(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }

        /**
         * False for a null, empty or whitespace-only path.
         */
        public boolean isValid() {
            return StringUtils.isNotBlank(path);
        }
    }
}

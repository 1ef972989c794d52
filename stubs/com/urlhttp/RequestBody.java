// Stand-in for the com.urlhttp HTTP client (no registry serves it): the bytes of a request body
// with their content type.
package com.urlhttp;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

public class RequestBody {
    public final String contentType;
    public final byte[] content;
    /** Set when the body is a file, for multipart parts. */
    public final String fileName;

    public RequestBody(String contentType, byte[] content, String fileName) {
        this.contentType = contentType;
        this.content = content;
        this.fileName = fileName;
    }

    public static class Builder {
        private String contentType = "application/octet-stream";
        private byte[] content = new byte[0];
        private String fileName;

        public Builder contentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder addParameter(byte[] bytes) {
            content = bytes;
            return this;
        }

        public Builder addParameter(String fileName, File file) {
            try {
                content = Files.readAllBytes(file.toPath());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            this.fileName = fileName;
            return this;
        }

        public RequestBody build() {
            return new RequestBody(contentType, content, fileName);
        }
    }
}

// Stand-in for the com.urlhttp HTTP client (no registry serves it): a multipart/form-data body of
// plain fields and file parts.
package com.urlhttp;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class MultipartBody {
    private MultipartBody() {
    }

    public static class Builder {
        private final String boundary = "urlhttp" + UUID.randomUUID().toString().replace("-", "");
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        private void part(String disposition, String contentType, byte[] content) {
            String head = "--" + boundary + "\r\nContent-Disposition: form-data; " + disposition + "\r\n"
                    + (contentType == null ? "" : "Content-Type: " + contentType + "\r\n") + "\r\n";
            out.writeBytes(head.getBytes(StandardCharsets.UTF_8));
            out.writeBytes(content);
            out.writeBytes("\r\n".getBytes(StandardCharsets.UTF_8));
        }

        public Builder addFormDataPart(String name, Object value) {
            part("name=\"" + name + "\"", null, String.valueOf(value).getBytes(StandardCharsets.UTF_8));
            return this;
        }

        public Builder addFormDataPart(String name, RequestBody body) {
            String file = body.fileName == null ? "" : "; filename=\"" + body.fileName + "\"";
            part("name=\"" + name + "\"" + file, body.contentType, body.content);
            return this;
        }

        public RequestBody build() {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            all.writeBytes(out.toByteArray());
            all.writeBytes(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            return new RequestBody("multipart/form-data; boundary=" + boundary, all.toByteArray(), null);
        }
    }
}

// Stand-in for Cloudinary's upload API (api.cloudinary.com), served by ApiServer under /cloudinary:
// POST <prefix>/v1_1/<cloud_name>/image/upload keeps the picture in memory, GET <secure_url> serves it back.
package apistub;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class CloudinaryStub {
    record Image(byte[] bytes, String format) {}

    static final Pattern UPLOAD = Pattern.compile("/v1_1/([^/]+)/image/upload"),
            SERVE = Pattern.compile("/([^/]+)/image/upload/v(\\d+)/(.+)\\.([a-z]+)");
    final String prefix;
    final Map<String, Image> images = new ConcurrentHashMap<>(); // by cloud_name + "/" + public_id

    CloudinaryStub(String prefix) { this.prefix = prefix; }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/cloudinary".length());
        Matcher up = UPLOAD.matcher(path), get = SERVE.matcher(path);
        if (ex.getRequestMethod().equals("POST") && up.matches()) {
            upload(ex, up.group(1));
        } else if (ex.getRequestMethod().equals("GET") && get.matches()) {
            Image img = images.get(get.group(1) + "/" + get.group(3));
            // A URL extension other than the uploaded format gives 404 in this stub, whereas
            // Cloudinary converts the image to the requested format.
            if (img == null || !img.format.equals(get.group(4))) // like Cloudinary, any version serves the latest
                error(ex, 404, "Resource not found");
            else ApiServer.send(ex, 200, "image/" + (img.format.equals("jpg") ? "jpeg" : img.format), img.bytes);
        } else {
            error(ex, 404, "Not found");
        }
    }

    void upload(HttpExchange ex, String cloud) throws IOException {
        Map<String, byte[]> f = ApiServer.parts(ex);
        String apiKey = text(f, "api_key"), publicId = text(f, "public_id");
        if (apiKey.isEmpty()) { error(ex, 400, "Must supply api_key"); return; }
        if (!apiKey.equals(ApiServer.API_KEY)) { error(ex, 401, "Invalid api_key " + apiKey); return; }
        // Only checks that a signature is present; Cloudinary also verifies it against the other
        // parameters and the API secret and rejects a mismatch.
        if (text(f, "signature").isEmpty()) { error(ex, 400, "Missing required parameter - signature"); return; }
        // Any non-empty timestamp passes here, whereas Cloudinary rejects a stale one.
        if (text(f, "timestamp").isEmpty()) { error(ex, 400, "Missing required parameter - timestamp"); return; }
        byte[] file = f.get("file");
        if (file == null || file.length == 0) { error(ex, 400, "Missing required parameter - file"); return; }
        String format = null;
        BufferedImage pic = null;
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(file))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (readers.hasNext()) {
                ImageReader r = readers.next();
                format = r.getFormatName().toLowerCase().replace("jpeg", "jpg");
                r.setInput(in);
                pic = r.read(0);
            }
        } catch (IOException | RuntimeException e) {
            pic = null;
        }
        if (pic == null) { error(ex, 400, "Invalid image file"); return; }
        if (publicId.isEmpty()) publicId = Long.toHexString(System.nanoTime());
        long version = System.currentTimeMillis() / 1000;
        images.put(cloud + "/" + publicId, new Image(file, format));
        String url = prefix + "/" + cloud + "/image/upload/v" + version + "/" + publicId + "." + format;
        ApiServer.send(ex, 200, "application/json; charset=utf-8", ApiServer.json(ApiServer.m(
                "public_id", publicId, "version", version,
                "width", pic.getWidth(), "height", pic.getHeight(), "format", format, "resource_type", "image",
                "created_at", ApiServer.now().replace(' ', 'T') + "Z", "bytes", file.length, "type", "upload",
                "url", url, "secure_url", url)).getBytes(StandardCharsets.UTF_8));
    }

    static String text(Map<String, byte[]> f, String name) {
        return f.containsKey(name) ? new String(f.get(name), StandardCharsets.UTF_8).trim() : "";
    }

    static void error(HttpExchange ex, int code, String message) throws IOException {
        ApiServer.send(ex, code, "application/json; charset=utf-8",
                ApiServer.json(ApiServer.m("error", ApiServer.m("message", message))).getBytes(StandardCharsets.UTF_8));
    }
}

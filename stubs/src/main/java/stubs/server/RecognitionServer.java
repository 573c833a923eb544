/*
 * Stand-in for the recognition service that NetworkPresenter.ocrSmartDevice calls: a plain HTTP
 * server on 127.0.0.1 (port chosen at start). It takes the JSON request the SDK sends, decrypts the
 * image with the key sent along (that AES key is RSA-encrypted for this server's private key,
 * keys/identity-key-private.pem; the scan screen's asset identity-key-public.key is its public
 * half), decodes it, and answers from that image alone, by this rule:
 *   - no image, a key that does not decrypt, or bytes that are not a picture: HTTP 500, a server error;
 *   - smaller than MIN_WIDTH x MIN_HEIGHT: resultCode OCR_PICTURE_QUALITY_NOT_GOOD;
 *   - taller than wide: resultCode OCR_TYPE_ERROR (not a card lying as the mask asks);
 *   - less than 1.2 times as wide as tall: resultCode OCR_ERROR (no card shape to read);
 *   - else resultCode OCR_SUCCESS, with fields computed from the picture and the side: side,
 *     pictureSize (WxH), pictureChecksum (CRC-32 of the picture's bytes), brightness (mean luma of
 *     its pixels, 0-255), and issuer, which only a back side carries (empty on the front).
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class RecognitionServer {
    static final int MIN_WIDTH = 200;
    static final int MIN_HEIGHT = 100;
    private final Gson gson = new Gson();
    private final PrivateKey privateKey;
    private HttpServer server;

    public RecognitionServer() throws Exception {
        try (InputStream in = RecognitionServer.class.getResourceAsStream("/keys/identity-key-private.pem")) {
            String pem = new String(in.readAllBytes(), StandardCharsets.US_ASCII)
                    .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        }
    }

    public RecognitionServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    /** The address to give the SDK as the recognition service. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/ocr";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try (InputStream in = exchange.getRequestBody()) {
            JsonObject request = gson.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
            answer = recognise(request);
        } catch (Exception e) {
            status = 500;
            answer = Map.of("errorCode", "SERVER_ERROR", "message", String.valueOf(e));
        }
        byte[] body = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Map<String, Object> recognise(JsonObject request) throws Exception {
        byte[] picture = Base64.getDecoder().decode(request.get("imageContent").getAsString());
        if (request.has("encryptKey") && !request.get("encryptKey").isJsonNull()) {
            picture = decrypt(picture, Base64.getDecoder().decode(request.get("encryptKey").getAsString()));
        }
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(picture));
        if (image == null) {
            throw new IOException("the image is not a picture");
        }
        int width = image.getWidth();
        int height = image.getHeight();
        Map<String, Object> answer = new LinkedHashMap<>();
        if (width < MIN_WIDTH || height < MIN_HEIGHT) {
            answer.put("resultCode", "OCR_PICTURE_QUALITY_NOT_GOOD");
        } else if (height > width) {
            answer.put("resultCode", "OCR_TYPE_ERROR");
        } else if (width < height * 1.2) {
            answer.put("resultCode", "OCR_ERROR");
        } else {
            String side = request.get("sideType").getAsString();
            CRC32 crc = new CRC32();
            crc.update(picture);
            String checksum = String.format("%08X", crc.getValue());
            Map<String, Object> fields = new LinkedHashMap<>();
            fields.put("side", side);
            fields.put("pictureSize", width + "x" + height);
            fields.put("pictureChecksum", checksum);
            fields.put("brightness", String.valueOf(brightness(image)));
            fields.put("issuer", side.startsWith("OCR_ID_BACK") ? "ISSUER-" + checksum.substring(0, 4) : "");
            answer.put("resultCode", "OCR_SUCCESS");
            answer.put("ocrResult", fields);
        }
        return answer;
    }

    /** AES/CBC/PKCS5Padding with the IV in front; the AES key RSA/ECB/PKCS1Padding-encrypted. */
    private byte[] decrypt(byte[] data, byte[] encryptedKey) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, privateKey);
        byte[] key = rsa.doFinal(encryptedKey);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(data, 16)));
        return aes.doFinal(data, 16, data.length - 16);
    }

    private static int brightness(BufferedImage image) {
        long sum = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                sum += (299 * ((rgb >> 16) & 0xff) + 587 * ((rgb >> 8) & 0xff) + 114 * (rgb & 0xff)) / 1000;
            }
        }
        return (int) (sum / ((long) image.getWidth() * image.getHeight()));
    }
}

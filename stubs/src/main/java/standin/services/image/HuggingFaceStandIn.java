// Stand-in for Hugging Face's image inference endpoint: any prompt gets a blank PNG.
package standin.services.image;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import standin.services.Json;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import static standin.services.Json.obj;

public final class HuggingFaceStandIn implements HttpHandler {

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (!path.startsWith("/models/") || !ex.getRequestMethod().equals("POST")) {
            Json.send(ex, 404, obj("error", "Not Found"));
            return;
        }
        if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7) {
            Json.send(ex, 401, obj("error", "Invalid credentials in Authorization header"));
            return;
        }
        JsonObject req = Json.parse(new String(Json.body(ex), StandardCharsets.UTF_8)).getAsJsonObject();
        String prompt = Json.str(req, "inputs", "");
        if (prompt.isBlank()) {
            Json.send(ex, 400, obj("error", "inputs must be a non-empty prompt"));
            return;
        }
        // Every model and prompt gets the same black 512x512 PNG, where the real endpoint returns
        // an image generated from the prompt.
        BufferedImage blank = new BufferedImage(512, 512, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(blank, "png", png);
        System.out.println("[HuggingFace] " + path.substring("/models/".length()) + " drew \"" + prompt + "\" (blank 512x512 PNG)");
        Json.send(ex, 200, "image/png", png.toByteArray());
    }
}

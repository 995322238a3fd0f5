/*
 * Stand-in for the ad server that the ad SDK replacement (stubs/soma) asks (see GameServer): it
 * answers every ad request with a plain image ad for the publisher and ad space asked, serves the
 * ad's image as a small PNG and its landing page.
 */
package standin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.imageio.ImageIO;

public class AdServer {
	static final String HOST = "ads.example";

	static class Answer {
		final int status;
		final String type;
		final byte[] body;

		Answer(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	Answer answer(String path, Map<String, String> params) {
		String ad = "pub=" + params.get("pub") + "&adspace=" + params.get("adspace");
		if (path.equals("/request") && params.containsKey("pub") && params.containsKey("adspace"))
			return text(200, "application/json", "{\"type\": \"IMG\", \"image\": \"http://" + HOST + "/banner.png?" + ad
					+ "\", \"link\": \"http://" + HOST + "/landing?" + ad + "\"}");
		if (path.equals("/banner.png"))
			return new Answer(200, "image/png", banner());
		if (path.equals("/landing"))
			return text(200, "text/html", "<html><body><h1>Advertisement</h1></body></html>");
		return text(404, "text/plain", "no such ad");
	}

	private static Answer text(int status, String type, String body) {
		return new Answer(status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	/** A plain 300x50 banner in one colour. */
	private static byte[] banner() {
		BufferedImage img = new BufferedImage(300, 50, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < img.getWidth(); x++)
			for (int y = 0; y < img.getHeight(); y++)
				img.setRGB(x, y, new Color(0x2e, 0x6d, 0xb4).getRGB());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return out.toByteArray();
	}
}

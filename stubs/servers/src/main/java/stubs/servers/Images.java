// Stand-in servers' pictures: small PNG and JPEG images drawn in code from a name (backgrounds
// and thumbnails), so no art files are needed. The same name always gives the same picture.
package stubs.servers;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;

final class Images {
    static {
        System.setProperty("java.awt.headless", "true");
    }

    /** A picture for the name, encoded as PNG or JPEG after the name's extension (".png" gives PNG). */
    static byte[] draw(String name, int w, int h) {
        boolean png = name.toLowerCase().endsWith(".png");
        Random rnd = new Random(name.hashCode());
        BufferedImage img = new BufferedImage(w, h, png ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color a = Color.getHSBColor(rnd.nextFloat(), 0.6f, 0.45f);
        Color b = Color.getHSBColor(rnd.nextFloat(), 0.7f, 0.85f);
        g.setPaint(new GradientPaint(0, 0, a, w, h, b));
        g.fillRect(0, 0, w, h);
        for (int i = 0; i < 6; i++) {
            g.setColor(new Color(255, 255, 255, 30 + rnd.nextInt(60)));
            int r = (int) (Math.min(w, h) * (0.1 + rnd.nextDouble() * 0.4));
            g.fillOval(rnd.nextInt(w) - r / 2, rnd.nextInt(h) - r / 2, r, r);
        }
        g.dispose();
        return encode(img, png ? "png" : "jpg");
    }

    private static byte[] encode(BufferedImage img, String format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, format, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    static String type(String name) {
        return name.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg";
    }
}

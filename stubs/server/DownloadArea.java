package server;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Downloads: the stored bytes of an item (its "url"), its thumbnails (small and large, scaled from
 * the picture; bytes that are no picture the JDK reads are served as they are; the server's
 * pictures of the day have them too) and the bytes of the server's picture of the day.
 */
final class DownloadArea {

    static final int SMALL = 256;
    static final int LARGE = 1024;

    void register(CloudServer server) {
        for (String type : MediaArea.TYPES) {
            server.on("/sapi/download/" + type, "get", this::item);
        }
        server.on("/sapi/download/thumbnail", "get", this::thumbnail);
        server.on("/sapi/download/picoftheday", "get", this::pictureOfTheDay);
    }

    private void item(Call call) throws IOException {
        Store.Item item = SharedItems.find(call, call.longParam("id", -1));
        if (item == null || !item.uploaded) {
            call.error(404, "MED-1002", "No item " + call.param("id"));
            return;
        }
        call.send(200, item.contentType, item.bytes);
    }

    private void thumbnail(Call call) throws IOException {
        Store.Item item = SharedItems.find(call, call.longParam("fdoid", -1));
        if (item == null) item = serversPicture(call, call.longParam("fdoid", -1));
        if (item == null || !item.uploaded) {
            call.error(404, "MED-1002", "No item " + call.param("fdoid"));
            return;
        }
        byte[] scaled = scale(item.bytes, "l".equals(call.param("type")) ? LARGE : SMALL);
        call.send(200, scaled != null ? "image/jpeg" : item.contentType, scaled != null ? scaled : item.bytes);
    }

    private void pictureOfTheDay(Call call) throws IOException {
        Store.Item picture = serversPicture(call, call.longParam("id", -1));
        if (picture == null) {
            call.error(404, "MED-1002", "No picture " + call.param("id"));
            return;
        }
        call.send(200, picture.contentType, picture.bytes);
    }

    /** The server's own picture (of the day) of the id, or null. */
    private static Store.Item serversPicture(Call call, long id) {
        for (Store.Item picture : call.store.picturesOfTheDay) {
            if (picture.id == id) return picture;
        }
        return null;
    }

    /** Width and height of the picture, or null. */
    static int[] imageSize(byte[] bytes) {
        BufferedImage image = read(bytes);
        return image == null ? null : new int[] {image.getWidth(), image.getHeight()};
    }

    private static BufferedImage read(byte[] bytes) {
        try {
            return ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** The picture as a JPEG whose longer edge is at most the given one, or null. */
    private static byte[] scale(byte[] bytes, int edge) throws IOException {
        BufferedImage image = read(bytes);
        if (image == null) return null;
        double factor = Math.min(1, (double) edge / Math.max(image.getWidth(), image.getHeight()));
        int width = Math.max(1, (int) Math.round(image.getWidth() * factor));
        int height = Math.max(1, (int) Math.round(image.getHeight() * factor));
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = scaled.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(image, 0, 0, width, height, null);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(scaled, "jpg", out);
        return out.toByteArray();
    }
}

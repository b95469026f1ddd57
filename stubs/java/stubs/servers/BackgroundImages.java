package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the weather SDK's background image host (not part of the product), beside the content server:
 * answers {@code https://backgrounds.example/{bucket}/background-{condition}_{PRT|LND}_{DAY|NIGHT}_iPhone.png} (and
 * the buckets' other names, {@code background-{PRT|LND}_iPhone.jpg} …) with a plain placeholder picture, portrait or
 * landscape, of one colour: its hue told apart by the condition code, light by day and dark by night.
 */
public final class BackgroundImages implements HttpHandler
{
    public static final String HOST = "backgrounds.example";
    private static final Pattern NAME = Pattern.compile("/[^/]+/background-(?:(\\w+?)_)?(PRT|LND)(?:_(DAY|NIGHT))?_iPhone\\.(png|jpg)");

    private BackgroundImages()
    {
    }

    /** Starts the server (or replaces the running one). */
    public static void start() throws IOException
    {
        LocalServers.register(new BackgroundImages(), HOST);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            Matcher name = NAME.matcher(exchange.getRequestURI().getPath());
            if (!name.matches())
            {
                LocalServers.send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            boolean portrait = name.group(2).equals("PRT");
            BufferedImage image = new BufferedImage(portrait ? 360 : 640, portrait ? 640 : 360, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = image.createGraphics();
            String condition = name.group(1) == null ? "" : name.group(1);
            graphics.setColor(Color.getHSBColor(Math.floorMod(condition.hashCode() * 37, 360) / 360f, 0.45f,
                    "NIGHT".equals(name.group(3)) ? 0.3f : 0.85f));
            graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
            graphics.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, name.group(4).equals("png") ? "png" : "jpg", out);
            LocalServers.send(exchange, 200, name.group(4).equals("png") ? "image/png" : "image/jpeg", out.toByteArray());
        }
        finally
        {
            exchange.close();
        }
    }
}

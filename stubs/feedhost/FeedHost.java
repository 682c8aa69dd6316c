/*
 * Stand-in: the podcasts' real web host cannot be had here. This serves the local feed and audio
 * files under stubs/feeds/ on 127.0.0.1 so that the app's feed entries (src/main/res/values/
 * arrays_podcasts.xml, http://127.0.0.1:8089/...) resolve.
 */
package feedhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/** Serves the files under a root folder: GET /path gives root/path with a type by its extension. */
public final class FeedHost
{
	public static final int		DEFAULT_PORT	= 8089;

	private final HttpServer	server;

	private FeedHost(HttpServer server)
	{
		this.server = server;
	}

	/** Starts serving root on 127.0.0.1:port; returns once the port is bound. */
	public static FeedHost start(int port, File root) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", new FileHandler(root.getCanonicalFile()));
		server.start();
		return new FeedHost(server);
	}

	public void stop()
	{
		server.stop(0);
	}

	private static String contentType(String name)
	{
		if (name.endsWith(".xml"))
			return "application/rss+xml";
		if (name.endsWith(".wav"))
			return "audio/wav";
		if (name.endsWith(".html"))
			return "text/html";
		return null;
	}

	private static final class FileHandler implements HttpHandler
	{
		private final File root;

		FileHandler(File root)
		{
			this.root = root;
		}

		@Override
		public void handle(HttpExchange exchange) throws IOException
		{
			try
			{
				File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
				String type = contentType(file.getName());
				boolean inside = file.getPath().startsWith(root.getPath() + File.separator);

				if (!inside || type == null || !file.isFile() || !"GET".equals(exchange.getRequestMethod()))
				{
					exchange.sendResponseHeaders(404, -1);
					return;
				}

				byte[] body = Files.readAllBytes(file.toPath());
				exchange.getResponseHeaders().set("Content-Type", type);
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
			finally
			{
				exchange.close();
			}
		}
	}

	/** Serves stubs/feeds (or the folder given first) on 127.0.0.1:8089 (or the port given second) until killed. */
	public static void main(String[] args) throws IOException
	{
		File root = new File(args.length > 0 ? args[0] : "stubs/feeds");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
		start(port, root);
		System.out.println("FeedHost serving " + root.getCanonicalPath() + " on http://127.0.0.1:" + port + "/");
	}
}

/*
 * Stand-in for the web server of a web application that starts the WebStart signer and verifier:
 * it serves the documents and signatures they load (DocumentURL, SignatureURL, ...) from a folder,
 * records the form fields they post to PostURL and the paths they call (FinishURL, CancelURL,
 * ErrorURL; a path that is no file is answered with 404). Each post is kept in memory and written
 * to the folder "posted/<n>/", one file per field.
 */
package welroren.secsigner.webstart;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import welroren.secsignersigg.Logger;

public class DocumentWebServer {
	private final HttpServer server;
	private final File folder;
	/** form fields of each post, in the order received */
	private final List<Map<String, String>> posts = new CopyOnWriteArrayList<>();
	/** paths of the GET requests, in the order received */
	private final List<String> calls = new CopyOnWriteArrayList<>();

	/**
	 * Starts the server: java ... welroren.secsigner.webstart.DocumentWebServer -port N -dir FOLDER
	 */
	public static void main(String[] args) throws IOException {
		int port = 8000;
		String dir = ".";

		for(int i = 0; i + 1 < args.length; i += 2)
			if("-port".equals(args[i]))
				port = Integer.parseInt(args[i + 1]);
			else if("-dir".equals(args[i]))
				dir = args[i + 1];

		new DocumentWebServer(port, new File(dir));
		System.out.println("Serving " + new File(dir).getAbsolutePath() + " on http://127.0.0.1:" + port + "/");
	}

	public DocumentWebServer(int port, File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public List<Map<String, String>> getPosts() {
		return posts;
	}

	public List<String> getCalls() {
		return calls;
	}

	private final void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] answer = "OK".getBytes(StandardCharsets.UTF_8);
		int status = 200;

		if("POST".equals(exchange.getRequestMethod())) {
			byte[] body;

			try(InputStream in = exchange.getRequestBody()) {
				body = in.readAllBytes();
			}

			Map<String, String> fields = new LinkedHashMap<>();

			for(String pair: new String(body, StandardCharsets.US_ASCII).split("&"))
				if(!pair.isEmpty()) {
					int p = pair.indexOf('=');
					fields.put(URLDecoder.decode(p < 0 ? pair: pair.substring(0, p), StandardCharsets.UTF_8),
							p < 0 ? "": URLDecoder.decode(pair.substring(p + 1), StandardCharsets.UTF_8));
				}

			File postFolder = new File(folder, "posted/" + posts.size());
			postFolder.mkdirs();

			for(Map.Entry<String, String> field: fields.entrySet())
				Files.write(new File(postFolder, field.getKey()).toPath(), field.getValue().getBytes(StandardCharsets.UTF_8));

			posts.add(fields);
			Logger.logInfo("POST " + path + ": fields " + fields.keySet() + " written to " + postFolder);
		} else {
			calls.add(path);
			File file = new File(folder, path);

			if(file.isFile() && file.getCanonicalPath().startsWith(folder.getCanonicalPath())) {
				answer = Files.readAllBytes(file.toPath());
				exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
			} else {
				status = 404;
				answer = ("Not found: " + path).getBytes(StandardCharsets.UTF_8);
			}

			Logger.logInfo("GET " + path + ": " + status);
		}

		exchange.sendResponseHeaders(status, answer.length);

		try(OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}
}

/*
 * Stand-in for a WebDAV server, for trying the editor's WebDAV Open, Save and Save As (commands
 * 192, 190, 191): it answers GET with a file of its directory and stores the body of a PUT as
 * that file. Nothing else of WebDAV is served.
 *
 * Run: java --limit-modules java.se,jdk.httpserver -cp <classes> webdav.WebDavServer [port] [dir]
 * (default 8089 and the current directory), then give the editor http://127.0.0.1:8089/name.html
 */
package webdav;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class WebDavServer implements HttpHandler
{
    private final File dir;

    public WebDavServer(File dir)
    {
        this.dir = dir;
    }

    public void handle(HttpExchange x) throws IOException
    {
        File file = new File(dir, new File(x.getRequestURI().getPath()).getName());
        String method = x.getRequestMethod();
        System.out.println(method + " " + file);
        if (method.equals("PUT"))
        {
            Files.write(file.toPath(), x.getRequestBody().readAllBytes());
            x.sendResponseHeaders(201, -1);
        }
        else if (method.equals("GET") && file.isFile())
        {
            byte[] body = Files.readAllBytes(file.toPath());
            x.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
        }
        else
        {
            x.sendResponseHeaders(method.equals("GET") ? 404 : 405, -1);
        }
        x.close();
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File dir = new File(args.length > 1 ? args[1] : ".");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new WebDavServer(dir));
        server.start();
        System.out.println("Serving " + dir.getAbsolutePath() + " at http://127.0.0.1:" + port + "/");
    }
}

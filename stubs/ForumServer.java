// Stand-in for the game's forum server, which is not rebuilt here: a plain HTTP server on 127.0.0.1 that keeps
// its threads and posts in memory and answers the pages BbsPageView reads under /bbs/lite/.
// Run it with: java -cp target/classes ForumServer 8088
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class ForumServer implements HttpHandler
{
    private static final String BASE = "/bbs/lite/";

    private final List<String> titles = new ArrayList<String>();
    private final List<List<String>> posts = new ArrayList<List<String>>();

    private ForumServer()
    {
        addThread("欢迎来到斗地主论坛", "管理员: 文明发帖，快乐游戏。");
        addThread("地主怎么当", "雀神: 先数炸弹再叫分。", "小李: 王炸留到最后。");
    }

    public static HttpServer start(int port) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new ForumServer());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        start(port);
        System.out.println("forum at http://127.0.0.1:" + port + BASE);
    }

    private void addThread(String title, String... firstPosts)
    {
        titles.add(title);
        posts.add(new ArrayList<String>(Arrays.asList(firstPosts)));
    }

    public synchronized void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        List<String> lines = null;
        if (path.equals(BASE))
        {
            lines = threadList(exchange.getLocalAddress().getPort());
        }
        else if (path.equals(BASE + "thread") && thread(query) >= 0)
        {
            lines = threadPage(thread(query));
        }
        else if (path.equals(BASE + "reply") && thread(query) >= 0)
        {
            lines = reply(thread(query), query.get("uid"), query.get("txt"));
        }
        byte[] body;
        if (lines == null)
        {
            body = "not found".getBytes(StandardCharsets.UTF_8);
        }
        else
        {
            // the view drops the first character of a page, hence the U+FEFF in front
            StringBuilder page = new StringBuilder("\uFEFF").append(lines.size()).append('#');
            for (String line : lines)
            {
                page.append(line).append('\u0007');
            }
            body = page.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(lines == null ? 404 : 200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private List<String> threadList(int port)
    {
        List<String> lines = new ArrayList<String>();
        lines.add("斗地主论坛");
        for (int i = 0; i < titles.size(); i++)
        {
            lines.add("[" + posts.get(i).size() + "] " + titles.get(i) + "<link=thread?tid=" + (i + 1) + ">");
        }
        lines.add("[刷新]<link=0#>");
        lines.add("[玩斗地主]<link=6#41>");
        lines.add("[论坛网址]<link=7#http://127.0.0.1:" + port + BASE + ">");
        lines.add("[返回游戏]<link=9#>");
        return lines;
    }

    private List<String> threadPage(int tid)
    {
        List<String> lines = new ArrayList<String>();
        lines.add(titles.get(tid));
        lines.addAll(posts.get(tid));
        lines.add("[回复]<link=1#reply?tid=" + (tid + 1) + ">");
        lines.add("[返回]<link=8#>");
        lines.add("[返回游戏]<link=9#>");
        return lines;
    }

    private List<String> reply(int tid, String uid, String text)
    {
        List<String> lines = new ArrayList<String>();
        lines.add("[返回帖子]<link=thread?tid=" + (tid + 1) + ">");
        if (text == null || text.trim().length() == 0)
        {
            lines.add("回复不能为空<link=5#>");
        }
        else
        {
            // a post must not end a line early nor pass for a link
            text = text.replace('\u0007', ' ').replace("<link=", "<link ");
            posts.get(tid).add((uid == null ? "?" : uid) + ": " + text);
            lines.add("回复成功<link=5#>");
        }
        return lines;
    }

    // the index of the thread a request names (tid counts from 1), or -1 when it names none
    private int thread(Map<String, String> query)
    {
        try
        {
            int tid = Integer.parseInt(query.get("tid"));
            return tid >= 1 && tid <= titles.size() ? tid - 1 : -1;
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }

    private static Map<String, String> parseQuery(String query)
    {
        Map<String, String> result = new HashMap<String, String>();
        if (query != null)
        {
            for (String pair : query.split("&"))
            {
                int eq = pair.indexOf('=');
                if (eq > 0 && !result.containsKey(pair.substring(0, eq)))
                {
                    result.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
                }
            }
        }
        return result;
    }

    // the view's encoding: %XX bytes of UTF-8, '_' for a space, other ASCII as it is
    private static String decode(String s)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2)))
            {
                bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            }
            else if (c >= 128)
            {
                byte[] utf8 = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                bytes.write(utf8, 0, utf8.length);
            }
            else
            {
                bytes.write(c == '_' ? ' ' : c);
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean isHex(char c)
    {
        return java.lang.Character.digit(c, 16) >= 0;
    }
}

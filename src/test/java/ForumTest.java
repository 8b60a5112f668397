import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

// The forum browser of the game against the stand-in forum server, on the port the JAD names.
class ForumTest
{
    private static HttpServer server;
    private static GameScreen screen;

    @BeforeAll
    static void start() throws Exception
    {
        server = ForumServer.start(8088);
        screen = Emulator.start();
    }

    @AfterAll
    static void stop()
    {
        server.stop(0);
    }

    // a test that fails inside the forum leaves it for the next
    @AfterEach
    void backToTheMenu() throws Exception
    {
        if (GameScreen.screenState == GameScreen.BBS_STATE)
        {
            Emulator.press(Canvas.KEY_NUM0);
        }
    }

    @Test
    void listLinksOpenAThreadGoBackAndLeaveForTheMenuOrTheCardGame() throws Exception
    {
        openForum();
        assertArrayEquals(new String[] {null, "thread?tid=1", "thread?tid=2", "0#", "6#41",
            "7#http://127.0.0.1:8088/bbs/lite/", "9#"}, links());
        assertEquals("斗地主论坛", text(0));
        assertEquals("[1] 欢迎来到斗地主论坛", text(1));
        assertEquals("[返回游戏]", text(6));
        assertEquals(1, field("historyCount"));

        open("thread?tid=1");
        assertEquals("欢迎来到斗地主论坛", text(0));
        assertEquals("管理员: 文明发帖，快乐游戏。", text(1));
        assertArrayEquals(new String[] {null, null, "1#reply?tid=1", "8#", "9#"}, links());
        assertEquals(2, field("historyCount"));

        follow("8#");
        assertEquals(1, field("historyCount"));
        assertEquals("thread?tid=1", links()[1]);
        assertEquals(1, field("cursorLine"));

        follow("9#");
        assertEquals(GameScreen.MENU_STATE, GameScreen.screenState);
        assertNull(screen.bbs);

        openForum();
        follow("6#41");
        assertEquals(GameScreen.DDZ_STATE, GameScreen.screenState);
        assertNull(screen.bbs);
        // leave the card game the way its own menu does
        GameScreen.nextState = GameScreen.MENU_STATE;
        Emulator.waitFor(() -> GameScreen.screenState == GameScreen.MENU_STATE);
    }

    @Test
    void aReplyIsPostedAndShownInTheThreadWhileItsConfirmationStaysOutOfHistory() throws Exception
    {
        openForum();
        open("thread?tid=2");
        int lineCount = links().length;
        follow("1#reply?tid=2");
        TextBox box = (TextBox)Emulator.display().getCurrent();
        box.setString("好牌 再来一局");
        // an emoticon picked on the game screen goes into the reply, and the forum stays open
        screen.bbs.commandAction(new Command("表情", Command.ITEM, 1), box);
        Emulator.waitFor(() -> Emulator.display().getCurrent() == screen);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> Emulator.display().getCurrent() == box);
        assertEquals(GameScreen.BBS_STATE, GameScreen.screenState);
        screen.bbs.commandAction(new Command("提交", Command.BACK, 1), box);
        Emulator.waitFor(() -> Emulator.display().getCurrent() == screen);
        waitLoaded();
        assertEquals("回复成功", text(1));
        assertArrayEquals(new String[] {"thread?tid=2", "5#"}, links());
        assertEquals(2, field("historyCount"));

        open("thread?tid=2");
        assertEquals(3, field("historyCount"));
        assertEquals(lineCount + 1, links().length);
        int reply = indexOf("1#reply?tid=2") - 1;
        assertEquals(GameScreen.player.userId + ": 好牌 再来一局\u2475", text(reply));

        Emulator.press(Canvas.KEY_NUM0);
        assertEquals(GameScreen.MENU_STATE, GameScreen.screenState);
    }

    @Test
    void backAndForwardWalkTheHistoryAndStarReloadsThePageInPlace() throws Exception
    {
        openForum();
        open("thread?tid=1");
        Emulator.press(Emulator.LEFT);
        assertEquals(1, field("historyCount"));
        assertEquals("thread?tid=1", links()[1]);
        assertEquals(1, field("cursorLine"));
        Emulator.press(Canvas.KEY_NUM4);
        assertEquals(1, field("historyCount"));

        Emulator.press(Emulator.RIGHT);
        assertEquals(2, field("historyCount"));
        assertEquals("1#reply?tid=1", links()[2]);
        Emulator.press(Canvas.KEY_NUM4);
        Emulator.press(Canvas.KEY_NUM6);
        assertEquals(2, field("historyCount"));
        assertEquals("欢迎来到斗地主论坛", text(0));
        Emulator.press(Canvas.KEY_NUM6);
        assertEquals(2, field("historyCount"));

        Emulator.press(Canvas.KEY_STAR);
        waitLoaded();
        assertEquals(2, field("historyCount"));
        assertEquals("欢迎来到斗地主论坛", text(0));

        // a page new in history comes back with its own cursor, not that of the page it replaced
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.LEFT);
        open("thread?tid=2");
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.RIGHT);
        assertEquals("地主怎么当", text(0));
        assertEquals(0, field("cursorLine"));

        Emulator.press(Canvas.KEY_NUM0);
        assertEquals(GameScreen.MENU_STATE, GameScreen.screenState);
    }

    @Test
    void aPageThatFailsTwiceShowsTheFailurePageWhoseReloadWorksOnceTheServerIsBack() throws Exception
    {
        openForum();
        server.stop(0);
        try
        {
            Emulator.press(Canvas.KEY_STAR);
            Emulator.waitFor(() -> field("failCount") == 2 && field("cursorLine") == 1 && field("state") == 1);
            assertEquals("加载失败！", text(0));
            assertEquals("[重新加载]", text(1));
            assertEquals("[返回游戏]", text(2));
            assertArrayEquals(new String[] {null, "0#", "9#"}, links());
        }
        finally
        {
            server = ForumServer.start(8088);
        }

        Emulator.press(Emulator.FIRE);
        waitLoaded();
        assertEquals("thread?tid=1", links()[1]);
        assertEquals(1, field("historyCount"));

        follow("9#");
        assertEquals(GameScreen.MENU_STATE, GameScreen.screenState);
    }

    @Test
    void aPageSentWithoutItsLengthIsReadWholePastItsFirstKilobyte() throws Exception
    {
        StringBuilder page = new StringBuilder("\uFEFF100#");
        for (int i = 1; i < 100; i++)
        {
            page.append(i).append("楼: 顶").append('\u0007');
        }
        byte[] body = page.append("[返回游戏]<link=9#>\u0007").toString().getBytes(StandardCharsets.UTF_8);
        server.createContext("/bbs/lite/long", exchange -> {
            exchange.sendResponseHeaders(200, 0); // chunked: no content length
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        openForum();
        screen.bbs.load("long");
        waitLoaded();
        assertEquals(100, links().length);
        assertEquals("99楼: 顶", text(98));
        assertEquals("9#", links()[99]);
        Emulator.press(Canvas.KEY_NUM0);
    }

    private static void openForum() throws Exception
    {
        assertEquals(GameScreen.MENU_STATE, GameScreen.screenState);
        for (int i = screen.menu.getSelectedIndex(); i > 0; i--)
        {
            Emulator.press(Emulator.UP);
        }
        Emulator.toMenuEntry(2);
        assertEquals(GameScreen.BBS_STATE, GameScreen.screenState);
        waitLoaded();
    }

    // the cursor moved to the line of the link, and fire
    private static void follow(String link) throws Exception
    {
        int line = indexOf(link);
        while (field("cursorLine") != line)
        {
            Emulator.press(field("cursorLine") < line ? Emulator.DOWN : Emulator.UP);
        }
        Emulator.press(Emulator.FIRE);
    }

    private static void open(String link) throws Exception
    {
        follow(link);
        waitLoaded();
    }

    private static void waitLoaded() throws Exception
    {
        Emulator.waitFor(() -> field("state") == 1);
    }

    private static int indexOf(String link) throws Exception
    {
        String[] links = links();
        for (int i = 0; i < links.length; i++)
        {
            if (link.equals(links[i]))
            {
                return i;
            }
        }
        throw new AssertionError("no link " + link);
    }

    private static String text(int line) throws Exception
    {
        StringBuilder text = new StringBuilder();
        for (String row : ((String[][])get("lines"))[line])
        {
            text.append(row);
        }
        return text.toString();
    }

    private static String[] links() throws Exception
    {
        return (String[])get("links");
    }

    private static int field(String name) throws Exception
    {
        return (Integer)get(name);
    }

    private static Object get(String name) throws Exception
    {
        Field field = BbsPageView.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(screen.bbs);
    }
}

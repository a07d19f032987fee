/*
 * Drives the menu screens headlessly through UiPainter's hitboxes. clickOn draws a frame, looks up
 * a box by id, sends a pointer event at its centre and draws the next frame, and that frame's
 * return value carries the screen's reaction. The preference tests point user.home at a temporary
 * folder and read the saved value back through a new PreferenceStore. The account test signs in
 * against a local process started from stubs/WebStub.java, whose first output line becomes the
 * base URL. A dynamic proxy implements GameSession and counts calls to reconnect.
 */
package com.fenmenia.motor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Las pantallas de menú: el inicio, las pestañas de ajustes y novedades, y la sala que da la web. */
class MenusTest {

    /** Dibuja un cuadro, toca el centro de la caja {@code id} del cuadro y dibuja el siguiente. */
    static <T> T clickOn(UiPainter ui, String id, Supplier<T> frame) {
        // Only the first frame registers the hitboxes; the click is handled on the second, whose
        // result is what callers assert on.
        ui.endFrame();
        frame.get();
        int[] box = ui.hitboxes.get(id);
        assertNotNull(box, id + " no está entre " + ui.hitboxes.keySet());
        // The box is {x, y, width, height}, so a box {100, 40, 200, 30} is clicked at (200, 55).
        int x = box[0] + box[2] / 2, y = box[1] + box[3] / 2;
        ui.mouseX = x;
        ui.mouseY = y;
        ui.setPointerEvent(x, y, false, x, y);
        ui.endFrame();
        return frame.get();
    }

    static MainMenuRenderer.GameSession session(int[] reconnects) {
        InvocationHandler h = (proxy, m, args) -> {
            // Default methods run their own body. Every other method returns false, 0 or null
            // depending on its return type, so the menu sees a session that does nothing.
            if (m.isDefault()) return InvocationHandler.invokeDefault(proxy, m, args);
            if (m.getName().equals("reconnect")) reconnects[0]++;
            Class<?> r = m.getReturnType();
            return r == boolean.class ? Boolean.FALSE : r == int.class ? Integer.valueOf(0) : null;
        };
        return (MainMenuRenderer.GameSession) Proxy.newProxyInstance(MenusTest.class.getClassLoader(),
                new Class<?>[] {MainMenuRenderer.GameSession.class}, h);
    }

    @Test
    void homeScreenRoomsButtonAsksForTheRoomList() {
        // Headless mode lets AWT drawing run on a machine with no display.
        System.setProperty("java.awt.headless", "true");
        PreferenceStore prefs = new PreferenceStore(true);
        NanduWebClient web = new NanduWebClient(prefs, false);
        UiPainter ui = new UiPainter();
        HomeScreen home = new HomeScreen(ui, web, new MainMenuRenderer(ui, prefs, web), prefs);
        Graphics2D g = new BufferedImage(1280, 720, BufferedImage.TYPE_INT_ARGB).createGraphics();
        // SALAS comes back on the click frame and NADA on the next frame, with no new click, so
        // the action is reported only once.
        assertEquals(HomeScreen.MenuAction.SALAS, clickOn(ui, "inicio:buscar salas", () -> home.drawScreen(g, 1280, 720)));
        assertEquals(HomeScreen.MenuAction.NADA, home.drawScreen(g, 1280, 720));
    }

    @Test
    void roomListPicksTheClickedRoomAndJoinsIt() {
        System.setProperty("java.awt.headless", "true");
        UiPainter ui = new UiPainter();
        MenuRenderer menu = new MenuRenderer(ui);
        RoomList list = new RoomList();
        // One room has space (2 of 8) and the other is full (4 of 4), so the full-room filter has
        // something to hide.
        RoomList.RoomEntry ours = new RoomList.RoomEntry(), full = new RoomList.RoomEntry();
        ours.id = "ABCdef12";
        ours.name = "Sala de Ana";
        ours.players = 2;
        ours.capacity = 8;
        ours.featured = true;
        full.id = "ZZZ999";
        full.name = "Llena";
        full.players = 4;
        full.capacity = 4;
        list.rooms = List.of(ours, full);
        Graphics2D g = new BufferedImage(1000, 600, BufferedImage.TYPE_INT_ARGB).createGraphics();
        Supplier<MenuRenderer.MenuAction> frame = () -> menu.drawRoomList(g, 1000, 600, list);
        // Clicking a row only selects it: the frame returns NADA and the choice is read back with
        // findSelectedRoom.
        assertEquals(MenuRenderer.MenuAction.NADA, clickOn(ui, "fila:Sala de Ana", frame));
        assertEquals("ABCdef12", menu.findSelectedRoom(list).id);
        assertEquals(MenuRenderer.MenuAction.JOIN, clickOn(ui, "Join Room", frame));
        // Sin las llenas, la elegida sigue si es visible; una llena elegida deja de estarlo.
        menu.selectedRoomId = "ZZZ999";
        clickOn(ui, "Show full", frame);
        assertEquals(null, menu.findSelectedRoom(list));
        // A new frame drawn after the toggle checks the rows themselves: the full room's row is
        // gone and the open room's row is still there.
        ui.endFrame();
        frame.get();
        assertFalse(ui.hitboxes.containsKey("fila:Llena"));
        assertTrue(ui.hitboxes.containsKey("fila:Sala de Ana"));
    }

    @Test
    void performanceToggleIsSavedInThePreferences(@TempDir Path casa) {
        System.setProperty("java.awt.headless", "true");
        // The real home folder is kept and restored in finally, so later tests do not write into
        // the temporary one.
        String antes = System.getProperty("user.home");
        System.setProperty("user.home", casa.toString());
        try {
            // The store is created after user.home is changed. The check below reads through a new
            // store, so the value must have been saved, not just held in memory.
            PreferenceStore prefs = new PreferenceStore(false);
            UiPainter ui = new UiPainter();
            MainMenuRenderer menu = new MainMenuRenderer(ui, prefs, new NanduWebClient(prefs, false));
            int[] reconnects = {0};
            menu.gameSession = session(reconnects);
            menu.openTab(MainMenuRenderer.TAB_PERFORMANCE);
            Graphics2D g = new BufferedImage(1100, 2000, BufferedImage.TYPE_INT_ARGB).createGraphics();
            assertFalse(prefs.getBoolean("nh_medidor", false));
            clickOn(ui, "Medidor", () -> {
                menu.render(g, 0, 0, 1100, 2000);
                return null;
            });
            assertTrue(new PreferenceStore(false).getBoolean("nh_medidor", false));
            // Changing the meter setting also calls reconnect on the session exactly once.
            assertEquals(1, reconnects[0]);
        } finally {
            System.setProperty("user.home", antes);
        }
    }

    @Test
    void settingsPanelSavesTheSoundTabsCheckbox(@TempDir Path casa) {
        System.setProperty("java.awt.headless", "true");
        String antes = System.getProperty("user.home");
        System.setProperty("user.home", casa.toString());
        try {
            PreferenceStore prefs = new PreferenceStore(false);
            UiPainter ui = new UiPainter();
            SettingsPanel panel = new SettingsPanel(ui, prefs);
            int[] changes = {0};
            panel.onChange = () -> changes[0]++;
            Graphics2D g = new BufferedImage(800, 600, BufferedImage.TYPE_INT_ARGB).createGraphics();
            // The checkbox starts on, since the key is read with a default of true. One click
            // turns it off, saves it, calls onChange once, and the frame returns false.
            assertFalse(clickOn(ui, "Chat sound enabled", () -> panel.drawPanel(g, 800, 600)));
            assertFalse(new PreferenceStore(false).getBoolean("sound_chat", true));
            assertEquals(1, changes[0]);
        } finally {
            System.setProperty("user.home", antes);
        }
    }

    @Test
    void newsTabListsTheWebsNews() {
        System.setProperty("java.awt.headless", "true");
        PreferenceStore prefs = new PreferenceStore(true);
        NanduWebClient web = new NanduWebClient(prefs, false);
        // The single news item has id 7, and the tab must register a hitbox named after it.
        web.news = List.of(new NanduWebClient.NewsItem(Map.of("id", 7, "title", "Canchas nuevas",
                "body", "Llegan las canchas de futsal.", "timeMs", 1_700_000_000_000L)));
        UiPainter ui = new UiPainter();
        MainMenuRenderer menu = new MainMenuRenderer(ui, prefs, web);
        menu.gameSession = session(new int[1]);
        menu.openTab(MainMenuRenderer.TAB_NEWS);
        // No click here: one frame after endFrame is enough to check that the item's hitbox is
        // drawn.
        ui.endFrame();
        menu.render(new BufferedImage(1100, 900, BufferedImage.TYPE_INT_ARGB).createGraphics(), 0, 0, 1100, 900);
        assertTrue(ui.hitboxes.containsKey("novedad:7"), ui.hitboxes.keySet().toString());
    }

    @Test
    void signsInFromTheAccountTab() throws Exception {
        System.setProperty("java.awt.headless", "true");
        // The JDK's own java launcher runs stubs/WebStub.java as a source file with the argument
        // "0". Its output and error streams are merged, and the first line read from them is used
        // as the server's base URL.
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        Process stub = new ProcessBuilder(java, "stubs/WebStub.java", "0").redirectErrorStream(true).start();
        // BASE_URL is static, so it is saved here and restored in finally, along with destroying
        // the process, even if sign-in fails.
        String base = NanduWebClient.BASE_URL;
        try {
            NanduWebClient.BASE_URL = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
            PreferenceStore prefs = new PreferenceStore(true);
            NanduWebClient web = new NanduWebClient(prefs, true);
            UiPainter ui = new UiPainter();
            MainMenuRenderer menu = new MainMenuRenderer(ui, prefs, web);
            menu.gameSession = session(new int[1]);
            menu.openTab(MainMenuRenderer.TAB_ACCOUNT);
            Graphics2D g = new BufferedImage(1100, 1400, BufferedImage.TYPE_INT_ARGB).createGraphics();
            Supplier<Object> frame = () -> {
                menu.render(g, 0, 0, 1100, 1400);
                return null;
            };
            // Each field is focused by clicking it, then filled one character at a time through
            // handleCharTyped.
            clickOn(ui, "campo:nick", frame);
            "prueba".chars().forEach(c -> menu.handleCharTyped((char) c));
            clickOn(ui, "campo:clave", frame);
            "prueba123".chars().forEach(c -> menu.handleCharTyped((char) c));
            assertEquals("prueba", menu.fieldText("nick"));
            clickOn(ui, "Entrar", frame);
            // Sign-in does not finish within the click, so the test polls every 20 ms for up to 15
            // seconds until the password field is cleared.
            long until = System.currentTimeMillis() + 15_000;
            // Al entrar se borra la contraseña y queda el nombre.
            while (!menu.fieldText("clave").isEmpty() && System.currentTimeMillis() < until) Thread.sleep(20);
            assertEquals("", menu.fieldText("clave"));
            assertTrue(web.isLoggedIn());
            assertEquals("prueba", web.currentNick());
        } finally {
            NanduWebClient.BASE_URL = base;
            stub.destroy();
        }
    }

    @Test
    void theWebsRoomListMarksTheRoomByItsLinkCode() {
        MatchOverlay overlay = new MatchOverlay(new UiPainter());
        // The overlay's own link is normalized before it is compared with the links in the web's
        // room list.
        overlay.setRoomLink(RoomList.normalize("https://salas.example/?c=ABCdef12"), false);
        // A list that holds only another code leaves the overlay inactive. The same code with an
        // extra &p=1 parameter turns it on, so matching goes by the c value alone.
        overlay.applyRoomList(Map.of("salas", List.of(Map.of("link", "https://otra.example/?c=OTRA99xy"))));
        assertFalse(overlay.active);
        overlay.applyRoomList(Map.of("salas", List.of(Map.of("link", "https://salas.example/?c=ABCdef12&p=1"))));
        assertTrue(overlay.active);
        // parse returns the c value from a query string and ignores the other parameters.
        assertEquals("ABCdef12", RoomList.parse("c=ABCdef12&p=1"));
    }
}

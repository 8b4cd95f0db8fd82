package com.ixlerel.dev2092.app59576;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * A player screen besides the first, opened as the app joins it ({@link Host} runs its services);
 * a loopback server holds its live stream's status page.
 */
abstract class ScreenCase<A extends AndromoActivity> {

    private final Class<A> type;
    final String act;
    final String folder;
    Host host;
    AudioService audio;
    private HttpServer server;
    /** What the stream's status page answers, and how often it was read. */
    String statusPage = "<html><body>3,1,9,100,2,128,Song A</body></html>";
    int statusReads;
    ActivityController<A> screen;
    A activity;

    ScreenCase(Class<A> type, int playlist) {
        this.type = type;
        act = type.getSimpleName();
        // e.g. "Audioplayer_1577708387_d101baeaa4_cd34214b34/playlist_3", the asset folder of the
        // screen's tones.
        folder = act + "/playlist_" + playlist;
    }

    /** The intent the screen gives the service to have its manager load its saved list. */
    abstract Intent loadIntent(String file);

    @Before
    public void setUp() throws Exception {
        host = new Host();
        audio = host.service(AudioService.class);
        // Port 0 lets the system pick a free port; loadSavedList reads it back for the stream's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The Shoutcast lookup reads /7.html on the stream's host, whatever path the stream itself
        // has.
        server.createContext("/7.html", exchange -> {
            // Counts every request, including those whose page fails to parse.
            statusReads++;
            byte[] body = statusPage.getBytes("UTF-8");
            // The length is that of the UTF-8 bytes, so it matches exactly what is written below.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Only a screen that was opened and not already destroyed is taken down.
        if (screen != null && !activity.isDestroyed()) {
            screen.pause().stop().destroy();
        }
        host.close();
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    void open() throws Exception {
        open(null);
    }

    void open(Intent launch) throws Exception {
        // setup() runs the screen through create, start and resume, so its views exist when this
        // returns.
        screen = Robolectric.buildActivity(type, launch).setup();
        activity = screen.get();
        // Runs the host's queued service work, so what the service sends back reaches the screen.
        host.settle();
    }

    /**
     * Saves the screen's list with a missing tone and the server's live stream, and has its
     * manager load it, as the service does when it waits for the list.
     */
    void loadSavedList() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(type.getName(), act);
        expander.path = folder;
        // Points the stream item at this loopback server, so its status page is the one the
        // handler serves.
        expander.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Playlist list = expander.expand(new String[]{"tone_1.wav", "gone.wav", "live"},
                new String[]{"Tone 1", "Gone", "Live tone"}, new String[]{"Bundled", "Missing", "Live"},
                new String[]{"asset", "asset", "stream"}).build();
        // The file is named after the screen, and the same name goes into the load intent.
        new Playlist.PlaylistLoader(list).save(host.app, act + "_playlist.json");
        host.app.startService(loadIntent(act + "_playlist.json"));
        host.settle();
    }

    List<String> rows() {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        // Counts only the rows laid out on screen, not the adapter's items; all three fit.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    View row(int position) {
        // Gives null for a row that is not laid out, so this throws for such a position.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a row and picks the context menu item with this title. */
    void rowMenu(int position, int titleRes) throws Exception {
        pickRowMenu(position, titleRes);
        host.settle();
    }

    /** Picks the row menu item, leaving what it starts to run later. */
    void pickRowMenu(int position, int titleRes) {
        ContextMenu menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Matches on the shown title; the first item with that text is picked.
            if (activity.getString(titleRes).equals(menu.getItem(i).getTitle().toString())) {
                activity.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no row menu item " + activity.getString(titleRes));
    }

    Menu options() {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The track-info dialog now showing; a text of it, or null when its section is hidden. */
    static Dialog info() {
        return ShadowDialog.getLatestDialog();
    }

    static String info(int id) {
        TextView view = (TextView) info().findViewById(id);
        // A hidden section gives null, so a test can tell a hidden section from an empty text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Closes the info dialog; Robolectric prepares a managed dialog only when it creates it. */
    void closeInfo() throws Exception {
        ((AlertDialog) info()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Removing dialog 2 makes the next track info create, and so prepare, the dialog again;
        // otherwise it would keep the old texts.
        activity.removeDialog(2);
        host.settle();
    }

    /** Plays a tapped row, drags the seek bar and pauses: the service and the controls follow. */
    void playSeekAndPause(int position, String title) throws Exception {
        open();
        row(position).performClick();
        host.settle();
        assertEquals(title, audio.getCurrentItem().title);
        assertEquals(title, text(R.id.track_title));
        // The total time shown must equal the service's duration run through the same formatter.
        assertEquals(TimeFormat.format(audio.getDuration()), text(R.id.time_total));
        assertEquals(true, shown(R.id.pause) && !shown(R.id.play));
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag; 300 is expected back as the
        // service position.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 300, true);
        host.settle();
        assertEquals(300, audio.getPosition());
        activity.findViewById(R.id.pause).performClick();
        host.settle();
        assertEquals(true, audio.isPaused() && shown(R.id.play));
    }
}

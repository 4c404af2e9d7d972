/*
 * Checks the terminal screen end to end against the adapter simulation, and the row-breaking
 * buffer on its own. rows reads a RowBreakBuffer under its read lock and joins each row's two
 * spans, so a row that wraps past the ring's end reads whole. screen applies rows to the display
 * buffer, and type turns characters into key presses on the TerminalView. The tests send typed
 * commands, push a flood of adapter lines straight into the socket, watch the log list fill, and
 * rewrap text in a 16-char ring.
 */
package com.cysatix.obdcarcontrol;

import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.cysatix.obdcarcontrol.stubs.Elm327;
import com.cysatix.obdcarcontrol.stubs.StartApp;
import com.cysatix.obdcarcontrol.terminal.CircularBuffer;
import com.cysatix.obdcarcontrol.terminal.IRowsBuffer;
import com.cysatix.obdcarcontrol.terminal.RowBreakBuffer;
import com.cysatix.obdcarcontrol.terminal.TerminalView;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TerminalTest extends AppTest {
    /** The rows of a display buffer, each ended by '|'. */
    static String rows(RowBreakBuffer buffer) {
        StringBuilder out = new StringBuilder();
        // The lock keeps the rows and chars from moving while another thread adds chars; finally
        // releases it even if reading throws.
        buffer.readLock();
        try {
            CircularBuffer rows = buffer.getRows();
            char[] chars = buffer.getBuffer();
            for (int i = 0; i < rows.count(); i++) {
                IRowsBuffer.IRow row = (IRowsBuffer.IRow) rows.read(rows.start() + i);
                // A row is its main span plus a remainder span, so text that wraps from the ring's
                // end to its start reads as one row.
                out.append(chars, row.getStart(), row.getLength()).append(chars, row.getRemStart(), row.getRemLength()).append('|');
            }
        } finally {
            buffer.readUnlock();
        }
        // CRs are removed so row ends show only as '|'.
        return out.toString().replace("\r", "");
    }

    static String screen() {
        // Relies on a new DataProcessor handing back the same display buffer the running terminal
        // writes to.
        return rows((RowBreakBuffer) new DataProcessor().getDisplayBuffer());
    }

    void type(TerminalView view, String keys) {
        for (char c : keys.toCharArray()) {
            // CR maps to Enter, backspace to Del and '@' to At; any other char is looked up by
            // name, so 'A' becomes KEYCODE_A.
            int code = c == '\r' ? KeyEvent.KEYCODE_ENTER : c == '\b' ? KeyEvent.KEYCODE_DEL : c == '@' ? KeyEvent.KEYCODE_AT : KeyEvent.keyCodeFromString("KEYCODE_" + c);
            view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        }
        StartApp.waitFor(() -> false, 20);
    }

    @Test
    public void typedCommandsGetRepliesWhilePollingWaits() {
        start(true);
        connect();
        shadowOf(main).clickMenuItem(R.id.navigation_terminal);
        StartApp.waitFor(() -> false, 100);
        assertFalse(StartApp.service.exchangeIsRunning());
        TerminalView view = main.findViewById(R.id.TermView);

        main.findViewById(R.id.check_box_buffered).performClick();
        assertTrue(QueryPreferences.getTerminalBuffered(main));
        // The backspace removes X, so the adapter is sent ATI.
        type(view, "ATIX\b\r");
        await("reply", () -> screen().matches("(?s).*>ATI\\|" + Elm327.VERSION.replace(".", "\\.") + " \\[~\\d+ms\\]\\|\\|>\\|$"));
        TextView lines = main.findViewById(R.id.line_count);
        // The label pads the count to five places, so 7 lines read "Ln:    7".
        assertEquals(String.format("Ln:%5d", new DataProcessor().getDisplayBuffer().lineCount()), lines.getText().toString());

        // a long session: far more than the internal pipe holds
        for (int i = 0; i < 80; i++) {
            String command = i % 2 == 0 ? "ATRV" : "AT@1", reply = i % 2 == 0 ? "12\\.6V" : Elm327.DESCRIPTION;
            type(view, command + "\r");
            await("reply " + i, () -> screen().matches("(?s).*>" + command + "\\|" + reply + " \\[~\\d+ms\\]\\|\\|>\\|$"));
        }

        // the adapter sends more than the pipe holds with no key between; the screen keeps up
        BluetoothConnector link = ReflectionHelpers.getField(StartApp.service, "mBluetoothConnector");
        StringBuilder monitor = new StringBuilder();
        for (int i = 0; i < 100; i++) monitor.append(String.format("7E8 03 41 0D %02X\r", i));
        // the writer stays alive, as the pipe takes a dead writer for a dropped link
        Thread adapter = new Thread(() -> {
            try {
                shadowOf(link.getSocket()).getInputStreamFeeder().write(monitor.toString().getBytes());
                Thread.sleep(60_000);
            } catch (IOException | InterruptedException ignored) { }
        });
        // A daemon thread lets the test JVM exit while the writer sleeps.
        adapter.setDaemon(true);
        adapter.start();
        await("all lines shown", () -> screen().contains("7E8 03 41 0D 63"));

        main.findViewById(R.id.navigation_home).performClick();
        await("polling again", () -> StartApp.service.exchangeIsRunning());
    }

    @Test
    public void logListsWhatTheAppDidLive() {
        start(true);
        shadowOf(main).clickMenuItem(R.id.navigation_log);
        StartApp.waitFor(() -> false, 50);
        connect();
        RecyclerView log = (RecyclerView) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        await("connected entry", () -> {
            // Scrolls back to the top on each try, so the oldest entries are laid out and texts
            // can read them.
            log.scrollToPosition(0);
            StartApp.waitFor(() -> false, 20);
            return texts(log).contains("Device [" + StartApp.ADAPTER_ADDRESS + "] is connected");
        });
        assertTrue(texts(log).matches("(?s).*\\d\\d:\\d\\d:\\d\\d.*"));
    }

    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        StartApp.appendTexts(view, out);
        return out.toString();
    }

    @Test
    public void rowsBreakAtTheViewWidthAcrossTheRingEnd() {
        RowBreakBuffer buffer = new RowBreakBuffer(16);
        buffer.setDisplayWidth(5);
        for (char c : "ABCDEFGHIJK\r0123456".toCharArray()) buffer.addChar(c);
        // 19 chars do not fit in 16, so the oldest row ABCDE is dropped; the rest wraps at width
        // 5.
        assertEquals("FGHIJ|K|01234|56|", rows(buffer));
        buffer.setDisplayWidth(4);
        // Rewrapping at width 4 regroups the same kept text.
        assertEquals("FGHI|JK|0123|456|", rows(buffer));
        // the ring is full: each new char drops the oldest row, with its CR
        for (char c : "789ABCDEFGHIJ".toCharArray()) buffer.addChar(c);
        assertEquals("4567|89AB|CDEF|GHIJ||", rows(buffer));
    }
}

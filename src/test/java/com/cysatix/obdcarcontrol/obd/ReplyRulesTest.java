/*
 * Tests how commands read adapter replies, outside the app's task loop. run attaches a listener
 * that collects each ECU number and value a command reports, then runs CommandTask.executeCommand
 * with an input stream that releases reply chars only after a CR has been written. Echo, spaces
 * and headers are static flags on ElmCommand, so each test starts from all three off. The cases
 * cover headers per ECU, status messages, PID masks per ECU, decoding formulas, locale-proof
 * request text and AT replies.
 */
package com.cysatix.obdcarcontrol.obd;

import com.cysatix.obdcarcontrol.ObdSession;
import com.cysatix.obdcarcontrol.parser.Parser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules by which the app reads the adapter's replies. */
@RunWith(RobolectricTestRunner.class)
public class ReplyRulesTest {
    /**
     * JUnit makes a new instance for each test, so these collect across the run calls of a single
     * test only.
     */
    private final ObdSession session = new ObdSession();
    private final List<Integer> ecus = new ArrayList<>();
    private final List<Integer> values = new ArrayList<>();

    @Before
    public void plainReplies() {
        ElmCommand.setEchoModeOn(false);
        ElmCommand.setSpacesModeOn(false);
        ElmCommand.setHeadersModeOn(false);
    }

    /** Runs the command as the task loop does, against the adapter's reply. */
    private <T extends ElmCommand> T run(T command, String reply) throws Exception {
        command.attach(new ElmCommand.OnDataUpdateListener() {
            public void onCommandDataUpdateListenerStart(ElmCommand c) { }
            public void onCommandDataUpdateListener(ElmCommand c, int line) {
                if (c instanceof ObdCommand) ecus.add(((ObdCommand) c).getEcuNumber());
                values.add(c.getValue());
            }
            public void onCommandDataUpdateListenerFinish(ElmCommand c) { }
        });
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // the adapter answers each request once it has been sent
        InputStream adapter = new InputStream() {
            int served;
            public int available() {
                // Each CR sent releases one more full copy of the reply: with one request sent, a
                // 10-char reply and 4 chars read, 6 remain.
                return (int) sent.toString().chars().filter(c -> c == '\r').count() * reply.length() - served;
            }
            public int read() {
                // The modulo restarts the reply for each further request; -1 means nothing has
                // been released yet.
                return available() > 0 ? reply.charAt(served++ % reply.length()) : -1;
            }
        };
        new CommandTask(command).executeCommand(session, null, new Parser(), sent, adapter);
        // The request must go out, with its CR, before any reply is read.
        assertTrue(sent.toString().startsWith(command.getRequest() + "\r"));
        return command;
    }

    @Test
    public void replyWithoutHeadersWithSpaces() throws Exception {
        ElmCommand.setSpacesModeOn(true);
        // 0x1AF8 is 6904, and 6904 / 4 gives 1726 rpm.
        ObdEngineSpeedCommand rpm = run(new ObdEngineSpeedCommand(), "41 0C 1A F8\r\r>");
        assertEquals(ElmCommand.STATE_COMPLETED_NO_ERROR, rpm.getState());
        assertEquals("1726", rpm.getFormattedValue());
    }

    @Test
    public void replyWithHeadersNamesEachEcu() throws Exception {
        ElmCommand.setHeadersModeOn(true);
        session.setObdProtocol(new ObdProtocol6());
        // Each frame is an id, a byte count, 41 00 and a 4-byte mask, and each mask is reported
        // with its id.
        ObdBitwiseEncodedCommand pids = run(new ObdBitwiseEncodedCommand(0x00, 8),
                "7E8064100BE1FA813\r7E9064100C0800000\r\r>");
        assertEquals(ElmCommand.STATE_COMPLETED_NO_ERROR, pids.getState());
        assertEquals(java.util.Arrays.asList(0x7E8, 0x7E9), ecus);
        assertEquals(java.util.Arrays.asList(0xBE1FA813, 0xC0800000), values);

        // a frame from an id outside 7E8..7EF is refused
        assertEquals(ElmCommand.STATE_COMPLETED_HEADER_ERROR, run(new ObdVehicleSpeedCommand(), "7DF03410D32\r\r>").getState());
    }

    @Test
    public void serviceMessages() throws Exception {
        assertEquals(ElmCommand.STATE_COMPLETED_NO_DATA, run(new ObdVehicleSpeedCommand(), "NO DATA\r\r>").getState());
        // The SEARCHING line is passed over; 0x32 gives 50 km/h.
        ObdVehicleSpeedCommand speed = run(new ObdVehicleSpeedCommand(), "SEARCHING...\r410D32\r\r>");
        assertEquals(ElmCommand.STATE_COMPLETED_NO_ERROR, speed.getState());
        assertEquals("50", speed.getFormattedValue());
        assertEquals(ElmCommand.STATE_COMPLETED_PROTOCOL_LOSS,
                run(new ObdVehicleSpeedCommand(), "SEARCHING...\rUNABLE TO CONNECT\r\r>").getState());
        assertEquals(ElmCommand.STATE_COMPLETED_UNKNOWN_COMMAND, run(new ObdVehicleSpeedCommand(), "?\r\r>").getState());
    }

    @Test
    public void supportedPidMasksPerEcu() {
        EcuList list = new EcuList();
        // Bit 31 of mask n is PID 32n+1: 0xBE1FA813 starts 1011, so PIDs 01, 03 and 04 are set,
        // and its last bit sets PID 20.
        list.addPidsBitwiseMaskToEcu(0x7E8, 0, 0xBE1FA813);
        list.addPidsBitwiseMaskToEcu(0x7E9, 0, 0xC0800000);
        list.addPidsBitwiseMaskToEcu(0x7E8, 1, 0x80000001);
        assertTrue(list.pidIsPresent(0x01));
        assertTrue(list.pidIsPresent(0x02)); // from 7E9 alone
        assertFalse(list.pidIsPresent(0x08));
        assertTrue(list.pidIsPresent(0x20));
        assertTrue(list.pidIsPresent(0x21));
        assertTrue(list.pidIsPresent(0x40));
        // Mask 1 for 7E8 is 0x80000001, setting only PID 21 and PID 40.
        assertFalse(list.pidIsPresent(0x22));
        int served7E9 = 0;
        for (Ecu ecu : list.values()) if (ecu.getEcuNumber() == 0x7E9) served7E9 = ecu.getPidCount();
        // 0xC0800000 has three set bits, for PIDs 01, 02 and 09.
        assertEquals(3, served7E9);
    }

    @Test
    public void decodesPids() throws Exception {
        // 0x80 is 128, and 128 - 40 gives 88.
        assertEquals("88", run(new ObdTemperatureCommand(0x05), "410580\r\r>").getFormattedValue());
        assertEquals(0x1F, run(new ObdRunTimeCommand(), "411F001F\r\r>").getRawValue());
    }

    @Test
    public void decodesFourAndEightSymbolValues() throws Exception {
        // 256A+B: 0x0102 is 258 steps
        assertEquals(2580f, run(new ObdFuelRailPressDirectInject(), "41230102\r\r>").getTechValue(), 0);
        assertEquals(258 * 0.079f, run(new ObdFuelRailPressManifoldVacuum(), "41220102\r\r>").getTechValue(), 0.001f);
        // a ratio of 1.0 or more sets the top bit of A
        assertEquals(1.0f, run(new ObdO2WRLambdaVCommand(0x24), "412480000000\r\r>").getTechValue(), 0);
        // The value is 0xC000 / 0x8000 = 1.5, as 0x8000 / 0x8000 gave 1.0 above.
        assertEquals(1.5f, run(new ObdO2WRLambdaCCommand(0x34), "4134C0008000\r\r>").getTechValue(), 0);
        assertEquals("A", UnitsOfMeasurement.getInstance().getString(UnitsOfMeasurement.UNIT_OF_MEASUREMENT_CURRENT_A));
    }

    @Test
    public void lineCountIsSentInAsciiDigits() throws Exception {
        Locale locale = Locale.getDefault();
        // Thai digits in the default locale would change any locale-formatted number, so the
        // assert checks that the count stays an ASCII 2.
        Locale.setDefault(Locale.forLanguageTag("th-TH-u-nu-thai"));
        try {
            ObdVehicleSpeedCommand speed = new ObdVehicleSpeedCommand();
            speed.setRequestLineCount(2);
            ByteArrayOutputStream sent = new ByteArrayOutputStream();
            speed.sendRequest(session.setOptimizationByNumberOfLines(true), sent);
            assertEquals("010D 2\r", sent.toString());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void decodesAdapterReplies() throws Exception {
        ElmCommand.setEchoModeOn(true);
        AtModuleVoltageCommand voltage = run(new AtModuleVoltageCommand(), "ATRV\r12.6V\r\r>");
        assertEquals(ElmCommand.STATE_COMPLETED_NO_ERROR, voltage.getState());
        // The expected text is formatted in the same locale, so the decimal separator matches.
        assertEquals(String.format("%.1f", 12.6f), voltage.getFormattedValue());
        // Without the trailing V the voltage reply is refused.
        assertEquals(ElmCommand.STATE_COMPLETED_PARSING_ERROR, run(new AtModuleVoltageCommand(), "ATRV\r12.6\r\r>").getState());
        // The blank lines after the echo are skipped before the version line.
        assertEquals("ELM327 v1.5", run(new AtResetAllCommand(), "ATZ\r\r\rELM327 v1.5\r\r>").getFormattedValue());
        assertEquals(6, run(new AtDescribeCurProtocolByNumberCommand(), "ATDPN\rA6\r\r>").getValue());
        // The leading A is dropped and the rest is read as hex, so C gives 12.
        assertEquals(12, run(new AtDescribeCurProtocolByNumberCommand(), "ATDPN\rAC\r\r>").getValue());
    }
}

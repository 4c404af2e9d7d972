package com.cysatix.obdcarcontrol.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * STAND-IN for a device that is not here: an ELM327 v1.5 OBD-II adapter with a car behind it.
 * One instance serves one RFCOMM link. It reads the app's requests (lines ending in CR) and
 * answers as the adapter does: the echo until ATE0, the reply lines ending in CR alone, and CR CR
 * '>' after each reply. Mode 01 answers are computed from {@link Car}, whose fields the caller
 * sets; the supported-PID masks are computed from the PIDs each ECU serves. The only protocol is
 * ISO 15765-4 CAN 11 bit / 500 kbaud (number 6), found by the search that the first OBD request
 * after ATZ, ATWS or ATSP0 starts.
 */
public class Elm327 implements Runnable {
    public static final String VERSION = "ELM327 v1.5";
    public static final String DESCRIPTION = "OBDII to RS232 Interpreter";
    public static final String PROTOCOL = "ISO 15765-4 (CAN 11/500)";

    /** The car: what its ECUs report. Fields are read on each request. */
    public static class Car {
        public volatile int rpm = 820;
        public volatile int speedKmh = 0;
        public volatile int coolantC = 88;
        public volatile int loadPercent = 25;
        public volatile int throttlePercent = 14;
        public volatile int fuelPercent = 63;
        public volatile int intakeC = 24;
        public volatile int ambientC = 18;
        public volatile int oilC = 80;
        public volatile int baroKpa = 100;
        public volatile int runTimeS = 95;
        public volatile float batteryV = 12.6f;
        public volatile boolean milOn = false;
        public volatile int dtcCount = 0;
        /** Mode 01 PIDs that each ECU serves, by its CAN reply id. */
        public final Map<Integer, TreeSet<Integer>> ecus = new TreeMap<>();

        public Car() {
            ecus.put(0x7E8, new TreeSet<>(Arrays.asList(0x01, 0x04, 0x05, 0x0C, 0x0D, 0x0F, 0x11,
                    0x1F, 0x2F, 0x33, 0x41, 0x42, 0x46, 0x5C)));
            ecus.put(0x7E9, new TreeSet<>(Arrays.asList(0x01, 0x0D)));
        }

        /** The data bytes of a mode 01 PID, or null where no ECU has it. */
        int[] read(int pid) {
            switch (pid) {
                case 0x01: return new int[]{(milOn ? 0x80 : 0) | dtcCount, 0x07, 0x65, 0x00};
                case 0x41: return new int[]{0x00, 0x07, 0x65, 0x00};
                case 0x04: return new int[]{percent(loadPercent)};
                case 0x05: return new int[]{coolantC + 40};
                case 0x0C: return word(rpm * 4);
                case 0x0D: return new int[]{speedKmh};
                case 0x0F: return new int[]{intakeC + 40};
                case 0x11: return new int[]{percent(throttlePercent)};
                case 0x1F: return word(runTimeS);
                case 0x2F: return new int[]{percent(fuelPercent)};
                case 0x33: return new int[]{baroKpa};
                case 0x42: return word(Math.round(batteryV * 1000));
                case 0x46: return new int[]{ambientC + 40};
                case 0x5C: return new int[]{oilC + 40};
                default: return null;
            }
        }

        private static int percent(int value) {
            return Math.round(value * 255 / 100f);
        }

        private static int[] word(int value) {
            return new int[]{(value >> 8) & 0xFF, value & 0xFF};
        }

        /** Bit 31 is PID base+1 ... bit 0 is PID base+0x20, set when the ECU serves a PID beyond. */
        int mask(Iterable<Integer> pids, int base) {
            int mask = 0;
            for (int pid : pids) {
                if (pid > base + 0x20) mask |= 1;
                else if (pid > base) mask |= 1 << (0x20 - (pid - base));
            }
            return mask;
        }
    }

    private final Car mCar;
    private final InputStream mFromApp;
    private final OutputStream mToApp;
    private Thread mThread;
    private boolean mEcho, mSpaces, mHeaders, mProtocolFound;
    private String mLastRequest = "";

    public Elm327(Car car, InputStream fromApp, OutputStream toApp) {
        mCar = car;
        mFromApp = fromApp;
        mToApp = toApp;
        reset();
    }

    public synchronized void start() {
        mThread = new Thread(this, "ELM327 stand-in");
        mThread.setDaemon(true);
        mThread.start();
    }

    /** The link drops (the adapter loses power): the thread ends without closing the link. */
    public synchronized void dropLink() {
        if (mThread != null) mThread.interrupt();
    }

    public boolean isAlive() {
        return mThread != null && mThread.isAlive();
    }

    private void reset() {
        mEcho = true;
        mSpaces = true;
        mHeaders = false;
        mProtocolFound = false;
    }

    @Override
    public void run() {
        StringBuilder line = new StringBuilder();
        try {
            for (int ch; (ch = mFromApp.read()) != -1; ) {
                if (ch != '\r') {
                    if (ch != '\n') line.append((char) ch);
                    continue;
                }
                String request = line.toString();
                line.setLength(0);
                String reply = answer(request.isEmpty() ? mLastRequest : request);
                if (!request.isEmpty()) mLastRequest = request;
                Thread.sleep(10);
                mToApp.write(((mEcho ? request + "\r" : "") + reply + "\r\r>").getBytes());
                mToApp.flush();
            }
        } catch (IOException | InterruptedException e) {
            // the app closed its end, or the link dropped
        }
    }

    /** The reply to one request line, without the final CR CR '>'. */
    String answer(String request) {
        String cmd = request.replace(" ", "").toUpperCase(Locale.US);
        if (cmd.startsWith("AT")) return at(cmd.substring(2));
        if (cmd.isEmpty() || !cmd.matches("[0-9A-F]+")) return "?";
        int lines = Integer.MAX_VALUE;
        if (cmd.length() % 2 == 1) {
            lines = Character.digit(cmd.charAt(cmd.length() - 1), 16);
            cmd = cmd.substring(0, cmd.length() - 1);
        }
        String prefix = mProtocolFound ? "" : "SEARCHING...\r";
        mProtocolFound = true;
        List<String> frames = new ArrayList<>();
        if (cmd.length() == 4 && cmd.startsWith("01")) {
            int pid = Integer.parseInt(cmd.substring(2), 16);
            for (Map.Entry<Integer, TreeSet<Integer>> ecu : mCar.ecus.entrySet()) {
                int[] data = null;
                if (pid % 0x20 == 0) {
                    // an ECU answers a supported-PID request if it serves a PID beyond it
                    if (pid == 0 || ecu.getValue().higher(pid) != null) {
                        int mask = mCar.mask(ecu.getValue(), pid);
                        data = new int[]{mask >>> 24, (mask >> 16) & 0xFF, (mask >> 8) & 0xFF, mask & 0xFF};
                    }
                } else if (ecu.getValue().contains(pid)) {
                    data = mCar.read(pid);
                }
                if (data != null && frames.size() < lines) frames.add(frame(ecu.getKey(), 0x41, pid, data));
            }
        }
        return prefix + (frames.isEmpty() ? "NO DATA" : String.join("\r", frames));
    }

    private String frame(int ecu, int mode, int pid, int[] data) {
        List<String> bytes = new ArrayList<>();
        if (mHeaders) {
            bytes.add(String.format("%03X", ecu));
            bytes.add(String.format("%02X", data.length + 2));
        }
        bytes.add(String.format("%02X", mode));
        bytes.add(String.format("%02X", pid));
        for (int b : data) bytes.add(String.format("%02X", b));
        return String.join(mSpaces ? " " : "", bytes);
    }

    private String at(String cmd) {
        switch (cmd) {
            case "Z":
            case "WS":
                reset();
                return "\r\r" + VERSION;
            case "D":
                mEcho = true;
                mSpaces = true;
                mHeaders = false;
                return "OK";
            case "E0": mEcho = false; return "OK";
            case "E1": mEcho = true; return "OK";
            case "S0": mSpaces = false; return "OK";
            case "S1": mSpaces = true; return "OK";
            case "H0": mHeaders = false; return "OK";
            case "H1": mHeaders = true; return "OK";
            case "I": return VERSION;
            case "@1": return DESCRIPTION;
            case "RV": return String.format(Locale.US, "%.1fV", mCar.batteryV);
            case "DP": return mProtocolFound ? "AUTO, " + PROTOCOL : "AUTO";
            case "DPN": return mProtocolFound ? "A6" : "A0";
            default:
                if (cmd.matches("SPA?[0-9A-C]")) {
                    mProtocolFound = false;
                    return "OK";
                }
                return "?";
        }
    }
}

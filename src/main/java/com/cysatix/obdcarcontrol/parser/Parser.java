package com.cysatix.obdcarcontrol.parser;

/**
 * Holds text fed in by append plus a read index; reading methods only move the index and never
 * remove text, and clean resets both.
 */
public class Parser {
    private StringBuilder mBuffer;
    private int mIndex;

    public Parser() {
        mBuffer = new StringBuilder();
        clean();
    }

    public void clean() {
        mIndex = 0;
        mBuffer.setLength(0);
    }

    public boolean isEmpty() {
        return mIndex >= mBuffer.length();
    }

    public int remain() {
        return mBuffer.length() - mIndex;
    }

    public void append(char v) {
        mBuffer.append(v);
    }

    //замена \r на жирную точку
    public String toString() {
        StringBuilder buffer = new StringBuilder(mBuffer);
        for (int i = 0; i < buffer.length(); i++)
            if (buffer.charAt(i) == '\r')
                buffer.setCharAt(i, '\u2022');
        return buffer.toString();
    }

    public int getPosition() {
        return mIndex;
    }

    public void resetIndex() {
        mIndex = 0;
    }

    public void replace(int start, int end, String str) {
        mBuffer.replace(start, end, str);
        // After the replace the buffer is cut to exactly end characters, so anything beyond end is
        // dropped whatever the length of str.
        mBuffer.setLength(end);
    }

    public char lookup() {
        // The caller must check isEmpty first, because charAt throws when the index is at or past
        // the end.
        return mBuffer.charAt(mIndex);
    }

    public void nextChar() {
        // Stops at the end, so the index never goes past mBuffer.length().
        if (!isEmpty()) mIndex++;
    }

    public String readUntil(char terminal) {
        StringBuilder buffer = new StringBuilder();
        // The terminal is not consumed: the index stays on it, or at the end if it never appears.
        while (!isEmpty() && lookup() != terminal) {
            buffer.append(lookup());
            nextChar();
        }
        return buffer.toString();
    }

    public void skipUntil(char terminal) {
        while (!isEmpty() && lookup() != terminal)
            mIndex++;
    }

    public void skipWhite() {
        // isSpaceChar matches Unicode space separators only, so '\r', '\n' and '\t' are not
        // skipped.
        while (!isEmpty() && Character.isSpaceChar(lookup()))
            mIndex++;
    }

    // Если нашли 'str' возвращаем длину строки, сам индекс перемещается к следующей позиции за 'str'
    // В противном случае вернем 0, сам индекс при этом не будет перемещаться
    public int match(String str) {
        int inc = mIndex;
        int i;
        // Stops at the first mismatch, at the end of the buffer or at the end of str; a partial
        // match is rolled back below. An empty str returns 0, the same as a failed match.
        for (i = 0; ((mIndex + i) < mBuffer.length()) && (i < str.length()) && (mBuffer.charAt(mIndex + i) == str.charAt(i)); i++) {
        }
        mIndex += i;
        if (i != str.length()) {
            mIndex = inc;
        }
        return (mIndex - inc);
    }

    ///
    // Функции чтения значений из OBD ответа
    ///

    //Читаем до maxLength символов, пробелы пропускаются, не-hex символы не учитываются;
    //если символы закончились раньше - возвращаем 0
    public int readHexString(int maxLength) {
        int result = 0;
        // Each pass uses one non-space character. Non-hex characters, lowercase a-f included, use
        // up a slot but add no digit. For example "4 1 0C" with maxLength 2 gives 0x41 = 65.
        // Running out of text returns 0 even after some digits were read.
        for (int len = 0; len < maxLength; len++) {
            skipWhite();
            if (isEmpty()) return 0;
            char ch = lookup();
            if ((ch >= '0') && (ch <= '9'))
                result = (result * 0x10) + (ch - '0');
            else if ((ch >= 'A') && (ch <= 'F'))
                result = (result * 0x10) + (ch - 'A') + 10;
            nextChar();
        }
        return result;
    }

    //Ожидаем получить float в десятичном представлении
    public float readFloat() {
        float dec = 0.0f;
        float fract = 0.0f;
        while (!isEmpty()) {
            char i = lookup();
            // No sign is handled. "12.5" gives 12.5, while "-3" stops at once and returns 0 with
            // the index unchanged.
            if (!Character.isDigit(i)) break;
            dec *= 10;
            dec += (i - '0');
            nextChar();
        }
        if (match(".") != 0) {
            float scale = 0.1f;
            while (!isEmpty()) {
                char i = lookup();
                if (!Character.isDigit(i)) break;
                fract += (i - '0') * scale;
                scale /= 10.0f;
                nextChar();
            }
            return (dec + fract);
        } else
            return dec;
    }

    // конвертер из int в String, с приведением к формату HEX
    // для int2Hex(0x14) получим "14"
    public static String int2Hex(int value) {
        // Pads to at least two uppercase digits, so 5 gives "05". A negative int prints as eight
        // unsigned digits, so -1 gives "FFFFFFFF".
        String result = String.format("%02X", value);
        return result;
    }

    // конвертер из HEX в int
    public static int hexStringToInt(String hs) {
        int result = 0;
        // Only uppercase digits are accepted. An empty string gives 0, and more than eight digits
        // overflow without notice.
        for (int len = 0; len < hs.length(); len++) {
            char ch = hs.charAt(len);
            if ((ch >= '0') && (ch <= '9'))
                result = (result * 0x10) + (ch - '0');
            else if ((ch >= 'A') && (ch <= 'F'))
                result = (result * 0x10) + (ch - 'A') + 10;
            else return Integer.MIN_VALUE; //если нашли не-HEX, то возвращаем MIN (ошибка)
        }
        return result;
    }
}

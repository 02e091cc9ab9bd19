/*
 * Holds the current print text style and turns each setting into the printer command bytes that a
 * caller fetches with the matching getter. All fields are static, so every instance reads and
 * writes one shared style. Each setter stores the plain value and replaces the matching command
 * array. getTextEncodingValue converts a String to bytes in the code page chosen by textEncoding.
 * Until a setter runs, its getter returns the zero-filled array allocated below.
 */
package com.bixolon.mpos.print;

import android.util.Log;

import com.bixolon.mpos.printer.charset.Cp437;
import com.bixolon.mpos.printer.charset.Cp737;
import com.bixolon.mpos.printer.charset.Cp775;
import com.bixolon.mpos.printer.charset.Cp850;
import com.bixolon.mpos.printer.charset.Cp852;
import com.bixolon.mpos.printer.charset.Cp855;
import com.bixolon.mpos.printer.charset.Cp857;
import com.bixolon.mpos.printer.charset.Cp858;
import com.bixolon.mpos.printer.charset.Cp860;
import com.bixolon.mpos.printer.charset.Cp862;
import com.bixolon.mpos.printer.charset.Cp863;
import com.bixolon.mpos.printer.charset.Cp864;
import com.bixolon.mpos.printer.charset.Cp865;
import com.bixolon.mpos.printer.charset.Cp866;
import com.bixolon.mpos.printer.charset.Cp928;
import com.bixolon.mpos.printer.charset.Farsi;
import com.bixolon.mpos.printer.charset.Katakana;
import com.bixolon.mpos.printer.charset.KhmerCambodia;
import com.bixolon.mpos.printer.charset.Thai11;
import com.bixolon.mpos.printer.charset.Thai14;
import com.bixolon.mpos.printer.charset.Thai16;
import com.bixolon.mpos.printer.charset.Thai18;
import com.bixolon.mpos.printer.charset.Thai42;
import com.bixolon.mpos.printer.charset.Windows1250;
import com.bixolon.mpos.printer.charset.Windows1251;
import com.bixolon.mpos.printer.charset.Windows1252;
import com.bixolon.mpos.printer.charset.Windows1253;
import com.bixolon.mpos.printer.charset.Windows1254;
import com.bixolon.mpos.printer.charset.Windows1255;
import com.bixolon.mpos.printer.charset.Windows1256;
import com.bixolon.mpos.printer.charset.Windows1257;
import com.bixolon.mpos.printer.charset.Windows1258;
import com.bixolon.mpos.utility.CommandPrinter;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class FontAttribute {

    public static final String TAG = "com.bixolon.mpos.print.FontAttribute";

    /**
     * Plain values recorded by the setters; being static, a value written through one instance is
     * seen through all of them.
     */
    public static boolean fontBold;
    public static boolean fontUnderline;
    public static boolean fontReverse;
    public static int fontAlignment;
    public static int fontType;
    public static int fontSize;
    /**
     * Default code 437, so getTextEncodingValue uses Cp437 until setTextEncoding is called.
     */
    public static int textEncoding = 437;

    /**
     * Command bytes handed out by the getters; each setter replaces the whole reference, mostly
     * with a CommandPrinter constant, rather than filling these arrays in place.
     */
    public static byte[] byFontType = new byte[4];
    public static byte[] byFontSize = new byte[3];
    public static byte[] byBold = new byte[3];
    public static byte[] byUnderline = new byte[3];
    public static byte[] byReverse = new byte[3];
    public static byte[] byAlignment = new byte[3];

    public FontAttribute(){}

    /** Font type get/set method **/
    public byte[] getFontType() {
        Log.i(TAG, "++ getFontType() byFontType : " + byFontType + "++");
        // Returns the array the field holds, not a copy, so writing into it changes what later
        // callers receive.
        return byFontType;
    }

    public void setFontType(int fontType) {
        Log.i(TAG, "++ setFontType( " + fontType + ")++");
        // The static field is updated for any value, but codes other than 0, 1 or 2 match no case
        // and leave byFontType holding the previously selected command.
        this.fontType = fontType;
        switch (fontType) {
            case 0:
                byFontType = CommandPrinter.DEVICE_FONT_A;
                break;
            case 1:
                byFontType = CommandPrinter.DEVICE_FONT_B;
                break;
            case 2:
                byFontType = CommandPrinter.DEVICE_FONT_C;
                break;
        }
    }

    /** Font size get/set method **/
    public byte[] getFontSize() {
        Log.i(TAG, "++ getFontSize() strFontSize : " + byFontSize + "++");
        return byFontSize;
    }

    public void setFontSize(int fontSize) {
        Log.i(TAG, "++ setFontSize(" + fontSize + ")++");
        this.fontSize = fontSize;
        // The buffer is fixed at three bytes, so a CHARACTER_SIZE longer than two bytes would make
        // the next put throw BufferOverflowException.
        ByteBuffer tempBuffer = ByteBuffer.allocate(3); //3 bytes FontSize command
        tempBuffer.put(CommandPrinter.CHARACTER_SIZE); //2 bytes FontSize command
        // The cast keeps only the low 8 bits, e.g. 17 gives 0x11 and 256 gives 0; no range check
        // is made.
        tempBuffer.put((byte)fontSize); //1 byte FontSize data
        // array() returns the whole backing array, which is exactly full after the two puts.
        byFontSize = tempBuffer.array();
    }

    /** Bold get/set method **/
    public byte[] getBold() {
        Log.i(TAG, "++ getBold() byBold : " + byBold + "++");
        return byBold;
    }

    public void setBold(boolean bold) {
        Log.i(TAG, "++ setBold( " + bold + ")++");
        fontBold = bold;
        if(bold)
            byBold = CommandPrinter.EMPHASIZED_ON;
        else
            byBold = CommandPrinter.EMPHASIZED_OFF;
    }

    /** Underline get/set method **/
    public byte[] getUnderline() {
        Log.i(TAG, "++ getUnderline() byUnderline : " + byUnderline + "++");
        return byUnderline;
    }

    public void setUnderline(boolean underline) {
        Log.i(TAG, "++ setUnderline( " + underline + ")++");
        fontUnderline = underline;
        // Turning underline on always selects the one-dot-thick command; no other thickness can be
        // chosen through this setter.
        if(underline)
            byUnderline = CommandPrinter.UNDERLINE_1DOT_THICK;
        else
            byUnderline = CommandPrinter.UNDERLINE_OFF;
    }

    /** Reverse get/set method **/
    public byte[] getReverse() {
        Log.i(TAG, "++ getReverse() byReverse : " + byReverse + "++");
        return byReverse;
    }

    public void setReverse(boolean reverse) {
        Log.i(TAG, "++ setReverse( " + reverse + ")++");
        fontReverse = reverse;
        if(reverse)
            byReverse = CommandPrinter.REVERSE_ON;
        else
            byReverse = CommandPrinter.REVERSE_OFF;
    }

    /** Alignment get/set method **/
    public byte[] getAlignment() {
        Log.i(TAG, "++ getAlignment() byAlignment : " + byAlignment + "++");
        return byAlignment;
    }

    public void setAlignment(int alignment) {
        Log.i(TAG, "++ setAlignment( " + alignment + ")++");
        fontAlignment = alignment;
        // Same 0/1/2 mapping as setFontType (left, center, right); any other value updates
        // fontAlignment but keeps the previous byAlignment.
        switch (alignment) {
            case 0:
                byAlignment = CommandPrinter.ALIGNMENT_LEFT;
                break;
            case 1:
                byAlignment = CommandPrinter.ALIGNMENT_CENTER;
                break;
            case 2:
                byAlignment = CommandPrinter.ALIGNMENT_RIGHT;
                break;
        }
    }

    /** Codepage get/set method **/
    public int getTextEncoding() {
        Log.i(TAG, "++ getTextEncoding() ++");
        return textEncoding;
    }

    public void setTextEncoding(int encoding) {
        Log.i(TAG, "++ setTextEncoding( " + encoding + ")++");
        // The code is stored without checking; a code with no case below only shows up later as a
        // null result from getTextEncodingValue.
        textEncoding = encoding;
    }

    /**
     * Most cases use the code page number itself (437, 850, 1252 and so on) with a charset class
     * from the charset package. The codes 1, 23, 27, 28, 31, 34, 35, 39 and 42 select named
     * charset classes, with 27 and 28 sharing Farsi. 932, 936, 949, 950 and 54936 use JDK charset
     * names. Any other code returns null.
     */
    public byte[] getTextEncodingValue(String textData) {
        Log.i(TAG, "++ getTextEncoding() textEncoding : " + textEncoding + "++");

        byte[] text = null;

        // Reads the static field, so a setTextEncoding call through any instance affects every
        // later call here.
        switch (textEncoding) {
            case 437:
                text = textData.getBytes(new Cp437());
                break;
            case 858:
                text = textData.getBytes(new Cp858());
                break;
            case 860:
                text = textData.getBytes(new Cp860());
                break;
            case 866:
                text = textData.getBytes(new Cp866());
                break;
            case 863:
                text = textData.getBytes(new Cp863());
                break;
            case 865:
                text = textData.getBytes(new Cp865());
                break;
            case 857:
                text = textData.getBytes(new Cp857());
                break;
            case 737:
                text = textData.getBytes(new Cp737());
                break;
            case 775:
                text = textData.getBytes(new Cp775());
                break;
            case 850:
                text = textData.getBytes(new Cp850());
                break;
            case 852:
                text = textData.getBytes(new Cp852());
                break;
            case 855:
                text = textData.getBytes(new Cp855());
                break;
            case 862:
                text = textData.getBytes(new Cp862());
                break;
            case 864:
                text = textData.getBytes(new Cp864());
                break;
            case 928:
                text = textData.getBytes(new Cp928());
                break;
            case 1250:
                text = textData.getBytes(new Windows1250());
                break;
            case 1251:
                text = textData.getBytes(new Windows1251());
                break;
            case 1252:
                text = textData.getBytes(new Windows1252());
                break;
            case 1253:
                text = textData.getBytes(new Windows1253());
                break;
            case 1254:
                text = textData.getBytes(new Windows1254());
                break;
            case 1255:
                text = textData.getBytes(new Windows1255());
                break;
            case 1256:
                text = textData.getBytes(new Windows1256());
                break;
            case 1257:
                text = textData.getBytes(new Windows1257());
                break;
            case 1258:
                text = textData.getBytes(new Windows1258());
                break;
            case 1:
                text = textData.getBytes(new Katakana());
                break;
            case 950:
                // In the JDK-named branches a missing charset or a null textData is caught and
                // printed, and text stays null. The other branches have no catch, so a null
                // textData throws there. Decoding back with new String only feeds the debug log.
                try
                {
                    text = textData.getBytes("BIG5");
                    Log.d(TAG, "BIG5: " + new String(text, "BIG5"));
                }
                catch (UnsupportedEncodingException | NullPointerException e)
                {
                    e.printStackTrace();
                }
                break;
            case 932:
                try
                {
                    text = textData.getBytes("SHIFT_JIS");
                    Log.d(TAG, "SHIFT_JIS: " + new String(text, "SHIFT_JIS"));
                }
                catch (UnsupportedEncodingException | NullPointerException e)
                {
                    e.printStackTrace();
                }
                break;
            case 936:
                try
                {
                    text = textData.getBytes("GB2312");
                    Log.d(TAG, "GB2312: " + new String(text, "GB2312"));
                }
                catch (UnsupportedEncodingException | NullPointerException e)
                {
                    e.printStackTrace();
                }
                break;
            case 949:
                try
                {
                    text = textData.getBytes("EUC_KR");
                    Log.d(TAG, "EUC_KR: " + new String(text, "EUC_KR"));
                }
                catch (UnsupportedEncodingException | NullPointerException e)
                {
                    e.printStackTrace();
                }
                break;
            case 34:
                text = textData.getBytes(new Thai11());
                break;
            case 39:
                text = textData.getBytes(new Thai16());
                break;
            case 35:
                text = textData.getBytes(new Thai18());
                break;
            case 23:
                text = textData.getBytes(new Thai42());
                break;
            case 31:
                text = textData.getBytes(new Thai14());
                break;
            case 27:
            case 28:
                text = textData.getBytes(new Farsi());
                break;
            case 54936:
                try
                {
                    text = textData.getBytes("GB18030");
                    Log.d(TAG, "GB18030: " + new String(text, "GB18030"));
                }
                catch (UnsupportedEncodingException | NullPointerException e)
                {
                    e.printStackTrace();
                }
                break;
            case 42:
                text = textData.getBytes(new KhmerCambodia());
                break;
        }

        // A null here means an unknown code or a caught failure. The log compares char count with
        // byte count, e.g. two kanji under SHIFT_JIS give length 2 but 4 bytes.
        if(text != null)
        {
            Log.d(TAG, "Text length: " + textData.length() + ", Bytes Length: " + text.length);
        }

        return text;
    }
}

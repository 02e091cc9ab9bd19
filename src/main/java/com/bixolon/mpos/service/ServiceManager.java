/*
 * Keeps shared state for the library: the connectivity objects, the Bluetooth, network and USB
 * services, the controller configuration, a byte-array read queue and a process value, plus what
 * is learned about the connected printer. A model string passed to setPrinterModel is matched by
 * substring against a fixed list of names, which picks a numeric model ID and a canonical name.
 * getMaxWidth then turns that ID into a line width, so setPrinterModel must run first or the 384
 * default applies. setCodepage likewise turns a code-page name into a numeric code-page ID. The
 * constructor also decides, once, whether BitmapManager may use OpenCV.
 */
package com.bixolon.mpos.service;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.bixolon.mpos.config.util.MPosControllerConfig;
import com.bixolon.mpos.connectivity.BluetoothService;
import com.bixolon.mpos.connectivity.ConnectivityHandler;
import com.bixolon.mpos.connectivity.ConnectivityManager;
import com.bixolon.mpos.connectivity.NetworkService;
import com.bixolon.mpos.connectivity.UsbService;
import com.bixolon.mpos.print.BitmapManager;

import java.util.concurrent.BlockingQueue;

import org.opencv.android.OpenCVLoader;

/**
 * Holds the connectivity services, the connected printer's model and
 * firmware info, the code page and the BCD image size limits used by the library.
 */
public class ServiceManager {

    /**
     * Log tag used by every Log call in this class.
     */
    public static final String TAG = "ServiceManager";

    /**
     * Plain int stored by setProcess and returned by getProcess; it starts at 0 and nothing else
     * in this class reads or changes it.
     */
    private int mProcess;

    /**
     * Numeric model IDs that setPrinterModel writes to mPrinterModel and that getMaxWidth switches
     * on. They are not all distinct: SRP_Q300 and SRP_Q300P are both 81300, SRP_Q302 and SRP_Q302P
     * are both 81302, and BGT_102P and SPP_100II are both 1002. An ID therefore cannot tell the
     * members of such a pair apart, and using both members of a pair as case labels in one switch
     * would not compile, because the labels would be duplicates.
     */
    static final int MODEL_SRP_330 = 330;
    static final int MODEL_SRP_330II = 3302;
    static final int MODEL_SRP_332II = 3322;
    static final int MODEL_SRP_340II = 3402;
    static final int MODEL_SRP_342II = 3422;
    static final int MODEL_SRP_350II = 3502;
    static final int MODEL_SRP_350III = 3503;
    static final int MODEL_SRP_350plusII = 350432;
    static final int MODEL_SRP_350plusIII = 350433;
    static final int MODEL_SRP_352II = 3522;
    static final int MODEL_SRP_352III = 3523;
    static final int MODEL_SRP_352plusII = 352432;
    static final int MODEL_SRP_352plusIII = 352433;
    static final int MODEL_SRP_350IIOBE = 35025;
    static final int MODEL_SRP_275 = 275;
    static final int MODEL_SRP_150 = 150;
    static final int MODEL_SRP_380 = 380;
    static final int MODEL_SRP_382 = 382;
    static final int MODEL_SRP_383 = 383;
    static final int MODEL_SRP_Q300 = 81300;
    static final int MODEL_SRP_Q300P = 81300;
    static final int MODEL_SRP_QE300 = 8169300;
    static final int MODEL_SRP_Q302P = 81302;
    static final int MODEL_SRP_Q302 = 81302;
    static final int MODEL_SRP_QE302 = 8169302;
    static final int MODEL_SRP_S300 = 83300;
    static final int MODEL_SRP_F310 = 70310;
    static final int MODEL_SRP_F310II = 703102;
    static final int MODEL_SRP_F312 = 70312;
    static final int MODEL_SRP_F312II = 703122;
    static final int MODEL_SRP_F313II = 703132;
    static final int MODEL_STP_103II = 1032;
    static final int MODEL_BGT_100P = 1001;
    static final int MODEL_BGT_102P = 1002;
    static final int MODEL_SPP_100II = 1002;
    static final int MODEL_SPP_R200II = 2002;
    static final int MODEL_SPP_R200III = 2003;
    static final int MODEL_SPP_R210 = 210;
    static final int MODEL_SPP_R215 = 215;
    static final int MODEL_SPP_R220 = 220;
    static final int MODEL_SPP_R300 = 300;
    static final int MODEL_SPP_R310 = 310;
    static final int MODEL_SPP_R318 = 318;
    static final int MODEL_SPP_R400 = 400;
    static final int MODEL_SPP_R410 = 410;
    static final int MODEL_SPP_R418 = 418;

    /**
     * ID of the last matched model. It stays 0 until setPrinterModel matches a known name, and 0
     * falls through to the default width in getMaxWidth.
     */
    private int mPrinterModel = 0;
    /**
     * Canonical model name chosen by setPrinterModel. It holds the raw input string instead when
     * the input is in the SPP/SRP/SLP family but matches no known name, and it is null before any
     * match.
     */
    private String strPrinterModel = null;
    /**
     * Firmware and manufacturer strings are stored exactly as their setters receive them; this
     * class only logs and returns them.
     */
    private String mFirmwareVersion = null;
    private String mManufacturer = null;

    /**
     * Line widths returned by getMaxWidth. Each model ID listed in that switch maps to one of
     * these, and MAX_WIDTH_2INCH (384) is both the first group and the fallback.
     */
    static final int MAX_WIDTH_2INCH = 384;
    static final int MAX_WIDTH_3INCH_300DPI = 864;
    static final int MAX_WIDTH_3INCH_203DPI = 576;
    static final int MAX_WIDTH_3INCH_203DPI_604DOT = 604;
    static final int MAX_WIDTH_400DOT = 400;
    static final int MAX_WIDTH_3INCH = 512;
    static final int MAX_WIDTH_4INCH = 832;


    // BCD Store & Display Image Size Configuration
    private int CustomStoreMaxWidth = 160;
    /**
     * Defaults are 160 by 64 for stored images and 240 by 64 for displayed images. The BCD setters
     * overwrite them with any int, and the getters return them unchanged.
     */
    private int CustomStoreMaxHeight = 64;
    private int CustomDisplayMaxWidth = 240;
    private int CustomDisplayMaxHeight = 64;

    // Code Page Configuration
    private static final String CODE_PAGE_PC437 = "PC437";
    private static final String CODE_PAGE_KATAKANA = "KATAKANA";
    private static final String CODE_PAGE_PC850 = "PC850";
    private static final String CODE_PAGE_PC860 = "PC860";
    private static final String CODE_PAGE_PC863 = "PC863";
    private static final String CODE_PAGE_PC865 = "PC865";
    private static final String CODE_PAGE_PC866 = "PC866";
    private static final String CODE_PAGE_PC852 = "PC852";
    private static final String CODE_PAGE_PC858 = "PC858";
    private static final String CODE_PAGE_PC862 = "PC862";
    private static final String CODE_PAGE_PC864 = "PC864";
    private static final String CODE_PAGE_THAI42 = "THAI42";
    private static final String CODE_PAGE_WPC1253 = "WPC1253";
    private static final String CODE_PAGE_WPC1254 = "WPC1254";
    private static final String CODE_PAGE_WPC1257 = "WPC1257";
    private static final String CODE_PAGE_FARSI = "FARSI";
    private static final String CODE_PAGE_WPC1251 = "WPC1251";
    private static final String CODE_PAGE_PC737 = "PC737";
    private static final String CODE_PAGE_THAI14 = "THAI14";
    private static final String CODE_PAGE_WPC1255 = "WPC1255";
    private static final String CODE_PAGE_THAI11 = "THAI11";
    private static final String CODE_PAGE_THAI18 = "THAI18";
    private static final String CODE_PAGE_PC855 = "PC855";
    private static final String CODE_PAGE_PC857 = "PC857";
    private static final String CODE_PAGE_PC928 = "PC928";
    private static final String CODE_PAGE_THAI16 = "THAI16";
    private static final String CODE_PAGE_WPC1256 = "WPC1256";
    private static final String CODE_PAGE_WPC1258 = "WPC1258";
    private static final String CODE_PAGE_KHMER = "KHMER";
    private static final String CODE_PAGE_WPC1250 = "WPC1250";
    /**
     * Current code-page ID set by setCodepage. It starts at 0, which equals CP_437_USA, and keeps
     * its last value when setCodepage finds no known name.
     */
    private int nCodepage = 0;

    /**
     * Numeric code-page IDs that setCodepage can store in nCodepage. They are not contiguous in
     * declaration order; for example, CP_1252_LATIN1 is 16 while CP_1251_CYRILLIC is 28. Treat
     * them as fixed codes, not as positions in a list.
     */
    public static final int USER_CODE_PAGE = 255;
    public static final int CP_437_USA = 0;
    public static final int CP_KATAKANA = 1;
    public static final int CP_850_MULTILINGUAL = 2;
    public static final int CP_860_PORTUGUESE = 3;
    public static final int CP_863_CANADIAN_FRENCH = 4;
    public static final int CP_865_NORDIC = 5;
    public static final int CP_1251_CYRILLIC = 28;
    public static final int CP_866_CYRILLIC2 = 17;
    public static final int CP_852_LATIN2 = 18;
    public static final int CP_858_EURO = 19;
    public static final int CP_862_HEBREW_DOS_CODE = 21;
    public static final int CP_864_ARABIC = 22;
    public static final int CP_THAI42 = 23;
    public static final int CP_1253_GREEK = 24;
    public static final int CP_1254_TURKISH = 25;
    public static final int CP_1257_BALTIC = 26;
    public static final int CP_FARSI = 27;
    public static final int CP_737_GREEK = 29;
    public static final int CP_775_BALTIC = 30;
    public static final int CP_THAI14 = 31;
    public static final int CP_1255_HEBREW_NEW_CODE = 33;
    public static final int CP_THAI11 = 34;
    public static final int CP_THAI18 = 35;
    public static final int CP_855_CYRILLIC = 36;
    public static final int CP_857_TURKISH = 37;
    public static final int CP_928_GREEK = 38;
    public static final int CP_THAI16 = 39;
    public static final int CP_1256_ARABIC = 40;
    public static final int CP_1258_VIETNAM = 41;
    public static final int CP_KHMER_CAMBODIA = 42;
    public static final int CP_1252_LATIN1 = 16;
    public static final int CP_1250_CZECH = 47;

    /**
     * Kept from the constructor; the same context and handler are also passed to both connectivity
     * objects.
     */
    private Context mContext;
    private Handler mHandler;

    /**
     * Public fields that also have getters and setters, so callers can replace them either way.
     */
    public ConnectivityManager mConnectivityManager;
    public ConnectivityHandler mConnectivityHandler;


    /**
     * These fields are static, so a service set through any ServiceManager instance is the one
     * that every instance returns, and it stays set after the instance is gone.
     */
    private static BluetoothService mBluetoothService;
    private static NetworkService mNetworkService;
    private static UsbService mUsbService;


    /**
     * Creates a new ConnectivityManager from the context and handler, obtains the
     * ConnectivityHandler through getInstance, and stores both. The three setter calls that follow
     * assign the same values again. Last, the constructor probes for OpenCV.
     */
    public ServiceManager(Context context, Handler handler) {
        this.mContext = context;
        this.mHandler = handler;
        mConnectivityManager = new ConnectivityManager(this.mContext, this.mHandler);
        mConnectivityHandler = ConnectivityHandler.getInstance(this.mContext, this.mHandler);

        setContext(mContext);
        setConnectivityManager(mConnectivityManager);
        setConnectivityHandler(mConnectivityHandler);

        // OpenCV is optional; enable it for bitmap processing only when present and loadable
        try {
            // Class.forName runs before OpenCVLoader is touched. If the OpenCV classes are absent,
            // the ClassNotFoundException is caught below, and BitmapManager.isOpenCV keeps
            // whatever value it already had.
            Class.forName("org.opencv.android.OpenCVLoader");
            // initDebug reports whether OpenCV could be initialized. Its result becomes
            // BitmapManager.isOpenCV, a static flag, so every instance created afterwards
            // overwrites it again.
            if (OpenCVLoader.initDebug()) {
                BitmapManager.isOpenCV = true;
            } else {
                BitmapManager.isOpenCV = false;
            }
        } catch (ClassNotFoundException e) {
        }

    }


    public ConnectivityHandler getConnectivityHandler() {
        return mConnectivityHandler;
    }

    public void setConnectivityHandler(ConnectivityHandler connectionHandler) {
        this.mConnectivityHandler = connectionHandler;
    }

    public ConnectivityManager getConnectivityManager() {
        return mConnectivityManager;
    }

    /**
     * Has the same effect as setConnectivityManager below; both assign the same field.
     */
    public void setConnectivitManager(ConnectivityManager connectionManager) {
        this.mConnectivityManager = connectionManager;
    }


    /**
     * Writes the static field, so the new service replaces the old one for every instance.
     */
    public void setBluetoothService(BluetoothService service) {
        ServiceManager.mBluetoothService = service;
    }

    public BluetoothService getBluetoothService() {
        return mBluetoothService;
    }


    /**
     * Static like the Bluetooth service, so it is shared by every instance.
     */
    public void setNetworkService(NetworkService service) {
        ServiceManager.mNetworkService = service;
    }

    public NetworkService getNetworkService() {
        return mNetworkService;
    }

    /**
     * Static like the other services, so it is shared by every instance.
     */
    public void setUSBService(UsbService service) {
        ServiceManager.mUsbService = service;
    }

    public UsbService getUSBService() {
        return mUsbService;
    }

    public void setConnectivityManager(ConnectivityManager service) {
        this.mConnectivityManager = service;
    }

    /**
     * Public field that is null until setMPosControllerConfig runs; the getter returns it exactly
     * as stored.
     */
    public MPosControllerConfig mPosControllerConfig;

    public MPosControllerConfig getMPosControllerConfig() {
        Log.e(TAG, "++ getMPosControllerConfig() : "+mPosControllerConfig);
        return mPosControllerConfig;
    }

    public void setMPosControllerConfig(MPosControllerConfig mPosControllerConfig) {
        Log.e(TAG, "++ setMPosControllerConfig("+mPosControllerConfig+") ++");
        this.mPosControllerConfig = mPosControllerConfig;
    }

    public Context getContext() {
        return mContext;
    }

    public void setContext(Context context) {
        this.mContext = context;
    }

    public void setProcess(int process) {
        Log.e(TAG, "++ setProcess("+process+") ++");
        this.mProcess = process;
    }

    public int getProcess() {
        Log.e(TAG, "getProcess(): "+mProcess);
        return this.mProcess;
    }

    /**
     * Holds the caller's queue object itself, so items that other code puts into or takes from
     * that queue are seen through this reference. It is null until setReaderQueue runs.
     */
    private BlockingQueue<byte[]> readQueue;

    public void setReaderQueue(BlockingQueue<byte[]> queue) {
        Log.e(TAG, "++ setReaderQueue("+queue+") ++");
        this.readQueue = queue;
    }

    public BlockingQueue<byte[]> getReaderQueue() {
        Log.e(TAG, "++ getReaderQueue()"+this.readQueue);
        return this.readQueue;
    }


    /* ================================================
	  Function to return device's info
	  ================================================
	  | getModelName() -> strPrinterModel
	  | getFirmwareVersion() -> mFirmwareVersion
	  | getManufacturer() -> mManufacturer
	=============================================== */

    public String getModelName() {
        // Returns null until setPrinterModel has matched something.
        Log.e(TAG, "++getModelName() : "+strPrinterModel+"++");
        return strPrinterModel;
    }

    public String getFirmwareVersion() {
        Log.e(TAG, "++getFirmwareVersion() : "+mFirmwareVersion+"++");
        return mFirmwareVersion;
    }

    /**
     * Stores the version as given, without parsing or validation.
     */
    public void setFirmwareVersion(String version) {
        Log.e(TAG, "++setFirmwareVersion( "+version+")++");
        mFirmwareVersion = version;
    }

    public String getManufacturer() {
        Log.e(TAG, "++getManufacturer() : "+mManufacturer+"++");
        return mManufacturer;
    }

    public void setManufacturer(String man) {
        Log.e(TAG, "++setManufacturer( "+man+")++");
        mManufacturer = man;
    }

    /**
     * Picks the model by substring tests in a fixed order, and the first hit wins, so a longer
     * name must be tested before any shorter name that it contains. Four names (the two BGT names,
     * SRP-Q300 and SRP-Q302) are tested on their own. Every other name needs SPP, SRP or SLP
     * somewhere in the input. Input that passes none of these tests leaves both model fields
     * unchanged, and null input throws a NullPointerException from indexOf.
     */
    public void setPrinterModel(String str) {
        Log.e(TAG, "++setPrinterModel("+str+")++");

        // The BGT constants include the _Printer suffix, so the input must contain the whole
        // suffixed text to match here.
        if(str.indexOf(BGT_100P) >= 0) {
            mPrinterModel = MODEL_BGT_100P;
            strPrinterModel = BGT_100P;
            Log.d(TAG, "BGT-100P");
        }else if(str.indexOf(BGT_102P) >= 0) {
            mPrinterModel = MODEL_BGT_102P;
            strPrinterModel = BGT_102P;
            Log.d(TAG, "BGT-102P");
        }else if(str.indexOf(SRP_Q300) >= 0) {
            mPrinterModel = MODEL_SRP_Q300;
            strPrinterModel = SRP_Q300;
            Log.d(TAG, "SRP_Q300");
        }else if(str.indexOf(SRP_Q302) >= 0) {
            // Stores MODEL_SRP_Q302P, which equals MODEL_SRP_Q302 (81302), so getMaxWidth treats
            // it as a Q302.
            mPrinterModel = MODEL_SRP_Q302P;
            strPrinterModel = SRP_Q302;
            Log.d(TAG, "SRP_Q302P");
        }else if(str.indexOf("SPP") >= 0 || str.indexOf("SRP") >= 0 || str.indexOf("SLP") >= 0) {
            // Inside this family, the order of tests matters wherever one name is a substring of
            // another, as with the OBE and 330 cases below.
            if(str.indexOf(SPP_R200II) >= 0) {
                // The length of the whole input, not the text after the match, picks the
                // generation. Input of 12 or more characters gives R200III: "SPP-R200II" (10
                // characters) stays R200II, while "SPP-R200II-XY" (13 characters) becomes R200III.
                if(str.length() >= 12) {
                    mPrinterModel = MODEL_SPP_R200III;
                    strPrinterModel = SPP_R200III;
                    Log.d(TAG, "SPP-R200III");
                }else {
                    mPrinterModel = MODEL_SPP_R200II;
                    strPrinterModel = SPP_R200II;
                    Log.d(TAG, "SPP-R200II");
                }

            }else if(str.indexOf(SPP_R300) >= 0) {
                mPrinterModel = MODEL_SPP_R300;
                strPrinterModel = SPP_R300;
                Log.d(TAG, "SPP-R300");
            }else if(str.indexOf(SPP_R310) >= 0) {
                mPrinterModel = MODEL_SPP_R310;
                strPrinterModel = SPP_R310;
                Log.d(TAG, "SPP-R310");
            }else if(str.indexOf(SPP_R318) >= 0) {
                mPrinterModel = MODEL_SPP_R318;
                strPrinterModel = SPP_R318;
                Log.d(TAG, "SPP-R318");
            }else if(str.indexOf(SPP_R400) >= 0) {
                mPrinterModel = MODEL_SPP_R400;
                strPrinterModel = SPP_R400;
                Log.d(TAG, "SPP-R400");
            }else if(str.indexOf(SPP_R410) >= 0) {
                mPrinterModel = MODEL_SPP_R410;
                strPrinterModel = SPP_R410;
                Log.d(TAG, "SPP-R410");
            }else if(str.indexOf(SPP_R418) >= 0) {
                mPrinterModel = MODEL_SPP_R418;
                strPrinterModel = SPP_R418;
                Log.d(TAG, "SPP-R418");
            }else if(str.indexOf(SPP_R210) >= 0) {
                mPrinterModel = MODEL_SPP_R210;
                strPrinterModel = SPP_R210;
                Log.d(TAG, "SPP-R210");
            }else if(str.indexOf(SPP_R215) >= 0) {
                mPrinterModel = MODEL_SPP_R215;
                strPrinterModel = SPP_R215;
                Log.d(TAG, "SPP-R215");
            }else if(str.indexOf(SPP_R220) >= 0) {
                mPrinterModel = MODEL_SPP_R220;
                strPrinterModel = SPP_R220;
                Log.d(TAG, "SPP-R220");
            }else if(str.indexOf(SRP_350IIOBE) >= 0) {
                // This test comes before the SRP-350II test because "SRP-350IIOBE" contains
                // "SRP-350II". If the two were swapped, OBE input would be classed as SRP-350II or
                // SRP-350III.
                mPrinterModel = MODEL_SRP_350IIOBE;
                strPrinterModel = SRP_350IIOBE;
                Log.d(TAG, "SRP-350IIOBE");

            }else if(str.indexOf(SRP_350II) >= 0) {
                // Input of 11 or more characters gives SRP-350III. For example, "SRP-350II" has 9
                // characters and stays SRP-350II.
                if(str.length() >= 11) {
                    mPrinterModel = MODEL_SRP_350III;
                    strPrinterModel = SRP_350III;
                    Log.d(TAG, "SRP-350III");
                }else {
                    mPrinterModel = MODEL_SRP_350II;
                    strPrinterModel = SRP_350II;
                    Log.d(TAG, "SRP-350II");
                }
            }else if(str.indexOf(SRP_352II) >= 0) {
                // Same rule as for the 350: input of 11 or more characters gives the III model,
                // and "SRP-352II" (9 characters) stays II.
                if(str.length() >= 11) {
                    mPrinterModel = MODEL_SRP_352III;
                    strPrinterModel = SRP_352III;
                    Log.d(TAG, "SRP-352III");
                }else {
                    mPrinterModel = MODEL_SRP_352II;
                    strPrinterModel = SRP_352II;
                    Log.d(TAG, "SRP-352II");
                }
            }else if(str.indexOf(SRP_350plusII) >= 0) {
                // The plus names do not contain "SRP-350II", so the earlier tests cannot catch
                // them. "SRP-350plusII" is 13 characters, and input of 15 or more characters
                // selects plusIII.
                if(str.length() >= 15) {
                    mPrinterModel = MODEL_SRP_350plusIII;
                    strPrinterModel = SRP_350plusIII;
                    Log.d(TAG, "SRP-350plusIII");
                }else {
                    mPrinterModel = MODEL_SRP_350plusII;
                    strPrinterModel = SRP_350plusII;
                    Log.d(TAG, "SRP-350plusII");
                }
            }else if(str.indexOf(SRP_352plusII) >= 0) {
                // Same rule as for the 350plus: input of 15 or more characters gives plusIII.
                if(str.length() >= 15) {
                    mPrinterModel = MODEL_SRP_352plusIII;
                    strPrinterModel = SRP_352plusIII;
                    Log.d(TAG, "SRP-352plusIII");
                }else {
                    mPrinterModel = MODEL_SRP_352plusII;
                    strPrinterModel = SRP_352plusII;
                    Log.d(TAG, "SRP-352plusII");
                }
            }else if(str.indexOf(SRP_F310) >= 0) {
                // Input of 10 or more characters, such as "SRP-F310II", selects the F310II name.
                // Both arms store MODEL_SRP_F310II as the ID, so only the stored name differs
                // between them.
                if(str.length() >= 10) {
                    mPrinterModel = MODEL_SRP_F310II;
                    strPrinterModel = SRP_F310II;
                    Log.d(TAG, "SRP-F310II");
                }else {
                    mPrinterModel = MODEL_SRP_F310II;
                    strPrinterModel = SRP_F310;
                    Log.d(TAG, "SRP-F310");
                }
            }else if(str.indexOf(SRP_F312) >= 0) {
                // "SRP-F312" (8 characters) stays F312, while input of 10 or more characters, such
                // as "SRP-F312II", gives F312II.
                if(str.length() >= 10) {
                    mPrinterModel = MODEL_SRP_F312II;
                    strPrinterModel = SRP_F312II;
                    Log.d(TAG, "SRP-F312II");
                }else {
                    mPrinterModel = MODEL_SRP_F312;
                    strPrinterModel = SRP_F312;
                    Log.d(TAG, "SRP-F312");
                }
            }else if(str.indexOf(SRP_F313II) >= 0) {
                mPrinterModel = MODEL_SRP_F313II;
                strPrinterModel = SRP_F313II;
                Log.d(TAG, "SRP-F313II");

            }else if(str.indexOf(SRP_330) >= 0) {
                // Tested after the 350, 352 and F-series names. "SRP-330" has 7 characters, and
                // input of 9 or more, such as "SRP-330II", selects the 330II model.
                if(str.length() >= 9) {
                    mPrinterModel = MODEL_SRP_330II;
                    strPrinterModel = SRP_330II;
                    Log.d(TAG, "SRP-330II");
                }else {
                    mPrinterModel = MODEL_SRP_330;
                    strPrinterModel = SRP_330;
                    Log.d(TAG, "SRP-330");
                }
            }else if(str.indexOf(SRP_332II) >= 0) {
                mPrinterModel = MODEL_SRP_332II;
                strPrinterModel = SRP_332II;
                Log.d(TAG, "SRP-332II");

            }else if(str.indexOf(SRP_340II) >= 0) {
                mPrinterModel = MODEL_SRP_340II;
                strPrinterModel = SRP_340II;
                Log.d(TAG, "SRP-340II");

            }else if(str.indexOf(SRP_342II) >= 0) {
                mPrinterModel = MODEL_SRP_342II;
                strPrinterModel = SRP_342II;
                Log.d(TAG, "SRP-342II");

            }else if(str.indexOf(SPP_100II) >= 0) {
                // Stores 1002, the same ID as MODEL_BGT_102P, so getMaxWidth gives this printer
                // the 2-inch width.
                mPrinterModel = MODEL_SPP_100II;
                strPrinterModel = SPP_100II;
                Log.d(TAG, "SPP-100II");

            }else if(str.indexOf(SRP_275) >= 0) {
                mPrinterModel = MODEL_SRP_275;
                strPrinterModel = SRP_275;
                Log.d(TAG, "SRP-275");

            }else if(str.indexOf(SRP_150) >= 0) {
                mPrinterModel = MODEL_SRP_150;
                strPrinterModel = SRP_150;
                Log.d(TAG, "SRP-150");

            }else if(str.indexOf(STP_103II) >= 0) {
                mPrinterModel = MODEL_STP_103II;
                strPrinterModel = STP_103II;
                Log.d(TAG, "STP-103II");

            }else if(str.indexOf(SRP_380) >= 0) {
                mPrinterModel = MODEL_SRP_380;
                strPrinterModel = SRP_380;
                Log.d(TAG, "SRP-380");

            }else if(str.indexOf(SRP_382) >= 0) {
                mPrinterModel = MODEL_SRP_382;
                strPrinterModel = SRP_382;
                Log.d(TAG, "SRP-382");

            }else if(str.indexOf(SRP_383) >= 0) {
                mPrinterModel = MODEL_SRP_383;
                strPrinterModel = SRP_383;
                Log.d(TAG, "SRP-383");

            }else if(str.indexOf(SRP_S300) >= 0) {
                mPrinterModel = MODEL_SRP_S300;
                strPrinterModel = SRP_S300;
                Log.d(TAG, "SRP-S300");

            }else if(str.indexOf(SRP_Q300) >= 0) {
                mPrinterModel = MODEL_SRP_Q300;
                strPrinterModel = SRP_Q300;
                Log.d(TAG, "SRP-Q300");

            }else if(str.indexOf(SRP_Q302) >= 0) {
                mPrinterModel = MODEL_SRP_Q302;
                strPrinterModel = SRP_Q302;
                Log.d(TAG, "SRP-Q302");

            }else if(str.indexOf(SRP_QE300) >= 0) {
                mPrinterModel = MODEL_SRP_QE300;
                strPrinterModel = SRP_QE300;
                Log.d(TAG, "SRP-QE300");

            }else if(str.indexOf(SRP_QE302) >= 0) {
                mPrinterModel = MODEL_SRP_QE302;
                strPrinterModel = SRP_QE302;
                Log.d(TAG, "SRP-QE302");

            }else {
                // A family member with no known name: the raw input becomes the name, but
                // mPrinterModel keeps its previous value (0 on a fresh instance), so getMaxWidth
                // answers from that earlier value.
                this.strPrinterModel = str;
                Log.d(TAG, this.strPrinterModel);
            }
        }
    }

    /**
     * Canonical names that setPrinterModel matches and stores in strPrinterModel. Java lets
     * methods read fields declared further down the class.
     */
    private static final String SRP_330 = "SRP-330";
    private static final String SRP_330II = "SRP-330II";
    private static final String SRP_332II = "SRP-332II";
    private static final String SRP_340II = "SRP-340II";
    private static final String SRP_342II = "SRP-342II";
    private static final String SRP_350II = "SRP-350II";
    private static final String SRP_350III = "SRP-350III";
    private static final String SRP_350plusII = "SRP-350plusII";
    private static final String SRP_350plusIII = "SRP-350plusIII";
    private static final String SRP_352II = "SRP-352II";
    private static final String SRP_352III = "SRP-352III";
    private static final String SRP_352plusII = "SRP-352plusII";
    private static final String SRP_352plusIII = "SRP-352plusIII";
    private static final String SRP_350IIOBE = "SRP-350IIOBE";
    private static final String SRP_275 = "SRP-275";
    private static final String SRP_150 = "SRP-150";
    private static final String SPP_100II = "SPP-100II";
    private static final String STP_103II = "STP-103II";
    private static final String SRP_380 = "SRP-380";
    private static final String SRP_382 = "SRP-382";
    private static final String SRP_383 = "SRP-383";
    private static final String SRP_S300 = "SRP-S300";
    private static final String SRP_Q300 = "SRP-Q300";
    private static final String SRP_QE300 = "SRP-QE300";
    private static final String SRP_Q302 = "SRP-Q302";
    private static final String SRP_QE302 = "SRP-QE302";
    private static final String SRP_F310 = "SRP-F310";
    private static final String SRP_F310II = "SRP-F310II";
    private static final String SRP_F312 = "SRP-F312";
    private static final String SRP_F312II = "SRP-F312II";
    private static final String SRP_F313II = "SRP-F313II";
    private static final String BGT_100P = "BGT-100P_Printer";
    private static final String BGT_102P = "BGT-102P_Printer";
    private static final String SPP_R200II = "SPP-R200II";
    private static final String SPP_R200III = "SPP-R200III";
    private static final String SPP_R210 = "SPP-R210";
    private static final String SPP_R215 = "SPP-R215";
    private static final String SPP_R220 = "SPP-R220";
    private static final String SPP_R300 = "SPP-R300";
    private static final String SPP_R310 = "SPP-R310";
    private static final String SPP_R318 = "SPP-R318";
    private static final String SPP_R400 = "SPP-R400";
    private static final String SPP_R410 = "SPP-R410";
    private static final String SPP_R418 = "SPP-R418";

    /**
     * Returns the ID last stored by setCodepage, or 0 (CP_437_USA) if none has been stored.
     */
    public int getCodepage() {
        return nCodepage;
    }

    /**
     * The first substring hit wins, in the order written. No hit leaves nCodepage unchanged, and
     * null input throws a NullPointerException. For example, "CP:PC858" fails every test from
     * PC437 through PC852, then matches PC858 and stores CP_858_EURO (19).
     */
    public void setCodepage(String str) {
        if (str.indexOf(CODE_PAGE_PC437) >= 0) {
            this.nCodepage = CP_437_USA;
        } else if (str.indexOf(CODE_PAGE_KATAKANA) >= 0) {
            this.nCodepage = CP_KATAKANA;
        } else if (str.indexOf(CODE_PAGE_PC850) >= 0) {
            this.nCodepage = CP_850_MULTILINGUAL;
        } else if (str.indexOf(CODE_PAGE_PC860) >= 0) {
            this.nCodepage = CP_860_PORTUGUESE;
        } else if (str.indexOf(CODE_PAGE_PC863) >= 0) {
            this.nCodepage = CP_863_CANADIAN_FRENCH;
        } else if (str.indexOf(CODE_PAGE_PC865) >= 0) {
            this.nCodepage = CP_865_NORDIC;
        } else if (str.indexOf(CODE_PAGE_PC866) >= 0) {
            this.nCodepage = CP_866_CYRILLIC2;
        } else if (str.indexOf(CODE_PAGE_PC852) >= 0) {
            this.nCodepage = CP_852_LATIN2;
        } else if (str.indexOf(CODE_PAGE_PC858) >= 0) {
            this.nCodepage = CP_858_EURO;
        } else if (str.indexOf(CODE_PAGE_PC862) >= 0) {
            this.nCodepage = CP_862_HEBREW_DOS_CODE;
        } else if (str.indexOf(CODE_PAGE_PC864) >= 0) {
            this.nCodepage = CP_864_ARABIC;
        } else if (str.indexOf(CODE_PAGE_THAI42) >= 0) {
            this.nCodepage = CP_THAI42;
        } else if (str.indexOf(CODE_PAGE_WPC1253) >= 0) {
            this.nCodepage = CP_1253_GREEK;
        } else if (str.indexOf(CODE_PAGE_WPC1254) >= 0) {
            this.nCodepage = CP_1254_TURKISH;
        } else if (str.indexOf(CODE_PAGE_WPC1257) >= 0) {
            this.nCodepage = CP_1257_BALTIC;
        } else if (str.indexOf(CODE_PAGE_FARSI) >= 0) {
            this.nCodepage = CP_FARSI;
        } else if (str.indexOf(CODE_PAGE_WPC1251) >= 0) {
            this.nCodepage = CP_1251_CYRILLIC;
        } else if (str.indexOf(CODE_PAGE_PC737) >= 0) {
            this.nCodepage = CP_737_GREEK;
        } else if (str.indexOf(CODE_PAGE_THAI14) >= 0) {
            this.nCodepage = CP_THAI14;
        } else if (str.indexOf(CODE_PAGE_WPC1255) >= 0) {
            this.nCodepage = CP_1255_HEBREW_NEW_CODE;
        } else if (str.indexOf(CODE_PAGE_THAI11) >= 0) {
            this.nCodepage = CP_THAI11;
        } else if (str.indexOf(CODE_PAGE_THAI18) >= 0) {
            this.nCodepage = CP_THAI18;
        } else if (str.indexOf(CODE_PAGE_PC855) >= 0) {
            this.nCodepage = CP_855_CYRILLIC;
        } else if (str.indexOf(CODE_PAGE_PC857) >= 0) {
            this.nCodepage = CP_857_TURKISH;
        } else if (str.indexOf(CODE_PAGE_PC928) >= 0) {
            this.nCodepage = CP_928_GREEK;
        } else if (str.indexOf(CODE_PAGE_THAI16) >= 0) {
            this.nCodepage = CP_THAI16;
        } else if (str.indexOf(CODE_PAGE_WPC1256) >= 0) {
            this.nCodepage = CP_1256_ARABIC;
        } else if (str.indexOf(CODE_PAGE_WPC1258) >= 0) {
            this.nCodepage = CP_1258_VIETNAM;
        } else if (str.indexOf(CODE_PAGE_KHMER) >= 0) {
            this.nCodepage = CP_KHMER_CAMBODIA;
        } else if (str.indexOf(CODE_PAGE_WPC1250) >= 0) {
            this.nCodepage = CP_1250_CZECH;
        }
    }

    /**
     * Chooses a line width from mPrinterModel, so it is only meaningful after setPrinterModel. IDs
     * not listed here return the 384 default, including 0 and SPP-R200II/III (2002 and 2003). For
     * example, input "SRP-383" stores 383, which maps to MAX_WIDTH_3INCH_300DPI, or 864.
     */
    public int getMaxWidth() {
        int maxLineWidth = MAX_WIDTH_2INCH;
        switch (mPrinterModel) {
            case ServiceManager.MODEL_BGT_100P:
            case ServiceManager.MODEL_BGT_102P:
            case ServiceManager.MODEL_SPP_R210:
            case ServiceManager.MODEL_SPP_R215:
            case ServiceManager.MODEL_SPP_R220:
            case ServiceManager.MODEL_SRP_150:
            case ServiceManager.MODEL_STP_103II:
                maxLineWidth = MAX_WIDTH_2INCH;
                break;

            // Width 576 group; MODEL_SRP_Q302 here also covers Q302P, since both are 81302.
            case ServiceManager.MODEL_SRP_S300:
            case ServiceManager.MODEL_SRP_342II:
            case ServiceManager.MODEL_SRP_352II:
            case ServiceManager.MODEL_SRP_352III:
            case ServiceManager.MODEL_SPP_R300:
            case ServiceManager.MODEL_SPP_R310:
            case ServiceManager.MODEL_SPP_R318:
            case ServiceManager.MODEL_SRP_F312:
            case ServiceManager.MODEL_SRP_F312II:
            case ServiceManager.MODEL_SRP_352plusII:
            case ServiceManager.MODEL_SRP_352plusIII:
            case ServiceManager.MODEL_SRP_Q302:
            case ServiceManager.MODEL_SRP_QE302:
            case ServiceManager.MODEL_SRP_382:
                maxLineWidth = MAX_WIDTH_3INCH_203DPI;
                break;

            // Width 512 group; MODEL_SRP_Q300 here also covers Q300P, since both are 81300.
            case ServiceManager.MODEL_SRP_330:
            case ServiceManager.MODEL_SRP_330II:
            case ServiceManager.MODEL_SRP_332II:
            case ServiceManager.MODEL_SRP_340II:
            case ServiceManager.MODEL_SRP_350II:
            case ServiceManager.MODEL_SRP_350III:
            case ServiceManager.MODEL_SRP_350IIOBE:
            case ServiceManager.MODEL_SRP_350plusII:
            case ServiceManager.MODEL_SRP_350plusIII:
            case ServiceManager.MODEL_SRP_F310:
            case ServiceManager.MODEL_SRP_F310II:
            case ServiceManager.MODEL_SRP_Q300:
            case ServiceManager.MODEL_SRP_QE300:
            case ServiceManager.MODEL_SRP_380:
                maxLineWidth = MAX_WIDTH_3INCH;
                break;

            // Width 832 group, used only for the three SPP-R400-series IDs.
            case ServiceManager.MODEL_SPP_R400:
            case ServiceManager.MODEL_SPP_R410:
            case ServiceManager.MODEL_SPP_R418:
                maxLineWidth = MAX_WIDTH_4INCH;
                break;

            case ServiceManager.MODEL_SRP_275:
                maxLineWidth = MAX_WIDTH_400DOT;
                break;

            case ServiceManager.MODEL_SRP_383:
                maxLineWidth = MAX_WIDTH_3INCH_300DPI;
                break;

            case ServiceManager.MODEL_SRP_F313II:
                maxLineWidth = MAX_WIDTH_3INCH_203DPI_604DOT;
                break;
        }

        return maxLineWidth;
    }

    /**
     * The BCD getters and setters below pass values straight through: nothing clamps or checks
     * them, so zero or negative sizes are stored and returned as given.
     */
    public int getBCDStoreImageMaxWidth() {
        return CustomStoreMaxWidth;
    }

    public void setBCDStoreImageMaxWidth(int maxWidth) {
        CustomStoreMaxWidth = maxWidth;
    }

    public int getBCDStoreImageMaxHeight() {
        return CustomStoreMaxHeight;
    }

    public void setBCDStoreImageMaxHeight(int height) {
        CustomStoreMaxHeight = height;
    }

    public int getBCDDisplayImageMaxWidth() {
        return CustomDisplayMaxWidth;
    }

    public void setBCDDisplayImageMaxWidth(int maxWidth) {
        CustomDisplayMaxWidth = maxWidth;
    }

    public int getBCDDisplayImageMaxHeight() {
        return CustomDisplayMaxHeight;
    }

    public void setBCDDisplayImageMaxHeight(int height) {
        CustomDisplayMaxHeight = height;
    }

}

package com.zenvetia.bcr.wcxf;

/**
 * Static JNI bindings to the native wcxf_sdk library for reading and writing WCXF card files.
 */
public class JNISDK_WCXF {

 /**
  * Open modes passed to OpenWCXFFile.
  */
 public static final  int DEF_WCXF_OPENFILE_MODE_READ    = 0;
 public static final  int DEF_WCXF_OPENFILE_MODE_WRITE   = 1;

 /**
  * Open the WCXF file.
  * @param cFileName  WCXF file name.
  * @param nOpenMode  DEF_WCXF_OPENFILE_MODE_READ or DEF_WCXF_OPENFILE_MODE_WRITE.
  * @return The file handle.
  */
    public static native int OpenWCXFFile(byte[] cFileName, int nOpenMode) ;
    

 /**
  * Close the WCXF file.
  * @param hWCXFFile The file handle.
  * @return The native result code.
  */
    public static native int CloseWCXFFile(int hWCXFFile);

 /**
  * Get the current root info.
  * @param pCardRootObj  The root info object to fill.
  * @return The native result code.
  */
  public static native int GetRootInfo(Object pCardRootObj);

 /**
  * Write the root info.
  * @param pCardRootObj  The root info object to write.
  * @return The native result code.
  */
  public static native int WriteRootInfo(Object pCardRootObj);

 /**
  * Parse one card data record.
  * @param pCardDataObj  The card data object to fill.
  * @return The native result code.
  */
  public static native int ParseOneCardData(Object pCardDataObj);

 /**
  * Write one record data object.
  * @param pCardDataObj  The card data object to write.
  * @return The native result code.
  */
  public static native int WriteOneRecord(Object pCardDataObj);


  static {
    // Loaded when the class initializes; a missing library throws UnsatisfiedLinkError on first
    // use of this class.
    System.loadLibrary("wcxf_sdk");
  }
}

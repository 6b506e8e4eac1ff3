/*
 * The saving code and the tests both find the save folder through this name.
 */
package com.cyderel.faceswap.utils;

public class FileConstants {
    /** The folder under external storage that saved edits are written to. */
    public static final String folderName = "FaceSwap";
}

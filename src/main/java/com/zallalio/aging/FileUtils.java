package com.zallalio.aging;

import android.content.Context;
import android.os.Environment;

import com.zallalio.aging.engine.http.StringUtils;
import com.zallalio.commonutilits.CommonUtilits;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class FileUtils {
  /**
   * 从Assets中复制文件到目标文件
   */
  public static void copyAssetsFile(Context context, String assetName,
      File file) {
    InputStream istr = null;
    try {
      // The target is overwritten, not appended. An IOException is only printed, so the target may
      // be missing or partial.
      istr = context.getResources().getAssets().open(assetName);
      write(file, istr, false);
      istr.close();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (istr != null) {
        try {
          istr.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Reads whole file to a byte array.
   * 
   * @param file
   *          file to be read
   * @return byte[]
   * @exception java.io.IOException
   */
  public static byte[] readBytes(File file) throws IOException {
    // Throws FileNotFoundException when the file is absent, before any stream is opened.
    if (!file.exists())
      throw new FileNotFoundException();
    byte[] buffer = new byte[(int) file.length()];
    FileInputStream in = new FileInputStream(file);
    try {
      new DataInputStream(in).readFully(buffer);
    } finally {
      in.close();
    }
    return buffer;
  }

  /**
   * Reads whole file to a string using default platform encoding.
   * 
   * @param file
   *          file to be read
   * @return String
   * @exception java.io.IOException
   */
  public static String readString(File file) throws IOException {
    return readString(file, Charset.defaultCharset());
  }

  /**
   * Reads whole file to a string using specific charset encoding.
   * 
   * @param file
   *          file to be read
   * @param charset
   * @return String
   * @exception java.io.IOException
   */
  public static String readString(File file, Charset charset)
      throws IOException {
    return new String(readBytes(file), charset);
  }

  /**
   * 使用给定内容字节写入目标文件
   * 
   * @param dest
   *          目标文件
   * @param is
   *          内容输入流
   * @param append
   *          是否追加的方式写入文件
   * @throws IOException
   */
  public static void write(File dest, InputStream is, boolean append)
      throws IOException {
    // append false truncates dest first. The input stream is left open for the caller to close.
    OutputStream out = new FileOutputStream(dest, append);
    try {
      byte[] buffer = new byte[1024];
      int bytesRead = 0;
      while ((bytesRead = is.read(buffer)) != -1) {
        out.write(buffer, 0, bytesRead);
      }
      out.flush();
    } finally {
      out.close();
    }
  }

  /**
   * 判断文件是否存在
   * 
   * @param filePath
   * @return
   */
  public static boolean checkFileExists(String filePath) {
    File file = new File(filePath);
    // Directories return false; only regular files count.
    if (file.exists() && file.isFile()) {
      return true;
    }

    return false;
  }

  /**
   * 判断文件夹是否存在
   * 
   * @param directoryPath
   * @return
   */
  public static boolean checkFolderExists(String directoryPath) {
    // An empty path returns false without touching the file system.
    if (StringUtils.isEmpty(directoryPath)) {
      return false;
    }

    File dire = new File(directoryPath);
    if (dire.exists() && dire.isDirectory()) {
      return true;
    }

    return false;
  }

  /**
   * sd卡是否挂载
   * 
   * @return
   */
  public static boolean isSdCardMounted() {
    return StringUtils.isEquals(Environment.getExternalStorageState(),
        Environment.MEDIA_MOUNTED);
  }

  /**
   * 获取可存储路径，有sd取sd, 没有取内部存储路径
   * 
   * @param context
   * @return
   */
  public static File getStorageDirectory(Context context, String folder) {
    File file;
    if (isSdCardMounted()) {
      file = new File(Environment.getExternalStorageDirectory() + File.separator
          + folder);
    } else {
      file = new File(context.getCacheDir() + File.separator + folder);
    }
    if (!file.exists()) {
      // The result of mkdirs is not checked, so the returned folder may not exist.
      file.mkdirs();
    }
    return file;
  }
  public static void setExcmd1() {
	    // Writes the node itself: exeCmd runs no shell, so it would pass "> path" to echo.
	    CommonUtilits.writeFile("/sys/class/amhdmitx/amhdmitx0/fake_plug", "1");
  }
  
  public static void setExcmd0() {
	  CommonUtilits.writeFile("/sys/class/amhdmitx/amhdmitx0/fake_plug", "0");
}
  
  public static void exeCmd(final String tempCmd) {
    // Each call gets its own thread, so consecutive commands have no guaranteed order. Errors are
    // only printed.
    new Thread() {
          @Override
          public void run() {
              try {
                  Process process = Runtime.getRuntime().exec(tempCmd);
                  if (process != null) {
                      process.waitFor();
                      process.destroy();
                  }
              } catch (IOException | InterruptedException e) {
                  e.printStackTrace();
              }
              super.run();
          }
      }.start();
  }
}

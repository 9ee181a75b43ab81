/*
 * Wraps platform access for the QA app: unifykeys storage through sysfs nodes, system properties,
 * an LED service reached over binder, and the storage volume list. A key is selected by writing
 * its name to the name node before the write or read node is used, so those two steps must stay in
 * that order.
 */
package com.zallalio;

import android.content.Context;
import android.os.ILedpwmService;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.os.storage.StorageManager;
import android.os.storage.VolumeInfo;
import android.text.TextUtils;

import com.zallalio.commonutilits.CommonUtilits;
import com.zallalio.qa.TestApp;
import com.solvedex.SolveDexCtrl;

import java.util.List;

public class PlatformUtils {
  // 通过unifykeys写入：先写入key名，再写入内容
  public static void writeSysFs(String value, String buf) {
    execWriteSysFs("/sys/class/unifykeys/name", value);
    execWriteSysFs("/sys/class/unifykeys/write", buf);
  }

  /**
   * Trims what CommonUtilits.readFile returns and turns an empty result into null, so callers only
   * need to test for null.
   */
  public static String execReadSysFs(String path) {
    String result = CommonUtilits.readFile(path).trim();

    if (TextUtils.isEmpty(result)) {
      return null;
    }

    return result;
  }

  /**
   * The argument is a key name, not a path: it goes to the name node first so the read node then
   * returns that key's content, and an empty value comes back as null.
   */
  public static String readSysFs(String path) {
    execWriteSysFs("/sys/class/unifykeys/name", path);
    String result = execReadSysFs("/sys/class/unifykeys/read");

    if (TextUtils.isEmpty(result)) {
      return null;
    }

    return result;
  }

  public static void execWriteSysFs(String path, String wirte) {
    CommonUtilits.writeFile(path, wirte);
  }

  /**
   * Always reports false.
   */
  public static boolean isPlatformAllWinner() {
    return false;
  }

  // The boot environment is mirrored in system properties.
  public static void setBootenv(String name, String value) {
    SystemProperties.set(name, value);
  }

  /**
   * Returns the property, or the given value when the property has none.
   */
  public static String getBootenv(String name, String value) {
    return SystemProperties.get(name, value);
  }

  /**
   * Looks up the binder service registered as "ledpwm" once and caches it in iLedpwmService;
   * synchronized so concurrent first calls share one lookup.
   */
  private static synchronized ILedpwmService getILedpwmService() {
    if (iLedpwmService == null) {
      iLedpwmService = ILedpwmService.Stub.asInterface(ServiceManager
          .getService("ledpwm"));
    }
    return iLedpwmService;
  }

  /**
   * Binder call to the cached service; failures across the process boundary surface as
   * RemoteException.
   */
  public static void ledCtrl(int dir, int vol) throws RemoteException {
    getILedpwmService().ledCtrl(dir, vol);
  }

  /**
   * Unlike the two-int overload, goes through SolveDexCtrl rather than the binder service.
   */
  public static void ledCtrl(String buf, int dir, int vol) {
    SolveDexCtrl.ledCtrl(buf, dir, vol);
  }
  
  /**
   * Takes the application context from TestApp, so callers pass no Context.
   */
  public static List<VolumeInfo> getStorageVolumes(){
    StorageManager storageManager = (StorageManager)TestApp.getInstances().getSystemService(Context.STORAGE_SERVICE);
    return storageManager.getVolumes();
  }

  private static ILedpwmService iLedpwmService;
}

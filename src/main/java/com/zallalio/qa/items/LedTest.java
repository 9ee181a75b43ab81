/*
 * Drives LED outputs in two ways that share no state. An instance test finds a sysfs LED node from
 * the board platform, then toggles it every 500 ms from a self-rescheduling timer. A separate
 * static loop, started by startLedTest and ended by stopLedTest, re-posts itself on mmHandler
 * every 300 ms while isContinue is 1. On each pass it uses the shared count to rotate PWM lights,
 * blink the sysled and ledind channels and step the front display through its messages.
 * setContextNew must be called before stopLedTest, which reads connectivity through mmContext.
 */
package com.zallalio.qa.items;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import com.zallalio.PlatformUtils;
import com.zallalio.commonutilits.CommonUtilits;
import com.zallalio.commonutilits.SystemProperties;
import com.zallalio.commonutilits.ToolsUtil;

public class LedTest extends BaseTest
{
    private static final String TAG = "LedTest";
    
    /** HDMI及前面板LED指示灯 */
    private static String LED_TEST;
    
    /**
     * The last value written to the LED node; run flips it between "1" and "0", and any other
     * value would make run write nothing.
     */
    private String current = "1";
    
    /**
     * Set only through setContextNew; stopLedTest dereferences it.
     */
    protected static Context mmContext = null;
    
    /** 运行标志 */
    public static int isContinue = 0;
    
    /** 呼吸灯先前状态 */
    static int prestate = 0;
    
    @Override
    public void onHandleMessage(int msg)
    {
    	// meson8 and meson8b share one node path; every other platform, including an empty
    	// property, uses the other path.
    	String currentPlatform = SystemProperties.get("ro.board.platform","");
        if(currentPlatform.equals("meson8")) {
            LED_TEST = "/sys/devices/platform/aml_pm_m8/led_test";
        } else if(currentPlatform.equals("meson8b")) {
            LED_TEST = "/sys/devices/platform/aml_pm_m8/led_test";
        } else {
            LED_TEST = "/sys/devices/aml_pm/led_test";
        }
        // Schedules the first tick; run then reschedules itself with the same arguments on every
        // tick.
        setTimerTask(-1, 500);
    }

    @Override
    public void run()
    {
        // The first run finds the node through onHandleMessage; each later one toggles it.
        if (LED_TEST == null)
        {
            super.run();
            return;
        }
        // Rescheduling comes before the write. For example, current "1" writes "0", and the next
        // tick writes "1", so each state lasts 500 ms and the full cycle takes 1 second.
        setTimerTask(-1, 500);
        if (current.equals("1"))
        {
            CommonUtilits.writeLed(LED_TEST, "0");
            current = "0";
        } else if (current.equals("0"))
        {
            CommonUtilits.writeLed(LED_TEST, "1");
            current = "1";
        }
    }

    /** 判断工程选项是否支持该测试, 不支持退出 */
    @Override
    public boolean isNeedTest(Context context)
    {
        return ToolsUtil.checkPropBooleanValue("persist.sys.led.test");
    }

    /***************************************************************************/
    /***************************************************************************/
    // --以下代码为LED 测试相关--
    static Handler mmHandler = new Handler();

    public static void setContextNew(Context contextNew)
    {
        mmContext = contextNew;
    }

    static int count = 0;
    static int pwmcmd = 0;
    public static boolean usbExist = false;

    /**
     * Each pass picks its outputs from count, then increments it, and re-posts itself every 300 ms
     * only while isContinue is 1.
     */
    static Runnable led = new Runnable()
    {
        @Override
        public void run()
        {
            // Rotates the PWM lights: count 0 turns 9 off and 5 on, count 1 turns 5 off and 8 on,
            // count 2 turns 8 off and 9 on, and count 3 starts over.
            pwmcmd = count % 3;

            if (getBooleanSystemProperties("persist.sys.function.led",false))
            {
                switch (pwmcmd)
                {
                case 0:
                    PlatformUtils.ledCtrl("/dev/ledpwm", 9, 0);
                    PlatformUtils.ledCtrl("/dev/ledpwm", 5, 1);
                    break;
                case 1:
                    PlatformUtils.ledCtrl("/dev/ledpwm", 5, 0);
                    PlatformUtils.ledCtrl("/dev/ledpwm", 8, 1);
                    break;
                case 2:
                    PlatformUtils.ledCtrl("/dev/ledpwm", 8, 0);
                    PlatformUtils.ledCtrl("/dev/ledpwm", 9, 1);
                    break;
                default:
                    break;
                }
            }
            // Even and odd passes swap channels 0 and 1 of sysled and ledind, and switch the
            // common LED on and off, so the pairs blink in opposition every 300 ms.
            if (count % 2 == 0)
            {
                PlatformUtils.ledCtrl("/dev/sysled", 0, 0);
                PlatformUtils.ledCtrl("/dev/sysled", 1, 1);
                PlatformUtils.ledCtrl("/dev/ledind", 0, 0);
                PlatformUtils.ledCtrl("/dev/ledind", 1, 1);
                CommonUtilits.openLed();
            } else
            {
                PlatformUtils.ledCtrl("/dev/sysled", 0, 1);
                PlatformUtils.ledCtrl("/dev/sysled", 1, 0);
                PlatformUtils.ledCtrl("/dev/ledind", 0, 1);
                PlatformUtils.ledCtrl("/dev/ledind", 1, 0);
                CommonUtilits.stopLed();
            }
            openLed();
            // count is not reset by startLedTest, so a restarted test resumes the cycle where it
            // stopped.
            count++;

            if (isContinue == 1)
            {
                mmHandler.postDelayed(led, 300); // 根据需要修改循环时间
            }

        }
    };

    /***
     * 开始led的测试
     */
    public static void startLedTest()
    {
        // On AllWinner platforms nothing happens, and isContinue keeps its value.
        if (PlatformUtils.isPlatformAllWinner()) {
            Log.d(TAG, "startLedTest, stop it.");
            return;
        }
        isContinue = 1;
        
        // With the function LED enabled, the PWM channel named by
        // persist.bluetooth.breath.prestate (default 1) is switched off before the loop, and
        // stopLedTest switches the same channel back on.
        if (getBooleanSystemProperties("persist.sys.function.led",false))
        {
            prestate = getSystemProperties("persist.bluetooth.breath.prestate",1);
            PlatformUtils.ledCtrl("/dev/ledpwm", prestate, 0);
        }
        // Clears both sysled channels, the common LED and ledind channel 0, so the loop starts
        // from an off state.
        PlatformUtils.ledCtrl("/dev/sysled", 0, 0);
        PlatformUtils.ledCtrl("/dev/sysled", 1, 0);
        CommonUtilits.stopLed();
        PlatformUtils.ledCtrl("/dev/ledind", 0, 0);
        // The first pass is posted rather than called, so it runs through mmHandler like every
        // later pass.
        mmHandler.post(led);

    }

    /**
     * 结束led的测试
     */
    public static void stopLedTest()
    {
        if (PlatformUtils.isPlatformAllWinner()) {
            Log.d(TAG, "stopLedTest, stop it.");
            return;
        }
        // Both steps are needed: the cleared flag stops further re-posts, and removeCallbacks
        // drops a pass that is already queued.
        isContinue = 0;
        mmHandler.removeCallbacks(led);

        if (getBooleanSystemProperties("persist.sys.function.led",false))
        {
            prestate = getSystemProperties("persist.bluetooth.breath.prestate",1);
            PlatformUtils.ledCtrl("/dev/ledpwm", prestate, 1);
        }

        PlatformUtils.ledCtrl("/dev/sysled", 0, 1);
        PlatformUtils.ledCtrl("/dev/sysled", 1, 1);
        CommonUtilits.stopLed();
        
        // ledind channel 0 is restored to match connectivity: on when the active network is
        // connected, otherwise off. Nothing is written to it if the service is unavailable.
        ConnectivityManager systemService = (ConnectivityManager)mmContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (systemService != null)
        {
            NetworkInfo activeNetworkInfo = systemService.getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected())
            {
                PlatformUtils.ledCtrl("/dev/ledind", 0, 1);
            } else {
                PlatformUtils.ledCtrl("/dev/ledind", 0, 0);
            }
        }
        PlatformUtils.ledCtrl("/dev/ledind", 1, 0);

        closeLed();
    }

    /***
     * 打开led
     */
    private static void openLed()
    {
        // Twelve steps chosen by count: 0 to 8 send "1111" up to "9999", 9 sends "0000", and 10
        // and 11 send dotall1 and dotall0. count is incremented after this call, so count 13 sends
        // "2222".
        switch (count % 12)
        {
        case 0:
            CommonUtilits.send_led_msg("1111");
            break;
        case 1:
            CommonUtilits.send_led_msg("2222");
            break;
        case 2:
            CommonUtilits.send_led_msg("3333");
            break;
        case 3:
            CommonUtilits.send_led_msg("4444");
            break;
        case 4:
            CommonUtilits.send_led_msg("5555");
            break;
        case 5:
            CommonUtilits.send_led_msg("6666");
            break;

        case 6:
            CommonUtilits.send_led_msg("7777");
            break;
        case 7:
            CommonUtilits.send_led_msg("8888");
            break;
        case 8:
            CommonUtilits.send_led_msg("9999");
            break;

        case 9:
            CommonUtilits.send_led_msg("0000");
            break;
        case 10:
            CommonUtilits.send_led_msg("dotall1");
            break;
        case 11:
            CommonUtilits.send_led_msg("dotall0");
            break;
        default:
            break;
        }
    }

    /***
     * 关闭led
     */
    private static void closeLed()
    {
        // Leaves the display showing "11:11" with the dots cleared, sets the USB dot only when
        // usbExist is true, and always sets the HDMI dot.
        CommonUtilits.send_led_msg("dotall0");
        CommonUtilits.send_led_msg("11:11");
        if (usbExist)
        {
            CommonUtilits.send_led_msg("dotusb1");
        }
        CommonUtilits.send_led_msg("dothdmi1");
    }


    
	@Override
	public String getTestName() {
		return "功能灯 测试";
	}

}

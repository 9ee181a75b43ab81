/*
 * Stand-in for the TV box's vendor LED service (binder "ledpwm", a device piece that is not
 * rebuilt here). When the box's binder is absent, Stub.asInterface hands back an in-process
 * stand-in that only remembers the last value set on each LED channel, so that
 * com.zallalio.PlatformUtils.ledCtrl and Ledpwm run here.
 */
package android.os;

import java.util.HashMap;
import java.util.Map;

public interface ILedpwmService {

    void ledCtrl(int dir, int vol) throws RemoteException;

    abstract class Stub implements ILedpwmService {
        /** Last value set on each channel by the stand-in. */
        public static final Map<Integer, Integer> CHANNELS = new HashMap<>();

        public static ILedpwmService asInterface(IBinder obj) {
            return (dir, vol) -> {
                synchronized (CHANNELS) {
                    CHANNELS.put(dir, vol);
                }
            };
        }
    }
}

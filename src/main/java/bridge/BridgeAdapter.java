/*
 * Concrete BridgeBase built directly from a BridgeConfig, adding no behaviour of its own.
 */
package bridge;

import core.BridgeBase;
import config.BridgeConfig;

public class BridgeAdapter extends BridgeBase {
    public BridgeAdapter(BridgeConfig bridgeConfig) {
        super(bridgeConfig);
    }
}

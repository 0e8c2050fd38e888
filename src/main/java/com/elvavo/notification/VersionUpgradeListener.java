/*
 * Callback receiving a version-upgrade message through its single method.
 */
package com.elvavo.notification;

import com.elvavo.management.messages.dto.MUMSVersionUpgrade;

public interface VersionUpgradeListener {
    void onVersionUpgrade(MUMSVersionUpgrade upgrade);
}

package org.syvovik.smb.server.smbv2;

/**
 * IOCtl Code to Switch table entry Map
 */
final class IoCtlCodeSwitchMap {
}

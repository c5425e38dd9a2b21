// Stand-in for the licence manager class of older Samsung Knox SDKs
// (com.sec.enterprise.knox.license.KnoxEnterpriseLicenseManager). MdmHelper.isKnoxSupported only
// checks that this class exists, which makes the stand-in device Knox-capable; the licence work
// is done by com.samsung.android.knox.license.KnoxEnterpriseLicenseManager.
package com.sec.enterprise.knox.license;

public final class KnoxEnterpriseLicenseManager {
    private KnoxEnterpriseLicenseManager() {
    }
}

// Stand-in for the GDT banner SDK, which no registry serves: only what the SDK calls.
package com.qq.e.ads.banner;

public enum ADSize {
    BANNER
}

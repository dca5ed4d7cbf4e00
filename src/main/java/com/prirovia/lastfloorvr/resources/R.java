package com.prirovia.lastfloorvr.resources;

public final class R {
public static final class drawable {
public static final int ic_tag_logo = 0x7f010000;
private drawable() {}
}
private R() {}
}

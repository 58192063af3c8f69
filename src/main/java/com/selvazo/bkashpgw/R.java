package com.selvazo.bkashpgw;

public final class R {
    private R() {}
}

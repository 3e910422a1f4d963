package com.yanzhenjie.zbar;

/**
 * Stand-in for ZBar's Symbol (com.yanzhenjie.zbar:zbar, native Android code): one decoded
 * barcode.
 */
public class Symbol {
    private final String data;

    Symbol(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}

/*
 * Formats the first len bytes of src as upper-case two-digit hex pairs joined by single spaces.
 */
package com.bravimex;

public class Function {

    // 将字节数组的前len个字节转为十六进制文本
    public String bytesToHexString(byte[] src, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            sb.append(String.format("%02X ", src[i] & 0xFF));
        }
        return sb.toString().trim();
    }
}
